/*
 * Asks the cloud for the purchase record behind one item by sending the session, device and item
 * ids, then rebuilds the product id and a PurchaseInfo from the reply. createCloudResponse parses
 * the JSON into Data and tags the Response with the request's purpose. A null or empty reply
 * yields null.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.bookstore.PurchaseInfo;

import org.json.JSONObject;

public class PurchasesRequest {

	public static class Response extends HttpCommon.CloudResponse {
		
		public Response(HttpCommon.Meta meta, HttpCommon.Data data) {
			super(meta, data);
		}
		
	}	
	
	public static class Data extends HttpCommon.Data {

		public static final String DEVICE_STATUS_NORMAL	= "normal";
		
		private String productId;
		private PurchaseInfo purchaseInfo;	
		
		public Data(JSONObject json) {
			try {
				// Fields are read in order. A missing product_id leaves both fields null. A
				// purchase_info that lacks receipt, type or store leaves purchaseInfo null but
				// keeps productId.
				productId = json.getString("product_id");
				
				JSONObject jsonPurchaseInfo = json.getJSONObject("purchase_info"); 		
				purchaseInfo = new PurchaseInfo(jsonPurchaseInfo.getString("receipt"), jsonPurchaseInfo.getString("type"), jsonPurchaseInfo.getString("store"));
				
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
		}
		
		/**
		 * 상품ID를 반환한다.
		 * @return
		 */
		public String getProductId () {
			return productId;
		}
		
		public PurchaseInfo getPurchaseInfo () {
			return purchaseInfo;
		}
		
	}
	
	public static class Parameters extends HttpCommon.CloudRequest {
				// required parameters
				private String sessionKey;
				private String deviceId;
				private String itemId;
				public Parameters(String sessionKey, String deviceId, String itemId) {
					this.sessionKey = sessionKey;
					this.deviceId = deviceId;
					this.itemId = itemId;
				}
				
				@Override
				public String getPath() {
					return "purchases/request";
				}
				
				@Override
				public String getParamsString() {
					StringBuilder strBuilder = new StringBuilder();
					String params = null;
					// Null without a session key; the device and item ids follow only when
					// non-empty, for example "session_key=k&item_id=i".
					if (sessionKey != null && sessionKey.length() > 0) {
						strBuilder.append("session_key=" + sessionKey);
						if (deviceId != null && deviceId.length() > 0) {
							strBuilder.append("&device_id=" + deviceId);
						}
						if (itemId != null && itemId.length() > 0) {
							strBuilder.append("&item_id=" + itemId);
						}
						
						params = strBuilder.toString();
					}
					return params;
				}

				@Override
				public HttpCommon.CloudResponse createCloudResponse(String jsonString) {
					HttpCommon.CloudResponse response = null;
					if (jsonString != null && jsonString.length() > 0) {
						try {
							JSONObject json = new JSONObject(jsonString);
							response = new Response(null, new Data(json)).setPurpose(this.getPurpose());
						} catch (Exception ex) {
							ex.printStackTrace();
						}						
					}
					return response;
				}
	}
}
