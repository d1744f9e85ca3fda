/*
 * Declares the four download callbacks MyBooksStorage sends, each only when a delegate is set: the
 * expected size, each received byte count, then finish or failure with an error code.
 */
package net.jalsavo.papyrus.bookstore;

public interface MyBooksStorageDelegate 
{
	public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long fileSize);
	public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long receivedSize);
	public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item);
	public void myBooksStorageDidFailToDownloadItem(MyBooksStorage storage, MyBooksItem item, int error);
}
