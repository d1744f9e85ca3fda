/*
 * Registers a purchase of one product with the cloud and reads back an error code and a receipt
 * version. Parameters gathers the session, app, device and product ids together with a
 * PurchaseInfo. purchaseInfoToJson serialises the PurchaseInfo into a JSON object of receipt, type
 * and store, which is sent as a single query value. createCloudResponse parses the reply into Data
 * and tags the response with the request's purpose.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.bookstore.PurchaseInfo;

import org.json.JSONObject;

public class PurchasesRegister {
	
	public static class Response extends HttpCommon.CloudResponse {
		
		public Response(HttpCommon.Meta meta, HttpCommon.Data data) {
			super(meta, data);
		}
		
	}	
	
	
	public static class Parameters extends HttpCommon.CloudRequest {
		
		// requierd parameters
		private String sessionKey;
		private String	deviceId;
		private String  appId;
		private String	productId;
		private PurchaseInfo purchaseInfo;
		
		public Parameters(String sessionKey, String deviceId, String appId, String productId, PurchaseInfo info) {
			this.sessionKey = sessionKey;
			this.deviceId = deviceId;
			this.appId = appId;
			this.productId = productId;
			this.purchaseInfo = info;
		}
		
		@Override
		public String getPath() {
			return "purchases/register";
		}
		
		@Override
		public String getParamsString() {
			StringBuilder strBuilder = new StringBuilder();
			String params = null;
			// Without a session key the query is null. Otherwise each id is added only when
			// non-empty, for example "session_key=k&app_id=a&product_id=p&purchase_info={...}".
			if (sessionKey != null && sessionKey.length() > 0) {
				strBuilder.append("session_key=" + sessionKey);
				if (appId != null && appId.length() > 0) {
					strBuilder.append("&app_id=" + appId);
				}
				
				if (deviceId != null && deviceId.length() > 0) {
					strBuilder.append("&device_id=" + deviceId);
				}
				
				if (productId != null && productId.length() > 0) {
					strBuilder.append("&product_id=" + productId);
				}
				
				if (purchaseInfo!=null) {
					strBuilder.append("&purchase_info=" + purchaseInfoToJson(purchaseInfo));
				}
				
				params = strBuilder.toString();
			}
			return params;
		}
		
		@Override
		public HttpCommon.CloudResponse createCloudResponse(String jsonString) {
			HttpCommon.CloudResponse response = null;
			try {
				// A reply that is not a JSON object prints the trace and makes the method return
				// null.
				response = new Response(null, new Data(new JSONObject(jsonString))).setPurpose(this.getPurpose());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return response;
		}		
		
		private String purchaseInfoToJson (PurchaseInfo purchaseInfo) {
			String jsonStr = null;
			try {
				JSONObject obj = new JSONObject();
				obj.put("receipt", purchaseInfo.getReceipt());
				obj.put("type", purchaseInfo.getType());
				obj.put("store", purchaseInfo.getStore());
				
				jsonStr = obj.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return jsonStr;
		}		
	}
	
	public static class Data extends HttpCommon.Data {
	
		private int error;
		private int receiptVersion;
		public Data(JSONObject json) {
			try {
				// error is read first; if it is absent, receipt_version is never read and both
				// stay 0.
				error = json.getInt("error");
				receiptVersion = json.getInt("receipt_version");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		public int getError () {
			return error;
		}
		public int getReceiptVersion () {
			return receiptVersion;
		}
	}
}
