/*
 * Shared plumbing for the cloud calls. Each request type supplies its path, its query string and a
 * factory that turns the reply text into a response, and getURLForMethod joins the base URL, path
 * and query into a URL. A response carries optional meta, a Data payload and the purpose copied
 * from its request, so a caller can route a reply back to the reason it was sent.
 */
package net.jalsavo.papyrus.cloud;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpCommon {
		
	public final static String getBaseUrl () {
		return "https://api.cloud-service.example/v1";
	}

	/**
	 * Encodes a value for the form body and the query, as UTF-8, so that the server reads
	 * spaces, '&', '=', '+' and other characters back as they were.
	 */
	static String encode(String value) {
		try {
			// If the checked exception is thrown, the raw value is returned as given; UTF-8 is a
			// charset every Java platform must support.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return value;
		}
	}

	public static final int PURPOSE_NONE = -1;	
	
	/**
	 * Data
	 */
	public static class Data {
	}
	
	/**
	 * ErrorStatus
	 */
	public static class ErrorData extends Data {
		private int error;
		public ErrorData(int error) {
			this.error = error;
		}
		public ErrorData (String jsonString) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				// If the text is not JSON or lacks an integer "error", the trace is printed and
				// error keeps the int default of 0.
				error = jsonObj.getInt("error");
			} catch (Exception ex) {
				// janson 전용 전문이 아닌경우 예외 발생시 오류정보가 error에 저장되지 않을 수 있음
				ex.printStackTrace();
			}
		}
		public int getError () {
			return error;
		}
	}	
	
	/**
	 * Meta
	 */
	public static class Meta {
		private int status;
		private String message;
		private String requestPath;
		
		public Meta(int status, String message, String requestPath) {
			this.status = status;
			this.message = message;
			this.requestPath = requestPath;
		}
		
		public int getStatus () {
			return status;
		}
		
		public String getMessage () {
			return message;
		}	
		
		public String getRequestPath () {
			return requestPath;
		}
	}
	
	/**
	 * Cloud request - 추상클래스
	 */
	public abstract static class CloudRequest {
		abstract String getPath ();
		abstract String getParamsString ();
		abstract CloudResponse createCloudResponse(String jsonString);
		
		private int purpose;
		
		public CloudRequest () {
			// Starts at PURPOSE_NONE (-1) until setPurpose is called; each subclass copies this
			// value onto the response it creates.
			purpose = PURPOSE_NONE;
		}
		
		public CloudRequest setPurpose (int purpose) {
			this.purpose = purpose;
			return this;
		}
		
		public int getPurpose () {
			return purpose;
		}
	}	
	
	/**
	 * response 전문 클래스
	 */
	public static class CloudResponse {
		private Meta meta;
		private Data data;
		
		private int purpose;
		
		public CloudResponse(Meta meta, Data data) {
			this.meta = meta;
			this.data = data;
			purpose = PURPOSE_NONE;
		}
		
		public CloudResponse setPurpose (int purpose) {
			this.purpose = purpose;
			return this;
		}
		
		public int getPurpose () {
			return this.purpose;
		}
		
		public Meta getMeta () {
			return meta;
		}
		
		public Data getData () {
			return data;
		}	
		
		@Override
		public String toString () {
			// Delegates to the payload, so logging a response shows its data, such as the field
			// listing of UsersLogin.Data.
			if (data != null) {
				return data.toString();
			}
			return super.toString();
		}
	}	
	
	public final static URL getURLForMethod(CloudRequest request)
	{   
		String baseUrl = HttpCommon.getBaseUrl();
		// For example, path "items/list" and query "session_key=k&receipt_version=3" give the base
		// URL followed by "/items/list?session_key=k&receipt_version=3".
		String urlString = String.format("%s/%s?%s", baseUrl, request.getPath(), request.getParamsString());
		URL url = null;
		try {
			// If the URL cannot be built, the trace is printed and null is returned, so callers
			// must check the result.
			url = new URL(urlString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return url;
	}
}
