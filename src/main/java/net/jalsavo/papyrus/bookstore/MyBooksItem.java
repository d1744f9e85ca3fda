/*
 * Holds the state of one book in the reader's library: metadata, reading counters, download sizes
 * and free-form options. The constructor loads that state from a map file named after the
 * identifier under the base path. synchronize copies the counters from the matching PapyrusBook in
 * the default storage and writes the file back. Setters change memory only, and nothing is written
 * until synchronize runs. Title and author fall back to the MainStore catalog entry when they are
 * not set.
 */
package net.jalsavo.papyrus.bookstore;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookSettings;
import net.jalsavo.papyrus.PapyrusBookStorage;
import net.jalsavo.papyrus.basekit.BaseKit;

public class MyBooksItem {
	
	private String mAuthor;
	private String mTitle;
	private boolean mLocked;
	private final String mIdentifier;
	private String mType;
	private String mProduct;	
	private int mNumberOfPages;
	private int mCurrentPage;
	private int mNumberOfBookmarks;
	private int mNumberOfHighlights;
	private int mNumberOfMemos;
	private long mVolume;
	private Date mLastReadingDate;
	private final HashMap<String, Object> mOptions = new HashMap<String, Object>();
	private long mFileSize;
	private long mReceivedSize;
	private final String mBasePath;
	
	
	public MyBooksItem(String ident, String basePath) {
		mIdentifier = ident;
		mBasePath = basePath;
		
		// Must follow the field assignments, since the data file path is built from mIdentifier
		// and mBasePath.
		loadData();
	}
		
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setProduct(String product) {
		mProduct = product;
	}
	
	public String getProduct() {
		return mProduct;
	}
	
	public PapyrusBook getBook() {
		PapyrusBookStorage bookStorage = PapyrusBookStorage.getDefaultStorage();
		return bookStorage.getBookForIdentifier(mIdentifier);
	}
	
	public void setAuthor(String author) {
		mAuthor = author;
	}

	public String getAuthor() {
		// With no stored author, the catalog entry for the identifier supplies it; the store must
		// hold that item or this throws NullPointerException.
		if (mAuthor == null) {
			MainStore mainStore = MainStore.getMainStore();
			StoreItem storeItem = mainStore.getItemForIdentifier(mIdentifier);
			return storeItem.getAuthor();
		}
		return mAuthor;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		if (mTitle == null) {
			MainStore mainStore = MainStore.getMainStore();
			StoreItem storeItem = mainStore.getItemForIdentifier(mIdentifier);
			return storeItem.getTitle();
		}
		return mTitle;
	}

	public void setLocked(boolean locked) {
		mLocked = locked;
	}

	public boolean getLocked() {
		return mLocked;
	}
	
	public void synchronize() {
		PapyrusBook book = this.getBook();
		// Page count, position and volume are refreshed only from a loaded book; the annotation
		// counts are read either way.
		if (book != null) {
			if (book.isLoaded()) {
				mNumberOfPages = book.getNumberOfPages();
				mCurrentPage = 0;
				mVolume = book.getVolume();
				
				book.synchronize();
			}
			mNumberOfBookmarks = book.getNumberOfBookmarks();
			mNumberOfHighlights = book.getNumberOfHighlights();
			mNumberOfMemos = book.getNumberOfMemos();
		}
		
		// Saves even when no book is found, writing back the values loaded from the file.
		this.saveData();
	}
	
	public boolean hasValidBook() {
		boolean rc;
		PapyrusBookStorage bookStorage = PapyrusBookStorage.getDefaultStorage();
		PapyrusBook book = bookStorage.getBookForIdentifier(mIdentifier);
		// Valid means the storage has the book and its type string equals mType exactly.
		if (book != null && book.getType().compareTo(mType) == 0) {
			rc = true;
		} else {
			rc = false;
		}
		return rc;		
	}
	
	public boolean loadBook() {
		final PapyrusBookSettings bookSettings = PapyrusBookSettings.getSharedSettings();
		final float fontScale = bookSettings.getFontScale();
		
		PapyrusBook book = this.getBook();
		// The shared font scale is applied before the loaded check, so an already loaded book
		// still picks up the current setting.
		book.setFontScale(fontScale);
		if (book.isLoaded()) {
			return true;
		}
		// Returns the result of load, so false means the load did not succeed.
		return book.load();
	}
	
	public void unloadBook() {
		PapyrusBook book = this.getBook();
		if (book.isLoaded()) {
			book.unload();
		}
	}
	
	public void setOptionForKey(String key, Object option) {
		mOptions.put(key, option);
	}
	
