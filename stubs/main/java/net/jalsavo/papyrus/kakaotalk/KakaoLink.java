/*
 * Stand-in for the chat app's link library, which is not in the repository. It sends the link
 * as a view intent for the chat app's scheme; where no installed app handles that scheme, as on
 * this host, isAvailableIntent answers false.
 */
package net.jalsavo.papyrus.kakaotalk;

import java.util.ArrayList;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {

	private static final String LINK_URI = "kakaolink://sendurl";

	private final Context mContext;

	private KakaoLink(Context context) {
		mContext = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(LINK_URI));
		return !mContext.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		Uri.Builder builder = Uri.parse(LINK_URI).buildUpon()
				.appendQueryParameter("msg", message)
				.appendQueryParameter("url", url)
				.appendQueryParameter("appid", appId)
				.appendQueryParameter("appver", appVer)
				.appendQueryParameter("appname", appName)
				.appendQueryParameter("encoding", encoding);
		for (Map<String, String> metaInfo : metaInfoArray) {
			for (Map.Entry<String, String> entry : metaInfo.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		activity.startActivity(new Intent(Intent.ACTION_SEND, builder.build()));
	}
}
