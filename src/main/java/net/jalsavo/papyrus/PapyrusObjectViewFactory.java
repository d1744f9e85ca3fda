/*
 * Turns each sbml object into the view subclass that matches its type string, then hands it the
 * object and book-view listeners stored on the factory. Listeners are copied at creation time, so
 * setting them later affects only views created afterwards. Views are built with the shared
 * BaseKit context rather than a caller's context.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusObjectViewFactory {
	protected PapyrusObjectEventListener mObjectEventListener = null;
	protected PapyrusBookViewEventListener mBookViewEventListener = null;;

	public PapyrusObjectViewFactory() {
	}

	public void setObjectEventListener(PapyrusObjectEventListener l) {
		mObjectEventListener = l;
	}
	
	public void setBookViewEventListener(PapyrusBookViewEventListener l) {
		mBookViewEventListener = l;
	}

	public PapyrusObjectView createObjectView(net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		PapyrusObjectView objectView;
		Context context = BaseKit.getInstance().getContext();

		// With assertions enabled, an object listener must be set before any view is created.
		assert mObjectEventListener != null;

		// Type names are compared case-sensitively in this order, and the first match wins.
		if (object.getType().equals("photo")) {
			objectView = new PapyrusPhotoView(context, object, objectHelper);
		} else if (object.getType().equals("photoplus")) {
			objectView = new PapyrusPhotoPlusView(context, object, objectHelper);
		} else if (object.getType().equals("photoroll")) {
			objectView = new PapyrusPhotoRollView(context, object, objectHelper);
		} else if (object.getType().equals("multiphoto")) {
			objectView = new PapyrusMultiPhotoView(context, object, objectHelper);
		} else if (object.getType().equals("photopage")) {
			objectView = new PapyrusPhotoPageView(context, object, objectHelper);
		} else if (object.getType().equals("comic")) {
			objectView = new PapyrusComicView(context, object, objectHelper);
		} else if (object.getType().equals("button")) {
			objectView = new PapyrusButton(context, object, objectHelper);
		} else if (object.getType().equals("checkbox")) {
			objectView = new PapyrusCheckBox(context, object, objectHelper);
		} else if (object.getType().equals("label")) {
			objectView = new PapyrusLabel(context, object, objectHelper);
		} else if (object.getType().equals("cover")) {
			objectView = new PapyrusCover(context, object, objectHelper);
		} else if (object.getType().equals("sbml")) {
			// The sbml type is the only one constructed with this factory passed in.
			objectView = new PapyrusSbmlScrollView(context, object, objectHelper, this);
		} else if (object.getType().equals("youtube")) {
			objectView = new PapyrusYouTubeView(context, object, objectHelper);
		} else if (object.getType().equals("photoscroll")) {
			objectView = new PapyrusPhotoScrollView(context, object, objectHelper);
		} else {
			// An unrecognized type still gets a view, the plain base class filled blue, so it
			// stays visible on the page; every branch constructs a view, so this method never
			// returns null.
			objectView =  new PapyrusObjectView(context, object, objectHelper);
			objectView.setBackgroundColor(Color.BLUE);
		}

		objectView.setObjectEventListener(mObjectEventListener);
		objectView.setBookViewEventListener(mBookViewEventListener);

		return objectView;
	}
}
