/*
 * Wraps one book: it reads the book.bon info map through a resource loader, compiles a portrait
 * and/or landscape Book from it, and forwards page, search and table-of-contents queries to the
 * Book for the current orientation. Each constructor calls loadBookInfo, which must produce an
 * info map before load() can compile. load fills mImpls and mTargetSuffix by orientation index, 0
 * for portrait and 1 for landscape, and setOrientation switches between them. The resource loader
 * and the font and object-view factories are created lazily and shared by compilation and image
 * loading.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookCompileParams;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.ImageSpec;
import net.jalsavo.papyrus.sbml.ObjectBox;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.TextBox;

public class PapyrusBook {
	private String mDataPath;
	private String mResourcePath;
	private String mCachePath;

	private BonMap mInfoMap = null;
	private boolean mInfoMapEncrypted = false;
	private boolean mEmbedded;
	private boolean mIsLoaded = false;
	private Orientation mOrientation = Orientation.PORTRAIT;
	/**
	 * Bit 0x01 is set when the info map has a portrait entry and bit 0x02 when it has a landscape
	 * entry; loadBookInfo rebuilds it.
	 */
	private int mOrientationMask = 0;
	/**
	 * Compiled books, index 0 portrait and 1 landscape; an entry is null when that orientation has
	 * no compile parameters or the book is unloaded.
	 */
	private final Book[] mImpls = new Book[2];

	private float mFontScale = 1;
	private PapyrusFontFactory mFontFactory = null;
	private PapyrusObjectViewFactory mObjectViewFactory = null;
	private PapyrusResourceLoader mResourceLoader = null;
	/**
	 * Image suffix per orientation index, built in load and handed to the resource loader whenever
	 * that orientation becomes current.
	 */
	private final PapyrusImage.Suffix[] mTargetSuffix = new PapyrusImage.Suffix[2];

	private final Context mContext = BaseKit.getInstance().getContext();
	private final String mIdentifier;

	public static enum Orientation {
		PORTRAIT,
		LANDSCAPE,
	};

	public static enum PageDirection {
		PapyrusBookPageDirectionLeftToRight,
		PapyrusBookPageDirectionRightToLeft,
	};

	public PapyrusBook(String bookId, boolean isEmbedded) {
		this(bookId, isEmbedded, null);
	}

	/**
	 * Books not embedded in the app keep their info file encrypted with the device-derived key, so
	 * the flag is the inverse of isEmbedded.
	 */
	public PapyrusBook(String bookId, boolean isEmbedded, PapyrusObjectViewFactory objectViewFactory) {
		mIdentifier = bookId;
		mEmbedded = isEmbedded;
		mInfoMapEncrypted = !isEmbedded;
		mObjectViewFactory = objectViewFactory;

		loadBookInfo();
	}

	/**
	 * Opens a book from a plain directory: the info file is read unencrypted and images come from
	 * its Images subfolder.
	 */
	public PapyrusBook(String dirPath, String identifier) {
		mIdentifier = identifier;
		mEmbedded = false;
		mInfoMapEncrypted = false;

		mResourceLoader = new PapyrusFileResourceLoader(dirPath, dirPath + "/Images");

		loadBookInfo();
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public PageDirection getPageDirection() {
		String s = this.getProperty("page-direction");
		if (s != null && s.equals("right-to-left")) {
			return PageDirection.PapyrusBookPageDirectionRightToLeft;
		}
		return PageDirection.PapyrusBookPageDirectionLeftToRight;
	}
	
	public boolean hasCover() {
		return true;
	}

	public boolean isEmbedded() {
		return mEmbedded;
	}

	/**
	 * Returns an empty string, not null, before any info map is loaded; after that the map's
	 * result is returned as is, and the two-argument overload swaps a null for the default.
	 */
	public String getProperty(String name) {
		if (mInfoMap == null) return "";
		return mInfoMap.getString(name);
	}

	public String getProperty(String name, String defaultValue) {
		String val = this.getProperty(name);
		if (val == null) {
			val = defaultValue;
		}
		return val;
	}
	
	public String getTitle() {
		return this.getProperty("title", "");
	}
	
	public String getAuthor() {
		return this.getProperty("author", "");
	}
	
	public String getVersion() {
		return this.getProperty("version", "");
	}

	public String getType() {
		return this.getProperty("type", "");
	}
	
	public Orientation getOrientation() {
		return mOrientation;
	}

	/**
	 * Switches only to an orientation that load compiled, and points the resource loader at that
	 * orientation's image suffix so later image loads match it; otherwise returns false and keeps
	 * the current orientation.
	 */
	public boolean setOrientation(Orientation orientation) {
		int i = (orientation == Orientation.PORTRAIT) ? 0 : 1;
		if (mImpls[i] != null) {
			this.getResourceLoader().setTargetSuffix(mTargetSuffix[i]);
			mOrientation = orientation;
			return true;
		} else {
			return false;
		}
	}
	
	public float getFontScale() {
		return mFontScale;
	}

	/**
	 * Dropping the font factory and unloading makes the next load recompile both orientations with
	 * fonts for the new scale; an equal scale leaves the compiled books in place.
	 */
	public void setFontScale(float scale) {
		if (mFontScale != scale) {
			mFontScale = scale;
			mFontFactory = null;
			this.unload();
		}
	}

	public PapyrusFontFactory getFontFactory() {
		if (mFontFactory == null) {
			mFontFactory = PapyrusFontFactory.getInstance(mFontScale);
		}
		return mFontFactory;
	}

	public PapyrusObjectViewFactory getObjectViewFactory() {
		if (mObjectViewFactory == null) {
			mObjectViewFactory = new PapyrusObjectViewFactory();
		}
		return mObjectViewFactory;
	}
	
	/**
	 * Embedded books read from app assets under books/<id>, others from the files unpacked under
	 * getResourcePath; the choice holds until mResourceLoader is reset to null.
	 */
	public PapyrusResourceLoader getResourceLoader() {
		if (mResourceLoader == null) {
			if (mEmbedded) {
				mResourceLoader = new PapyrusAssetResourceLoader(this.getEmbeddedPath(), this.getEmbeddedPath() + "/Images");
			} else {
				mResourceLoader = new PapyrusFileResourceLoader(this.getResourcePath(), this.getResourcePath() + "/Images");
			}
		}
		return mResourceLoader;
	}

	/**
	 * Turning an embedded book into a downloaded one clears the loader so the next
	 * getResourceLoader builds a file loader, and sets the flag so book.bon is encrypted and read
	 * back with the device key. The order matters: unzip, then encrypt book.bon, then reload the
	 * info.
	 */
	public void updateWithZippedFile(String zipFilePath) {
		if (mEmbedded) {
			mEmbedded = false;
			mInfoMapEncrypted = true;
			mResourceLoader = null;
		}
		BaseKit.unzipFileAtPath(zipFilePath, this.getResourcePath());
		this.encryptBookInfo();
		this.loadBookInfo();
	}

	/**
	 * Embedded resources live in assets and are left alone, while the data and cache directories
	 * are removed for every book. Cached paths are reset so a later getter recomputes and
	 * recreates them.
	 */
	public void discard() {
		if (!mEmbedded) {
			if (BKFileManager.directoryExistsAtPath(this.getResourcePath())) {
				BaseKit.deleteDirectory(new File(this.getResourcePath()));
				mResourcePath = null;
			}
		}

		if (BKFileManager.directoryExistsAtPath(this.getDataPath())) {
			BKFileManager.removeItemAtPath(this.getDataPath());
			mDataPath = null;
		}

		if (BKFileManager.directoryExistsAtPath(this.getCachePath())) {
			BKFileManager.removeItemAtPath(this.getCachePath());
			mCachePath = null;
		}
	}

	public void discardCaches() {
		if (BKFileManager.directoryExistsAtPath(this.getCachePath())) {
			BKFileManager.removeItemAtPath(this.getCachePath());
			mCachePath = null;
		}
	}

	public String getResourcePath() {
		if (mResourcePath == null) {
			String cachePath = BaseKit.getInstance().getPathForCacheDirectory();
			mResourcePath = String.format("%s/books/%s", cachePath, mIdentifier);
		}
		return mResourcePath;
	}

	public String getDataPath() {
		if (mDataPath == null) {
			String dataPath = BaseKit.getInstance().getPathForDocumentDirectory();
			mDataPath = String.format("%s/books/%s", dataPath, mIdentifier);
			if (!BKFileManager.directoryExistsAtPath(mDataPath)) {
				BKFileManager.createDirectoryAtPath(mDataPath, true);
			}
		}
		return mDataPath;
	}

	/**
	 * Formats the same path as getResourcePath and creates it if missing, so removing this
	 * directory also removes the unpacked book files.
	 */
	public String getCachePath() {
		if (mCachePath == null) {
			String cachePath = BaseKit.getInstance().getPathForCacheDirectory();
			mCachePath = String.format("%s/books/%s", cachePath, mIdentifier);
			if (!BKFileManager.directoryExistsAtPath(mCachePath)) {
				BKFileManager.createDirectoryAtPath(mCachePath, true);
			}
		}
		return mCachePath;
	}

	public boolean supportsOrientation(Orientation orientation) {
		if (orientation == Orientation.PORTRAIT) {
			return (mOrientationMask & 0x01) != 0;
		} else {
			return (mOrientationMask & 0x02) != 0;
		}
	}

	/**
	 * Key for book.bon: null when the info is unencrypted, otherwise the 16-byte MD5 digest of the
	 * device identifier string, tying the encrypted file to that identifier.
	 */
	private byte[] getBookInfoEncKey() {
		if (!mInfoMapEncrypted) {
			return null;
		}

		// Fallback key used when the device digest cannot be computed
		byte[] key = new byte[16];
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(BaseKit.getInstance().getDeviceIdentifier().getBytes());
			key = digest.digest();
		} catch (Exception e) {
		}
		return key;
	}

	/**
	 * Rewrites book.bon as an 8-byte header, a 16-byte IV, the encrypted first block and the
	 * remaining bytes copied unchanged. The original is first renamed to temp.bon, and if that
	 * rename fails nothing changes. On success temp.bon is deleted; on failure it is renamed back.
	 */
	private void encryptBookInfo() {
		final String oldFilePath = this.getResourcePath() + "/book.bon";
		final String newFilePath = this.getResourcePath() + "/temp.bon";

		final File oldFile = new File(oldFilePath);
		final File newFile = new File(newFilePath);
		if (!oldFile.renameTo(newFile)) {
			return;
		}

		InputStream is = null;
		OutputStream os = null;
		boolean encrypted = false;
		try {
			is = new FileInputStream(newFilePath);
			os = new FileOutputStream(oldFilePath);

			final byte[] buffer = new byte[1024];
			final long contentSize = new File(newFilePath).length();
			// Only whole 16-byte blocks are encrypted, capped at one buffer. A 1000-byte file
			// gives 1000 - 8 = 992 encrypted bytes plus 8 copied as is, while a 5000-byte file
			// gives min(4992, 1024) = 1024.
			final long encryptSize = Math.min(contentSize - (contentSize % 16), buffer.length);

			// Header: original size and encrypted size, little-endian
			buffer[0] = (byte)((contentSize & (0xFF << 0)) >> 0);
			buffer[1] = (byte)((contentSize & (0xFF << 8)) >> 8);
			buffer[2] = (byte)((contentSize & (0xFF << 16)) >> 16);
			buffer[3] = (byte)((contentSize & (0xFF << 24)) >> 24);

			buffer[4] = (byte)((encryptSize & (0xFF << 0)) >> 0);
			buffer[5] = (byte)((encryptSize & (0xFF << 8)) >> 8);
			buffer[6] = (byte)((encryptSize & (0xFF << 16)) >> 16);
			buffer[7] = (byte)((encryptSize & (0xFF << 24)) >> 24);
			os.write(buffer, 0, 8);

			// The IV repeats 7, 8, 9 across its 16 bytes and is stored in the file right after the
			// header.
			final byte[] iv = new byte[16];
			for (int i=0; i<iv.length; i++) {
				iv[i] = (byte)(7 + (i % 3));
			}
			os.write(iv, 0, 16);

			final Cipher cipher = PapyrusEncryptedInputStream.makeCipher(Cipher.ENCRYPT_MODE, this.getBookInfoEncKey(), iv);
			// The buffer still holds the header bytes, which this read overwrites before
			// encryption.
			is.read(buffer, 0, (int)encryptSize);
			os.write(cipher.doFinal(buffer, 0, (int)encryptSize));

			// Bytes after the encrypted prefix are appended in plain form.
			for (;;) {
				int readBytes = is.read(buffer, 0, buffer.length);
				if (readBytes <= 0) {
					break;
				}
				os.write(buffer, 0, readBytes);
			}
			encrypted = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}

		if (encrypted) {
			newFile.delete();
		} else {
			newFile.renameTo(oldFile);
		}
	}

	/**
	 * Resets the info map and orientation mask, then parses book.bon through the resource loader,
	 * decrypting with the device key when the info is encrypted. An orientation bit is set by
	 * either the generic key or one prefixed with characters 8 to 9 of the device type.
	 */
	private void loadBookInfo() {
		mInfoMap = null;
		mOrientationMask = 0;

		InputStream is = null;
		try {
			is = this.getResourceLoader().openTextStream("book.bon", this.getBookInfoEncKey());

			BonValue value = BonParser.parse(is);
			if (value != null && value.isMap()) {
				mInfoMap = value.toMap();

				String deviceType = BaseKit.getInstance().getDeviceType().substring(8, 10);
				if (mInfoMap.hasKey("portrait") || mInfoMap.hasKey(deviceType + "-portrait")) {
					mOrientationMask |= 0x01;
				}
				if (mInfoMap.hasKey("landscape") || mInfoMap.hasKey(deviceType + "-landscape")) {
					mOrientationMask |= 0x02;
				}
			}
			
			// Books with a p-code entry get a default cipher key for their resources: the MD5 of
			// title, author and version in UTF-8, read from the map just parsed. Other books pass
			// null, replacing any key left by an earlier call.
			byte[] cipherKey = null;
			if (mInfoMap.hasKey("p-code")) {
				try {
					MessageDigest m = MessageDigest.getInstance("MD5");
					m.update(this.getTitle().getBytes("UTF-8"));
					m.update(this.getAuthor().getBytes("UTF-8"));
					m.update(this.getVersion().getBytes("UTF-8"));
					cipherKey = m.digest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.getResourceLoader().setDefaultCipherKey(cipherKey);
			
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getEmbeddedPath() {
		return String.format("books/%s", mIdentifier);
	}

	/**
	 * Compiles once per load/unload cycle. It fails when no info map was read, when neither
	 * orientation has compile parameters, or when compiling either orientation fails.
	 */
	public boolean load() {
		if (mIsLoaded) {
			return true;
		}

		if (mInfoMap == null) {
			return false;
		}

		DisplayMetrics disp = BaseKit.getInstance().getDisplayMetrics();
		Rect frame = DisplayUtils.getInstance().getVisibleDisplayFrame();
		// The visible frame is preferred over full display metrics. The shorter side is the
		// portrait width and the longer side the landscape width, as the swapped arguments below
		// show.
		int minPixels = (frame == null) ? Math.min(disp.widthPixels, disp.heightPixels) : Math.min(frame.width(), frame.height());
		int maxPixels = (frame == null) ? Math.max(disp.widthPixels, disp.heightPixels) : Math.max(frame.width(), frame.height());

		BookCompileParams[] paramsArray = new BookCompileParams[2];
		String deviceType = BaseKit.getInstance().getDeviceType().substring(8, 10);

		// A device-specific entry such as <type>-portrait overrides the generic portrait entry.
		paramsArray[0] = BookCompileParams.load(mInfoMap, deviceType + "-portrait", minPixels, maxPixels);
		if (paramsArray[0] == null) {
			paramsArray[0] = BookCompileParams.load(mInfoMap, "portrait", minPixels, maxPixels);
		}
		
		paramsArray[1] = BookCompileParams.load(mInfoMap, deviceType + "-landscape", maxPixels, minPixels);
		if (paramsArray[1] == null) {
			paramsArray[1] = BookCompileParams.load(mInfoMap, "landscape", maxPixels, minPixels);
		}

		if (paramsArray[0] == null && paramsArray[1] == null) {
			return false;
		}

		// Line and paragraph spacing widen from 0.4em to 0.6em when the computed screen size
		// exceeds 6.0, for both orientations.
		String spacing = "0.4em";
		if (PapyrusImage.Suffix.calcScreenSize(disp) > 6.0) {
			spacing = "0.6em";
		}

		PapyrusCompiler compiler = new PapyrusCompiler(mContext, this.getFontFactory(), this.getResourceLoader());
		for (int i=0; i<paramsArray.length; i++) {
			if (paramsArray[i] != null) {
				// When the parameters give no page width, the page fills the display and the
				// margins derive from the display width: at 1080 pixels wide the left, right and
				// top margins are 108 and the bottom one 135.
				if (paramsArray[i].layout.pageWidth <= 0) {
					paramsArray[i].layout.pageWidth = (i == 0) ? disp.widthPixels : disp.heightPixels;
					paramsArray[i].layout.pageHeight = (i == 0) ? disp.heightPixels : disp.widthPixels;
					paramsArray[i].layout.pageMarginLeft = disp.widthPixels / 10;
					paramsArray[i].layout.pageMarginRight = disp.widthPixels / 10;
					paramsArray[i].layout.pageMarginTop = disp.widthPixels / 10;
					paramsArray[i].layout.pageMarginBottom = disp.widthPixels / 8;
				}

				paramsArray[i].props.put("line-spacing", spacing);
				paramsArray[i].props.put("paragraph-spacing", spacing);

				char orientation = (i == 0) ? PapyrusImage.Suffix.ORIENTATION_PORTRAIT : PapyrusImage.Suffix.ORIENTATION_LANDSCAPE;
				char pageSideCount = paramsArray[i].layout.isTwoSided ? PapyrusImage.Suffix.PAGE_SIDE_COUNT_2 : PapyrusImage.Suffix.PAGE_SIDE_COUNT_1;
				mTargetSuffix[i] = new PapyrusImage.Suffix(disp, orientation, pageSideCount);
				// Set before compiling so images referenced during compilation resolve against
				// this orientation's suffix.
				this.getResourceLoader().setTargetSuffix(mTargetSuffix[i]);

				Book book = compiler.compileBook(paramsArray[i]);
				// A failed compile aborts the whole load and leaves mIsLoaded false.
				if (book == null) {
					mImpls[0] = null;
					return false;
				}

				mImpls[i] = book;
			}
		}

		// Portrait is the starting orientation whenever it compiled; this also restores the
		// matching image suffix after the loop left the last one set.
		this.setOrientation(mImpls[0] != null ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
		mIsLoaded = true;
		return true;
	}

	/**
	 * Clears both compiled books but keeps the info map and suffixes, so load can run again
	 * without rereading book.bon.
	 */
	public void unload() {
		if (mIsLoaded) {
			mIsLoaded = false;
			mImpls[0] = null;
			mImpls[1] = null;
		}
	}
	
	public boolean isLoaded() {
		return mIsLoaded;
	}
	
	public void synchronize() {
	}

	public int getNumberOfPages() {
		Book book = this.getImpl();
		return (book != null) ? book.getPageCount() : 0;
	}

	public int getNumberOfBookmarks() {
		return 0;
	}

	public int getNumberOfHighlights() {
		return 0;
	}

	public int getNumberOfMemos() {
		return 0;
	}

	public long getVolume() {
		return this.getImpl().getVolume();
	}

	public long searchText(String searchText) {
		return searchText(searchText, 0);
	}

	/**
	 * Returns -1 when nothing is compiled for the current orientation; otherwise returns the
	 * Book's result for a search starting at nextVolume.
	 */
	public long searchText(String searchText, long nextVolume) {
		Book book = this.getImpl();
		if (book != null) {
			return book.searchText(searchText, nextVolume);
		}
		return -1;
	}

	public PapyrusImage loadPageImage(String imagePath) {
		return this.getResourceLoader().loadImage(imagePath);
	}
	
	public int getTocSectionCount() {
		return this.getImpl().getTocSectionCount();
	}
	
	public Section getTocSectionAt(int idx) {
		return this.getImpl().getTocSectionAt(idx);
	}

	/**
	 * Looks up the image named by the section's toc property under the TOC folder; the loader's
	 * selection supplies both the file and its scale. Returns null when the section, selection or
	 * bitmap is missing.
	 */
	public PapyrusImage loadTocImageAt(int idx) {
		Section sect = this.getTocSectionAt(idx);
		if (sect == null) {
			return null;
		}

		String fileName = sect.getProperty("toc");
		ImageSpec imageSpec = this.getResourceLoader().selectImage("TOC/" + fileName);
		if (imageSpec == null) {
			return null;
		}

		BitmapDrawable drawable = this.getResourceLoader().loadBitmapDrawable(imageSpec.fileName);
		if (drawable == null) {
			return null;
		}

		return new PapyrusImage(drawable, imageSpec.scale);
	}

	/**
	 * Tells a page without a title, which yields an empty string, apart from an index with no
	 * page, which yields null.
	 */
	public String getTitleForPageAt(int pgno) {
		Page page = this.getImpl().getPageAt(pgno);
		String title = (page != null) ? page.getProperty("title", 0) : null;
		if (title != null) {
			return title;
		} else if (page != null) {
			return "";
		} else {
			return null;
		}
	}

	/**
	 * Starts from the section that supplies the page's title and returns the nearest ancestor's
	 * title, skipping that section's own; returns null if no ancestor has one.
	 */
	public String getMasterTitleForPageAt(int pgno) {
		Page page = this.getImpl().getPageAt(pgno);
		Section sect = (page != null) ? page.getSectionForProperty("title", 0) : null;
		if (sect != null) {
			Section s = sect.getParent();
			while (s != null) {
				String title = s.getProperty("title");
				if (title != null) {
					return title;
				}
				s = s.getParent();
			}
		}
		return null;
	}

	/**
	 * Scans boxes in order. The first text box always ends the scan, trimmed and cut to 60
	 * characters, so a 100-character text yields its first 60. An object box ends it only when it
	 * has alt text.
	 */
	public String getPreviewTextForPageAt(int pgno) {
		Page page = this.getImpl().getPageAt(pgno);
		if (page != null) {
			for (int i=0; i<page.getBoxCount(); i++) {
				Box box = page.getBoxAt(i);
				if (box instanceof TextBox) {
					String s = ((TextBox)box).getText();
					s = s.trim();
					if (s.length() > 60) {
						s = s.substring(0, 60);
					}
					return s;
				} else if (box instanceof ObjectBox) {
					String s = ((ObjectBox)box).getProperty("alt");
					if (s != null) {
						return s;
					}
				}
			}
		}
		return null;
	}

	public int convertOffsetToPageIndex(long offset) {
		return this.getImpl().convertOffsetToPageIndex(offset);
	}

	public long convertPageIndexToOffset(int pageIndex) {
		return this.getImpl().convertPageIndexToOffset(pageIndex);
	}

	/**
	 * Index 0 holds portrait and 1 landscape, as in mImpls and mTargetSuffix; the result is null
	 * when that orientation was not compiled.
	 */
	public Book getImpl(Orientation orientation) {
		return mImpls[(orientation == Orientation.PORTRAIT) ? 0 : 1];
	}

	public Book getImpl() {
		return this.getImpl(mOrientation);
	}

	protected PapyrusImage.Suffix getTargetSuffix() {
		return mTargetSuffix[(mOrientation == Orientation.PORTRAIT) ? 0 : 1];
	}
}
