/*
 * Declares a public class with no fields, constructors or methods.
 */
package net.jalsavo.papyrus.bookstore;

public class RecentBookList 
{
}
