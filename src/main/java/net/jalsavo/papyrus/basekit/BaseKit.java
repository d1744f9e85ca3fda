/*
 * Keeps app-wide state in one lazily created instance. initialize stores the Context and, when
 * that Context is an Activity, the window's visible frame. It also records the debuggable flag and
 * a hashed device identifier, creates the Library and Cache folders under the app's files
 * directory, and clears Cache/catalogs once per new version name. The path getters assert that
 * initialize has run, because they build their paths from the stored Context. Static helpers cover
 * hashing, recursive deletion, Java-serialized map and list files, sorting and zip extraction
 * through Decompress.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

public final class BaseKit
{
	public static final String TAG = "Jalsavo";	/* 로그출력 시 태그명 */
	
	public static final String FOLDER_LIBRARY = "Library";                     // 라이브러리 디렉토리 명
	public static final String FOLDER_DOCUMENT = "Document";
	public static final String FOLDER_CACHE = "Cache";
	
	private static BaseKit mInstance = null;
	
	private Context mContext;
	private Activity mActivity;
	private boolean mDebugMode;
	private boolean mForceUseSandbox;
	private String  mUID;
	/**
	 * Cached result of getDeviceType; it stays null until the first call, and later calls reuse it
	 * even if the display changes.
	 */
	private String mDeviceType = null;
	/**
	 * Stays an empty Rect when initialize gets a non-Activity context, and is null before
	 * initialize.
	 */
	private Rect    mDisplayFrame;

	private static final String ERRSTR_NOT_INIT = "!!! BaseKit is not initialized.!!! You must call BaseKit.getInstance().initialize(context) first.";

	public static BaseKit getInstance()
    {
        if (mInstance == null)
        {
            synchronized (BaseKit.class)
            {
                if (mInstance == null)
                	mInstance = new BaseKit();
            }
        }
        return mInstance;
    }

    private BaseKit()
    {
    	mForceUseSandbox = false;
    }

    public void initialize(Context context)
    {
    	mDisplayFrame = new Rect();
    	
    	if (context instanceof Activity)
    	{
    		mActivity = (Activity) context;
    		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(mDisplayFrame);
    	}
    	
    	// mContext must be set before the getPathFor calls below, whose asserts fail while it is
    	// null.
    	mContext = context;
    	
    	PackageInfo packageInfo = null;
    	try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int flags = packageInfo.applicationInfo.flags;
			// If the lookup throws, packageInfo stays null and mDebugMode keeps its value (false
			// on a fresh instance), and the version reset below is skipped.
			mDebugMode = ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);            
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
            	
    	mUID = makeUuid(context);
    	
    	try {
    		File f = new File(getPathForLibraryDirectory());
	        f.mkdir();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        try {
    		File f = new File(getPathForCacheDirectory());
	        f.mkdir();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	// 버전업 되었을 때만 초기화
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	// The preference key is the version name with default true, so each version name not seen
    	// before deletes Cache/catalogs once and then stores false; restarts on the same version
    	// leave the catalogs in place.
    	if (packageInfo != null) {
	    	boolean firstTime = sp.getBoolean(packageInfo.versionName, true);
	    	
	    	if (firstTime == true) {
	    		String appDataFolder = BaseKit.getInstance().getPathForCacheDirectory();
				String basePath = String.format("%s/%s", appDataFolder, "catalogs");
				BaseKit.deleteDirectory(new File(basePath));
				
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean(packageInfo.versionName, false);
				edit.commit();
	    	}
    	}
    }
    
    /**
     * Children are deleted before their parent because File.delete does not remove a non-empty
     * directory; a path that is not a directory is left untouched, and exceptions are printed, not
     * thrown.
     */
    public static void deleteDirectory(File path) 
    {
    	try {
	    	if( path.isDirectory() ) { 
	    	    for(String child : path.list() ) {
	    	        File file = new File(path, child);
	    	        if(file.isDirectory()) {
	    	        	deleteDirectory( file );
	    	        	file.delete();
	    	        }
	    	        else {
	    	        	file.delete();
	    	        }    
	    	    }
	    	    path.delete(); 
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Any of the three identifiers that is null, unavailable or whose lookup throws becomes "_",
     * so a UUID can always be built.
     */
    private final String makeUuid(Context context)
    {
    	String deviceId = null;
    	String serialNumber = null;
    	String macAddress = null;
    
    	try {
			TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			if (telephonyMgr != null)
				deviceId = telephonyMgr.getDeviceId();
			else
				deviceId = "_";
			
			if (telephonyMgr != null)
				serialNumber = telephonyMgr.getSimSerialNumber();
			else
				serialNumber = "_";
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
    	try {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if (deviceId == null)
    		deviceId = "_";
    	
    	if (serialNumber == null)
    		serialNumber = "_";
    	
    	if (macAddress == null)
    		macAddress = "_";

    	// The MAC hash forms the high 64 bits; the device id hash shifted into the upper 32 bits
    	// is ORed with the serial hash for the low bits.
    	UUID deviceUuid = new UUID((long)macAddress.hashCode(), ((long)deviceId.hashCode() << 32) | serialNumber.hashCode());
    	
    	String uidOrg = deviceUuid.toString();
    	// Only the hashed form is stored and returned; the unhashed UUID is logged.
    	String uidHash = getMD5Hash(uidOrg);
    	
    	Log.i(TAG, "UUID: org(" + uidOrg + "), hashed(" + uidHash + ")");  
    	return uidHash;
    }
    
    /**
     * Returns lowercase hex of the MD5 of the string's default-charset bytes, or null if MD5 is
     * unavailable; BigInteger drops leading zero digits, so the text can be shorter than 32
     * characters.
     */
    public static String getMD5Hash(String string)
    {
        String hash = null;
        try
        {
        	MessageDigest m = MessageDigest.getInstance("MD5");
        	m.update(string.getBytes(), 0, string.length());
        	hash = new BigInteger(1, m.digest()).toString(16);
        }
        catch (NoSuchAlgorithmException e)
        {
        	e.printStackTrace();
        }
        
        return hash;
    }
    
    public Rect getDisplayFrame() {
    	return (mDisplayFrame == null) ? (null) : (new Rect(mDisplayFrame));
    }

    public String getDeviceIdentifier()
	{
		return mUID;
	}
    
    public String getDeviceType()
	{
		if (mDeviceType == null)
		{
			char deviceType[] = new char[4];
			DisplayMetrics dispMetrics = getDisplayMetrics();
			
			{
				// 크기
				double widthInch = dispMetrics.widthPixels / dispMetrics.xdpi;
				double heightInch = dispMetrics.heightPixels / dispMetrics.ydpi;
				// For example, 1080x1920 at 440 dpi on both axes is about 2.45 by 4.36 inches, a
				// diagonal near 5.0, so 'f'; above 6 inches gives 'p'.
				double sizeInch = Math.sqrt(Math.pow(widthInch, 2) + Math.pow(heightInch, 2));

				if (sizeInch <= 6)
					deviceType[0] = 'f';
				else
					deviceType[0] = 'p';
			}
			{
				// 비율
				char[] knownRatioTextChar = {'h', 'w', 'v', 'x'};
				double[] knownRatioDouble = {0.5625, 0.600, 0.66666666666666666, 0.75};
				
				// Width over height: 1080/1920 = 0.5625 matches 'h' exactly and stops the loop,
				// while a landscape ratio above 1 is nearest 0.75 and gets 'x'.
				double inputDouble = (double)dispMetrics.widthPixels / (double)dispMetrics.heightPixels;
				double saveRatioValue = Double.MAX_VALUE;
				
				for (int i = 0; i < knownRatioDouble.length; i++)
				{
					double diffRatio = Math.abs(inputDouble - knownRatioDouble[i]);
					
					if (saveRatioValue > diffRatio)
					{
						saveRatioValue = diffRatio;
						deviceType[1] = knownRatioTextChar[i];
						if (saveRatioValue == 0.0) break;
					}
				}	
			}

			// @
			deviceType[2] = '@';
			
			// 해상도
			if (dispMetrics.densityDpi <= 160)
				deviceType[3] = 'm';	
			else if (dispMetrics.densityDpi <= 240)
				deviceType[3] = 'h';
			else if (dispMetrics.densityDpi <= 320)
				deviceType[3] = 'x';
			else 
				deviceType[3] = 'u';
			
			// densityDpi up to 160, 240 and 320 maps to 'm', 'h' and 'x', and above that to 'u';
			// the example screen at densityDpi 480 gives "android-fh@u".
			mDeviceType = "android-" + (new String(deviceType));
		}
		
		return mDeviceType;
	}
    
    public String getOSVersion()
	{
	    return Build.VERSION.RELEASE;
	}
    
    public boolean isDebugMode()
    {
        return mDebugMode;
    }
    
    public String getPathForLibraryDirectoryExternal(String folderName)
    {
    	Assert.assertNotNull(ERRSTR_NOT_INIT, mContext);
    	return String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), folderName, FOLDER_LIBRARY);
    }
    
    public String getPathForLibraryDirectory()
    {
    	// Throws AssertionFailedError with ERRSTR_NOT_INIT before initialize; all three internal
    	// folders sit under getFilesDir().
    	Assert.assertNotNull(ERRSTR_NOT_INIT, mContext);
    	return String.format("%s/%s", mContext.getFilesDir(), FOLDER_LIBRARY);
    }
    
    public String getPathForDocumentDirectory()
    {
    	Assert.assertNotNull(ERRSTR_NOT_INIT, mContext);
    	return String.format("%s/%s", mContext.getFilesDir(), FOLDER_DOCUMENT);
    }
    
    public String getPathForCacheDirectory()
    {
    	Assert.assertNotNull(ERRSTR_NOT_INIT, mContext);
    	return String.format("%s/%s", mContext.getFilesDir(), FOLDER_CACHE);
    }
    
    public Context getContext()
    {
    	return mContext;
    }
    
    public Activity getActivity()
    {
    	return mActivity;
    }
    
    public AssetManager getAssetManager()
    {
        return mContext.getAssets();
    }
    
    public DisplayMetrics getDisplayMetrics()
    {
    	// Read afresh on each call, so the values follow the current rotation.
    	WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics dm = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(dm);
    	return dm;
    }
    
    /**
     * 문서에 포함된 리소스 스트림 정보를 반환한다.
     * @param resName 리소스명
     * @return 리소스 스트림
     */
    public InputStream getResourceStreamWithName(String resName)
    {
    	AssetManager asset = mContext.getAssets(); 
    	InputStream inputStream = null;
    	
    	try
    	{
    		inputStream = asset.open(resName);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	// Null when the asset cannot be opened; a returned stream is the caller's to close.
    	return inputStream;
    }
    
    public void setForceUseSandbox(boolean forceUseSandbox)
    {
        mForceUseSandbox = forceUseSandbox;
    }
    
    public boolean getForceUseSandbox()
    {
        return mForceUseSandbox;
    }
    
    static public HashMap<String, Object> loadHashMapFromFile(String path) 
	{
		HashMap<String, Object> retval = null;
		
		// Any failure, such as a missing file or a stored object that is not a HashMap, yields an
		// empty map without logging, so callers never get null.
		try (FileInputStream fis = new FileInputStream (path))
		{
			ObjectInputStream iis = new ObjectInputStream(fis);
			retval = (HashMap<String, Object>)iis.readObject();
			iis.close();
		} 
		catch (Exception ex) 
		{
			retval = new HashMap();
		}
		
		return retval;
	}

    static public void saveHashMapToFile(HashMap<String, Object> hash, String path) 
	{
		try (FileOutputStream fos = new FileOutputStream(path))
		{
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(hash);
			oos.close();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
    
    static public ArrayList<Object> loadArrayListFromFile(String path) 
   	{
   		ArrayList<Object> retval = null;
   		
   		try (FileInputStream fis = new FileInputStream(path))
   		{
   			ObjectInputStream iis = new ObjectInputStream(fis);
   			retval = (ArrayList<Object>)iis.readObject();
   			iis.close();
   		} 
   		catch (Exception ex)
   		{
   			ex.printStackTrace();
   			retval = new ArrayList<Object>();
   		}
   		
   		return retval;
   	}

    static public void saveArrayListToFile(ArrayList<Object> list, String path) 
   	{
   		try (FileOutputStream fos = new FileOutputStream(path))
   		{
   			ObjectOutputStream oos = new ObjectOutputStream(fos);
   			oos.writeObject(list);
   			oos.close();
   		} 
   		catch (Exception ex) 
   		{
   			ex.printStackTrace();
   		}
   	}
    
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
    	  // Sorts a copy in natural order and returns a fixed-size list backed by that array; the
    	  // input collection keeps its order.
    	  T[] a = (T[])c.toArray(new Comparable[c.size()]);
    	  Arrays.sort(a);
    	  return Arrays.asList(a);
    	}
    
    
    public static String digestText(String text, String digestAlgorithm)
    {
    	String result = null;
    	try 
    	{
    		// Takes any algorithm name MessageDigest knows, such as "SHA-256", and hashes the
    		// UTF-8 bytes; an unknown name returns null.
    		MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
    		md.reset();
    		md.update(text.getBytes("UTF-8"));
            result = new BigInteger(1, md.digest()).toString(16);
    	}
    	catch (Exception ex) 
        {
        	ex.printStackTrace();
        }
        
        return result;
    }
    
    public static boolean unzipFileAtPath(String filePath, String destination)
    {
    	// The Decompress constructor creates the destination folder before unzip runs.
    	return (new Decompress(filePath, destination)).unzip();
    }
}
