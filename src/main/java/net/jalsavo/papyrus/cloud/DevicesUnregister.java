/*
 * Builds the query for the devices/unregister call, which names the session, the calling device
 * and the device to remove, and wraps the reply as error data. The two purpose constants are
 * attached through setPurpose. They let the caller mark whether the unregistering is a step before
 * registering this device or stands on its own, and createCloudResponse copies that purpose onto
 * the response.
 */
package net.jalsavo.papyrus.cloud;

public class DevicesUnregister {

	public static final int PURPOSE_REGISTER_MYDEVICE = 1;
	public static final int PURPOSE_UNREGISTER_ONLY = 2;
	
	public static class Response extends HttpCommon.CloudResponse {
		public Response(HttpCommon.Meta meta, HttpCommon.Data data) {
			super(meta, data);
		}
	}
	
	public static class Parameters extends HttpCommon.CloudRequest {

		private String sessionKey;
		private String deviceId;
		private String deleteDeviceId;
		
		public Parameters(String sessionKey, String deviceId, String delDeviceId) {
			this.sessionKey = sessionKey;
			this.deviceId = deviceId;
			this.deleteDeviceId = delDeviceId;
		}

		@Override
		public String getPath() {
			return "devices/unregister";
		}

		@Override
		public String getParamsString() {
			StringBuilder strBuilder = new StringBuilder();
			String params = null;
			// Returns null when there is no session key. Otherwise the calling device id and the
			// id to remove each follow only when non-empty, for example
			// "session_key=k&unregister_device_id=x".
			if (sessionKey != null && sessionKey.length() > 0) {
				strBuilder.append("session_key=" + sessionKey);
				if (deviceId != null && deviceId.length() > 0) {
					strBuilder.append("&device_id=" + deviceId);
				}
				if (deleteDeviceId != null && deleteDeviceId.length() > 0) {
					strBuilder.append("&unregister_device_id=" + deleteDeviceId);
				}
				
				params = strBuilder.toString();
			}
			return params;
		}

		@Override
		public HttpCommon.CloudResponse createCloudResponse(String jsonString) {
			return new Response(null, new HttpCommon.ErrorData(jsonString)).setPurpose(this.getPurpose());
		}
		
	}
		
}
