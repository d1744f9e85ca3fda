/*
 * Builds and sends a messenger app link through the KakaoLink helper, using the app title and ID
 * read from PapyrusSettings when the agent is constructed. getMetadataInfo turns the catalog's
 * "kakao-talk" share entry into per-platform maps, which sendAppLinkWithMessage passes on
 * unchanged. getKakaoTalkAgent keeps one lazily created agent.
 */
package net.jalsavo.papyrus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.bookstore.StoreCatalog;
import net.jalsavo.papyrus.kakaotalk.KakaoLink;

public class PapyrusKakaoTalkAgent {

	private String mAppName;
	private String mAppID;
	private static PapyrusKakaoTalkAgent sKakaoTalkAgent = null;
    public PapyrusKakaoTalkAgent()
    {
    	PapyrusSettings pSettings = PapyrusSettings.getSharedSettings();
    	mAppName = pSettings.getStringAtPath("General/AppTitle");
    	mAppID = pSettings.getStringAtPath("General/AppID");
    }

	/**
	 * Returns false without sending when metaInfoArray is null or when the messenger intent is
	 * unavailable, and in the second case first shows a one-button dialog. True means only that
	 * openKakaoAppLink was called, with the text encoding fixed to UTF-8.
	 */
	public boolean sendAppLinkWithMessage( Activity parentActivity, String msgStr, String linkUrlStr, ArrayList<Map<String,String>> metaInfoArray ) {

		boolean bOK = false;
		if ( metaInfoArray == null ) {
			Log.d("PapyrusKakaoTalkAgent", "Error : metaInfoArray is null.");
			return bOK;
		}

		KakaoLink kakaoLink = KakaoLink.getLink( parentActivity.getApplicationContext() );
		if ( !kakaoLink.isAvailableIntent() ) {
			// 카카오톡이 설치 되어 있지 않을때...

			new AlertDialog.Builder( parentActivity )
			.setMessage("\u00cf\u03c0\u00a5\u00cf\u03c0\u00a5\u00cf\u00f2\u00a7\u00cc\u00dc\u00b0 \u00cf\u00ef\u00b1\u00cf\u00f9\u00a5 \u00cf\u00d1\u00a7\u00cf\u03c0\u00f2\u00ce\u00ea\u00f2\u00cf\u00f1\u00a5 \u00cf\u00fb\u00e0\u00cf\u00df\u00c4 \u00cf\u00ef\u00e4\u00cf\u00e4\u00b5\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();

			return bOK;
		}

		// 현재 앱의 버전을 가져온다.
		String version = "1.0";
		try {
			version = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}

		kakaoLink.openKakaoAppLink( parentActivity, linkUrlStr, msgStr, mAppID, version, mAppName, "UTF-8", metaInfoArray );
		bOK = true;
		return bOK;
	}
	/**
	 * Reads the "meta-info" array under the catalog's "kakao-talk" share and skips non-map
	 * elements, so the result can be shorter than the array. Each map gets devicetype "phone" plus
	 * its own os, installurl and executeurl.
	 */
	public ArrayList<Map<String, String>> getMetadataInfo(StoreCatalog sCatalog, String eventId, String key) throws Exception
	{
		BonMap bonMapMetaKakao = sCatalog.getShares().get("kakao-talk");
        BonArray bonMetaArray = bonMapMetaKakao.getArray("meta-info");
        String device = net.jalsavo.papyrus.basekit.BaseKit.getInstance().getDeviceIdentifier();

        ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

        for (int j = 0; j < bonMetaArray.size(); j++)
        {
        	BonValue bonValueMeta = bonMetaArray.get(j);
        	if (bonValueMeta.isMap())
        	{
        		 BonMap bonMapMetaDetail = bonValueMeta.toMap();

                 // Hashtable.put throws NullPointerException on a null value, so none of the
                 // strings put below may be null.
                 Map<String, String> metaInfoForKatalk = new Hashtable<String, String>();
                 metaInfoForKatalk.put("devicetype", "phone");

                 String os = bonMapMetaDetail.getString("os");
                 metaInfoForKatalk.put("os", os);

                 String installurl = bonMapMetaDetail.getString("installurl");
                 metaInfoForKatalk.put("installurl", installurl);

	                String executeUrl;
					// Query parameters are appended only when both eventId and key are non-null,
					// giving for example "?eventid=E1&device=D&key=K". Otherwise the stored URL is
					// used as is.
					if ( eventId != null && key != null ) {

						executeUrl = bonMapMetaDetail.getString("executeurl") + "?eventid=" + eventId + "&device=" + device + "&key=" + key;

					} else {

						executeUrl = bonMapMetaDetail.getString("executeurl");

					}
                 metaInfoForKatalk.put("executeurl", executeUrl);
                 metaInfoArray.add(metaInfoForKatalk);
        	}
        }
        return metaInfoArray;
    }
	/**
	 * The agent is created on the first call and reused afterwards, so the title and ID it read at
	 * that time stay in use.
	 */
	public static PapyrusKakaoTalkAgent getKakaoTalkAgent(){
		if(sKakaoTalkAgent==null)
			sKakaoTalkAgent =  new PapyrusKakaoTalkAgent();
		return sKakaoTalkAgent;
	}
}
