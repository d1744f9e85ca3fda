/*
 * Keeps a registry of books by identifier, persisted as a list of id and embedded-flag entries in
 * booklist.xml under a base directory. The constructor creates the directory when missing and
 * loads the list, building each PapyrusBook from its id and flag. Each add, remove or update that
 * changes something rewrites the whole file. getDefaultStorage hands out one shared instance
 * rooted at the Books folder of the library directory.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusBookStorage {

    private static PapyrusBookStorage sDefaultStorage = null;

    private String mBasePath;
    /**
     * Books keyed by identifier; the map keeps no order, so getAllBooks and the saved file list
     * books in HashMap order.
     */
    private HashMap<String, PapyrusBook> mBookDict;

    public PapyrusBookStorage(String basePath) {
        mBasePath = basePath;
        if ( ! BKFileManager.directoryExistsAtPath(mBasePath) ) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }
        loadBookList();
    }

    public ArrayList<PapyrusBook> getAllBooks() {
        ArrayList<PapyrusBook> books = new ArrayList<PapyrusBook>();
        books.addAll(mBookDict.values());
        return books;
    }

    public int getNumberOfBooks() {
        return mBookDict.size();
    }

    /**
     * Returns null for an unknown identifier.
     */
    public PapyrusBook getBookForIdentifier(String identifier) {
        return mBookDict.containsKey(identifier) ? mBookDict.get(identifier) : null;
    }

    public boolean existsBookForIdentifier(String identifier) {
        return mBookDict.containsKey(identifier);
    }

    public boolean addBook(PapyrusBook book) {
        boolean res = false;
        // A book whose identifier is already registered is rejected with false and nothing is
        // saved.
        if (getBookForIdentifier(book.getIdentifier()) == null) {
            mBookDict.put(book.getIdentifier(), book);
            res = true;
            saveBookList();
        }
        return res;
    }

    public void removeBook(PapyrusBook book) {
        // The book is discarded even when it was never registered; the file is rewritten only if
        // it was.
        book.discard();
        if (mBookDict.containsKey(book.getIdentifier())) {
            mBookDict.remove(book.getIdentifier());
            saveBookList();
        }
    }

    public void updateBookWithZippedFile(PapyrusBook book, String zippedFilePath) {
        // The list is saved after the book's contents change, so the id and embedded flag on disk
        // match the book.
        book.updateWithZippedFile(zippedFilePath);
        saveBookList();
    }

    public void discardCachesForAllBooks() {
        for (PapyrusBook book : mBookDict.values()) {
            book.discardCaches();
        }
    }

    // /////////////////////////////////////////////////////////////////////////

    /* Private methods */

    private void loadBookList() {
        // Each stored entry is a string map: "id" gives the identifier and "embedded" equal to
        // "yes" marks an embedded book, any other value a non-embedded one; mBookDict is rebuilt
        // from scratch.
        ArrayList<Object> bookList = BaseKit.loadArrayListFromFile(getFilePathForBookList());
        mBookDict = new HashMap<String, PapyrusBook>();
        for (Object bookObj : bookList) {
            HashMap<String, String> bookDict = (HashMap<String, String>) bookObj;
            String identifier = bookDict.get("id");
            boolean isEmbedded = bookDict.get("embedded").equals("yes");
            PapyrusBook book = new PapyrusBook(identifier, isEmbedded);
            mBookDict.put(book.getIdentifier(), book);
        }
    }

    private void saveBookList() {
        ArrayList<Object> bookList = new ArrayList<Object>();
        for( PapyrusBook book : getAllBooks() ) {
            HashMap<String,String> bookDict = new HashMap<String,String>();
            bookDict.put("id", book.getIdentifier());
            bookDict.put("embedded", book.isEmbedded() ? "yes" : "no");
            bookList.add(bookDict);
        }
        BaseKit.saveArrayListToFile(bookList, getFilePathForBookList());
    }

    private String getFilePathForBookList() {
        return String.format("%s/%s", mBasePath, "booklist.xml");
    }

    // /////////////////////////////////////////////////////////////////////////

    /* Shared instance */

    public static PapyrusBookStorage getDefaultStorage() {
        if (sDefaultStorage == null) {
            String rootPath = BaseKit.getInstance().getPathForLibraryDirectory();
            String basePath = rootPath + "/Books";
            sDefaultStorage = new PapyrusBookStorage(basePath);
        }
        return sDefaultStorage;
    }

}
