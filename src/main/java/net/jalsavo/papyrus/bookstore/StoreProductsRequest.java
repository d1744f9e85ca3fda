/*
 * Declares an empty class with no fields, methods or superclass.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreProductsRequest
{
}
