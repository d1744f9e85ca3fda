/*
 * Declares an empty class with no fields or methods.
 */
package net.jalsavo.papyrus.bookstore;

public class WishList
{
}
