/*
 * Plays a movie the same way MoviePlayerActivity does, but with its own layout and up to three
 * extra images. The background, tag and title image names arrive as intent extras. They are loaded
 * through the resource loader of the book in SharedInfo, after the base onCreate has built the
 * player and layout.
 */
package net.jalsavo.man.sample.galaxys4;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusResourceLoader;

public class ContentsMoviePlayer extends MoviePlayerActivity {
	
	public static final String TITLE_IMAGE = "title_image";
	public static final String TAG_IMAGE = "tag_image";
	public static final String BG_IMAGE = "bg_image";
	
	private BitmapDrawable mTitleDrawable;
	private BitmapDrawable mTagDrawable;
	private BitmapDrawable mBgDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			String bgImageName = intent.getStringExtra(ContentsMoviePlayer.BG_IMAGE);
			String tagImageName = intent.getStringExtra(ContentsMoviePlayer.TAG_IMAGE);
			String titleImageName = intent.getStringExtra(ContentsMoviePlayer.TITLE_IMAGE);
			
			PapyrusBook book = SharedInfo.getBook();
			PapyrusResourceLoader resLoader = book.getResourceLoader();
			
			// A missing extra, or an image that fails to load, leaves that view's background
			// unchanged.
			if (bgImageName != null) {
				mBgDrawable = resLoader.loadBitmapDrawable(bgImageName);
				if (mBgDrawable != null) {
					findViewById(R.id.pageBackground).setBackgroundDrawable(mBgDrawable);
				}
			}
			
			if (tagImageName != null) {
				mTagDrawable = resLoader.loadBitmapDrawable(tagImageName);
				if (mTagDrawable != null) {
					findViewById(R.id.tagImage).setBackgroundDrawable(mTagDrawable);
				}
			}
			
			if (titleImageName != null) {
				mTitleDrawable = resLoader.loadBitmapDrawable(titleImageName);
				if (mTitleDrawable != null) {
					findViewById(R.id.titleImage).setBackgroundDrawable(mTitleDrawable);
				}
			}
		}
	}

	/**
	 * Every layout request is replaced by activity_content_movieplayer, so the base onCreate
	 * inflates this layout, which must also contain the ids the base class looks up.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_content_movieplayer);
	}
}
