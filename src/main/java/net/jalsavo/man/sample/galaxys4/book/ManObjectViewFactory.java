/*
 * Chooses the view class for a book object by its type string. "movie" gives ManVideoPlayer and
 * "contents" gives ContentsObjectView, and both get this factory's object event listener. Every
 * other type goes to the base factory, and no listener is set on those views here.
 */
package net.jalsavo.man.sample.galaxys4.book;

import android.content.Context;

import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusObjectViewFactory;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ManObjectViewFactory extends PapyrusObjectViewFactory {
	@Override
	public PapyrusObjectView createObjectView(net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		String type = object.getType();
		Context context = BaseKit.getInstance().getContext();
		PapyrusObjectView objectView = null;
		
		if ( type.equals("movie") ) {
			objectView = new ManVideoPlayer(context, object, objectHelper);
		}
		else if ( type.equals("contents") ) {
			objectView = new ContentsObjectView(context, object, objectHelper);
		}
		
		// 지원하지 않는 객체인 경우 PapyrusObjectView로 전달한다.
		if (objectView != null) {
			objectView.setObjectEventListener(mObjectEventListener);
		} else {
			objectView = super.createObjectView(object, objectHelper);
		}
		
		return objectView;
	}
}
