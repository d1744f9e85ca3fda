package net.jalsavo.papyrus.cloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DevicesRegister {
	
	public static class Response extends HttpCommon.CloudResponse {
		private boolean inprocessLogin;
		
		public Response(HttpCommon.Meta meta, HttpCommon.Data data) {
			super(meta, data);
		}
		
		public Response setInprocessLogin (boolean inprocess) {
			inprocessLogin = inprocess;
			return this;
		}
		
		public boolean getInprocessLogin () {
			return this.inprocessLogin;
		}
	}
	
	public static class Parameters extends HttpCommon.CloudRequest {

		private String sessionKey;
		private String deviceId;
		private boolean inprocessLogin;
		
		// optional parameters
		private String deviceName;
		private String deviceType;
		
		public Parameters(String sessionKey, String deviceId) {
			this.sessionKey = sessionKey;
			this.deviceId = deviceId;
			this.inprocessLogin = false;
		}
		
		public Parameters setInprocessLogin (boolean inprocess) {
			inprocessLogin = inprocess;
			return this;
		}
		
		public boolean getInprocessLogin () {
			return this.inprocessLogin;
		}
		
		public Parameters setDeviceName (String dName) {
			deviceName =  dName;
			return this;
		}
		
		public Parameters setDeviceType (String dType) {
			deviceType =  dType;
			return this;
		}
		
		@Override
		public String getPath() {
			return "devices/register";
		}

		@Override
		public String getParamsString() {
			StringBuilder strBuilder = new StringBuilder();
			String params = null;
			if (sessionKey != null && sessionKey.length() > 0) {
				strBuilder.append("session_key=" + encode(sessionKey));
				if (deviceId != null && deviceId.length() > 0) {
					strBuilder.append("&device_id=" + encode(deviceId));
				}
				
				if (deviceName != null && deviceName.length() > 0) {
					strBuilder.append("&device_name=" + encode(deviceName));
				}
				
				if (deviceType != null && deviceType.length() > 0) {
					strBuilder.append("&device_type=" + encode(deviceType));
				}
				
				params = strBuilder.toString();
			}
			return params;
		}		

		@Override
		public HttpCommon.CloudResponse createCloudResponse(String jsonString) {
			HttpCommon.CloudResponse response = new Response(null, new HttpCommon.ErrorData(jsonString)).setInprocessLogin(inprocessLogin).setPurpose(getPurpose());
			return response;
		}
		
		/**
		 * Encodes a value for the form body and the query, as UTF-8, so that the server reads
		 * spaces, '&', '=', '+' and other characters back as they were.
		 */
		private static String encode(String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				return value;
			}
		}
	}
}
