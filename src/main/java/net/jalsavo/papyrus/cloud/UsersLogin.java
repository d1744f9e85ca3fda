/*
 * Logs a user in with the cloud and yields a session key, its expiry value and the device's
 * status. Parameters is built from a user id, an access token and a device id, with the channel
 * preset. Chained setters can replace the channel or token, or add a password and device type,
 * before getParamsString encodes everything into the query. createCloudResponse pulls session_key,
 * session_expired and device_status from the reply into Data, whose toString prints them for
 * logging.
 */
package net.jalsavo.papyrus.cloud;

import org.json.JSONObject;

public class UsersLogin {
	
	public static class Parameters extends HttpCommon.CloudRequest {

		// required parameters
		private String userId;
		private String channel;
		private String deviceId;
		private String accessToken;
		
		// optional parameters
		private String passwd;
		private String deviceType;
		
		/**
		 * 생성자
		 * 사용자 아이디/접속토큰/단말정보 를 입력받는다.
		 * 
		 * @param userId
		 * @param accessToken
		 * @param deviceId
		 */
		public Parameters(String userId, String accessToken, String deviceId) {
			this.userId = userId;
			this.accessToken = accessToken;
			this.deviceId = deviceId;
			// The channel starts as "facebook"; a later call to setChannel replaces it.
			setChannel ("facebook");
		}
		
		/**
		 * 디바이스 타입을 설정한다.
		 * 
		 * @param type
		 * @return
		 */
		public Parameters setDeviceType (String type) {
			deviceType = type;
			return this;
		}
		
		
		/**
		 * 로그인 채널 정보를 설정한다.
		 * 
		 * @param channel
		 * @return
		 */
		public Parameters setChannel (String channel) {
			this.channel = channel;
			return this;
		}		
		
		/**
		 * channel 속성에 따른 인증정보(외부포탈의 오픈ID 등)를 설정한다.
		 * 
		 * @param token
		 * @return
		 */
		public Parameters setAccessToken (String token) {
			accessToken = token;
			return this;
		}		
		
		/**
		 * 비밀번호를 설정한다.
		 * 
		 * @param passwd
		 * @return
		 */
		public Parameters setPasswd (String passwd) {
			this.passwd = passwd;
			return this;
		}
		
		@Override
		public String getPath() {
			return "users/login";
		}
		
		@Override
		public String getParamsString() {
			StringBuilder strBuilder = new StringBuilder();
			String params = null;
			// Both user id and device id must be non-empty, or the result is null. The other
			// fields are then added only when non-empty, and each value is percent-encoded. For
			// example, user "a b" and device "d" give "user_id=a+b&device_id=d&channel=facebook".
			if (userId != null && userId.length() > 0) {
				strBuilder.append("user_id=" + HttpCommon.encode(userId));
				if (deviceId != null && deviceId.length() > 0) {
					strBuilder.append("&device_id=" + HttpCommon.encode(deviceId));
					if (channel != null && channel.length() > 0) {
						strBuilder.append("&channel=" + HttpCommon.encode(channel));
					}
					if (deviceType != null && deviceType.length() > 0) {
						strBuilder.append("&device_type=" + HttpCommon.encode(deviceType));
					}
					if (accessToken != null && accessToken.length() > 0) {
						strBuilder.append("&access_token=" + HttpCommon.encode(accessToken));
					}
					if (passwd != null && passwd.length() > 0) {
						strBuilder.append("&passwd=" + HttpCommon.encode(passwd));
					}
					
					params = strBuilder.toString();
				}
			}
			return params;
		}

		@Override
		public HttpCommon.CloudResponse createCloudResponse(String jsonString) {
			HttpCommon.CloudResponse response = null;
			if (jsonString != null && jsonString.length() > 0) {
				try {
					JSONObject json = new JSONObject (jsonString);
					// All three keys must be present with matching types; if any is missing, the
					// trace is printed and the method returns null.
					response = new Response(null, new Data (json.getString("session_key"), json.getLong("session_expired"), json.getString("device_status"))).setPurpose(this.getPurpose());
				} catch (Exception ex) {
					ex.printStackTrace();
				}				
			}
			return response;
		}
	}
	
	public static class Response extends HttpCommon.CloudResponse {
		
		public Response(HttpCommon.Meta meta, HttpCommon.Data data) {
			super(meta, data);
		}
		
	}	
	
	public static class Data extends HttpCommon.Data {

		public static final String DEVICE_STATUS_NORMAL	= "normal";
		
		private String sessionKey;
		/**
		 * Holds the long read from session_expired, without any conversion.
		 */
		private long sessionExpired;
		private String deviceStatus;
		
		public static Data createFromJson(JSONObject json) {
			
			return null;
		}
		
		public Data (String sessionKey, long expire, String status) {
			this.sessionKey = sessionKey;
			this.sessionExpired = expire;
			this.deviceStatus = status;
		}

		
		/**
		 * 세션 키를 반환한다.
		 * @return
		 */
		public String getSessionKey () {
			return sessionKey;
		}
		
		/**
		 * 세션 유지시간을 반환한다.
		 * @return
		 */
		public long getSessionExpired () {
			return sessionExpired;
		}

		
		/**
		 * 단말의 상태를 리턴한다.
		 * 단말의 상태가 <normal>이면, 실제 로그인에 성공한 경우이다.
		 * @return
		 */
		public String getDeviceStatus () {
			return deviceStatus;
		}		
		
		@Override
		public String toString() {
			
			// Writes one "name:value" line per field inside braces; a null field prints as "null".
			StringBuffer buff = new StringBuffer();
			buff.append("{\n");
			
			buff.append("\tsession_key:");
			buff.append(this.sessionKey);
			buff.append("\n");
			
			buff.append("\tsessionExpired:");
			buff.append(this.sessionExpired);
			buff.append("\n");			
			
			buff.append("\tdeviceStatus:");
			buff.append(this.deviceStatus);
			buff.append("\n");
			
			buff.append("}\n");
			
			return buff.toString();
		}		
	}
}
