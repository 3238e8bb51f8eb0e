/*
 * Tracks one touch gesture at a time on a ListView. ACTION_DOWN picks the row under the finger,
 * MOVE slides and fades it once the motion passes the touch slop, and UP or CANCEL puts the row
 * back and decides whether to report a dismissal. The listener must be set as the list's touch
 * listener and the one from makeScrollListener as its scroll listener, or swiping is never paused.
 * The down fields carry state between events and are reset at the end of each tracked gesture.
 */
package android.alpha.core.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swiping a row of a list sideways, beyond half its width or with a fling, dismisses it: the callback is told
 * which position went. Scrolling the list pauses the swiping.
 */
public class SwipeDismissListener implements View.OnTouchListener {
	public interface Callback {
		/**
		 * A row for which this returns false is never tracked, so it neither moves nor is
		 * dismissed.
		 */
		boolean canDismiss(int position);

		/**
		 * positions has a single entry here; the row view is only reset, not hidden, so removing
		 * the row is up to the callback.
		 */
		void onDismiss(ListView listView, int[] positions);
	}

	private final ListView listView;
	private final Callback callback;
	private final int slop;
	private final int minFlingVelocity;
	/**
	 * True while the user drags the list: a new gesture is then ignored and a running swipe stops
	 * moving.
	 */
	private boolean paused;
	private float downX;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping;
	private VelocityTracker velocityTracker;

	public SwipeDismissListener(ListView listView, Callback callback) {
		this.listView = listView;
		this.callback = callback;
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		slop = configuration.getScaledTouchSlop();
		// The fling threshold is the platform's minimum fling velocity multiplied by 16, in pixels
		// per second to match computeCurrentVelocity(1000).
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (paused) {
					return false;
				}
				downX = event.getRawX();
				downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
				downView = downPosition == ListView.INVALID_POSITION || !callback.canDismiss(downPosition) ? null
						: listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
				if (downView != null) {
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				}
				// DOWN is never consumed, so taps and scrolling still reach the list.
				return false;
			case MotionEvent.ACTION_MOVE:
				if (downView == null || paused) {
					return false;
				}
				velocityTracker.addMovement(event);
				float deltaX = event.getRawX() - downX;
				// Once past the slop, swiping stays on for the rest of the gesture, and the list
				// is asked not to take the events for its own scrolling.
				if (Math.abs(deltaX) > slop) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
				}
				if (swiping) {
					downView.setTranslationX(deltaX);
					// Alpha falls linearly to 0 at half the list width; for example, a 540-pixel
					// list dragged 135 pixels gives 1 - 2*135/540 = 0.5.
					downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / listView.getWidth()));
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downView == null) {
					return false;
				}
				boolean dismiss = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000);
					float delta = event.getRawX() - downX;
					// Dismisses past half the width or on a fast enough fling once swiping;
					// integer division applies, so a 1081-pixel list needs more than 540 pixels. A
					// CANCEL never dismisses.
					dismiss = Math.abs(delta) > listView.getWidth() / 2
							|| (swiping && Math.abs(velocityTracker.getXVelocity()) >= minFlingVelocity);
				}
				// The row is reset before the callback, so the callback always gets the view in
				// its normal position and opacity.
				downView.setTranslationX(0f);
				downView.setAlpha(1f);
				if (dismiss) {
					callback.onDismiss(listView, new int[]{downPosition});
				}
				velocityTracker.recycle();
				velocityTracker = null;
				downView = null;
				boolean wasSwiping = swiping;
				swiping = false;
				// The UP is consumed only after a real swipe, so a plain tap on the row still
				// reaches the list as a click.
				return wasSwiping;
			default:
				return false;
		}
	}
}