	public Object getOptionForKey(String key) {
		return mOptions.get(key);
	}
	
	public float getFileProgress() {
		float completed = 0;
		// Zero size gives 0 instead of dividing by zero; 512 of 2048 bytes gives 0.25.
		if (mFileSize > 0) {
			completed = (float)((double)mReceivedSize / (double)mFileSize); 
		}
		return completed;
	}
	
	public float getReadingProgress() {
		float completed = 0;
		// Needs at least two pages; page 2 of 5 gives 2/4 = 0.5.
		if (mNumberOfPages > 1) {
			// Divides by pages-1 so the last page reaches 1.0; e.g. page 4 of 5 gives 1.0. A book
			// of one page gives 0.
			completed = (float)mCurrentPage / (float)(mNumberOfPages-1); 
		}
		return completed;
	}
	
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	public void setReceivedSize(long receivedSize) {
		mReceivedSize = receivedSize;
	}
	
	public long getReceivedSize() {
		return mReceivedSize;
	}
	
	private void loadData() {
		HashMap<String, Object> dataDict = BaseKit.loadHashMapFromFile(this.getPathForDataFile());
		// A null map leaves every field at its default, and missing keys leave those fields
		// unchanged. Stored values must have the cast types, Integer, Long, Date or HashMap, or a
		// ClassCastException is thrown.
		if (dataDict != null) {
			if (dataDict.containsKey("title")) {
				mTitle = (String)dataDict.get("title");
			}
			if (dataDict.containsKey("author")) {
				mAuthor = (String)dataDict.get("author");
			}
			if (dataDict.containsKey("type")) {
				mType = (String)dataDict.get("type");
			}
			if (dataDict.containsKey("product")) {
				mProduct = (String)dataDict.get("product");
			}
			if (dataDict.containsKey("numberOfPages")) {
				mNumberOfPages = (Integer)dataDict.get("numberOfPages");
			}
			if (dataDict.containsKey("currentPage")) {
				mCurrentPage = (Integer)dataDict.get("currentPage");
			}
			if (dataDict.containsKey("numberOfBookmarks")) {
				mNumberOfBookmarks = (Integer)dataDict.get("numberOfBookmarks");
			}
			if (dataDict.containsKey("numberOfHighlights")) {
				mNumberOfHighlights = (Integer)dataDict.get("numberOfHighlights");
			}
			if (dataDict.containsKey("numberOfMemos")) {
				mNumberOfMemos = (Integer)dataDict.get("numberOfMemos");
			}
			if (dataDict.containsKey("volume")) {
				mVolume = (Long)dataDict.get("volume");
			}
			if (dataDict.containsKey("lastReadingDate")) {
				mLastReadingDate = (Date)dataDict.get("lastReadingDate");
			}
			// Options are replaced, not merged, with those from the file.
			mOptions.clear();
			if (dataDict.containsKey("options")) {
				mOptions.putAll((HashMap<String, Object>)dataDict.get("options"));
			}
		}
	}
	
	private void saveData() {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		if (mTitle != null) {
			dataDict.put("title", mTitle);
		}
		if (mAuthor != null) {
			dataDict.put("author", mAuthor);
		}
		if (mType != null) {
			dataDict.put("type", mType);
		}
		if (mProduct != null) {
			dataDict.put("product", mProduct);
		}
		// Zero counts are still written; only negative values are left out.
		if (mNumberOfPages >= 0) {
			dataDict.put("numberOfPages", mNumberOfPages);
		}
		if (mCurrentPage >= 0) {
			dataDict.put("currentPage", mCurrentPage);
		}
		if (mNumberOfBookmarks >= 0) {
			dataDict.put("numberOfBookmarks", mNumberOfBookmarks);
		}
		if (mNumberOfHighlights >= 0) {
			dataDict.put("numberOfHighlights", mNumberOfHighlights);
		}
		if (mNumberOfMemos >= 0) {
			dataDict.put("numberOfMemos", mNumberOfMemos);
		}
		if (mVolume >= 0) {
			dataDict.put("volume", mVolume);
		}
		if (mLastReadingDate != null) {
			dataDict.put("lastReadingDate", mLastReadingDate);
		}
		if (mOptions.size() > 0) {
			// Stores the live options map itself, not a copy.
			dataDict.put("options", mOptions);
		}
		BaseKit.saveHashMapToFile(dataDict, this.getPathForDataFile());
	}
	
	private String getPathForDataFile() {
		// Identifier "abc" with base path "/data/books" gives "/data/books/abc.xml".
		String dataName = String.format("%s.xml", mIdentifier);
		return String.format("%s/%s", mBasePath, dataName);
	}

}
