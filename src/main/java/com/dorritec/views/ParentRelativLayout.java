/*
 * A RelativeLayout that holds user-placed cockpit widgets and stores each one's type, id, position
 * and size as JSON in the default SharedPreferences. Keys join key, the current orientation
 * string, and either a widget id or "children" for the count. Both constructors resolve the
 * orientation, read the count and rebuild widgets from the stored JSON. A short tap opens a
 * chooser dialog that adds a widget, and widgets report back through changeChildren and
 * deleteChildView. Ids double as child indices, so a deletion renumbers and re-saves the remaining
 * widgets, and a centered placeholder text appears when the count is zero.
 */
package com.dorritec.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorritec.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentRelativLayout extends RelativeLayout implements View.OnTouchListener {

	private static final String TAG = "ParentRelativLayout";
	public static final int HAPPY_TACHO_LAYOUT = 0;
	public static final int HAPPY_CLIP_LAYOUT = 1;
	public static final int HAPPY_ITEM_LAYOUT = 2;
	/**
	 * Prefix for every preference key, taken from the XML attribute or built from the cockpit
	 * index.
	 */
	public String key;
	/**
	 * Number of stored widgets, which is also the next free id.
	 */
	private int children;
	private long downTime;
	private int startX;
	private int startY;
	/**
	 * Static, so it is shared by all instances; getOrientation rewrites it, and keys built before
	 * that call may use the wrong orientation.
	 */
	private static String orientationString = "_portrait_";
	private static String portraitString = "_portrait_";
	private static String landscapeString = "_landscape_";
	private BaseView activeView;
	private static final int PORTRAIT = 1;
	private static final int LANDSCAPE = 0;

	public ParentRelativLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.ParentRelativeLayout, 0, 0);
		key = styledAttributes.getString(R.styleable.ParentRelativeLayout_key);
		styledAttributes.recycle();
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// Must run before the count is read so the count key matches the current screen shape.
		getOrientation();
		children = p.getInt(key + orientationString + "children", 0);
		Log.d(TAG, "children: " + children);
		if (children > 0) {
			loadChildren();
		}
		checkEmpty(false);
	}

	public ParentRelativLayout(Context context, int cockpitIndex) {
		super(context);
		setOnTouchListener(this);
		// For cockpitIndex = 3 the count key becomes "custom_cockpit_3__portrait_children" in
		// portrait.
		key = "custom_cockpit_" + cockpitIndex + "_";
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		getOrientation();
		children = p.getInt(key + orientationString + "children", 0);
		if (children > 0) {
			loadChildren();
		}
		checkEmpty(false);
	}

	public BaseView getActiveView() {
		return activeView;
	}

	public void setActiveView(BaseView activeView) {
		this.activeView = activeView;
	}

	/**
	 * With delete false and no widgets, a placeholder is added. With delete true and no widgets,
	 * every view is removed so the placeholder goes before a first widget is added. With widgets
	 * present, nothing happens.
	 */
	private void checkEmpty(boolean delete) {
		if (children == 0 && !delete) {
			TextView t = new TextView(getContext());
			t.setText(getContext().getString(R.string.cockpit_empty));
			t.setTextSize(24);
			t.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(t, p);
			Log.d(TAG, "empty");
		} else if (children == 0) {
			Log.d(TAG, "no more empty");
			removeAllViews();
		}
	}

	public int getChildrenCount() {
		return children;
	}

	/**
	 * A negative id marks a new widget: getViewAsJsonString then takes children as its id and
	 * increments it, so the count saved below already includes it. For example, with children 2
	 * and id -1 the JSON is stored under key + orientation + "2" and the count becomes 3.
	 */
	public void changeChildren(int id, int type, int x, int y, int width,
			int height) {
		String viewJsonString = getViewAsJsonString(type, x, y, width, height,
				id);
		Log.d(TAG, "change: " + viewJsonString);
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor e = p.edit();
		e.putString(key + orientationString + id, viewJsonString);
		e.putInt(key + orientationString + "children", children);
		e.commit();
	}

	private void loadChildren() {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// Indices with no stored JSON are skipped.
		for (int i = 0; i < children; i++) {
			String viewJson = p
					.getString(key + orientationString + i, null);
			if (viewJson != null) {
				Log.d(TAG, "viewJson: " + viewJson);
				addChildrenFromJsonString(viewJson);
			}
		}
	}

	private void addChildrenFromJsonString(String viewJsonString) {
		if (viewJsonString != null) {
			JSONObject json;
			try {
				json = new JSONObject(viewJsonString);
				int x = json.getInt("x");
				int y = json.getInt("y");
				int width = json.getInt("width");
				int height = json.getInt("height");
				int id = json.getInt("id");
				int type = json.getInt("type");

				// A type outside the three constants adds no view, and malformed JSON is only
				// printed, so that entry is dropped.
				switch (type) {
				case HAPPY_TACHO_LAYOUT:
					addView(new HappyTachoLayout(getContext(), id, x, y, width,
							height, this));
					break;
				case HAPPY_CLIP_LAYOUT:
					addView(new HappyClipLayout(getContext(), id, x, y, width,
							height, this));
					break;
				case HAPPY_ITEM_LAYOUT:
					addView(new CockpitItemView(getContext(), id, x, y, width,
							height, this));
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removal shifts later views down, so the loop renumbers the survivors 0..children-1 and each
	 * saves itself, keeping stored keys contiguous for loadChildren. Deleting id 1 of 3 makes the
	 * former id 2 into id 1; the old entry at index 2 stays but lies beyond the saved count.
	 */
	public void deleteChildView(int id) {
		removeView(findViewById(id));
		children--;
		if (children == 0) {
			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor e = p.edit();
			// At zero only the count is written, since no widget remains to save itself.
			e.putInt(key + orientationString + "children", children);
			e.commit();
			checkEmpty(false);
		} else {
			for (int i = 0; i < children; i++) {
				BaseView v = (BaseView) getChildAt(i);
				v.setId(i);
				v.saveViewState();
			}
			checkEmpty(false);
		}
	}

	private String getViewAsJsonString(int type, int x, int y, int width,
			int height, int id) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			if (id < 0) {
				json.put("id", children++);
			} else {
				json.put("id", id);
			}
			json.put("x", x);
			json.put("y", y);
			json.put("width", width);
			json.put("height", height);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public BaseView[] getWidgets() {
		// Reads the first children child views in index order.
		BaseView[] views = new BaseView[children];
		for (int i = 0; i < views.length; i++) {
			views[i] = (BaseView) getChildAt(i);
		}
		return views;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch while a widget is in edit mode only ends edit mode; downTime keeps its
			// earlier value, so the matching up normally won't open the chooser.
			if (activeView != null) {
				activeView.cancelEditMode();
				activeView = null;
			} else {
				downTime = System.currentTimeMillis();
				startX = (int) e.getX();
				startY = (int) e.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			// a short tap without much movement opens the widget chooser
			if (System.currentTimeMillis() - downTime < 500) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				// The 24 is scaled by screen density, so at density 2 the finger may drift up to
				// 48 pixels on each axis.
				if (Math.abs(startX - x) < 24 * getResources()
						.getDisplayMetrics().density
						&& Math.abs(startY - y) < 24 * getResources()
								.getDisplayMetrics().density) {
					showAddWidgetDialog(x, y);
				}
			}
			return true;
		}
		// Other actions such as moves are not consumed.
		return false;
	}

	/**
	 * Each choice clears the placeholder, adds its widget at the tapped point with id children++,
	 * marks it active for editing and closes the dialog.
	 */
	private void showAddWidgetDialog(final int x, final int y) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View v = inflater.inflate(R.layout.dialog_cockpit_widget_chooser, null);
		final AlertDialog d = new AlertDialog.Builder(getContext())
				.setTitle(R.string.add_widget).setView(v).setCancelable(true)
				.create();
		v.findViewById(R.id.dialog_cockpit_widget_chooser_balken)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						checkEmpty(true);
						BaseView b;
						// Width and height of -1 are passed for a new widget; the widget is put in
						// edit mode through activeView.
						addView(b = new HappyClipLayout(getContext(), children++, x,
								y, -1, -1, ParentRelativLayout.this));
						activeView = b;
						d.cancel();
					}
				});
		v.findViewById(R.id.dialog_cockpit_widget_chooser_tacho)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						checkEmpty(true);
						BaseView b;
						addView(b = new HappyTachoLayout(getContext(), children++, x, y,
								-1, -1, ParentRelativLayout.this));
						activeView = b;
						d.cancel();
					}
				});
		v.findViewById(R.id.dialog_cockpit_widget_chooser_value)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						checkEmpty(true);
						BaseView b;
						addView(b =new CockpitItemView(getContext(), children++, x, y, -1,
								-1, ParentRelativLayout.this));
						activeView = b;
						d.cancel();
					}
				});
		d.show();
	}

	public int getChildren() {
		return children;
	}

	public void setChildren(int children) {
		this.children = children;
	}

	/**
	 * Besides returning the constant, this sets the shared orientationString; equal width and
	 * height count as portrait.
	 */
	public int getOrientation() {
		if (getResources().getDisplayMetrics().widthPixels > getResources()
				.getDisplayMetrics().heightPixels) {
			ParentRelativLayout.orientationString = ParentRelativLayout.landscapeString;
			return LANDSCAPE;
		} else {
			ParentRelativLayout.orientationString = ParentRelativLayout.portraitString;
			return PORTRAIT;
		}
	}
}
