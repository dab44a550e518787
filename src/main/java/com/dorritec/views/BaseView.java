/*
 * An abstract widget on a relative layout that the user can move and resize inside a
 * ParentRelativLayout; its position, size and identifier are saved through that layout and Help.
 * The programmatic constructor either places a new widget centred on the given point and starts it
 * in edit mode, or restores a saved one at its exact margins. The XML constructor only sets
 * squareness and long-click handling by type. On a movable widget, a long click opens a dialog
 * with move, edit and delete. Move puts the widget in edit mode and makes it the parent's active
 * view. In edit mode a drag moves the view, or resizes it when the drag starts in the bottom-right
 * corner, and lifting the finger saves the state. Subclasses supply edit and update.
 */
package com.dorritec.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltalio.dorritec.common.util.Design;
import com.dorritec.Help;
import com.dorritec.R;

public abstract class BaseView extends RelativeLayout implements View.OnTouchListener {

	private static final int NON_MODE = 0;
	private static final int EDIT_MODE = 1;

	/**
	 * This value is saved next to the view id by saveViewIdentifier. Nothing in this class assigns
	 * it.
	 */
	public int identifier;

	private int type;

	/**
	 * True only when the programmatic constructor got a non-positive width, which marks a newly
	 * created widget.
	 */
	private boolean added;
	private float density;
	public ParentRelativLayout mainLayout;
	private int mode = NON_MODE;
	private static final String TAG = "BaseView";
	/**
	 * The value is 48dp in pixels. It is the side of the resize corner, the smallest allowed width
	 * and height, and the radius of the handle drawn in edit mode.
	 */
	private int stroke;
	private boolean sizeChange;
	/**
	 * Raw screen coordinates: the last drag point while moving, or the touch-down point while
	 * resizing.
	 */
	private float startX;
	private float startY;
	private boolean square;
	/**
	 * The size when the resize gesture started; resizeView measures offsets from it.
	 */
	private int oldWidth;
	private int oldHeight;

	/**
	 * Only the programmatic constructor sets this to true. It chooses which Help method saves the
	 * identifier.
	 */
	private boolean customView;

	/**
	 * Set when this touch cancelled another view's edit mode. It stays set until that gesture
	 * ends.
	 */
	private boolean ignoreTouchEvent;

	boolean toggle;

	public BaseView(Context context, int id, int x, int y, int width, int height, ParentRelativLayout parent, int type) {
		super(context);
		this.type = type;
		customView = true;
		initType();
		density = getContext().getResources().getDisplayMetrics().density;
		mainLayout = parent;
		// For example, density 2 gives a 96px handle.
		stroke = (int) (48 * density);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(Color.TRANSPARENT);
		// Giving the layout a background drawable lets onDraw run, which a ViewGroup otherwise
		// skips.
		setBackgroundDrawable(shape);
		setId(id);
		// Negative coordinates fall back to 100px.
		if (x < 0) {
			x = 100;
		}
		if (y < 0) {
			y = 100;
		}
		// A non-positive width means a new widget. Its default size is 80dp, or 160px at density
		// 2.
		if (width <= 0) {
			width = (int) (80 * density);
			added = true;
		}
		if (height <= 0) {
			height = (int) (80 * density);
		}
		setOnTouchListener(this);
		// A new widget starts in edit mode and gets no long-click listener until cancelEditMode
		// sets one. A restored widget only gets the dialog long-click.
		if (added) {
			initView(width, height, x, y);
		} else {
			setOnLongClickListener(moveableLongClickListener);
			restoreView(width, height, x, y);
		}
		if (added) {
			saveViewIdentifier();
			saveViewState();
		}

	}

	/**
	 * customView stays false here, so the identifier is saved with Help.saveViewIdentifier. Tacho
	 * and clip layouts go straight to edit on a long click, and item layouts get no long-click
	 * listener.
	 */
	public BaseView(Context context, AttributeSet attrs, int type) {
		super(context, attrs);
		this.type = type;
		switch (type) {
		case ParentRelativLayout.HAPPY_TACHO_LAYOUT:
			square = true;
			setOnLongClickListener(fixLongClickListener);
			break;
		case ParentRelativLayout.HAPPY_CLIP_LAYOUT:
			square = false;
			setOnLongClickListener(fixLongClickListener);
			break;
		case ParentRelativLayout.HAPPY_ITEM_LAYOUT:
			square = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Only the exact codes listed are matched. Any other value, including a pointer action whose
	 * index bits are set, gives an empty string.
	 */
	public static String actionToString(int action) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			return "Down";
		case MotionEvent.ACTION_MOVE:
			return "Move";
		case MotionEvent.ACTION_POINTER_DOWN:
			return "Pointer Down";
		case MotionEvent.ACTION_UP:
			return "Up";
		case MotionEvent.ACTION_POINTER_UP:
			return "Pointer Up";
		case MotionEvent.ACTION_OUTSIDE:
			return "Outside";
		case MotionEvent.ACTION_CANCEL:
			return "Cancel";
		}
		return "";
	}

