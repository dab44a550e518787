/*
 * Drag handler for a window control: the view follows the finger vertically within plus or minus
 * maxY, dragging far enough sends a close or open request to Control, and release sends a stop.
 * ACTION_DOWN captures the margins and start point, ACTION_MOVE sends requests and scrolls, and
 * ACTION_UP resets the scroll and sends or defers the stop. actRequest remembers the last request,
 * so each request is sent once per crossing.
 */
package com.dorritec.activities.listener;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;

import com.dorritec.activities.Control;

public class WindowRequestOnTouchListener implements OnTouchListener {
	public static final int WINDOW_OPEN = 1;
	public static final int WINDOW_CLOSE = 2;
	public static final int WINDOW_STOP = 5;
	private float downY;
	private RelativeLayout.LayoutParams old;
	private int scrollByY;
	private int fingerPosY;
	private int totalY = 0;
	final int maxTop;
	final int maxBottom;
    private boolean hasFourWindows;
	final int topReached;
	final int bootomReached ;
	private int actRequest;
	private int pos;
	private Control control;
	private long requestTime;
	private boolean hasDelayedRequest;
	private Handler mHandler;
    private int posX;
    private int posY;
    /**
     * Runs after a short tap on a four-window control. A new ACTION_DOWN clears hasDelayedRequest,
     * so a stop that is still pending is then skipped.
     */
    private Runnable delayedRequest = new Runnable() {
        @Override
        public void run() {
            if(hasDelayedRequest) {
				control.setWindowRequest(pos, WINDOW_STOP, false);
				hasDelayedRequest = false;
			}
        }
    };

	public WindowRequestOnTouchListener(Control control, int maxY, int pos, boolean hasFourWindows) {
		super();
		this.control = control;
		this.pos = pos;
		this.actRequest = WINDOW_STOP;
		this.mHandler = new Handler();
        this.hasFourWindows = hasFourWindows;
		maxTop = maxY * -1;
		maxBottom = maxY;
		// Requests fire at two thirds of the travel; e.g. maxY 90 gives limits -90 and 90 and
		// thresholds -60 and 60.
		topReached = maxTop * 2 / 3;
		bootomReached = maxBottom * 2 / 3;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			hasDelayedRequest = false;
			requestTime = System.currentTimeMillis();
			v.getParent().requestDisallowInterceptTouchEvent(true);
			old = (RelativeLayout.LayoutParams) v.getLayoutParams();
			posX = old.leftMargin;
			posY = old.topMargin;
			downY = event.getY();
			fingerPosY = (int)event.getY();
			break;
		case MotionEvent.ACTION_UP:
			v.setPressed(false);
			v.scrollTo(posX, posY);
			v.bringToFront(); 
			totalY = 0;
			v.getParent().requestDisallowInterceptTouchEvent(false);
            // With four windows, a release less than 300 ms after the press postpones the stop by
            // 3 s; otherwise the stop is sent at once.
            if(hasFourWindows && (System.currentTimeMillis() - requestTime < 300)) {
				hasDelayedRequest = true;
				actRequest = WINDOW_STOP;
				mHandler.postDelayed(delayedRequest, 3000);
			}else {
            	actRequest = WINDOW_STOP;
            	control.setWindowRequest(pos, WINDOW_STOP, true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float currentY = event.getY();
			int diff = (int) (fingerPosY - currentY);
			// fingerPosY is fixed at press time, so moveLevel is posY plus the total finger
			// travel. For example, posY 0 with a press at y 100 and the finger now at y 30 gives
			// -70, which is below -60, so close is sent once.
			int moveLevel = posY - diff;
			if (moveLevel < topReached && actRequest != WINDOW_CLOSE) {
				actRequest = WINDOW_CLOSE;
				control.setWindowRequest(pos, WINDOW_CLOSE, true);
			}
			if (moveLevel > bootomReached && actRequest != WINDOW_OPEN) {
				actRequest = WINDOW_OPEN;
				control.setWindowRequest(pos, WINDOW_OPEN, true);
			}
			// downY is updated at the end of each move, so scrollByY is only the step since the
			// last event.
			scrollByY = (int) (downY - currentY);
			// Up:
			if (currentY > downY) {
				if (totalY == maxTop)
					scrollByY = 0;
				if (totalY > maxTop)
					totalY = totalY + scrollByY;
				if (totalY < maxTop) {
					// A step that would pass the limit is cut to the distance left; e.g. totalY
					// -80, limit -90 and step -20 give totalY -90 and a scroll of -10.
					scrollByY = maxTop - (totalY - scrollByY);
					totalY = maxTop;
				}
			}
			// Down:
			if (currentY < downY) {
				if (totalY == maxBottom)
					scrollByY = 0;
				if (totalY < maxBottom)
					totalY = totalY + scrollByY;
				if (totalY > maxBottom) {
					scrollByY = maxBottom - (totalY - scrollByY);
					totalY = maxBottom;
				}
			}
			v.scrollBy(0, scrollByY);
			downY = currentY;
			break;
		default:
			break;
		}
		return true;
	}
}
