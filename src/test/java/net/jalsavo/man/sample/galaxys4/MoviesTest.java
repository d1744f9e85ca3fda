/*
 * Robolectric tests of the intro page's movie object and of the two player activities that it and
 * the contents view start. Each test reaches a player by tapping an object in the book, reads the
 * started intent, then builds the player on that intent and feeds it a surface with play. The
 * create listener in media keeps the latest MediaPlayer in player, which the tests check for
 * playing, pausing and release.
 */
package net.jalsavo.man.sample.galaxys4;

import java.lang.reflect.Field;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import net.jalsavo.man.sample.galaxys4.book.ContentsTabButton;
import net.jalsavo.man.sample.galaxys4.book.ManVideoPlayer;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The movie object and the movie players. Robolectric stands in for the device's media: its
 * MediaPlayer plays any source for three seconds, and the test gives the player its surface as the
 * window would.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
	/**
	 * The MediaPlayer created last; set by the create listener in media before each test.
	 */
	private MediaPlayer player;

	@Before
	public void media() {
		// Every source reports a duration of 3000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	/** Taps the movie object on the intro page and returns the player the tap started. */
	private static Intent tapTheIntroMovie() {
		Reader r = Reader.start();
		r.tapRightEdge();
		PapyrusObjectView movie = r.bookView.getObjectViewByID("intro_movie");
		assertTrue("thumbnail", movie.getBackground() instanceof BitmapDrawable);
		View badge = movie.getChildAt(0);
		assertTrue("play badge", badge.getBackground() != null && badge.getWidth() > 0);
		// The badge's horizontal centre lies within one pixel of the movie object's.
		assertEquals(movie.getWidth() / 2, (badge.getLeft() + badge.getRight()) / 2, 1);

		r.tapObject("intro_movie");
		// Robolectric records the started activity's intent without launching it, so the test
		// starts the player itself.
		Intent intent = shadowOf(r.activity).getNextStartedActivity();
		assertEquals(MoviePlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("movie/intro.mp4", intent.getStringExtra(MoviePlayerActivity.MOVIE_PATH));
		return intent;
	}

	/** Starts the player on the intent and hands it its surface. */
	static <T extends MoviePlayerActivity> T play(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.videoView)).getFakeSurfaceHolder();
		// Every callback registered on the fake holder is told its surface exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Reader.idle(0);
		return activity;
	}

	@Test
	public void movieObjectStartsThePlayerWhoseTapsPauseResumeAndClose() {
		MoviePlayerActivity activity = play(MoviePlayerActivity.class, tapTheIntroMovie());
		assertTrue(player.isPlaying());

		View video = activity.findViewById(R.id.videoView);
		View button = activity.findViewById(R.id.playPauseButton);
		assertEquals(View.INVISIBLE, button.getVisibility());
		video.performClick();
		// Taps on the video toggle the play/pause button between visible and invisible while the
		// movie plays.
		assertEquals(View.VISIBLE, button.getVisibility());
		video.performClick();
		assertEquals(View.INVISIBLE, button.getVisibility());

		video.performClick();
		button.performClick();
		assertFalse(player.isPlaying());
		// Pausing keeps the button shown, and resuming hides it.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertTrue(player.isPlaying());
		assertEquals(View.INVISIBLE, button.getVisibility());

		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.layout).performClick();
		assertTrue("a tap outside the video closes", activity.isFinishing());
	}

	@Test
	public void playerPlaysAgainAfterTheBackgroundAndIsReleasedWhenTheSystemDestroysIt() {
		ActivityController<MoviePlayerActivity> controller = Robolectric.buildActivity(MoviePlayerActivity.class, tapTheIntroMovie()).setup();
		MoviePlayerActivity activity = controller.get();
		SurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.videoView)).getFakeSurfaceHolder();
		// Makes the shadow treat calls in the wrong state as a device player would rather than
		// ignoring them.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The activity itself is the surface callback here, so the test calls it directly.
		activity.surfaceCreated(holder);
		Reader.idle(0);
		assertTrue(player.isPlaying());

		// Going to the background drops the surface; coming back gives a new one, as the window
		// would.
		controller.pause().stop();
		activity.surfaceDestroyed(holder);
		controller.restart().resume();
		activity.surfaceCreated(holder);
		Reader.idle(0);
		assertTrue("the movie plays on the new surface", player.isPlaying());

		MediaPlayer first = player;
		// Recreating destroys the activity, and its player must end up released, in the END state.
		controller.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void movieObjectWithoutAThumbnailShowsItsPlayButton() throws Exception {
		Reader r = Reader.start();
		r.tapRightEdge();
		PapyrusObjectView movie = r.bookView.getObjectViewByID("intro_movie");
		// The intro movie's private helper is borrowed by reflection to build a movie object whose
		// props name a file but no thumbnail.
		Field helper = PapyrusObjectView.class.getDeclaredField("mObjectHelper");
		helper.setAccessible(true);
		PropMap props = new PropMap();
		props.put("filename", "intro.mp4");
		net.jalsavo.papyrus.sbml.Object object = new net.jalsavo.papyrus.sbml.Object("movie", movie.getObject().getRect(), null, props);
		ManVideoPlayer view = new ManVideoPlayer(r.activity, object, (PapyrusObjectHelper) helper.get(movie));
		// Without a thumbnail the view has no background, yet its badge child still has one.
		assertNull(view.getBackground());
		assertTrue(view.getChildAt(0).getBackground() != null);
	}

	@Test
	public void playerClosesAtTheEndOfTheMovie() {
		MoviePlayerActivity activity = play(MoviePlayerActivity.class, tapTheIntroMovie());
		// The movie lasts 3000 ms: after 2000 the player is still open, after 3500 it has closed.
		Reader.idle(2000);
		assertFalse(activity.isFinishing());
		Reader.idle(1500);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void contentsTabTwoShowsTheMoviePagesWhoseButtonsStartContentsMoviePlayer() {
		Reader r = Reader.start();
		r.tapObject("cover_contents");
		ViewGroup contents = r.bookView.getObjectViewByID("contents_view");
		ContentsTabButton tab2 = null;
		// The loop keeps the last ContentsTabButton among the children, which the test takes as
		// the second tab.
		for (int i = 0; i < contents.getChildCount(); i++) {
			if (contents.getChildAt(i) instanceof ContentsTabButton) {
				tab2 = (ContentsTabButton) contents.getChildAt(i);
			}
		}
		Rect rect = ((PapyrusObjectView) contents).getObject().getRect();
		// Child coordinates plus the object's rect origin give book coordinates for the tap.
		r.tap(rect.x + (tab2.getLeft() + tab2.getRight()) / 2, rect.y + (tab2.getTop() + tab2.getBottom()) / 2);
		assertTrue(tab2.isSelected());
		ListView movies = null;
		for (int i = 0; i < contents.getChildCount(); i++) {
			View v = contents.getChildAt(i);
			// ExpandableListView is itself a ListView, so it is excluded to find the plain list of
			// movies.
			if (v instanceof ListView && !(v instanceof ExpandableListView)) {
				movies = (ListView) v;
			}
		}
		assertEquals(View.VISIBLE, movies.getVisibility());
		assertEquals(View.INVISIBLE, ObjectsTest.child(contents, ExpandableListView.class).getVisibility());
		assertEquals(8, movies.getCount());

		ViewGroup row = (ViewGroup) movies.getChildAt(0);
		PapyrusSbmlView page = (PapyrusSbmlView) row.getChildAt(0);
		assertEquals(1, page.getObjectChildCount());
		Rect button = ((PapyrusObjectView) page.getObjectChildAt(0)).getObject().getRect();
		// The tap lands on the button's horizontal centre and the row's vertical centre, adding
		// the rect, list and row offsets.
		r.tap(rect.x + movies.getLeft() + button.x + button.width / 2, rect.y + movies.getTop() + row.getTop() + row.getHeight() / 2);

		Intent movie = shadowOf(r.activity).getNextStartedActivity();
		assertEquals(ContentsMoviePlayer.class.getName(), movie.getComponent().getClassName());
		assertEquals("movie/clip_1.mp4", movie.getStringExtra(MoviePlayerActivity.MOVIE_PATH));
		assertEquals("movie_title_1.png", movie.getStringExtra(ContentsMoviePlayer.TITLE_IMAGE));
		assertEquals("movie_tag.png", movie.getStringExtra(ContentsMoviePlayer.TAG_IMAGE));
		assertEquals("movie_bg.png", movie.getStringExtra(ContentsMoviePlayer.BG_IMAGE));

		ContentsMoviePlayer activity = play(ContentsMoviePlayer.class, movie);
		assertTrue(player.isPlaying());
		// The three image extras become the backgrounds of the page, tag and title views.
		assertTrue(activity.findViewById(R.id.pageBackground).getBackground() instanceof BitmapDrawable);
		assertTrue(activity.findViewById(R.id.tagImage).getBackground() instanceof BitmapDrawable);
		assertTrue(activity.findViewById(R.id.titleImage).getBackground() instanceof BitmapDrawable);
	}
}
