/*
 * Hosts a book reader on PapyrusBookActivity. Once the window is attached, it takes the book from
 * SharedInfo, shows it full screen and starts a page history at page 0. Each page change is pushed
 * onto that history, capped at twenty entries. The back key walks the history backwards, and a
 * second press within 250 ms asks to quit instead. Taps on book objects are routed by their action
 * or type properties to external links, page jumps, offset jumps or one of the two movie players.
 */
package net.jalsavo.man.sample.galaxys4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.jalsavo.man.sample.galaxys4.widget.BookViewToolbar;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookActivity;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.PropMap;

public class BookViewActivity extends PapyrusBookActivity implements BookViewToolbar.Delegate, SurfaceHolder.Callback {
	
	public static final String KEY_CURRENT_OFFSET = "current_offset";
	/**
	 * Window in milliseconds in which a second back press counts as a double press and opens the
	 * exit dialog instead of stepping back.
	 */
	private static final long BACK_BUTTON_DOUBLE_CLICK_TIME = 250;
	private static final int HISTORY_LENGTH = 20;
	
	private PapyrusBook mBook;
	private BackButtonClickHandler mBackButtonHandler;
	private boolean mBackButtonClicked = false;
	private ArrayList<Integer> mHistoryStack;
	
	private class BackButtonClickHandler extends Handler {
		BookViewActivity activity;
		public BackButtonClickHandler(BookViewActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			activity.onBackButtonClicked();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseKit is set up before the base activity's onCreate, and the layout is set before it
		// too, so the lookups in createBookView and createBookViewToolbar find bookView and
		// toolbar.
		BaseKit.getInstance().initialize(this);
		
		this.mBackButtonHandler = new BackButtonClickHandler(this);
		final LinearLayout lySpin = new LinearLayout(this);
		lySpin.setOrientation(LinearLayout.VERTICAL);
		
		setContentView(R.layout.activity_bookview);
		super.onCreate(savedInstanceState);
		
		// The toolbar field is read only after super.onCreate, and the cast needs the layout's
		// toolbar view to be a BookViewToolbar.
		final BookViewToolbar toolbar = ((BookViewToolbar)this.mBookViewToolbar);
		toolbar.setOnDelegate(this);
		
		mHistoryStack = new ArrayList<Integer>();
		
		// Posted to the window, so the code runs once it is attached; the visible display frame is measured
		// then, not during creation.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				// rect.top is the space above the visible frame, taken as the status bar height; a
				// top of zero leaves the stored height unchanged.
				int statusBarHeight = rect.top;
				if(statusBarHeight > 0)
					DisplayUtils.getInstance().setStatusBarHeight(statusBarHeight);
				
				DisplayUtils.getInstance().setVisibleDisplayFrame(rect);
				rect.top = 0;
				
				setFullScreenView(true);
				
				// Without a shared book the activity closes; otherwise page 0 becomes the first
				// history entry.
				mBook = SharedInfo.getBook();
				if (mBook == null) {
					finish();
				} else {
					setBook(mBook);
					mHistoryStack.add(0);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Clearing the pending message and the flag means a single press made just before pausing
		// does not navigate after the activity returns.
		this.mBackButtonHandler.removeMessages(0);
		this.mBackButtonClicked = false;
		super.onPause();
	}

	@Override
	protected void setFullScreenView(boolean fullscreen) {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	@Override
	protected void onFullScreenStateChanged(boolean fullScreen, int topMargin) {
	}
	
	@Override
	protected PapyrusBookView createBookView() {
		return (PapyrusBookView)findViewById(R.id.bookView);
	}
	
	@Override
	protected PapyrusBookViewToolbar createBookViewToolbar() {
		return (PapyrusBookViewToolbar)findViewById(R.id.toolbar);
	}


	@Override
	public void onHomeButtonClicked() {
		this.mBookView.moveToPage(0, false);
		this.mBookViewToolbar.hide();
	}


	@Override
	public void onBackPressed() {
		if (this.mBackButtonClicked) {
			/* 더블 백버튼 동작임 */
			this.mBackButtonClicked = false;
			/* 0.25초 내에 받은 백버튼은 무시한다 */
			this.mBackButtonHandler.removeMessages(0);
			
			showExitDialog();
			
		} else {
			/* 0.25초 후에 발생함 */
			this.mBackButtonClicked = true;
			
			// Each first press restarts the 250 ms timer, so onBackButtonClicked runs only if no
			// second press comes before the message fires.
			this.mBackButtonHandler.removeMessages(0);
			this.mBackButtonHandler.sendEmptyMessageDelayed(0, BookViewActivity.BACK_BUTTON_DOUBLE_CLICK_TIME);
		}
	}
	
	/**
	 * Steps the history back once. If the top entry is the page already shown, it is dropped and
	 * the entry below becomes the target; the view then moves there and that entry is removed too.
	 * Example: [0, 3, 5] on page 5 moves to 3 and leaves [0]. A lone entry equal to the current
	 * page, or an empty history, opens the exit dialog.
	 */
	private void onBackButtonClicked() {
		this.mBackButtonClicked = false;
		if (this.mHistoryStack.size() > 0) {
			int index = this.mHistoryStack.size() - 1;
			int page = this.mHistoryStack.get(index);
			
			if (page == this.mBookView.getCurPage()) {
				if (this.mHistoryStack.size() > 1) {
					this.mHistoryStack.remove(index);
					index = this.mHistoryStack.size() - 1;
					page = this.mHistoryStack.get(index);
				} else {
					showExitDialog();
					return;
				}
			}
			
			this.mBookView.moveToPage(page, false);
			this.mHistoryStack.remove(index);
		} else {
			showExitDialog();
		}
	}
	
	private void showExitDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.dialog_title_notice)
								.setMessage(R.string.dialog_msg_quit)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

									@Override
		                            public void onClick(DialogInterface dialog, int which) {
									    dialog.dismiss();
									    BookViewActivity.this.finish();
									}
								}).setNegativeButton(android.R.string.no, null).create();
		
