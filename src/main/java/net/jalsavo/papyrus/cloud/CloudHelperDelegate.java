/*
 * Callbacks CloudHelper uses to deliver each parsed response or an error code.
 */
package net.jalsavo.papyrus.cloud;

public interface CloudHelperDelegate {
    public void onCloudResponse(HttpCommon.CloudResponse response);
    public void onCloudResponseWithError(HttpCommon.CloudResponse response, int errorCode);
}
