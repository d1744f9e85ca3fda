package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Layout-only toolbar variant holding a data source; onLayout positions no children.
 */
public class PapyrusBookViewToolbarV2 extends ViewGroup {
	/**
	 * Same contract as PapyrusBookViewToolbar.OnSetDataSourceListener, declared separately for
	 * this class.
	 */
	public interface OnSetDataSourceListener {
		/**
		 * 현재 페이지를 알려준다.
		 */
		public int getCurrentPageInBookViewToolbar();

		/**
		 * 전체 페이지 수를 알려준다.
		 * 
		 * @return 전체 페이지 수.
		 */
		public int getNumberOfPagesInBookViewToolbar();

		/**
		 * 선택된 페이지를 스크롤볼이 지나가는 페이지를 알려준다.
		 * 
		 * @param pageInd
		 *            현재 페이지
		 */
		public void scrollThumbMovedToPage(int pageInd);

		/**
		 * 해당 페이지의 제목과 페이지 정보를 가져와야 한다.
		 * 
		 * @param pageInd
		 *            현재 페이지
		 * @return 텍스트 배열. 0 - 제목 텍스트 1 - 페이지 정보 - 예 : (52p) 2 - 위치 정보 - 예 :
		 *         (13 of 100)
		 */
		String[] getBalloonTextForPageAtIndex(int pageInd);
	}

	private OnSetDataSourceListener onSetDataSourceListener = null;

	public PapyrusBookViewToolbarV2(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void setDataSourceListener(OnSetDataSourceListener ds) {
		onSetDataSourceListener = ds;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}
}
