/*
 * Builds the query for the devices/register call and wraps its reply. Parameters holds a session
 * key and device id, plus an optional device name and type set through chained setters.
 * getParamsString turns these into a percent-encoded query. createCloudResponse reads only the
 * reply's error code, and the Response it returns carries the request's in-process-login flag and
 * purpose, so the handler of the reply can tell why the registration was sent.
 */
package net.jalsavo.papyrus.cloud;

public class DevicesRegister {
	
	public static class Response extends HttpCommon.CloudResponse {
		/**
		 * Set by createCloudResponse from the request's own flag.
		 */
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
			// Defaults to false; callers opt in through setInprocessLogin before the request is
			// sent.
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
			// Without a session key the result is null, not a partial query. Device id, name and
			// type are each added only when non-empty, and every value goes through
			// HttpCommon.encode. For example, key "k" and id "d 1" give
			// "session_key=k&device_id=d+1".
			if (sessionKey != null && sessionKey.length() > 0) {
				strBuilder.append("session_key=" + HttpCommon.encode(sessionKey));
				if (deviceId != null && deviceId.length() > 0) {
					strBuilder.append("&device_id=" + HttpCommon.encode(deviceId));
				}
				
				if (deviceName != null && deviceName.length() > 0) {
					strBuilder.append("&device_name=" + HttpCommon.encode(deviceName));
				}
				
				if (deviceType != null && deviceType.length() > 0) {
					strBuilder.append("&device_type=" + HttpCommon.encode(deviceType));
				}
				
				params = strBuilder.toString();
			}
			return params;
		}		

		@Override
		public HttpCommon.CloudResponse createCloudResponse(String jsonString) {
			// The reply text is parsed only for its "error" field; the flag and the purpose are
			// then copied onto the new response in a single chain.
			return new Response(null, new HttpCommon.ErrorData(jsonString)).setInprocessLogin(inprocessLogin).setPurpose(getPurpose());
		}
	}
}
