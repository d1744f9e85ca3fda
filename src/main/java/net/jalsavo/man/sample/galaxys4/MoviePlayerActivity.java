/*
 * Plays one video from the app's assets on a SurfaceView. onCreate reads the asset path from the
 * intent, builds the MediaPlayer and wires the tap handlers. Playback waits for the surface:
 * surfaceCreated opens the asset and prepares the player, and the prepared callback starts it.
 * Tapping outside the video closes the screen, tapping the video shows or hides a play/pause
 * button, and the end of the movie closes the screen too.
 */
package net.jalsavo.man.sample.galaxys4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class MoviePlayerActivity extends Activity implements SurfaceHolder.Callback {
	
	public static final String MOVIE_PATH = "movie_path";
	
	private SurfaceView mVideoView;
	private SurfaceHolder mHolder;
	/**
	 * Asset path such as movie/name, taken from the MOVIE_PATH extra; the empty default is
	 * replaced in onCreate.
	 */
	private String mMoviePath = "";
	private MediaPlayer mMediaPlayer;
	private ImageView mPlayPauseButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_movieplayer);
		Intent intent = getIntent();
		if (intent == null) {
			this.finish();
		} else {
			this.mMoviePath = intent.getStringExtra(MOVIE_PATH);
			this.mMediaPlayer = new MediaPlayer();
			this.mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					// The surface buffer is pinned to the same fixed size here, at setup and again
					// once the player is prepared.
					mHolder.setFixedSize(868, 1544);
				}
			});
			
			this.mVideoView = (SurfaceView)findViewById(R.id.videoView);
			this.mVideoView.setZOrderMediaOverlay(true);
			this.mHolder = this.mVideoView.getHolder();
			this.mHolder.setFixedSize(868, 1544);
			this.mHolder.addCallback(this);
			this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MoviePlayerActivity.this.finish();
				}
			});
			
			this.mPlayPauseButton = (ImageView)findViewById(R.id.playPauseButton);
			this.mPlayPauseButton.setVisibility(View.INVISIBLE);
			
			this.mVideoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPlayPauseButton.getVisibility() != View.VISIBLE) {
						// When the button appears, its icon mirrors the current state: pause while
						// playing, play while paused.
						mPlayPauseButton.setImageResource(mMediaPlayer.isPlaying() ? R.drawable.btn_pause1 : R.drawable.btn_play1);
						mPlayPauseButton.setVisibility(View.VISIBLE);
					} else {
						mPlayPauseButton.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			this.mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resuming hides the button again, while pausing leaves it visible with the
					// play icon.
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						mPlayPauseButton.setImageResource(R.drawable.btn_play1);
					} else {
						mMediaPlayer.start();
						mPlayPauseButton.setImageResource(R.drawable.btn_pause1);
						mPlayPauseButton.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.e("@@@", "COMPLETE");
					// After the last frame, the player is stopped and the screen closes, returning
					// to the caller.
					mp.stop();
					finish();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// The player is released here when the activity is finishing, else at destroy. A plain
		// pause keeps it so playback can go on.
		if (this.isFinishing())
			mMediaPlayer.release();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMediaPlayer.release();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure to open or prepare the asset is only logged, and the screen stays blank.
			// A surface created again (after the activity was in the background) starts the movie
			// again from an idle player.
			AssetFileDescriptor afd = this.getAssets().openFd(mMoviePath);
			// reset returns the player to idle, so setDataSource is allowed even if the player was
			// prepared before.
			this.mMediaPlayer.reset();
			this.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			this.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mHolder.setFixedSize(868, 1544);
					mMediaPlayer.start();
				}
			});
			this.mMediaPlayer.setDisplay(this.mHolder);
			// The prepared listener is registered before prepare, so its start call is in place
			// when the player reports it is ready.
			this.mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
}
