/*
 * Measures and compiles SBML books and pages for Android. It builds a new Compiler on each call
 * and acts as that compiler's delegate for file text, image sizes and object sizes. Each compile
 * goes through initCompiler, which gathers device environment variables and reloads the optional
 * imap.bon size table before the Compiler runs, because image sizing reads that table during
 * compilation. Object sizing puts the node, props and unit resolver into fields.
 * PapyrusObjectHelper reads them back through resolveLength, resolveFontSize and getProperty while
 * a widget class computes its size, so those callbacks only make sense inside getObjectSize.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookCompileParams;
import net.jalsavo.papyrus.sbml.Compiler;
import net.jalsavo.papyrus.sbml.ImageSpec;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageCompileParams;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.UnitResolver;

public class PapyrusCompiler implements PapyrusObjectHelper.Delegate, Compiler.Delegate
{
	/**
	 * Maps an image file name to a two-element array of pixel width and height strings, as read
	 * from imap.bon. It is null when that file is absent or cannot be parsed, which sends
	 * getImageSize to BitmapFactory instead.
	 */
	protected BonMap mImageSizeMap = null;
	
	protected final Context mContext;
	protected final PapyrusFontFactory mFontFactory;
	protected final PapyrusResourceLoader mResourceLoader;
	private PapyrusObjectHelper mObjectHelper = null;
	/**
	 * Context for the current object-size request, filled by getObjectSize and read by the helper
	 * callbacks below.
	 */
	private UnitResolver mObjectUnitResolver = null;
	private Node mObjectNode = null;
	private PropMap mObjectProps = null;
	
	private final BitmapFactory.Options mBitmapFactoryOptions = new BitmapFactory.Options();
	
	public PapyrusCompiler(Context context, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader)
	{
		mContext = context;
		mFontFactory = fontFactory;
		mResourceLoader = resourceLoader;
		
		mObjectHelper = new PapyrusObjectHelper(this);

		// Decodes only the image header, so outWidth and outHeight are filled without allocating
		// pixels; every getImageSize call reuses this one options object.
		mBitmapFactoryOptions.inJustDecodeBounds = true;
	}
	
	public Book compileBook(BookCompileParams params) {
		// Only a page strictly wider than tall counts as landscape (1): 1024x768 gives 1, while a
		// square 768x768 page counts as portrait (0).
		int orientation = (params.layout.pageWidth > params.layout.pageHeight) ? 1 : 0;
		Compiler compiler = initCompiler(orientation);
		return compiler.compileBook(params);
	}
	
	public Page compilePage(PageCompileParams params) {
		// The no-argument initCompiler passes -1, so page compiles get no ORIENTATION variable.
		Compiler compiler = initCompiler();
		return compiler.compilePage(params);
	}
	
	public Page compilePage(Section section, Page.Layout pageLayout) {
		Compiler compiler = initCompiler();
		return compiler.compilePage(section, pageLayout);
	}
	
	public PropMap createEnvironmentVariables(int orientation) {
		DisplayMetrics dm = BaseKit.getInstance().getDisplayMetrics();
		PropMap vars = new PropMap();
		vars.put("DEVICE", Build.MODEL);
		if (orientation >= 0) {
			vars.put("ORIENTATION", (orientation == 0) ? "portrait" : "landscape");
		}
		// Formatted with six decimals in the default locale, so 1.5 becomes 1.500000 where the
		// decimal mark is a point.
		vars.put("ASPECT_RATIO", String.format("%f", PapyrusImage.Suffix.calcAspectRatio(dm)));
		vars.put("SCREEN_SIZE", String.format("%f", PapyrusImage.Suffix.calcScreenSize(dm)));
		return vars;
	}
	
	@Override
	public Size getObjectSize(Compiler compiler, UnitResolver unitResolver, Node node, String objType, PropMap props) {
		Size size = null;
		// Image objects are measured from their file, and every other type is sized by its widget
		// class; an unrecognized type yields null.
		if (objType.equals("sbml:image") || objType.equals("image")) {
			String fileName = ((objType.charAt(0) == 'b') ? props.get("image") : props.get("filename"));
			size = getImageSize(fileName);
		} else {
			// PapyrusObjectHelper may use these variables to compute the size of an object.
			mObjectUnitResolver = unitResolver;
			mObjectNode = node;
			mObjectProps = props;
			if (objType.equals("button")) {
				size = PapyrusButton.getObjectSize(mObjectHelper);
			} else if (objType.equals("checkbox")) {
				size = PapyrusCheckBox.getObjectSize(mObjectHelper);
			} else if (objType.equals("photoplus")) {
				size = PapyrusPhotoPlusView.getObjectSize(mObjectHelper);
			} else if (objType.equals("photoroll")) {
				size = PapyrusPhotoRollView.getObjectSize(mObjectHelper);
			} else if (objType.equals("multiphoto")) {
				size = PapyrusMultiPhotoView.getObjectSize(mObjectHelper);
			} else if (objType.equals("photo")) {
				size = PapyrusPhotoView.getObjectSize(mObjectHelper);
			} else if (objType.equals("photopage")) {
				size = PapyrusPhotoPageView.getObjectSize(mObjectHelper);
			} else if (objType.equals("label")) {
				size = PapyrusLabel.getObjectSize(mObjectHelper);
			} else if (objType.equals("sbml")) {
				size = PapyrusSbmlScrollView.getObjectSize(mObjectHelper);
			} else if (objType.equals("youtube")) {
				size = PapyrusYouTubeView.getObjectSize(mObjectHelper);
			} else if (objType.equals("photoscroll")) {
				size = PapyrusPhotoScrollView.getObjectSize(mObjectHelper);
			}
			mObjectUnitResolver = unitResolver;
			mObjectNode = node;
			mObjectProps = props;
		}
		return size;
	}
	
	private Compiler initCompiler() {
		return initCompiler(-1);
	}
	
	private Compiler initCompiler(int orientation) {
		PropMap envVariables = createEnvironmentVariables(orientation);
		Compiler compiler = new Compiler(this, mFontFactory, envVariables);
		
		mImageSizeMap = null;
		InputStream stream = null;
		try {
			// A missing or unreadable imap.bon is not an error; the map simply stays null.
			stream = mResourceLoader.openTextStream("imap.bon");
			BonValue bonValue = BonParser.parse(stream);
			if (bonValue != null) {
				mImageSizeMap = bonValue.toMap();
			}				
		} catch (IOException e) {
			// Nothing to do here
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (Exception e) { /* Nothing to do here */ }
			}
		}
		
		return compiler;
	}

	@Override
    public String getFileText(Compiler compiler, String fileName) {
    	String text = null;
    	try {
    		// Returns null when loading fails; the stack trace is printed and the exception is not
    		// passed on.
    		text = mResourceLoader.loadText(fileName); 
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return text;
    }
    
	@Override
    public Size getImageSize(String filename) {
    	// selectImage picks the concrete file and its scale factor; a null spec means no matching
    	// image, and the method returns null.
    	ImageSpec spec = mResourceLoader.selectImage(filename);
    	if (spec != null) {
    		// 1) Try to use the bon-format image size map
        	if (mImageSizeMap != null) {
    	    	BonArray chunk = mImageSizeMap.getArray(spec.fileName);
    	    	// An entry is used only when it holds exactly two values; otherwise the size is
    	    	// decoded from the image stream. A 200x100 entry with scale 2 yields a 100x50
    	    	// size.
    	    	if ((chunk != null) && (chunk.size() == 2)) {
    	    		float width = Float.parseFloat(chunk.getString(0)) / spec.scale;
    	    		float height = Float.parseFloat(chunk.getString(1)) / spec.scale;
    	    		return new Size(width, height);
    	    	}
        	}
        	// 2) Fall back to use BitmapFactory
        	try {
    			InputStream instream = mResourceLoader.openImageStream(spec.fileName);
    			if (instream != null) {
    				// Use BitmapFactory
    				BitmapFactory.decodeStream(instream, null, mBitmapFactoryOptions);
    				instream.close();
    				float width = mBitmapFactoryOptions.outWidth / spec.scale;
    				float height = mBitmapFactoryOptions.outHeight / spec.scale;
    				return new Size(width, height);
    			}
    			// A loader that returns no stream gives a zero size, not null; only an IOException
    			// or a missing spec returns null.
    			return new Size(0.0f, 0.0f);
			} catch (IOException e) {
				// Nothing to do here
			}
    	}
    	return null;
	}

	@Override
	public float resolveLength(String value, String defvalue) {
		// Valid only while getObjectSize is running and has set the object context.
		assert(mObjectNode != null);
		assert(mObjectUnitResolver != null);
		return mObjectUnitResolver.resolveLength(mObjectNode, value, defvalue);
	}
	
	@Override
	public float resolveFontSize(String value, String defvalue) {
		assert(mObjectNode != null);
		assert(mObjectUnitResolver != null);
		return mObjectUnitResolver.resolveFontSize(mObjectNode, value, defvalue);
	}

	@Override
	public String getProperty(String name) {
		assert(mObjectProps != null);
		return mObjectProps.get(name);
	}

	@Override
	public PapyrusFontFactory getFontFactory() {
		return mFontFactory;
	}
	
	@Override
	public PapyrusResourceLoader getResourceLoader() {
		return mResourceLoader;
	}
	
}