		// Nothing is shown once the activity is finishing; the No button has no listener and only
		// closes the dialog.
		if (this.isFinishing() == false)
			dialog.show();
	}

	@Override
	public void onContentsButtonClicked() {
		this.mBookView.moveToPage(2, false);
		this.mBookViewToolbar.hide();
	}

	@Override
	public void onPageClicked(int x, int y) {
		// When hideObject reports true, the tap is consumed. Otherwise the tap toggles the
		// toolbar, which only opens from page index 3 on, so pages 0 to 2 never show it.
		if (this.hideObject()) {
			return;
		}
		
		if (this.mBookViewToolbar.isVisible()) {
			this.mBookViewToolbar.hide();
		}  else {
			if (this.mBookView.getCurPage() > 2)
				this.mBookViewToolbar.show();
		}
	}

	@Override
	public void setAction(PapyrusObjectView objectView, net.jalsavo.papyrus.sbml.Object object) {
		// The action prop is checked first: link, home and contentsmovie are handled and return,
		// and any other action falls through to the object's type.
		PropMap props = object.getProps();
		String action = props.get("action");
		if (action != null) {
			if (action.equalsIgnoreCase("link")) {
				/* 외부 링크 */
				String link = props.get("link");
				if (link != null && link.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					startActivity(intent);
				}
				return;
			} else if (action.equalsIgnoreCase("home")) {
				this.mBookView.moveToPage(0, false);
				return;
			} else if (action.equalsIgnoreCase("contentsmovie")) {
				/* 동영상 재생 */
				String fileName = props.get("filename");
				if (fileName != null && fileName.length() > 0) {
					mBookViewToolbar.hide();
					Intent intent = new Intent(this, ContentsMoviePlayer.class);
					// The movie is the filename under movie/ in the assets; the title, tag and bg
					// props are passed as image names for ContentsMoviePlayer to load from the
					// book.
					intent.putExtra(MoviePlayerActivity.MOVIE_PATH, "movie/" + fileName);
					intent.putExtra(ContentsMoviePlayer.TITLE_IMAGE, props.get("title"));
					intent.putExtra(ContentsMoviePlayer.TAG_IMAGE, props.get("tag"));
					intent.putExtra(ContentsMoviePlayer.BG_IMAGE, props.get("bg"));
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
				return;
			}
			// 이 이외의 action 값은 무시 한다.
		}

		String type = object.getType();
		if (type.equalsIgnoreCase("movie")) {
			/* video 재생 */
			String fileName = props.get("filename");
			if (fileName != null && fileName.length() > 0) {
				this.showVideo(type, fileName);
			}
		} else if (type.equalsIgnoreCase("contents")) {
			/* 목차 이동  => 내부 링크 */
			
			String offsetString = props.get("offset");
			// The offset prop is a book offset that onGoToPageOffset turns into a page index.
			long offset = Long.parseLong(offsetString);
			this.onGoToPageOffset(offset);
			
		} else {
			// type is replaced by the "type" prop here; an absent prop reads as an empty string,
			// which matches neither.
			type = props.get("type");
			if (type.equalsIgnoreCase("contents")) {
				this.mBookView.moveToPage(2, false);
			} else if (type.equalsIgnoreCase("reading")) {
				this.mBookView.moveToPage(3, false);
			}
		}
	}
	
	private void showVideo(String type, String fileName) {
		mBookViewToolbar.hide();
		Intent intent = new Intent(this, MoviePlayerActivity.class);
		intent.putExtra(MoviePlayerActivity.MOVIE_PATH, "movie/" + fileName);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onPageChanged(int page) {
		// Every reported page is appended, even one equal to the top entry; at 21 entries index 0
		// is removed, keeping the newest twenty.
		super.onPageChanged(page);
		
		/* 페이지 변경시 내력을 중첩한다. */
		this.mHistoryStack.add(page);
		
		/* 내력이 HISTORY 길이를 초과하면, 맨 처음 것을 지운다. */
		if (this.mHistoryStack.size() > BookViewActivity.HISTORY_LENGTH) {
			this.mHistoryStack.remove(0);
		}
	}
	
	public void onGoToPageOffset(long offset) {
		// The view moves only when the mapped page differs from the current one; the toolbar
		// closes either way.
		int page = mBook.convertOffsetToPageIndex(offset);
		if (this.mBookView.getCurPage() != page) {
			this.mBookView.moveToPage(page, false);
		}
		this.mBookViewToolbar.hide();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}


	public void onStartCloseContentsView() {
		this.mBookView.requestFocus();
	}

	/**
	 * The book view is raised first and the toolbar's parent second, so the toolbar ends up drawn
	 * above the book.
	 */
	public void onCompleteCloseContentsView() {
		this.mBookView.bringToFront();
		((View)(this.mBookViewToolbar.getParent())).bringToFront();
	}

	public void onGoToBook(long offset) {
		this.onGoToPageOffset(offset);
	}

	@Override
	public void linkClick(PapyrusSbmlView sbmlView, String link) {
		// A null link is ignored; any other string is handed to ACTION_VIEW for whatever app
		// handles that URI.
		if (link != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link));
			this.startActivity(intent);
		}
	}
}
