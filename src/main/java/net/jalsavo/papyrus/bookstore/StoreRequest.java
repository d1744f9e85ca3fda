/*
 * Base for store calls. Subclasses put parameters in the map with setValue and override
 * getCommand, getCategory and isSecure. getURLForMethod then builds the scheme, host, path and,
 * for GET, the query string from these. The host comes from the shared settings entry "Store/Host"
 * and is swapped for a sandbox host in sandbox or debug mode. The query always starts with device,
 * OS and app fields, followed by the request's own parameters.
 */
package net.jalsavo.papyrus.bookstore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.BaseKit;

public class StoreRequest
{
	/**
	 * A key set twice keeps its last value, and the map's iteration order decides the order of
	 * parameters in the query.
	 */
	private final HashMap<String, String> mParams = new HashMap<String, String>();

	public void setValue(String key, String value)
	{
		mParams.put(key, value);
	}
	
	public String getValue(String key)
	{
		return mParams.get(key);
	}
	
	public void removeValue(String key)
	{
		mParams.remove(key);
	}
	
	public URL getURLForMethod(String method)
	{
		String urlString = getAbsoluteURL();
		
		if (method.equals("GET")) {
			urlString = String.format("%s?%s", urlString, getParamsString());
		}
		
		URL url;
		
		try {
			url = new URL(urlString);
		} catch (Exception ex) {
			ex.printStackTrace();
			url = null;
		}
		
		return url;
	}
	
	protected String getBaseURL()
	{
		String storeHost = PapyrusSettings.getSharedSettings().getStringAtPath("Store/Host");
		String scheme = this.isSecure()? "https" : "http";
		
		if (BaseKit.getInstance().getForceUseSandbox() || BaseKit.getInstance().isDebugMode()) {
			// In sandbox or debug mode only the first label of the configured host is kept, and
			// "cloud" becomes "sandbox". For "cloud.a.b" the label "sandbox" is placed in front of
			// the fixed sandbox domain.
			String[] domainComponents = storeHost.split("\\.");
			String hostName = domainComponents[0];
			
			if (hostName.equals("cloud")) {
				hostName = "sandbox";
			}
			
			storeHost = String.format("%s.store-host.example", hostName);
		}
		
		return String.format("%s://%s", scheme, storeHost);
	}
	
	protected String getPathForURL()
	{
		String category = this.getCategory();
		String command = this.getCommand();
		
		// For example, category "purchase" and command "receipt" give
		// "store/purchase/receipt.php".
		return String.format("store/%s/%s.php", category, command);
	}
	
	protected String getAbsoluteURL()
	{
		String baseURL = this.getBaseURL();
		String path = this.getPathForURL();
		
		return String.format("%s/%s", baseURL, path);
	}
	
	protected String getParamsString()
	{
		StringBuilder paramsString = new StringBuilder();
		
		PapyrusSettings settings = PapyrusSettings.getSharedSettings();
		
		String device = BaseKit.getInstance().getDeviceIdentifier();
		String deviceType = BaseKit.getInstance().getDeviceType();
		String osVersion = BaseKit.getInstance().getOSVersion();
		String app = settings.getStringAtPath("General/AppID");
		
		try
		{
			// Only the part of the OS version before the first dot is checked. For "2.3.4" that
			// part is 2, below 3, so "@x" (checked first) or else "@h" in the device type becomes
			// "@m". A non-numeric part is caught and the type is left as it was.
			StringTokenizer token = new StringTokenizer(osVersion, ".");
			
			if(token.hasMoreTokens())
			{
				String osVersionFirst = token.nextToken();
				int version = Integer.parseInt(osVersionFirst);
					
				if (version < 3)
				{
					if(deviceType.contains("@x"))
					{
						deviceType = deviceType.replace("@x", "@m");
					}
					else if(deviceType.contains("@h"))
					{
						deviceType = deviceType.replace("@h", "@m");
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		Context context = BaseKit.getInstance().getContext();
		PackageInfo packageInfo = null;
		
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		
		String appVersion;
		
		// Falls back to "0.0" when the package lookup fails.
		if (packageInfo != null)
			appVersion = packageInfo.versionName;
		else
			appVersion = "0.0";
		
		paramsString.append(String.format("device=%s&device-type=%s&os-version=%s&app=%s&app-version=%s", device, deviceType, osVersion, app, appVersion));
		
		for(String key: this.mParams.keySet()) {
			String value = this.mParams.get(key);
			paramsString.append("&");
			paramsString.append(String.format("%s=%s", key, value));
		}
		
		Log.i("StoreRequest", paramsString.toString());

		return paramsString.toString();
	}
	
	/**
	 * By default the category is the app ID, so requests that do not override this method go to
	 * store/<app id>/<command>.php.
	 */
	protected String getCategory()
	{
		PapyrusSettings settings = PapyrusSettings.getSharedSettings();
		return settings.getStringAtPath("General/AppID");
	}
	
	protected String getCommand()
	{
		return null;
	}
	
	protected boolean isSecure()
	{
		return false;
	}
}
