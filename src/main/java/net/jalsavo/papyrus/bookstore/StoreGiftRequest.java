/*
 * Builds the secure "gift" request from a purchase receipt, a product and an action, then gathers
 * the raw response bytes and turns them into a JSON object. Callers pass the body to appendData,
 * in one or more chunks, and call buildData once all bytes are in. getDataDict holds the parsed
 * object only after buildData returns true. Since getCategory is not overridden, the URL path uses
 * the app ID from the shared settings as its category.
 */
package net.jalsavo.papyrus.bookstore;

import android.text.Html;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class StoreGiftRequest extends StoreRequest
{
	private final PurchaseInfo mPurchaseInfo;
	private final StoreProduct mProduct;
	private final String mAction;
	/**
	 * Response byte buffer: appendData grows it, and buildData reads all of it without clearing
	 * it.
	 */
	private final ArrayList<Byte> mData = new ArrayList<Byte>();
	private JSONObject mDataDict;
	
	public StoreGiftRequest(PurchaseInfo purchaseInfo, StoreProduct product, String action)
	{
		mPurchaseInfo = purchaseInfo;
		mProduct = product;
		mAction = action;
		
		// The constructor reads purchaseInfo and product at once, so both must be non-null.
		setValue("store", mPurchaseInfo.getStore());
		setValue("receipt-type", mPurchaseInfo.getType());
		setValue("receipt", mPurchaseInfo.getReceipt());
		setValue("product", mProduct.getIdentifier());
		setValue("action", mAction);
	}

	public PurchaseInfo getPurchaseInfo()
	{
		return this.mPurchaseInfo;
	}
	
	public StoreProduct getProduct()
	{
		return this.mProduct;
	}
	
	public String getAction()
	{
		return this.mAction;
	}
	
	protected String getCommand()
	{
		return "gift";
	}
	
	protected boolean isSecure()
	{
		return true;
	}
	
	public ArrayList<Byte> getData()
	{
		return mData;
	}
	
	public JSONObject getDataDict()
	{
		return mDataDict;
	}
	
	public void appendData(byte[] data)
	{
		for (byte value : data) {
			mData.add(value);
		}
		
		return;
	}
	
	private byte[] toByteArray(ArrayList<Byte> arrayList)
	{
		final int count = arrayList.size();
		byte[] byteArray = new byte[count];
		
		for (int i = 0; i < count; i++) {
			byteArray[i] = arrayList.get(i);
		}
		
		return byteArray;
	}
	
	public boolean buildData()
	{
		try {
			// Decodes the whole buffer as UTF-8, then rejoins the lines with "\n", so a body
			// ending in "\r\n" ends in "\n" after this loop.
			InputStreamReader inputStream = new InputStreamReader(new ByteArrayInputStream(toByteArray(mData)), "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(inputStream);
			StringBuilder stringBuilder =  new StringBuilder();
			String line;
			
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			
			bufferedReader.close();

			String recvData = stringBuilder.toString(); 
			
			try
			{
				// Unescapes HTML entities and strips markup before parsing. If this step throws,
				// the raw text is kept and parsing still goes ahead.
				recvData = Html.fromHtml(recvData).toString();
			} catch (Exception ex) { ex.printStackTrace(); }
			
			// A parse error lands in the outer catch, which leaves mDataDict as it was and returns
			// false.
			mDataDict = new JSONObject(recvData);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	
		return true;
	}
}
