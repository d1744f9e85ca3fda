/*
 * Builds the secure "push" request that sends a device token with an action. The URL category
 * stays the app ID from the shared settings because getCategory is not overridden.
 */
package net.jalsavo.papyrus.bookstore;

public class StorePushRequest extends StoreRequest
{
	private final String mDeviceToken;
	private final String mAction;

	public StorePushRequest(String deviceToken, String action)
	{
		mDeviceToken = deviceToken;
		mAction = action;

		setValue("device-token", mDeviceToken);
		setValue("action", mAction);
	}
	
	public String getDeviceToken()
	{
		return mDeviceToken;
	}
	
	public String getAction()
	{
		return mAction;
	}
	
	protected String getCommand()
	{
		return "push";
	}
	
	protected boolean isSecure()
	{
		return true;
	}
}
