/*
 * Runs the bookstore's billing and server traffic. In-app billing through IabHelper fetches prices
 * and runs purchases, and form-encoded POSTs to the store server handle showcases, banners,
 * coupons, receipts, subscriptions, push tokens, events, gifts, restores and file downloads. Each
 * server call builds a StoreRequest, stores it with a new RequestTask in mTasks and runs the task.
 * The task posts the body, collects the response into the request or into a temp file, then posts
 * a finish or fail message to mRequestHandler. The handler drops the mTasks entry and dispatches
 * by request type to the delegate. Downloads append to "<path>.tmp", send its current size as
 * "offset", and move the temp file to the final path when complete.
 */
package net.jalsavo.papyrus.bookstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.util.Base64;
import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonValue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAgent {

	/**
	 * Receives every result. It is null until setDelegate is called, and each callback path calls
	 * it without a null check, so a delegate must be set before any request or purchase is
	 * started.
	 */
	private StoreAgentDelegate mDelegate;
	/**
	 * Set by purchaseProduct and read by mPurchaseFinishedListener. Only one purchase is tracked,
	 * so a purchase started before the previous one reports back is reported against the newer
	 * product.
	 */
	private StoreProduct mProductToPurchase;
	/**
	 * The worker thread and listeners read this field rather than the argument, so they see
	 * whichever catalog the most recent updateProductsForCatalog call stored.
	 */
	private StoreCatalog mCatalogToUpdate;
	/**
	 * Message.what codes from RequestTask to mRequestHandler. Message.arg1 carries the status
	 * code, and it is 0 for a finish.
	 */
	private final int FINISH_TO_REQUEST = 1;
	private final int FAIL_TO_REQUEST = 2;
	/**
	 * Maps each in-flight server request to its task. The download lookups use it to find active
	 * downloads, and cancel methods use it to reach the task. Entries are added on the calling
	 * thread and removed on mRequestHandler's thread.
	 */
	private final HashMap<StoreRequest, RequestTask> mTasks = new HashMap<StoreRequest, RequestTask>();
	
	/**
	 * Billing setup is asynchronous. mIsInAppV3Available stays false until the setup listener
	 * reports success, so a price update requested right after construction takes the unavailable
	 * path.
	 */
	public StoreAgent() {
		// The public key comes from the shared settings at "Store/PublicKey" and is handed to
		// IabHelper for its purchase checks.
		String key = PapyrusSettings.getSharedSettings()
                .getStringAtPath("Store/PublicKey");
		mIabHelper = new IabHelper(BaseKit.getInstance().getContext(), key);
		
		mIabHelper.enableDebugLogging(true);
	 
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() { 
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mIsInAppV3Available = true;
				} else {
					mIsInAppV3Available = false;
					Log.d("StoreAgent", "Problem setting up In-app Billing: " + result);
				}
			} 
		}); 
 
		// This replaces HttpsURLConnection's default socket factory for the whole process, so it
		// affects every HttpsURLConnection opened afterwards, not only those made here.
		installDefaultTrustManagers();
	}
	
	public void setDelegate(StoreAgentDelegate aDelegate) {
		this.mDelegate = aDelegate;
	}

	private IabHelper mIabHelper;
	/**
	 * Volatile because the setup listener writes it and the UI thread, delayed runnables and
	 * worker threads read it.
	 */
	private volatile boolean mIsInAppV3Available = false;
	
	/**
	 * 스토어의 상품 목록을 구글플레이에서 업데이트한다.
	 * @param catalog
	 */
	public synchronized void updateProductsForCatalog(StoreCatalog catalog) {		
		// The synchronized keyword covers only this call. The worker thread started below reads
		// this field later, after the method has returned.
		mCatalogToUpdate = catalog;
		// If billing is not ready, no query runs and the delegate is never called. After 3000 ms
		// the flag is checked again. new Handler() binds to the calling thread's Looper, so this
		// method must run on a thread that has one.
		if (!mIsInAppV3Available) {		
			
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked again because setup may have succeeded during the delay. In that
					// case no alert is shown, but no product update happens either.
					if (!mIsInAppV3Available) {
						// The fixed message is shown as written, with a single "Ok" button and no
						// action attached.
						new AlertDialog.Builder(BaseKit.getInstance().getActivity())
							.setMessage("\u00cd\u00b5\u00a8\u00cd\u220f\u00c4 \u00cf\u00f9\u220f\u00cf\u00ef\u00b1\u00cd\u2264\u221e\u00cf\u00fb\u00a8 Ver.3\u00cf\u00f9\u00a5 \u00cf\u00df\u00c4\u00cf\u00f5\u00ea\u00ce\u00ea\u00f2\u00cf\u00df\u00c4 \u00cf\u00ef\u00e4\u00ce\u00e4\u00ee \u00ce\u00e3\u00ae\u00ce\u00df\u00ea\u00cd\u220f\u221e\u00cf\u00fb\u00d6\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7. OS\u00ce\u2022\u00ba \u00cf\u00b5\u00fa\u00cf\u00e3\u2020\u00ce\u2264\u00d1\u00cf\u2020\u00d1\u00cf\u00fa\u00ba\u00ce\u00b0\u00fa \u00cf\u00f3\u00d6\u00cd\u2211\u220f\u00ce\u2020\u00e0\u00cf\u00f9\u00a5\u00ce\u00ec\u00fa\u00cc\u00ef\u00f2\u00cf\u00e3\u00fa\u00cd\u2265\u2020 \u00ce\u00e3\u00a7\u00cf\u00e3\u00fa \u00cf\u00e3\u00fa\u00ce\u00e8\u00d1\u00cc\u00ef\u00a5\u00cf\u00a3\u00ba\u00cf\u00d1\u220f\u00cf\u00f6\u00ee.")
							.setPositiveButton("Ok", null)
							.show();
					}
				}
			}, 3000);
		} else {

			// queryInventory blocks until the billing service answers, so the per-product queries
			// run on their own thread and not the caller's.
			new Thread() {
				@Override
				public void run() {			
					String productKey;
					List<String> moreSkus = new ArrayList<String>();
					
					// One query per paid product. moreSkus is cleared and refilled with that
					// product's single lowercased identifier each pass, so "BOOK_01" is queried as
					// "book_01". Free products keep whatever SKU details they already had.
					for (final StoreProduct tmpProduct : mCatalogToUpdate.getProducts().values()) {						
						
						moreSkus.clear();
						
						if (!tmpProduct.isFreeOfCharge()) {
							productKey = tmpProduct.getIdentifier().toLowerCase();					
							moreSkus.add(productKey);
							try {				
								// Passing true asks for SKU details as well as ownership. A failed
								// query is only printed, that product keeps its old details, and
								// the loop moves on to the next one.
								Inventory inv = mIabHelper.queryInventory(true, moreSkus);
								SkuDetails skudetails = inv.getSkuDetails(tmpProduct.getIdentifier().toLowerCase());
								if (skudetails != null) {								
									tmpProduct.setSkuDetails(skudetails);
									// The price is cached under the lowercased identifier.
									// getPriceInfoFromCache lowercases its argument to match this.
									putPriceInfoToCache(tmpProduct.getIdentifier().toLowerCase(), skudetails.getPrice());
								}
							} catch (IabException e) {
								e.printStackTrace();
							}
						}
					}
					
					// The delegate is told once every product has been tried, even if every query
					// failed. It is called on the UI thread of the current BaseKit activity.
					BaseKit.getInstance().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDelegate.storeAgentDidUpdateProductsForCatalog(StoreAgent.this, mCatalogToUpdate);
						}		
					});
					
				}
			}.start();

		}
	}

	/**
	 * 상품의 가격정보를 캐시에 저장한다.
	 * @param productId 상품 식별자
	 * @param price 가격
	 */
	private static void putPriceInfoToCache(String productId, String price) {		
        // Stores the price string in the app's default SharedPreferences, keyed by product
        // identifier. commit writes synchronously, which is acceptable because the only caller
        // here is the worker thread.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                BaseKit.getInstance().getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(productId, price);
        edit.commit();
	}
	
	/**
	 * 상품의 가격정보를 캐시에서 가져온다.
	 * @param productId 상품 식별자
	 */
	public static String getPriceInfoFromCache(String productId) {
		// Returns the string "-1" when nothing is cached. The key is lowercased first, so
		// "Book_01" and "book_01" read the same entry.
		String price = "-1";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                BaseKit.getInstance().getContext());
        price = pref.getString(productId.toLowerCase(), "-1");        
        return price;
	}
	
	/**
	 * On failure this listener still notifies the delegate with mCatalogToUpdate. On success it
	 * copies SKU details onto matching products by lowercased identifier but makes no delegate
	 * call.
	 */
	IabHelper.QueryInventoryFinishedListener mInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			SkuDetails skudetails;
			Log.d("StoreAgent", "Query inventory finished.");
			if (result.isFailure()) {
				// Handle failure
				mDelegate.storeAgentDidUpdateProductsForCatalog(StoreAgent.this, mCatalogToUpdate);
			} else {

				List<String> lstSkus = inventory.getAllOwnedSkus();
				
				for (String str : lstSkus) {
				}
				
				for (StoreProduct tmpProduct : mCatalogToUpdate.getProducts().values()) {					
					
					skudetails = inventory.getSkuDetails(tmpProduct.getIdentifier().toLowerCase());
					
					if (skudetails != null) {
						Log.d("StoreAgent", "Identifier : " + skudetails.getSku());
						Log.d("StoreAgent", "Price : " + skudetails.getPrice());
						Log.d("StoreAgent", "Title : " + skudetails.getTitle());
						Log.d("StoreAgent", "Type : " + skudetails.getType());
						Log.d("StoreAgent", "Description : " + skudetails.getDescription());
						tmpProduct.setSkuDetails(skudetails);
					}
				}
			}
		}
	};
	
	/**
	 * Runs when IabHelper finishes a flow started by purchaseProduct, after completePurchase has
	 * passed it the activity result.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        if (result.isFailure()) {
	        	// The billing response code from IabResult is forwarded unchanged as the failure
	        	// code.
	        	mDelegate.storeAgentDidFailToPurchaseProduct(StoreAgent.this, mProductToPurchase, result.getResponse());
	        } else {
	        	Log.d("StoreAgent", "Purchase successful.");
	        	
	        	// The billing JSON and signature are wrapped by getReceipt into the receipt
	        	// string, typed "normal" with the billing store label, the same form
	        	// restorePurchases builds.
	        	PurchaseInfo purchaseInfo = new PurchaseInfo(getReceipt(purchase.getOriginalJson(), purchase.getSignature()), 
						"normal", "google");
	        	mDelegate.storeAgentDidPurchaseProduct(StoreAgent.this, mProductToPurchase, purchaseInfo);
	        }
	    }
	};

	/**
	 * Posts a gift request with action "verify". The result arrives as storeAgentDidReceiveGift
	 * with the parsed data, or as storeAgentDidFailToReceiveGift.
	 */
	public void receiveGift(PurchaseInfo purchaseInfo, StoreProduct product) {
		StoreRequest request = new StoreGiftRequest(purchaseInfo, product, "verify");
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);		
	}
	
	/**
	 * The reply's "showcases" entry for this name and its "items" map are applied to the catalog
	 * in onFinishToRequest.
	 */
	public void updateShowcaseOfName(StoreCatalog catalog, String name, int numberOfItems) {
		StoreRequest request = new StoreShowcaseRequest(catalog, name, numberOfItems);
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
	}

	/**
	 * Only the reply's "banners" entry for this name is applied to the catalog before the delegate
	 * is called.
	 */
	public void updateBannerOfName(StoreCatalog catalog, String name) {
		StoreRequest request = new StoreBannerRequest(catalog, name);
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
	}
	
	/**
	 * Restoring has two stages. First come the server's list of purchases, then the billing
	 * inventory, which is queried only after the server request succeeds (see onFinishToRequest).
	 */
	public void restorePurchases() {
		StoreRequest request = new StorePurchasesRequest("coupon");
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);

	}
	
	/**
	 * If any argument, the helper or the identifier is null, it returns silently and no delegate
	 * call follows. rcRequest must be matched in the activity's onActivityResult and passed on to
	 * completePurchase.
	 */
	public void purchaseProduct(StoreProduct product, Activity activity, int rcRequest) {
		if ( ( activity != null ) &&
			 ( mIabHelper != null ) &&
			 ( product != null ) &&
			 ( product.getIdentifier() != null ) ) {
			mProductToPurchase = product;
			// The SKU is lowercased, the same form the price queries use.
			mIabHelper.launchPurchaseFlow(activity, product.getIdentifier().toLowerCase(), rcRequest, mPurchaseFinishedListener);
		}
	}
	
	public void completePurchase(int requestCode, int resultCode, Intent data) {
		// IabHelper uses the request code to recognise its own flow and then calls
		// mPurchaseFinishedListener.
		mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends a plain GET to an event's URL and logs the response body. Errors are only printed, and
	 * no delegate is notified either way.
	 */
	private class HttpRequestRunnable implements Runnable {

		    private StoreEventRequest eventRequest;
		 
		    public HttpRequestRunnable(StoreEventRequest eventRequest) {		    	
		        this.eventRequest = eventRequest;
		    }
		 
		    @Override
		    public void run() {
		    	
		    	URL eventURL = this.eventRequest.getURLForMethod("GET");
		    	
		    	DefaultHttpClient httpclient = new DefaultHttpClient();
		    	try {
					HttpGet httpget = new HttpGet(eventURL.toURI().toString());
					HttpResponse response = httpclient.execute(httpget);
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			        StringBuffer sb = new StringBuffer("");
			        String line = "";
			        // The platform line separator is added after every line read, so the logged
			        // page always ends with one.
			        String NL = System.getProperty("line.separator");
			        while ((line = in.readLine()) != null) {
			            sb.append(line + NL);
			        }
			        in.close();
			 
			        String page = sb.toString();
			        Log.v("My Response :: ", page);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		    }
	}

	/**
	 * Only the "normal" type and the one other type checked below are handled; any other type does
	 * nothing. A normal event is opened in an external viewer by default. Only an "app-switching"
	 * value other than "yes" (case-insensitive) sends it through RequestTask instead.
	 */
	public void submitEvent(StoreEvent event) {
		if (event.getType().equals("normal")) {
			StoreRequest request = new StoreEventRequest(event);
			boolean appSwitching = true;   	  			      			 
			
			try {
				// If reading the event data throws, the error is printed and appSwitching stays
				// true.
				BonValue value = event.getDataDict().get("app-switching");
				if (value != null) {
					appSwitching = value.toString().equalsIgnoreCase("yes");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The URL is opened with ACTION_VIEW from the current BaseKit activity. This path adds
			// nothing to mTasks and never calls the delegate.
			if (appSwitching) {
				URL eventURL = request.getURLForMethod("GET");
				try {
					Uri eventUri = Uri.parse(eventURL.toURI().toString());
					Intent it = new Intent(Intent.ACTION_VIEW, eventUri);
					BaseKit.getInstance().getActivity().startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				RequestTask task = new RequestTask();
				this.setTaskForRequest(request, task);
				task.execute(request);
			}
		} else if (event.getType().equals("kakao-talk")) {
			// Events of this type are always posted in the background, whatever their data says.
			StoreRequest request = new StoreEventRequest(event);
			RequestTask task = new RequestTask();
			this.setTaskForRequest(request, task);
			task.execute(request);
		}
	}

	public void registerCoupon(StoreCoupon coupon) {
		// The server's reply must carry "product" and "receipt". onFinishToRequest turns them into
		// a coupon PurchaseInfo.
		StoreRequest request = new StoreCouponRequest(coupon, "register");
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);		
	}
	
	public void verifyPurchaseInfo(PurchaseInfo purchaseInfo, StoreProduct product) {
		// The outcome reaches storeAgentDidVerifyPurchaseInfo or
		// storeAgentDidFailToVerifyPurchaseInfo with the same PurchaseInfo.
		StoreRequest request = new StoreReceiptRequest(purchaseInfo, product, "verify");
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
	}
	
	public void registerSubscription(SubscriptionInfo subscriptionInfo, StoreProduct product) {
		StoreRequest request = new StoreSubscribeRequest(subscriptionInfo, product, "register");
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
	}
	
	/**
	 * The request is a StoreItemRequest, which the casts below treat as a StoreFileRequest.
	 * product must be non-null, because its identifier is always read. If the temp file cannot be
	 * opened, the delegate gets 500 and no task starts.
	 */
	public void downloadItemForType(StoreItem item, String type, String path, StoreProduct product) {
		FileOutputStream fileStream;
		StoreRequest request = new StoreItemRequest(item, type);
		String tempPath = getTempFileAtPath(path);

		// An existing temp file is kept, and its bytes count toward the offset. A temp file
		// holding 4096 bytes sends offset "4096", and new bytes are appended after it.
		if (!BKFileManager.fileExistsAtPath(tempPath)) {
			BKFileManager.createDirectoryAtPath(
					new File(tempPath).getParent(), true);
			BKFileManager.createFileAtPath(tempPath, null);
		}
		
		try {
			// The stream is opened in append mode, so previously received bytes are never
			// overwritten.
			fileStream = new FileOutputStream(tempPath, true);
		} catch (Exception e) {
			mDelegate.storeAgentDidFailToDownloadItem(this, item, 500);
			return;
		}

		((StoreFileRequest)request).setPath(path);
		((StoreFileRequest)request).setTempPath(tempPath);
		((StoreFileRequest)request).setFileStream(fileStream);
		((StoreFileRequest)request).setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));
		
		MainStore mainStore = MainStore.getMainStore();
		PurchaseInfo purchaseInfo = mainStore.getPurchaseInfoForProduct(product);
		
		// A "preview" download with no stored purchase uses a free purchase info. Any other type
		// without a purchase is sent with no receipt, receipt-type or store values.
		if ( ( purchaseInfo == null ) && 
			 ( type.equals("preview") ) ) {
			purchaseInfo = mainStore.createFreePurchaseInfoForProduct(product);
		}
		
		((StoreRequest)request).setValue("product", product.getIdentifier());
		
		if (purchaseInfo != null) {
			((StoreRequest)request).setValue("receipt", purchaseInfo.getReceipt());
			((StoreRequest)request).setValue("receipt-type", purchaseInfo.getType());
			((StoreRequest)request).setValue("store", purchaseInfo.getStore());
		}
		
		String offsetString = Long.toString(((StoreFileRequest)request)
				.getReceivedSize());
		((StoreRequest)request).setValue("offset", offsetString);
		
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
	}

	/**
	 * True while a request for an item with the same identifier is still in mTasks. That ends on
	 * cancel, or when the handler processes the finish or fail message.
	 */
	public boolean isItemDownloading(StoreItem item) {
		return this.getItemRequestForItem(item) != null;
	}
	
	/**
	 * Closing the stream first makes later writes fail. The task's flag stops the read loop at its
	 * next check, and the entry is removed at once so isItemDownloading becomes false immediately.
	 * The temp file is left in place, so a later download continues from its size.
	 */
	public void cancelDownloadingItem(StoreItem item) {
        StoreItemRequest request = this.getItemRequestForItem(item);
        if (request != null) {
            try {
            	request.getFileStream().close();
            } catch (Exception e) {
            }
            RequestTask task = this.getTaskForRequest(request);
            if (task != null) {
            	// This is RequestTask's own no-argument cancel. It only sets a flag and does not
            	// interrupt a read that is blocked.
            	task.cancel();
            	this.removeTaskForRequest(request);
            }
        }
	}
	
	/**
	 * Works the same way as downloadItemForType but sends only the offset. On success the catalog
	 * file ends up at path and the delegate hears storeAgentDidFinishDownloadCatalog.
	 */
	public void downloadCatalog(StoreCatalog catalog, String path) {
		FileOutputStream fileStream;
        StoreCatalogRequest request = new StoreCatalogRequest(catalog);
        String tempPath = this.getTempFileAtPath(path);

        // 임시 파일용 파일을 생성.
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
        	String dirPath = new File(tempPath).getParent();
            BKFileManager.createDirectoryAtPath(dirPath, true);
            BKFileManager.createFileAtPath(tempPath, null);
        }
        
        try {
            fileStream = new FileOutputStream(tempPath, true);
        } catch (Exception e) {
            // Opening the temp file failed, so this is reported as 500 and nothing is queued.
            mDelegate.storeAgentDidFailToDownloadCatalog(this, catalog, 500);
            return;
        }

        request.setPath(path);
		request.setTempPath(tempPath);
		request.setFileStream(fileStream);
		request.setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));
		
		String offsetString = Long.toString(request
				.getReceivedSize());
		request.setValue("offset", offsetString);
		
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
	}
	
	public boolean isCatalogDownloading(StoreCatalog catalog) {
        return this.getCatalogRequestForCatalog(catalog) != null;
    }
	
    /**
     * Same sequence as cancelDownloadingItem. RequestTask sends no failure for a cancelled catalog
     * download, so the delegate gets no further callback for it.
     */
    public void cancelDownloadingCatalog(StoreCatalog catalog) {
        StoreCatalogRequest request = this.getCatalogRequestForCatalog(catalog);
        if (request != null) {
            try {
            	request.getFileStream().close();
            } catch (Exception e) {
            }
            RequestTask task = this.getTaskForRequest(request);
            if (task != null) {
            	task.cancel();
            	this.removeTaskForRequest(request);
            }
        }
    }

	/**
	 * The file goes under the catalog's "Images" data directory. "cover.png" becomes "<Images
	 * dir>/cover.png", with a temp file "<Images dir>/cover.png.tmp". No start or progress
	 * callbacks are made for images.
	 */
	public void downloadImageForName(StoreCatalog catalog, String imageName) {
		FileOutputStream fileStream;
        StoreImageRequest request = new StoreImageRequest(catalog, imageName);
        String imageStorage = catalog.getDataPathForDirectory("Images");
        String path = String.format("%s/%s", imageStorage, imageName);
        String tempPath = this.getTempFileAtPath(path);

        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(new File(tempPath).getParent(), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        try {
            fileStream = new FileOutputStream(tempPath, true);
        } catch (Exception e) {
            mDelegate.storeAgentDidFailToDownloadImageForName(this, catalog, imageName, 500);
            return;
        }

        request.setPath(path);
		request.setTempPath(tempPath);
		request.setFileStream(fileStream);
        request.setReceivedSize(BKFileManager.getFileSizeAtPath(tempPath));
		
		String offsetString = Long.toString(request
				.getReceivedSize());
		request.setValue("offset", offsetString);
		
		RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);        
	}

    public void registerDeviceToken(String deviceToken) {
        // The action string picks the delegate callback later: "register" here and "unregister" in
        // the next method.
        StoreRequest request = new StorePushRequest(deviceToken, "register");
        RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
    }

    public void unregisterDeviceToken(String deviceToken) {
        StoreRequest request = new StorePushRequest(deviceToken, "unregister");
        RequestTask task = new RequestTask();
		this.setTaskForRequest(request, task);
		task.execute(request);
    }
	
	/**
	 * Linear scan by item identifier that returns the first match. The cost grows with the number
	 * of in-flight requests of all types.
	 */
	private StoreItemRequest getItemRequestForItem(StoreItem item) {
		for (StoreRequest request : mTasks.keySet()) {
			if (request instanceof StoreItemRequest) {
				StoreItemRequest itemRequest = (StoreItemRequest)request;
				if (itemRequest.getItem().getIdentifier().equals(item.getIdentifier())) {
					return itemRequest;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same as getItemRequestForItem, but it compares catalog identifiers.
	 */
	private StoreCatalogRequest getCatalogRequestForCatalog(StoreCatalog catalog) {
		for (StoreRequest request : mTasks.keySet()) {
			if (request instanceof StoreCatalogRequest) {
				StoreCatalogRequest catalogRequest = (StoreCatalogRequest)request;
				if (catalogRequest.getCatalog().getIdentifier().equals(catalog.getIdentifier())) {
					return catalogRequest;
				}
			}
		}
		return null;
	}
	
	/**
	 * Entries are added for every request and removed by the cancel methods, or when the request
	 * finishes or fails.
	 */
	private void setTaskForRequest(StoreRequest request, RequestTask task) {
		this.mTasks.put(request, task);
	}
	
	/**
	 * Removing an absent entry is a no-op. That happens when a cancel has already removed it
	 * before the task's message arrives.
	 */
	private void removeTaskForRequest(StoreRequest request) {
		if (this.mTasks.containsKey(request)) {
			this.mTasks.remove(request);
		}
	}
	
	private RequestTask getTaskForRequest(StoreRequest request) {
		if (this.mTasks.containsKey(request)) {
			return this.mTasks.get(request);
		}
		return null;
	}

	private String getTempFileAtPath(String path) {
		// String.valueOf turns a null path into "null.tmp" rather than throwing.
		return new StringBuilder(String.valueOf(path)).append(".tmp").toString();
	}

    private void didSubmitEvent(StoreEvent event) {
        mDelegate.storeAgentDidSubmitEvent(this, event);
    }
	
    /**
     * Created with new Handler() during construction, so it is bound to the Looper of the thread
     * that built this StoreAgent. Every onFinishToRequest and onFailToRequest call runs on that
     * thread.
     */
    Handler mRequestHandler = new Handler() {
    	@Override
        public void handleMessage(Message aMessage) {
    		final StoreRequest request = (StoreRequest)aMessage.obj;
			final int value = aMessage.arg1;
			// The entry is dropped before dispatch, so inside any delegate callback
			// isItemDownloading and isCatalogDownloading already report false for this request.
			StoreAgent.this.removeTaskForRequest(request);
			if (aMessage.what == FINISH_TO_REQUEST) {
				StoreAgent.this.onFinishToRequest(request);
			} else if (aMessage.what == FAIL_TO_REQUEST) {
				StoreAgent.this.onFailToRequest(request, value);
			}
    	}
    };
	
	/**
	 * One task per request. mRequest is set only inside doInBackground. mCanceling is volatile
	 * because cancel() is called from another thread. mFailureSent records that onReceiveResponse
	 * already posted a failure, so the catch block does not post a second one.
	 */
	public class RequestTask extends AsyncTask<StoreRequest, Integer, Integer> {
		private StoreRequest mRequest;
		private volatile boolean mCanceling;
		private boolean mFailureSent;

		public void cancel() {
	    	mCanceling = true;
	    }
		
		@Override
		protected Integer doInBackground(StoreRequest... requests) {
			URL requestURL = null;
			boolean networkError = true;
			
			try {
				mRequest = requests[0];
				// Every server call is sent as a POST built from the request's URL and parameter
				// string.
				requestURL = mRequest.getURLForMethod("POST");

				HttpURLConnection connection = (HttpURLConnection)requestURL.openConnection();
				// The length is counted in UTF-8 bytes, not characters. "a=é" is 4 bytes, and that
				// count goes to setFixedLengthStreamingMode.
				byte[] params = mRequest.getParamsString().getBytes("UTF-8");
				// Connect and read each time out after 10 seconds. A timeout lands in the catch
				// block and is reported as 404.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setFixedLengthStreamingMode(params.length);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				
				// Secure requests need an https URL, or the cast fails and the request is reported
				// as 404.
				if (mRequest.isSecure()) {
					((HttpsURLConnection)connection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				}
				// Fixed-length streaming sends the body without buffering it all first. Writing
				// more or fewer bytes than declared would throw.
				OutputStream out = connection.getOutputStream();
				out.write(params);
				out.flush();
				out.close();
				// Cleared only after the request body is fully written. From here on, an exception
				// sends FAIL_TO_REQUEST only when onReceiveResponse has not already reported status
				// 400 and above.
				networkError = false;

				// Response 처리 BEGIN
				onReceiveResponse(connection);
				// Response 처리 END
				
				// Data 처리 BEGIN
				InputStream in = connection.getInputStream();
				// Reads in 1 KB chunks until end of stream or cancel. The flag is checked only
				// between reads. For a status of 400 and above, getInputStream throws,
				// mFailureSent is already true, and so no second failure is sent.
				byte[] buf = new byte[1024];
				int length = 0;
				while (!mCanceling) {
				    length = in.read(buf);
				    if (length < 0 )
				    	break;
					// A zero-length read is skipped and does not end the loop.
					if (length != 0)
						onReceiveData(connection, buf, length);
				}
				in.close();		
				// Data 처리 END

				if (!mCanceling) {
					onFinishLoading(connection);
				} else {
					// Cancelled catalog, image and remote transfers send no message at all. Their
					// mTasks entry was already removed by the cancel method.
					if (mRequest instanceof StoreFileRequest) {
						StoreFileRequest request = (StoreFileRequest)mRequest;
						if (!"remote".equals(request.getTransferType())) {
							if (request instanceof StoreItemRequest) {
								// A cancelled download leaves only part of the file in the temp
								// file, so it is reported as a failure.
								sendMessage(FAIL_TO_REQUEST, 404);
							}
						}						
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception before the body is sent, such as a failed connect, a timeout or a
				// bad URL, is reported as status 404 whatever the real cause; so is one after it,
				// such as a timeout or a dropped connection while reading, unless a failure was
				// already sent.
				if (networkError || !mFailureSent) {
					// Each failure path sends at most one FAIL_TO_REQUEST per task, so the
					// delegate is not told twice.
					sendMessage(FAIL_TO_REQUEST, 404);
				}
			}			
			// The result is always 0 and is not read anywhere here; outcomes travel only through
			// mRequestHandler.
			return 0;
		}

		/**
		 * For file requests it records the transfer headers and the total size, then reports the
		 * start. A status of 400 and above is posted as the failure code itself; 404 from the
		 * server arrives as 404.
		 */
		private void onReceiveResponse(HttpURLConnection connection) {
			try {
				int statusCode = connection.getResponseCode();
				Log.i("StoreAgent", "statusCode:" + Integer.toString(statusCode));
				
				if (statusCode >= 400) {
					mFailureSent = sendMessage(FAIL_TO_REQUEST, statusCode);
				} else {					
					// 파일 다운로드용 Request일 경우
					if (mRequest instanceof StoreFileRequest) {
						StoreFileRequest request = (StoreFileRequest)mRequest;
						// "remote" means the body holds a location to fetch rather than the file
						// bytes; any other value, including a missing header, writes the body to
						// the temp file.
						request.setTransferType(connection.getHeaderField("Content-Transfer-Type")); 
						request.setTransferScheme(connection.getHeaderField("Remote-Transfer-Type"));
						if ("remote".equals(request.getTransferType())) {
							String contentLength = connection.getHeaderField("Remote-Content-Length");
							// A missing Remote-Content-Length header makes parseLong throw. That
							// is not an IOException, so it escapes this method and doInBackground
							// reports 404. A missing transfer scheme fails the same way.
							request.setFileSize(Long.parseLong(contentLength));
							if (!request.getTransferScheme().equals("ftp")) {
								// A non-ftp remote scheme is reported as 500 straight from this
								// worker thread. The task still reads the body and later sends
								// FINISH_TO_REQUEST.
								onFailToDownloadForRequest(request, 500);
							}
						} else {
							String contentLength = connection.getHeaderField("Content-Length");
							// The size includes bytes already received. With 4096 bytes in the
							// temp file and Content-Length 6000, the size is 10096. Without
							// Content-Length it is Long.MAX_VALUE.
							request.setFileSize((contentLength == null) ? Long.MAX_VALUE : request.getReceivedSize() + Long.parseLong(contentLength));
							// The delegate's start callback runs on this background thread, not on
							// the handler's thread.
							onStartDownloadForRequest(request);
						}
						String filename = connection.getHeaderField("Content-Disposition");
						if (filename != null) {
							// Strips the "attachment; filename=" prefix. "attachment;
							// filename=book.epub" gives "book.epub", quotes are kept, so
							// filename="a.pdf" gives "a.pdf" with its quotes, and a header that
							// does not match is stored unchanged.
							request.setFilename(filename.replaceFirst("attachment;[ \t]*filename=(.+)", "$1"));
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		private void onReceiveData(HttpURLConnection connection, byte[] data, int length) {
			if (length <= 0)
				return;
			// The reused 1 KB buffer is trimmed to the bytes actually read, so callers that append
			// never see stale bytes from an earlier chunk.
			data = Arrays.copyOf(data, length);
			
			// 파일 다운로드용 Request일 경우
			if (mRequest instanceof StoreFileRequest) {
				StoreFileRequest request = (StoreFileRequest)mRequest;
				if ("remote".equals(request.getTransferType())) {
					if (length > 0) {
						// For remote transfers the body is collected as location bytes and nothing
						// is written to the temp file.
						request.appendToRemoteURL(data);
					}
				} else {
					try {
						// If the write fails, for example on a stream closed by a cancel, the
						// error is printed and receivedSize is not advanced.
						request.getFileStream().write(data, 0, length);
						request.setReceivedSize(request.getReceivedSize() + length);
						// The progress callback runs on the background thread once per chunk
						// written.
						onReceiveDataForRequest(request);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (mRequest instanceof StoreDataRequest) {
				StoreDataRequest request = (StoreDataRequest)mRequest;
				request.appendData(data);
			} else if (mRequest instanceof StoreGiftRequest) {
				StoreGiftRequest request = (StoreGiftRequest)mRequest;
				request.appendData(data);
			}
		}
		
		/**
		 * Local downloads close the stream, move the temp file into place and call the finish
		 * callback directly. The FINISH_TO_REQUEST sent afterwards only clears the mTasks entry,
		 * because onFinishToRequest has no branch for file requests. Remote transfers only send
		 * that message.
		 */
		private void onFinishLoading(HttpURLConnection connection) {
			// 파일 다운로드용 Request일 경우
			if (mRequest instanceof StoreFileRequest) {
				StoreFileRequest request = (StoreFileRequest)mRequest;
				if (!"remote".equals(request.getTransferType())) {		
					try {
						request.getFileStream().close();
					} catch (IOException e) {
					}
					BKFileManager.moveItemAtPath(request.getTempPath(), request.getPath());
					onFinishDownloadForRequest(request);
				}
			}
			else if (mRequest instanceof StoreDataRequest) {
				StoreDataRequest request = (StoreDataRequest)mRequest;
				// A body that buildData rejects is reported as 501, not passed on as a finish.
				if (!request.buildData()) {
					sendMessage(FAIL_TO_REQUEST, 501);
				} else {
					sendMessage(FINISH_TO_REQUEST, 0);
				}
				return;
			}
			else if (mRequest instanceof StoreGiftRequest) {
				StoreGiftRequest request = (StoreGiftRequest)mRequest;
				if (!request.buildData()) {
					sendMessage(FAIL_TO_REQUEST, 501);
				} else {
					sendMessage(FINISH_TO_REQUEST, 0);
				}
				return;
			}
			// mRequest stays null only if doInBackground failed before reading its argument.
			if (mRequest != null) {
				sendMessage(FINISH_TO_REQUEST, 0);
			}
		}		
		
		/**
		 * Returns Handler.sendMessage's result, which is false if the handler's Looper is
		 * quitting. onReceiveResponse stores that result in mFailureSent.
		 */
		private boolean sendMessage(int what, int status) {
	    	final Message msg = Message.obtain();
	    	msg.what = what;
	    	msg.arg1 = status;
	    	msg.obj = mRequest;
	    	return mRequestHandler.sendMessage(msg);
	    }
		
	}

    /**
     * Looks up the platform's default verifier on every call, so it follows any default that is
     * installed later.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
	
	/**
	 * Builds a JSON object with "purchase_data", the Base64 of the receipt's bytes in the platform
	 * charset, and "signature", URL-encoded so "ab+c/=" becomes "ab%2Bc%2F%3D". If JSONException
	 * is thrown, the raw receipt JSON is returned unchanged.
	 */
	private String getReceipt(String jsonReceipt, String signature) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("purchase_data", Base64.encode(jsonReceipt.getBytes()));
			jsonObject.put("signature", URLEncoder.encode(signature));
			jsonReceipt = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonReceipt;
	}
	
	/**
	 * Called on the handler's thread after the mTasks entry is gone. Parsed reply data is read
	 * through each request's getDataDict.
	 */
	private void onFinishToRequest(StoreRequest request) {
		final MainStore mainStore = MainStore.getMainStore();
		 if (request instanceof StorePushRequest) {
            StorePushRequest pushRequest = (StorePushRequest)request;
            if (pushRequest.getAction().equals("register")) {
                mDelegate.storeAgentDidRegisterDeviceToken(this, pushRequest.getDeviceToken());
            } else if (pushRequest.getAction().equals("unregister")) {
                mDelegate.storeAgentDidUnregisterDeviceToken(this, pushRequest.getDeviceToken());
            }
		} else if (request instanceof StoreEventRequest) {
            StoreEventRequest eventRequest = (StoreEventRequest)request;
            mDelegate.storeAgentDidSubmitEvent(this, eventRequest.getEvent());
        } else if (request instanceof StoreCouponRequest) {
            StoreCouponRequest couponRequest = (StoreCouponRequest)request;
            if (couponRequest.getAction().equals("register")) {
                String productIdentifier = couponRequest.getDataDict().getString("product");
                StoreProduct product = mainStore.getProductForIdentifier(productIdentifier);
                StoreCoupon coupon = couponRequest.getCoupon();
                String receipt = couponRequest.getDataDict().getString("receipt");
                // Coupon receipts come from the server reply and are typed "coupon". The product
                // is looked up from the reply's "product" value and stored on the coupon.
                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "coupon", "jalsavo");
                coupon.setProduct(product);
                mDelegate.storeAgentDidRegisterCoupon(this, coupon, purchaseInfo);
            }
        } else if (request instanceof StorePurchasesRequest) {            
            StorePurchasesRequest purchasesRequest = (StorePurchasesRequest)request;            
            BonArray purchases = purchasesRequest.getDataDict().getArray("purchases");            
            // Server purchases whose product is not in the main store are skipped without any
            // callback.
            for (BonValue value : purchases.values()) {
                BonMap purchaseDict = value.toMap();
                String productIdentifier = purchaseDict.getString("product");
                StoreProduct product = mainStore.getProductForIdentifier(productIdentifier);
                if (product != null) {
                    String receipt = purchaseDict.getString("receipt");
                    String type = purchaseDict.getString("receipt-type");
                    String store = purchaseDict.getString("store");
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store);                    
                    mDelegate.storeAgentDidRestoreProduct(this, product, purchaseInfo);
                }
            }
            
            // Passing false asks for ownership only, without SKU details. This runs only after the
            // server stage has succeeded.
            mIabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {						
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					StoreProduct product;
					Purchase purchaseData = null;
					
					if (result.isFailure()) {
						// A billing failure still ends the restore with code 0, so the delegate
						// cannot tell it apart from success through this code.
						mDelegate.storeAgentDidFinishRestoreProductsWithError(StoreAgent.this, 0); 
					} else {						
						List<Purchase> purchaseList = inventory.getAllPurchases();
						if (purchaseList != null) {
							for (Iterator<Purchase> it = inventory.getAllPurchases().iterator(); it.hasNext(); ) {
								purchaseData = it.next();

								// purchaseinfo submit
								if (purchaseData.getPurchaseState() == 0) {
									String productIdentifier = purchaseData.getSku();
									// SKUs were lowercased for billing, so they are uppercased to
									// find the store product. "book_01" looks up "BOOK_01".
									product = mainStore.getProductForIdentifier(productIdentifier.toUpperCase());  
	                                
	                                String receipt = getReceipt(purchaseData.getOriginalJson(), purchaseData.getSignature());
	                                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "normal", "google");                                
	                                mDelegate.storeAgentDidRestoreProduct(StoreAgent.this, product, purchaseInfo);
								}
							}
						}						
						// Sent once after all billing purchases have been reported, whether or not
						// any were found.
						mDelegate.storeAgentDidFinishRestoreProductsWithError(StoreAgent.this, 0);
					}
				}			
			});
		} else if (request instanceof StoreReceiptRequest) {
            StoreReceiptRequest receiptRequest = (StoreReceiptRequest)request;
            if (receiptRequest.getAction().equals("verify")) {
                mDelegate.storeAgentDidVerifyPurchaseInfo(this, receiptRequest.getPurchaseInfo());
            }
        } else if (request instanceof StoreSubscribeRequest) {
            StoreSubscribeRequest subscribeRequest = (StoreSubscribeRequest)request;
            if (subscribeRequest.getAction().equals("register")) {
                mDelegate.storeAgentDidRegisterSubscription(this, subscribeRequest.getSubscriptionInfo());
            }
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest showcaseRequest = (StoreShowcaseRequest)request;
            String showcaseName = showcaseRequest.getName();
            StoreCatalog catalog = showcaseRequest.getCatalog();
            
            // The showcase is updated only when "showcases" holds an array under this name. Items
            // are applied separately, and the delegate is told even if neither was present.
            BonMap showcasesDict = showcaseRequest.getDataDict().getMap("showcases");            
            if (showcasesDict != null) {
            	BonArray showcaseData = showcasesDict.getArray(showcaseName);
            	if (showcaseData != null) {
                	catalog.updateShowcaseWithData(showcaseName, showcaseData);
                }
            }
            
            BonMap itemsDict = showcaseRequest.getDataDict().getMap("items");
            if (itemsDict != null) {
            	catalog.updateItemsWithData(itemsDict);
            }
            
            mDelegate.storeAgentDidUpdateShowcaseOfName(this, catalog, showcaseName);
        } else if (request instanceof StoreBannerRequest) {
            StoreBannerRequest bannerRequest = (StoreBannerRequest)request;
            BonMap bannersDict = bannerRequest.getDataDict().getMap("banners");
            // The banner is updated only when "banners" holds an array under this name. The
            // delegate is called either way.
            if (bannersDict != null && bannersDict.getArray(bannerRequest.getName()) != null) {
                bannerRequest.getCatalog().updateBannerWithData(bannerRequest.getName(), bannersDict.getArray(bannerRequest.getName()));
            }
            mDelegate.storeAgentDidUpdateBannerOfName(this, bannerRequest.getCatalog(), bannerRequest.getName());
        } else if (request instanceof StoreGiftRequest) {
            StoreGiftRequest giftRequest = (StoreGiftRequest)request;
            mDelegate.storeAgentDidReceiveGift(this, giftRequest.getDataDict());
		}
	}

	/**
	 * Receives the status from RequestTask: the HTTP status for 400 and above, 404 for exceptions
	 * and cancelled items, or 501 for unbuildable data. Coupon, receipt and subscription failures
	 * are reported only for the actions handled here. The gift failure callback carries no code.
	 */
	private void onFailToRequest(StoreRequest request, int errorCode) {
		if (request instanceof StoreItemRequest) {
            StoreItemRequest itemRequest = (StoreItemRequest)request;
            mDelegate.storeAgentDidFailToDownloadItem(this, itemRequest.getItem(), errorCode);
        } else if (request instanceof StoreCatalogRequest) {
            StoreCatalogRequest catalogRequest = (StoreCatalogRequest)request;
            mDelegate.storeAgentDidFailToDownloadCatalog(this, catalogRequest.getCatalog(), errorCode);
        } else if (request instanceof StoreEventRequest) {
            StoreEventRequest eventRequest = (StoreEventRequest)request;
            mDelegate.storeAgentDidFailToSubmitEvent(this, eventRequest.getEvent(), errorCode);
        } else if (request instanceof StoreCouponRequest) {
            StoreCouponRequest couponRequest = (StoreCouponRequest)request;
            if (couponRequest.getAction().equals("register")) {
                mDelegate.storeAgentDidFailToRegisterCoupon(this, couponRequest.getCoupon(), errorCode);
            }
        } else if (request instanceof StorePurchasesRequest) {
            mDelegate.storeAgentDidFinishRestoreProductsWithError(this, errorCode);
        } else if (request instanceof StoreReceiptRequest) {
            StoreReceiptRequest receiptRequest = (StoreReceiptRequest)request;
            if (receiptRequest.getAction().equals("verify")) {
                mDelegate.storeAgentDidFailToVerifyPurchaseInfo(this, receiptRequest.getPurchaseInfo(), errorCode);
            }    
        } else if (request instanceof StoreSubscribeRequest) {
            StoreSubscribeRequest subscribeRequest = (StoreSubscribeRequest)request;
            if (subscribeRequest.getAction().equals("register")) {
                mDelegate.storeAgentDidFailToRegisterSubscription(this, subscribeRequest.getSubscriptionInfo(), errorCode);
            }
        } else if (request instanceof StorePushRequest) {
            StorePushRequest pushRequest = (StorePushRequest)request;
            if (pushRequest.getAction().equals("register")) {
                mDelegate.storeAgentDidFailToRegisterDeviceToken(this, pushRequest.getDeviceToken(), errorCode);
            } else if (pushRequest.getAction().equals("unregister")) {
                mDelegate.storeAgentDidFailToUnregisterDeviceToken(this, pushRequest.getDeviceToken(), errorCode);
            }
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest showcaseRequest = (StoreShowcaseRequest)request;
            mDelegate.storeAgentDidFailToUpdateShowcaseOfName(this, showcaseRequest.getCatalog(), showcaseRequest.getName(), errorCode);
        } else if (request instanceof StoreBannerRequest) {
            StoreBannerRequest bannerRequest = (StoreBannerRequest)request;
            mDelegate.storeAgentDidFailToUpdateBannerOfName(this, bannerRequest.getCatalog(), bannerRequest.getName(), errorCode);
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            mDelegate.storeAgentDidFailToDownloadImageForName(this, imageRequest.getCatalog(), imageRequest.getName(), errorCode);
        } else if (request instanceof StoreGiftRequest) {
            mDelegate.storeAgentDidFailToReceiveGift(this);
		}
	}

	/**
	 * Only items and catalogs get a start callback, and it runs on RequestTask's background
	 * thread.
	 */
	private void onStartDownloadForRequest(StoreRequest request) {
		if (request instanceof StoreItemRequest) {
            StoreItemRequest itemRequest = (StoreItemRequest)request;
            mDelegate.storeAgentWillStartDownloadItem(this, itemRequest.getItem(), itemRequest.getFileSize());
        } else if (request instanceof StoreCatalogRequest) {
            StoreCatalogRequest catalogRequest = (StoreCatalogRequest)request;
            mDelegate.storeAgentWillStartDownloadCatalog(this, catalogRequest.getCatalog(), catalogRequest.getFileSize());
        }
	}

	/**
	 * Reports the running total in bytes, including bytes from an earlier partial download, not
	 * the size of the chunk just read.
	 */
	private void onReceiveDataForRequest(StoreRequest request) {
		if (request instanceof StoreItemRequest) {
            StoreItemRequest itemRequest = (StoreItemRequest)request;
            mDelegate.storeAgentDidReceivePortionOfItem(this, itemRequest.getItem(), itemRequest.getReceivedSize());
        } else if (request instanceof StoreCatalogRequest) {
            StoreCatalogRequest catalogRequest = (StoreCatalogRequest)request;
            mDelegate.storeAgentDidReceivePortionOfCatalog(this, catalogRequest.getCatalog(), catalogRequest.getReceivedSize());
        }
	}

	/**
	 * Runs on the background thread after the temp file has been moved to the final path.
	 */
	private void onFinishDownloadForRequest(StoreRequest request) {
		if (request instanceof StoreItemRequest) {
            StoreItemRequest itemRequest = (StoreItemRequest)request;
            mDelegate.storeAgentDidFinishDownloadItem(this, itemRequest.getItem());
        } else if (request instanceof StoreCatalogRequest) {
            StoreCatalogRequest catalogRequest = (StoreCatalogRequest)request;
            mDelegate.storeAgentDidFinishDownloadCatalog(this, catalogRequest.getCatalog());
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            mDelegate.storeAgentDidDownloadImageForName(this, imageRequest.getCatalog(), imageRequest.getName());
        }
	}
	  
	/**
	 * Used for a remote transfer whose scheme is not "ftp". It reports directly from the
	 * background thread, outside mRequestHandler.
	 */
	private void onFailToDownloadForRequest(StoreRequest request, int errorCode) {
		if (request instanceof StoreItemRequest) {
            StoreItemRequest itemRequest = (StoreItemRequest)request;
            mDelegate.storeAgentDidFailToDownloadItem(this, itemRequest.getItem(), errorCode);
        } else if (request instanceof StoreCatalogRequest) {
            StoreCatalogRequest catalogRequest = (StoreCatalogRequest)request;
            mDelegate.storeAgentDidFailToDownloadCatalog(this, catalogRequest.getCatalog(), errorCode);
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            mDelegate.storeAgentDidFailToDownloadImageForName(this, imageRequest.getCatalog(), imageRequest.getName(), errorCode);
        }
	}

	/**
	 * Initialising with a null KeyStore uses the platform's default trusted certificates. The
	 * resulting TLS factory becomes the default for HttpsURLConnections opened afterwards. On any
	 * exception the error is printed and the previous default stays.
	 */
	private static void installDefaultTrustManagers() {
		// Install the platform's default trust managers
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc
					.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

}
