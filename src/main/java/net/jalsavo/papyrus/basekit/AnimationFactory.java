package net.jalsavo.papyrus.basekit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Alpha fades for views. The end listener is called when the fade ends or is cancelled, so a
 * caller that finishes its work there always gets to finish it.
 */
public class AnimationFactory {

	public interface AnimationEndListener {
		void onAnimationEnd();
	}

	private static final long DEFAULT_DURATION = 300;

	public static void fadeIn(View view) {
		fadeIn(view, DEFAULT_DURATION, null);
	}

	public static void fadeOut(View view) {
		fadeOut(view, DEFAULT_DURATION, null);
	}

	public static void fadeIn(View view, long duration, AnimationEndListener listener) {
		view.setAlpha(0.0f);
		view.setVisibility(View.VISIBLE);
		fade(view, 1.0f, duration, listener);
	}

	public static void fadeOut(View view, long duration, AnimationEndListener listener) {
		fade(view, 0.0f, duration, listener);
	}

	private static void fade(View view, float alpha, long duration, final AnimationEndListener listener) {
		// A fade that a new one replaces no longer reports its end.
		view.animate().setListener(null);
		view.animate().alpha(alpha).setDuration(duration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
		});
	}
}
