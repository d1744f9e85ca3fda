/*
 * Describes the devices/list cloud call: Parameters builds the form body from the session key and
 * device id, and its createCloudResponse turns the JSON array reply into a Response whose Data
 * holds one DeviceInfo per device. The purpose set on the request is copied to the response, so a
 * delegate can tell a plain query from a device exchange. A body that fails to parse yields a null
 * response, which CloudHelper reports as ERROR_RESPONSE_PARSING.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesList {
    /**
     * Purpose values set on the request with setPurpose and echoed on the response.
     */
    public final static int PURPOSE_QUERY = 1;
    public final static int PURPOSE_DEVICE_EXCHANGE = 2;

    public static class Parameters extends HttpCommon.CloudRequest {
        private String sessionKey;
        private String deviceId;

        public Parameters(String sessionKey, String deviceId) {
            this.sessionKey = sessionKey;
            this.deviceId = deviceId;
        }

        @Override
        public String getPath() {
            return "devices/list";
        }

        /**
         * Returns null without a session key, and RequestTask then fails on getBytes and reports
         * HTTP_NOT_FOUND. device_id is appended only when non-empty, giving
         * "session_key=K&device_id=D" or just "session_key=K".
         */
        @Override
        public String getParamsString() {
            StringBuilder strBuilder = new StringBuilder();

            if (sessionKey == null || sessionKey.length() <= 0) return null;

            strBuilder.append("session_key=" + sessionKey);
            if (deviceId != null && deviceId.length() > 0)
                strBuilder.append("&device_id=" + deviceId);

            return strBuilder.toString();
        }

        /**
         * A null or empty body, or one that is not a JSON array, returns null; meta is always null
         * for this call.
         */
        @Override
        public HttpCommon.CloudResponse createCloudResponse(String strJson) {
            HttpCommon.CloudResponse responseResult = null;

            if (strJson != null && strJson.length() > 0) {
                // data
                try {
                    JSONArray jsonDeviceList = new JSONArray(strJson);
                    Data data = new Data(jsonDeviceList);
                    responseResult = new Response(null, data).setPurpose(getPurpose());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return responseResult;
        }
    }

    /**
     * createdAt and updatedAt are set only through their setters, and toString prints neither.
     */
    public static class DeviceInfo {
        private String deviceId;
        private String deviceName;
        private String deviceType;
        private String status;
        private String createdAt;
        private String updatedAt;

        public DeviceInfo(String deviceId, String deviceType, String status) {
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.status = status;
        }
        public DeviceInfo setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public DeviceInfo setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public DeviceInfo setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }
        @Override
        public String toString() {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("\t{\n");
            strBuilder.append("\t\tdevice_id:" + deviceId +  ",\n");
            strBuilder.append("\t\tdevice_type:" + deviceType +  ",\n");
            strBuilder.append("\t\tdevice_name:" + deviceName +  ",\n");
            strBuilder.append("\t\tstatus:" + status  + "\n");
            strBuilder.append("\t}\n");
            return strBuilder.toString();
        }
    }

    public static class Response extends HttpCommon.CloudResponse {
        public Response(HttpCommon.Meta meta, HttpCommon.Data data) {
            super(meta, data);
        }
    }

    public static class Data extends HttpCommon.Data {

        public final static String DEVICE_STATUS_NORMAL = "normal";
        /**
         * Never null, so callers get an empty list when the reply has no devices.
         */
        private ArrayList<DeviceInfo> arrDeviceInfo = new ArrayList<DeviceInfo>();

        /**
         * Reads device_id, device_type, status and device_name from each element; org.json
         * getString throws on a missing key, which ends the loop but keeps the devices parsed
         * before it.
         */
        public Data(JSONArray jsonDeviceList) {
            try {
                for(int i=0; i<jsonDeviceList.length(); i++) {
                    JSONObject jsonDevice= jsonDeviceList.getJSONObject(i);
                    DeviceInfo deviceInfo = new DeviceInfo(jsonDevice.getString("device_id"), jsonDevice.getString("device_type"), jsonDevice.getString("status"));
                    deviceInfo.setDeviceName(jsonDevice.getString("device_name"));
                    arrDeviceInfo.add(deviceInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ArrayList<DeviceInfo> getDeviceInfoList() {
            return arrDeviceInfo;
        }

        /**
         * Returns an empty string when there are no devices.
         */
        @Override
        public String toString() {
            StringBuilder strBuilder = new StringBuilder();
            if (arrDeviceInfo != null && arrDeviceInfo.size() > 0) {
                strBuilder.append("[\n");
                for (DeviceInfo deviceInfo : arrDeviceInfo) {
                    strBuilder.append(deviceInfo.toString());
                }
                strBuilder.append("]\n");
            }
            return strBuilder.toString();
        }
    }

}
