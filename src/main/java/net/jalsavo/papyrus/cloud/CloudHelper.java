/*
 * Runs the app's cloud calls: each request is POSTed as form data on an AsyncTask, the reply body
 * is parsed by the request's own createCloudResponse, and the outcome is posted through a Handler
 * to every registered CloudHelperDelegate. Before delegates are notified, login, purchase and
 * item-list replies with HTTP 200 update shared state: the session key and the per-account receipt
 * version in the default SharedPreferences, or the purchase info in MainStore. A self-reposting
 * Runnable asks for the item list every five minutes while a session key is stored. Static helpers
 * then reconcile MyBooksStorage with the item identifiers the cloud reports.
 */
package net.jalsavo.papyrus.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bookstore.MainStore;
import net.jalsavo.papyrus.bookstore.MyBooksItem;
import net.jalsavo.papyrus.bookstore.MyBooksStorage;
import net.jalsavo.papyrus.bookstore.PurchaseInfo;
import net.jalsavo.papyrus.bookstore.StoreCatalog;
import net.jalsavo.papyrus.bookstore.StoreItem;
import net.jalsavo.papyrus.bookstore.StoreProduct;

import org.apache.http.util.EncodingUtils;

public class CloudHelper {
    private static final String TAG = "CloudHelper";

    /**
     * Passed as the error code to onCloudResponseWithError when createCloudResponse returns null;
     * it is negative, so it cannot collide with an HTTP status passed through the same parameter.
     */
    public static final int ERROR_RESPONSE_PARSING = -1;

    /**
     * Values of Message.what: FINISH_TO_REQUEST carries the parsed response with the status in
     * arg1, FAIL_TO_REQUEST carries an error code in arg1 and a null response.
     */
    private static final int FINISH_TO_REQUEST = 1;
    private static final int FAIL_TO_REQUEST = 2;
    /**
     * Listeners for every request; as a HashSet, adding the same delegate twice still gives one
     * callback per result, and the callback order is not defined.
     */
    private static HashSet<CloudHelperDelegate> mDelegates = new HashSet<CloudHelperDelegate>();
    /**
     * Checked by runSync before each run and repost; clearing it together with removeCallbacks
     * ends the loop.
     */
    private static boolean runSyncProcess;
    private static final Handler handlerSync = new Handler();
    /**
     * First runs 3 seconds after startSyncProcess, then reposts itself every 300000 ms (5 * 60 *
     * 1000); the repost happens even when not logged in, so polling continues and starts
     * requesting once a session key is stored.
     */
    private static final Runnable runSync = new Runnable() {
        public void run() {
            if (runSyncProcess) {
                if (CloudHelper.isLoginned()) {
                    requestItemsList();
                }
                handlerSync.postDelayed(this, 5 * 60 * 1000);
            }
        }
    };
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that initializes this class; delegate callbacks run on that thread, not on the AsyncTask
     * worker that produced the result.
     */
    private static final Handler mRequestHandler = new Handler() {
        public void handleMessage(Message msg) {
            HttpCommon.CloudResponse response = (HttpCommon.CloudResponse) msg.obj;
            int value = msg.arg1;
            if (msg.what == FINISH_TO_REQUEST) {
                onFinishToRequest(value, response);
            } else if (msg.what == FAIL_TO_REQUEST) {
                onFailToRequest(response, value);
            }
        }
    };

    private CloudHelper() {
    }


    public static void startSyncProcess() {
        runSyncProcess = true;
        handlerSync.postDelayed(runSync, 3000);
    }

    public static void stopSyncProcess() {
        runSyncProcess = false;
        handlerSync.removeCallbacks(runSync);
    }

    public static final String KEY_SESSION_KEY = "__key_session_key__";
    public static final String KEY_FB_ACCESS_TOKEN = "__key_fb_access_token__";
    public static final String KEY_FB_USER_ID = "__key_fb_user_id__";

    public static final String KEY_USER_ACCOUNT = "__key_user_account__";
    public static final String KEY_MYDEVICE_NAME = "__key_mydevice_name__";
    public static final String KEY_RECEIPT_VERSION = "__key_receipt_version__";

