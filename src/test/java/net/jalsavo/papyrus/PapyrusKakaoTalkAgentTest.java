/*
 * Writes a catalog.bon with share metadata for two platforms into a catalog's resource folder,
 * reads it through a second catalog wrapped in a StoreCatalog, and checks the agent's metadata and
 * a send without the chat app installed. getMetadataInfo returns the entries in file order and
 * extends the Android entry's execute URL with the event id, the device identifier and the key.
 * With no chat app present, sendAppLinkWithMessage returns false and leaves an alert dialog
 * showing.
 */
package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bookstore.StoreCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing an app link through the chat app, which is not installed here. */
@RunWith(RobolectricTestRunner.class)
public class PapyrusKakaoTalkAgentTest {
	@Test
	public void shareReadsTheCatalogAndAlertsWithoutTheChatApp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// BaseKit is initialised with the activity, and its getDeviceIdentifier later supplies the
		// device parameter.
		BaseKit.getInstance().initialize(activity);
		PapyrusCatalog catalog = new PapyrusCatalog("ShareCatalog", false);
		// The resource folder may not exist yet, so it is created before catalog.bon is written.
		new File(catalog.getResourcePath()).mkdirs();
		FileOutputStream out = new FileOutputStream(catalog.getResourcePath() + "/catalog.bon");
		out.write(("{ title: Share, version: \"1.0\", shares: { \"kakao-talk\": { \"meta-info\": [\n"
				+ "{ os: android, installurl: \"market://details?id=reader\", executeurl: \"reader://open\" },\n"
				+ "{ os: ios, installurl: \"https://apps.example/reader\", executeurl: \"readerapp://open\" } ] } } }").getBytes("UTF-8"));
		out.close();
		// A new PapyrusCatalog of the same name reads the file just written.
		StoreCatalog storeCatalog = new StoreCatalog(new PapyrusCatalog("ShareCatalog", false));

		PapyrusKakaoTalkAgent agent = PapyrusKakaoTalkAgent.getKakaoTalkAgent();
		ArrayList<Map<String, String>> meta = agent.getMetadataInfo(storeCatalog, "event7", "k1");
		assertEquals(2, meta.size());
		assertEquals("ios", meta.get(1).get("os"));
		assertEquals("market://details?id=reader", meta.get(0).get("installurl"));
		// The parameters follow in the order eventid, device, key, joined with ? and &.
		assertEquals("reader://open?eventid=event7&device=" + BaseKit.getInstance().getDeviceIdentifier() + "&key=k1",
				meta.get(0).get("executeurl"));

		assertFalse(agent.sendAppLinkWithMessage(activity, "A book for you", "https://books.example/1", meta));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
