/*
 * Fetches the list of item identifiers for a session and device, together with the receipt version
 * the server reports. Parameters sends the receipt version the caller already holds.
 * createCloudResponse parses the reply into Data and stamps the Response with that sent version
 * and the request's purpose, so the caller can compare what it asked for with what came back. The
 * QUERY and SYNC constants label why the list was requested.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemsList {
	
	public static final int PURPOSE_QUERY = 1;
	public static final int PURPOSE_SYNC = 2;
	
	public static class Response extends HttpCommon.CloudResponse {
		private boolean inprocessLogin;
		
		//request때 사용했던 receipt_version값을 넣어준다.
		private int requestReceiptVersion;
		
		public Response(HttpCommon.Meta meta, HttpCommon.Data data) {
			super(meta, data);
		}
		
		public Response setRequestReceiptVersion (int version) {
			this.requestReceiptVersion = version;
			return this;
		}
		
		public int getRequestReceiptVersion () {
			return requestReceiptVersion;
		}
	}
	
	public static class Data extends HttpCommon.Data {
				
		private int receiptVersion;
		private ArrayList<String> arrItemId;
		public Data(JSONObject json ) {
			try {
				// Both fields are read inside one try block. A missing receipt_version leaves the
				// version at 0 and the list null. An element without "identifier" ends the loop
				// but keeps the ids read before it.
				receiptVersion = json.getInt("receipt_version");
				JSONArray jsonArray = json.getJSONArray("items"); 
				if (jsonArray != null) {
					
					arrItemId = new ArrayList<String>();
					for (int index = 0; index < jsonArray.length(); index++) {
						JSONObject jsonObj = jsonArray.getJSONObject(index);
						String itemId = jsonObj.getString("identifier");
						arrItemId.add(itemId);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
		}
		
		public int getReceiptVersion () {
			return this.receiptVersion;
		}
		
		public ArrayList<String> getItemIdList () {
			return this.arrItemId;
		}
	}	
	
	/**
	 * Cloud request parameter class
	 *
	 */
	public static class Parameters extends HttpCommon.CloudRequest {
		
		// required parameters
		private String sessionKey;
		private String deviceId;
		private String appId;
		private int receiptVersion;
		
		public Parameters(String sessionKey, String deviceId, String appId, int receiptVersion) {
			this.sessionKey = sessionKey;
			this.deviceId = deviceId;
			this.appId = appId;
			this.receiptVersion = receiptVersion;
		}

		@Override
		public String getPath() {
			return "items/list";
		}

		@Override
		public String getParamsString() {
			StringBuilder strBuilder = new StringBuilder();
			String params = null;
			if (sessionKey != null && sessionKey.length() > 0) {
				strBuilder.append("session_key=" + sessionKey);
				if (deviceId != null && deviceId.length() > 0) {
					strBuilder.append("&device_id=" + deviceId);
				}
				if (appId != null && appId.length() > 0) {
					strBuilder.append("&app_id=" + appId);
				}
				// receipt_version is always appended, even when it is 0, while device and app ids
				// appear only when non-empty. Without a session key the query is null.
				strBuilder.append("&receipt_version=" + receiptVersion);
				
				params = strBuilder.toString();
			}
			return params;
		}

		@Override
		public HttpCommon.CloudResponse createCloudResponse(String jsonString) {
			HttpCommon.CloudResponse response = null;
			// Null or empty text, or text that is not a JSON object, yields null instead of a
			// Response.
			if (jsonString != null && jsonString.length() > 0) {
				try {
					JSONObject json = new JSONObject(jsonString);
					response = new Response(null, new Data(json)).setRequestReceiptVersion(receiptVersion).setPurpose(getPurpose());
				} catch (Exception ex) {
					ex.printStackTrace();
				}				
			}
			return response;
		}
	}	
}