	public final int getIdentifier() {
		return identifier;
	}

	/**
	 * The same square-by-type mapping as the XML constructor, but without setting any listeners.
	 */
	private void initType() {
		switch (type) {
		case ParentRelativLayout.HAPPY_TACHO_LAYOUT:
			square = true;
			break;
		case ParentRelativLayout.HAPPY_CLIP_LAYOUT:
			square = false;
			break;
		case ParentRelativLayout.HAPPY_ITEM_LAYOUT:
			square = false;
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching a different view ends the active view's edit mode. The rest of this gesture is
		// then swallowed so it cannot start anything here.
		if (mainLayout.getActiveView() != null && mainLayout.getActiveView() != this) {
			mainLayout.getActiveView().cancelEditMode();
			mainLayout.setActiveView(null);
			ignoreTouchEvent = true;
		}
		// swallow the rest of the gesture that ended another view's edit mode
		if (ignoreTouchEvent) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				ignoreTouchEvent = false;
			}
			return true;
		}
		// Only edit mode consumes touches. Otherwise the method returns false, so long clicks
		// still reach their listeners.
		switch (mode) {
		case EDIT_MODE:
			// Stops the parent from intercepting the drag, for example to scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
			return inEditMode(v, event);
		}

		return false;
	}

	/**
	 * A long click is consumed and goes straight to the subclass's edit.
	 */
	private OnLongClickListener fixLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			edit();
			return true;
		}
	};
	/**
	 * Opens the move/edit/delete dialog. It returns false, so the long click is reported as not
	 * consumed.
	 */
	private OnLongClickListener moveableLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			longClickRegistered();
			return false;
		}
	};

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (mode == EDIT_MODE) {
			Paint paint = new Paint();
			paint.setColor(Design.getColor(getContext()));
			// The circle is centred on the bottom-right corner, the same square that inEditMode
			// checks for starting a resize.
			canvas.drawCircle(getWidth(), getHeight(), stroke, paint);
		}
		super.onDraw(canvas);
	}

	/**
	 * The view is centred on (x, y), then clamped to the display size, not to the parent. For
	 * example, x=200, y=300 and a 160px size give left 120 and top 220.
	 */
	private void initView(int width, int height, int x, int y) {
		RelativeLayout.LayoutParams params = new LayoutParams(width, height);
		params.topMargin = y - height / 2;
		params.leftMargin = x - width / 2;
		params.topMargin = params.topMargin < 0 ? 0 : params.topMargin;
		params.leftMargin = params.leftMargin < 0 ? 0 : params.leftMargin;

		int totalWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		int totalHeight = getContext().getResources().getDisplayMetrics().heightPixels;

		params.topMargin = params.topMargin + height > totalHeight ? totalHeight - height : params.topMargin;
		params.leftMargin = params.leftMargin + width > totalWidth ? totalWidth - width : params.leftMargin;

		setLayoutParams(params);
		mode = EDIT_MODE;
	}

	/**
	 * Saved values are used as margins directly, with no centring.
	 */
	private void restoreView(int width, int height, int x, int y) {
		RelativeLayout.LayoutParams params = new LayoutParams(width, height);
		params.topMargin = y;
		params.leftMargin = x;
		setLayoutParams(params);
	}

	/**
	 * The offsets are the previous point minus the current point, so they are subtracted. For
	 * example, a drag 10px to the right gives xOffSet -10 and adds 10 to leftMargin. The result is
	 * clamped inside the parent's current size.
	 */
	private void moveView(int xOffSet, int yOffSet) {

		View parent = (View) getParent();

		int totalWidth = parent.getWidth();
		int totalHeight = parent.getHeight();

		Log.d(TAG, "totalWidth: " + totalWidth + "totalHeight: " + totalHeight);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

		params.topMargin -= yOffSet;
		params.leftMargin -= xOffSet;
		if (params.topMargin <= 0) {
			params.topMargin = 0;
		} else if (params.topMargin + params.height > totalHeight) {
			params.topMargin = totalHeight - params.height;
		}
		if (params.leftMargin <= 0) {
			params.leftMargin = 0;
		} else if (params.leftMargin + params.width > totalWidth) {
			params.leftMargin = totalWidth - params.width;
		}
		setLayoutParams(params);
	}

	public void saveViewState() {

		LayoutParams params = (LayoutParams) getLayoutParams();
		// The layout receives the id, type, margins and size, and the identifier is then saved
		// with them.
		mainLayout.changeChildren(getId(), type, params.leftMargin, params.topMargin, params.width, params.height);
		saveViewIdentifier();
	}

	public void saveViewIdentifier() {
		if (customView) {
			Help.saveCustomViewIdentifier(mainLayout.key, getId(), identifier);
		} else {
			Help.saveViewIdentifier(getId(), identifier);
		}
	}

	// snaps a size change to multiples of 8dp
	private int roundNumberToScaleFactor(int number) {
		// The division truncates toward zero. For example, at density 2 the step is 16, 37 becomes
		// 32 and -37 becomes -32.
		int step = (int) (8 * density);
		return (number / step) * step;

	}

	/**
	 * The offsets are measured from touch-down, so dragging right or down gives a negative value
	 * and grows the view. For example, oldWidth 200 with offset -40 at step 16 gives 232. A square
	 * view takes the smaller side, and neither side drops below stroke.
	 */
	private void resizeView(int xOffSet, int yOffSet) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		int width = oldWidth - roundNumberToScaleFactor(xOffSet);
		int height = oldHeight - roundNumberToScaleFactor(yOffSet);
		if (square) {
			height = Math.min(width, height);
			width = height;
			params.height = height;
			params.width = width;
		} else {
			params.height = height;
			params.width = width;
		}
		if (params.height <= stroke) {
			params.height = stroke;
		}
		if (params.width <= stroke) {
			params.width = stroke;
		}
		setLayoutParams(params);
	}

	private void longClickRegistered() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		View view = inflate(getContext(), R.layout.dialog_edit, null);
		final AlertDialog dialog = builder.setView(view).setTitle(R.string.edit_widget).create();
		view.findViewById(R.id.move).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the long-click listener keeps a held finger from reopening this dialog
				// while dragging.
				setOnLongClickListener(null);
				setOnTouchListener(BaseView.this);
				move();
				dialog.cancel();

			}
		});
		view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edit();
				dialog.cancel();

			}
		});
		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete();
				dialog.cancel();

			}
		});
		dialog.show();
		postInvalidate();
	}

	public abstract void edit();

	public void delete() {
		mainLayout.deleteChildView(getId());
	}

	public abstract void update(double update);

	/**
	 * Becoming the active view lets a touch on another view cancel this edit mode.
	 */
	public void move() {
		mainLayout.setActiveView(this);
		mode = EDIT_MODE;
		postInvalidate();

	}

	private boolean inEditMode(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getRawX();
			startY = event.getRawY();
			oldWidth = getWidth();
			oldHeight = getHeight();
			// touching the bottom-right corner starts a resize instead of a move
			Rect rect = new Rect();
			getDrawingRect(rect);
			// The bottom-right square of side stroke becomes the resize area.
			rect.left = rect.right - stroke;
			rect.top = rect.bottom - stroke;
			if (rect.contains((int) event.getX(), (int) event.getY())) {
				sizeChange = true;
			} else {
				sizeChange = false;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// A resize keeps the start point fixed, so its offset is the total since touch-down. A
			// move resets the start point, so each offset is only the step since the last event.
			if (sizeChange) {
				float distanceOnX = startX - event.getRawX();
				float distanceOnY = startY - event.getRawY();
				resizeView((int) distanceOnX, (int) distanceOnY);
			} else {
				float distanceOnX = startX - event.getRawX();
				float distanceOnY = startY - event.getRawY();
				startX = event.getRawX();
				startY = event.getRawY();
				moveView((int) distanceOnX, (int) distanceOnY);
			}
			return true;
		// Saves the state but stays in edit mode; only cancelEditMode leaves it.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			saveViewState();
			postInvalidate();
			return true;
		}

		return false;
	}

	/**
	 * Brings back the dialog long-click, clears the handle and lets the parent intercept touches
	 * again.
	 */
	public void cancelEditMode() {
		setOnLongClickListener(moveableLongClickListener);
		mode = NON_MODE;
		postInvalidate();
		getParent().requestDisallowInterceptTouchEvent(false);
	}
}