    /**
     * A missing key reads as an empty string, which isLoginned treats as logged out.
     */
    public static String loadPrefString(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, "");
    }
    /**
     * commit writes synchronously, so the caller blocks until the preference file is stored.
     */
    public static void savePrefString(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public static boolean loadPrefBoolean(Context context, String key)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(key,false);
    }
    public static void savePrefBoolean(Context context, String key, boolean value)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    /**
     * A missing key reads as 0, which is also the receipt version an account starts from.
     */
    public static int loadPrefInt(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(key, 0);
    }
    public static void savePrefInt(Context context, String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    /**
     * Only ERROR_RESPONSE_PARSING has its own text; any other value, such as a status of 404,
     * becomes "Unknown Error(code=404)".
     */
    public static String getErrorMsg(int errorCode) {
        String strMsg;
        switch (errorCode) {
            case ERROR_RESPONSE_PARSING:
                strMsg = "Fail: Response Parsing!!!";
                break;
            default:
                strMsg = String.format("Unknown Error(code=%d)", errorCode);
        }
        return strMsg;
    }
    /**
     * Moves the result from the worker thread to the handler's thread; returns false when the
     * message could not be queued, and RequestTask keeps that value in mFailureSent.
     */
    private static boolean sendMessage(int what, int value, Object response) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = value;
        msg.obj = response;
        return mRequestHandler.sendMessage(msg);
    }



    /**
     * Runs on the worker thread. Shared state is written only for HTTP 200 and before delegates
     * are notified, so a delegate reacting to a login reply can already read the new session key.
     * A null response is reported as ERROR_RESPONSE_PARSING whatever the status.
     */
    private static void processResponse(int statusCode, HttpCommon.CloudRequest request, String strResponse) {
        HttpCommon.CloudResponse response = request.createCloudResponse(strResponse);
        if (null != response) {
            Log.d(TAG, response.toString());

            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Login is matched by the request type while the other branches test the response
                // type; each cast relies on createCloudResponse having built the matching Response
                // and Data classes.
                if (request instanceof UsersLogin.Parameters) {
                    UsersLogin.Response responseUsersLogin = (UsersLogin.Response) response;
                    UsersLogin.Data data = (UsersLogin.Data) responseUsersLogin.getData();
                    setSessionKey(data.getSessionKey());
                } else if (response instanceof PurchasesRegister.Response) {
                    PurchasesRegister.Response purchasesResponse = (PurchasesRegister.Response) response;
                    PurchasesRegister.Data data = (PurchasesRegister.Data) purchasesResponse.getData();
                    setReceiptVersion(data.getReceiptVersion());
                } else if (response instanceof PurchasesRequest.Response) {
                    PurchasesRequest.Response purchasesResponse = (PurchasesRequest.Response)response;
                    PurchasesRequest.Data data = (PurchasesRequest.Data) purchasesResponse.getData();
                    String productId = data.getProductId();
                    PurchaseInfo purchaseInfo = data.getPurchaseInfo();
                    MainStore.getMainStore().setPurchaseInfo(productId, purchaseInfo);
                } else if (response instanceof ItemsList.Response) {
                    ItemsList.Response itemsResponse = (ItemsList.Response) response;
                    ItemsList.Data data = (ItemsList.Data) itemsResponse.getData();
                    // Keeps the receipt version from a sync reply so the next requestItemsList
                    // sends it back.
                    setReceiptVersion(data.getReceiptVersion());
                }
            }

            // With HttpURLConnection, a status of 400 or more normally makes getInputStream throw
            // before this point, so in practice this is the success path.
            sendMessage(FINISH_TO_REQUEST, statusCode, response);

        } else {
            sendMessage(FAIL_TO_REQUEST, ERROR_RESPONSE_PARSING, null);
        }
    }
    /**
     * The status code is not forwarded; delegates see only the response.
     */
    private static void onFinishToRequest(int statusCode, HttpCommon.CloudResponse response) {
        Iterator it = mDelegates.iterator();
        while (it.hasNext()) {
            CloudHelperDelegate delegate = (CloudHelperDelegate)it.next();
            delegate.onCloudResponse(response);
        }
    }
    private static void onFailToRequest(HttpCommon.CloudResponse response, int error) {
        Iterator it = mDelegates.iterator();
        while (it.hasNext()) {
            CloudHelperDelegate delegate = (CloudHelperDelegate)it.next();
            delegate.onCloudResponseWithError(response, error);
        }
    }
    /**
     * Each call starts a new AsyncTask and returns at once; the result reaches the delegates
     * later. The task is not kept, so its cancel method is not reachable from here.
     */
    public static void request(HttpCommon.CloudRequest params) {
        RequestTask task = new RequestTask();
        task.execute(params);
    }

    /**
     * One HTTP exchange per instance: doInBackground sends the request, then either
     * processResponse or sendMessage reports the outcome; the returned Integer is always 0.
     */
    private static class RequestTask extends AsyncTask<HttpCommon.CloudRequest, Integer, Integer> {
        /**
         * volatile because cancel may run on another thread while doInBackground polls the flag in
         * its read loop.
         */
        private volatile boolean mCanceling;
        /**
         * Set once onReceiveResponse has queued a failure for a status of 400 or more, so the
         * outer catch does not report the same request again.
         */
        private boolean mFailureSent;
        private HttpCommon.CloudRequest mRequest;
        
        public RequestTask() {
            super();            
        }
        
        /**
         * Only stops the body read loop and skips processResponse; the connection is still
         * disconnected, and a cancelled request produces no delegate callback.
         */
        public void cancel() {
            mCanceling = true;                            
        }

        @Override
        protected Integer doInBackground(HttpCommon.CloudRequest... params) {
            HttpURLConnection urlConnection = null;
            boolean networkError = true;
            try {
                mRequest = params[0];
                URL requestURL = HttpCommon.getURLForMethod(mRequest);
                urlConnection = (HttpURLConnection) requestURL.openConnection();

                // A null params string makes getBytes throw here, before networkError is cleared,
                // so the request ends as FAIL_TO_REQUEST with HTTP_NOT_FOUND.
                byte[] requestData = mRequest.getParamsString().getBytes("UTF-8");

                // 송신 준비 사항

                urlConnection.setConnectTimeout(10000);
                // Both timeouts are 10 seconds; hitting either throws, and the outer catch reports
                // it.
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body length is fixed up front from the encoded bytes, so exactly requestData
                // must be written below.
                urlConnection.setFixedLengthStreamingMode(requestData.length);

                // 요청 body 전송
                urlConnection.setDoInput(true); // URL 연결에 입력 스트림을 사용
                urlConnection.setDoOutput(true); // URL 연결에 출력 스트림을 사용(쓰기 모드)
                OutputStream out = urlConnection.getOutputStream();
                out.write(requestData);
                out.flush();
                out.close();
                // From this point, an exception produces HTTP_NOT_FOUND only when onReceiveResponse
                // has not already reported the status.
                networkError = false;
                // Reads the status before the body; for 400 or more the failure is already
                // reported inside, and -1 means getResponseCode threw.
                int statusCode = onReceiveResponse(urlConnection);
                // 컨텐트 본문 수신
                InputStream in = urlConnection.getInputStream();
                // Collects the raw body; a negative read length marks end of stream and a
                // zero-length read is skipped.
                byte[] buf = new byte[1024];
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                StringBuilder strBuffer = new StringBuilder();
                try {
                    while (false == mCanceling) {
                        int length = in.read(buf);
                        if (0 > length)
                            break;
                        if (0 != length) {
                            // The bytes are decoded once all are read, so a multibyte UTF-8
                            // character split across two reads stays whole.
                            received.write(buf, 0, length);
                        }
                    }
                } catch (Exception ex) {
                    // A read error is only logged, so the bytes that arrived before it are still
                    // decoded and processed as the response.
                    ex.printStackTrace();
                } finally {
                    in.close();
                }
                // An empty body becomes an empty string, which parsers such as DevicesList turn
                // into a null response and so an ERROR_RESPONSE_PARSING failure.
                strBuffer.append(EncodingUtils.getString(received.toByteArray(), "UTF-8"));

                // 취소 처리
                if (false == mCanceling) {
                    // The login response carries the session key, so its body is not logged
                    if (!(mRequest instanceof UsersLogin.Parameters))
                        Log.i(TAG, strBuffer.toString());
                    processResponse(statusCode, mRequest, strBuffer.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (networkError || !mFailureSent)
                    sendMessage(FAIL_TO_REQUEST, HttpURLConnection.HTTP_NOT_FOUND, null);
            } finally {
                // Runs on every path, including cancellation and exceptions.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return 0;
        }

        /**
         * Returns the HTTP status, or -1 when getResponseCode throws an IOException.
         */
        private int onReceiveResponse(HttpURLConnection urlConnection) {
            int statusCode;
            try {
                statusCode = urlConnection.getResponseCode();
                Log.i(TAG, "statusCode:" + Integer.toString(statusCode));
                // The whole error stream is read in 2048-byte chunks and logged once a read
                // returns less than 1 byte.
                if (HttpURLConnection.HTTP_INTERNAL_ERROR == statusCode) { // 에러페이지를 읽어오지 않아도 에러메시지를 확인하기위해 사용.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    int readlen = 0;

                    bos.reset();

                    InputStream err = urlConnection.getErrorStream();
                    while (true) {
                        readlen = err.read(buf);
                        if (1 > readlen) {
                            String output = new String(bos.toByteArray(), "UTF-8");
                            Log.e(TAG, output);
                            break;
                        }
                        bos.write(buf, 0, readlen);
                    }
                }

                // The status itself becomes the error code; the body of such a reply is not
                // parsed.
                if (statusCode >= 400) {
                    mFailureSent = sendMessage(FAIL_TO_REQUEST, statusCode, null);
                } else if (mRequest instanceof UsersLogin.Parameters) {
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            return statusCode;
        }

        private void onFinishLoading(HttpURLConnection urlConnection) {
            if (mRequest instanceof UsersLogin.Parameters) {
            }
        }
    }
    
    public static void addDelegate(CloudHelperDelegate delegate) {
        mDelegates.add(delegate);
    }
    
    public static void delDelegate(CloudHelperDelegate delegate) {
        mDelegates.remove(delegate);
    }

    /**
     * Logged in means only that a non-empty session key is stored; the key is not checked with the
     * server.
     */
    public static boolean isLoginned() {
        String sessionKey = getSessionKey();
        if (sessionKey == null || sessionKey.length() <= 0)
            return false;
        return true;
    }
    public static String getUserAccount() {
        Context context = BaseKit.getInstance().getContext();
        return loadPrefString(context, KEY_USER_ACCOUNT);
    }
    public static void setUserAccount(String account) {
        Context context = BaseKit.getInstance().getContext();
        savePrefString(context, KEY_USER_ACCOUNT, account);
    }
    public static String getSessionKey() {
        Context context = BaseKit.getInstance().getContext();
        return loadPrefString(context, KEY_SESSION_KEY);
    }
    public static void setSessionKey(String sessionKey) {
        Context context = BaseKit.getInstance().getContext();
        savePrefString(context, KEY_SESSION_KEY, sessionKey);
    }
    /**
     * The key is prefixed with the current account, e.g. account 42 stores under
     * "42__key_receipt_version__", so each account keeps its own version.
     */
    public static void setReceiptVersion(int version) {
        Context context = BaseKit.getInstance().getContext();
        savePrefInt(context, getUserAccount() + KEY_RECEIPT_VERSION, version);
    }
    public static int getReceiptVersion() {
        Context context = BaseKit.getInstance().getContext();
        return loadPrefInt(context, getUserAccount() + KEY_RECEIPT_VERSION);
    }
    public static void setMyDeviceName(String deviceName) {
        Context context = BaseKit.getInstance().getContext();
        savePrefString(context, KEY_MYDEVICE_NAME, deviceName);
    }
    public static String getMyDeviceName() {
        Context context = BaseKit.getInstance().getContext();
        return loadPrefString(context, KEY_MYDEVICE_NAME);
    }
    public static String getMyDeviceId() {
        return BaseKit.getInstance().getDeviceIdentifier();
    }
    /**
     * The account is saved before the request goes out, so receipt-version keys already use it
     * while the login is pending; the session key is saved only when the reply returns HTTP 200.
     */
    public static void requestUsersLogin(String fbUserId, String fbAccessToken) {
        setUserAccount(fbUserId);
        UsersLogin.Parameters params = new UsersLogin.Parameters(fbUserId, fbAccessToken, getMyDeviceId());
        request(params);
    }

    public static void requestDevicesList(int purpose) {
        HttpCommon.CloudRequest params = new DevicesList.Parameters(getSessionKey(), getMyDeviceId()).setPurpose(purpose);
        request(params);
    }
    /**
     * The device name is MODEL(MANUFACTURER): model A from manufacturer B gives "A(B)".
     */
    public static void requestDevicesRegister() {
        DevicesRegister.Parameters params = new DevicesRegister.Parameters(getSessionKey(), getMyDeviceId());
        String deviceName = android.os.Build.MODEL + "(" + android.os.Build.MANUFACTURER + ")";
        params.setDeviceName(deviceName);
        params.setDeviceType(BaseKit.getInstance().getDeviceType());
        request(params);
    }
    /**
     * Same as the overload above, plus the inprocessLogin flag on the request.
     */
    public static void requestDevicesRegister(boolean inprocessLogin) {
        DevicesRegister.Parameters params = new DevicesRegister.Parameters(getSessionKey(), getMyDeviceId()).setInprocessLogin(inprocessLogin);
        String deviceName = android.os.Build.MODEL + "(" + android.os.Build.MANUFACTURER + ")";
        params.setDeviceName(deviceName);
        params.setDeviceType(BaseKit.getInstance().getDeviceType());
        request(params);
    }
    public static void requestDevicesUnregister(String deviceId, int purpose) {
        HttpCommon.CloudRequest params = new DevicesUnregister.Parameters(getSessionKey(), getMyDeviceId(), deviceId).setPurpose(purpose);
        request(params);
    }

    /**
     * Sends receipt version 0 with PURPOSE_QUERY instead of the stored version; a 200 reply still
     * overwrites the stored version like any ItemsList reply.
     */
    public static void requestAllItemsList() {
        HttpCommon.CloudRequest params = new ItemsList.Parameters
                (
                        getSessionKey()
                        , getMyDeviceId()
                        , PapyrusSettings.getSharedSettings().getStringAtPath("General/AppID")
                        , 0).setPurpose(ItemsList.PURPOSE_QUERY);
        request(params);
    }

    /**
     * The request runSync sends: the current account's stored receipt version with PURPOSE_SYNC.
     */
    public static void requestItemsList() {
        HttpCommon.CloudRequest params = new ItemsList.Parameters
                (
                        getSessionKey()
                        , getMyDeviceId()
                        , PapyrusSettings.getSharedSettings().getStringAtPath("General/AppID")
                        , getReceiptVersion()).setPurpose(ItemsList.PURPOSE_SYNC);
        request(params);
    }

    public static void requestPurchasesRegister(String productId, PurchaseInfo purchaseInfo) {
        HttpCommon.CloudRequest params = new PurchasesRegister.Parameters(getSessionKey()
                , getMyDeviceId()
                , PapyrusSettings.getSharedSettings().getStringAtPath("General/AppID")
                , productId
                , purchaseInfo);
        request(params);
    }

    public static void requestPurchasesRequest(String productId) {
        HttpCommon.CloudRequest params = new PurchasesRequest.Parameters(getSessionKey()
                , getMyDeviceId()
                , productId);
        request(params);
    }

    /**
     * Returns false only for a null or empty list, otherwise true. Each identifier gets an
     * existing or new MyBooksItem, marked "normal" with no product, titled from the catalog when
     * the catalog has it; storage is synchronized once after the loop.
     */
    public static boolean addCloudItemsToMyBookStorage(String storeCatalogIdentifier, ArrayList<String> arrItemId) {
        if (arrItemId == null || arrItemId.size() == 0) return false;

        boolean bResult = false;
        StoreCatalog storeCatalog;
        storeCatalog = MainStore.getMainStore().getCatalogForIdentifier(storeCatalogIdentifier);

        MyBooksStorage myBooksStorage = MyBooksStorage.getMainStorage();
        for (String strItemId : arrItemId) {
            MyBooksItem myBooksItem = myBooksStorage.getItemForIdentifier(strItemId);
            if (myBooksItem == null) {
                myBooksItem = new MyBooksItem(strItemId, myBooksStorage.getBasePath());
                myBooksStorage.addItem(myBooksItem);
            }
            // Items absent from the catalog keep whatever title they already had.
            StoreItem storeItem = storeCatalog.getItemForIdentifier(strItemId);
            if (storeItem != null)
                myBooksItem.setTitle(storeItem.getTitle());
            myBooksItem.setType("normal");
            myBooksItem.setProduct(null);
            bResult = true;
        }
        myBooksStorage.synchronize();
        return bResult;
    }
    /**
     * Removes each stored item whose identifier is not in arrItemId and whose product is null,
     * matching case-sensitively. E.g. list [a] with stored a, b (no product) and c (with product)
     * removes only b. Synchronizes only if something was removed.
     */
    public static void removeAllOthersItems(ArrayList<String> arrItemId) {

        MyBooksStorage myBooksStorage = MyBooksStorage.getMainStorage();
        ArrayList<MyBooksItem> arrMyBooksItem = myBooksStorage.getItems();

        boolean bMyBooksItemModify = false;
        for(MyBooksItem myBooksItem : arrMyBooksItem) {
            boolean bKeep = true;
            String strMyBooksItemId = myBooksItem.getIdentifier();
            for (String strItemId : arrItemId) {
                if (strMyBooksItemId.equals(strItemId)){
                    // bKeep becomes false when the identifier is in the list, which makes the
                    // check below skip the item.
                    bKeep = false;
                    break;
                }
            }

            if (bKeep == false) continue;

            if (myBooksItem.getProduct() == null) {
                myBooksStorage.removeItem(myBooksItem);
                bMyBooksItemModify = true;
            }
        }
        if(bMyBooksItemModify == true) myBooksStorage.synchronize();
    }
    /**
     * Resetting the receipt version to 0 makes the next sync send 0; items with a product attached
     * stay.
     */
    public static void removeCloudItemsFromLibrary() {
        setReceiptVersion(0);
        MyBooksStorage myBooksStorage = MyBooksStorage.getMainStorage();
        ArrayList<MyBooksItem> arrMyBooksItem = myBooksStorage.getItems();

        boolean bMyBooksItemModify = false;
        for(MyBooksItem myBooksItem : arrMyBooksItem) {
            if (myBooksItem.getProduct() == null) {
                myBooksStorage.removeItem(myBooksItem);
                bMyBooksItemModify = true;
            }
        }
        if(bMyBooksItemModify == true) myBooksStorage.synchronize();
    }

    /**
     * Returns true as soon as one purchased product has none of its store items in arrItemId,
     * compared ignoring case. E.g. p1 with items a, b and p2 with item c against [A]: p1 matches
     * through a, p2 has no match, so true. No purchases or a null key set gives false.
     */
    public static boolean isExistNotSyncedItem(ArrayList<String> arrItemId) {
        boolean bNotSyncedItem = false;

        Set<String> keySetProductId = MainStore.getMainStore().getPurchaseProductIdKeySet();
        if (keySetProductId != null) {
            Iterator<String> iterKeyProductId = keySetProductId.iterator();
            while(iterKeyProductId.hasNext()) {
                String strProductId = (String)iterKeyProductId.next();
                StoreProduct storeProduct = MainStore.getMainStore().getProductForIdentifier(strProductId);

                boolean bExistID = false;
                for (StoreItem storeItem : storeProduct.getItems()) {
                    String strItemId = storeItem.getIdentifier();
                    for (String id : arrItemId) {
                        if (id.equalsIgnoreCase(strItemId)) {
                            bExistID = true;
                            break;
                        }
                    }
                    if (bExistID == true) break;
                }

                if (bExistID == false) {
                    bNotSyncedItem = true;
                    break;
                }
            }
        }
        return bNotSyncedItem;
    }

}
