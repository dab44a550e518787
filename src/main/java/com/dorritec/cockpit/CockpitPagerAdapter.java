/*
 * Supplies the pages of a ViewPager for the cockpit screen: first a user-configured number of
 * custom layouts, then five fixed pages inflated from XML. The constructor reads that count from
 * preferences and builds every page once. After that, instantiateItem never creates views; it only
 * attaches the prebuilt instance for a position, and destroyItem detaches it again. While the
 * pages are inflated, the gauges, item views, clip layouts, gear label and the list adapter of the
 * last page are kept in public fields, so they can be reached without searching the view tree. The
 * selected page index is only stored and handed back.
 */
package com.dorritec.cockpit;

import android.annotation.SuppressLint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.Cockpit;
import com.dorritec.activities.adapter.AllValuesPagerAdapter;
import com.dorritec.views.CockpitItemView;
import com.dorritec.views.HappyClipLayout;
import com.dorritec.views.HappyTachoLayout;
import com.dorritec.views.ParentRelativLayout;

@SuppressLint("NewApi")
public class CockpitPagerAdapter extends PagerAdapter {

    public static final String TAG = CockpitPagerAdapter.class.getSimpleName();
    /**
     * Number of custom pages, and also the position where the fixed pages start, so it must be
     * known before instantiate() runs.
     */
    public int eigeneAnsichten = 1;
    Cockpit context;
    /**
     * Filled only from the first fixed page, slots 0 to 8 in the order of the ids cockpit_item_1
     * to cockpit_item_9.
     */
    public CockpitItemView[] itemViews = new CockpitItemView[9];
    /**
     * Slot 0 comes from page 1, slots 1 and 2 from page 2, and slot 3 from page 3.
     */
    public HappyTachoLayout[] tacho = new HappyTachoLayout[4];
    /**
     * Slots 0 to 2 come from page 3 and slots 3 to 8 from page 4.
     */
    public HappyClipLayout[] clipLayout = new HappyClipLayout[9];
    public TextView gear;
    public ParentRelativLayout[] parentRelativLayouts;
    public AllValuesPagerAdapter allValuesPagerAdapter;
    private View cockpit_page_1, cockpit_page_2, cockpit_page_3, cockpit_page_4, cockpit_page_5;
    private LayoutInflater inflater;
    private int selectedPage = 0;


    public CockpitPagerAdapter(Cockpit context) {
        // A non-numeric stored value makes parseInt throw NumberFormatException. A negative one
        // makes instantiate fail when it sizes the custom page array.
        // the number of custom cockpits is stored as a string preference
        this.eigeneAnsichten = Integer.parseInt(Help.getPref().getString(context.getString(R.string.setting_custom_cockpits), "1"));
        this.context = context;
        inflater = context.getLayoutInflater();
        // Runs last because it sizes the custom page array from eigeneAnsichten and inflates with
        // context and inflater, all set above.
        instantiate();
    }

    @Override
    public int getCount() {
        // Custom pages plus the five fixed pages; with eigeneAnsichten = 2 there are 7 positions.
        return eigeneAnsichten + 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough to match them.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Needed because page views are reused: adding a view that still has a parent throws, so
        // instantiateItem could not attach it again.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        // Worked example with eigeneAnsichten = 2: positions 0 and 1 give parentRelativLayouts[0]
        // and [1], position 2 gives cockpit_page_1 and position 6 gives cockpit_page_5. The checks
        // are separate ifs, but at most one matches any position.
        View view = null;
        if (position < eigeneAnsichten) {
            view = parentRelativLayouts[position];
        }
        if (position == eigeneAnsichten) {
            view = cockpit_page_1;
        }
        if (position == eigeneAnsichten + 1) {
            view = cockpit_page_2;
        }
        if (position == eigeneAnsichten + 2) {
            view = cockpit_page_3;
        }
        if (position == eigeneAnsichten + 3) {
            view = cockpit_page_4;
        }
        if (position == eigeneAnsichten + 4) {
            view = cockpit_page_5;
        }
        ((ViewPager) collection).addView(view, 0);
        return view;

    }


    @SuppressLint("NewApi")
    private void instantiate() {
        // One ParentRelativLayout per custom page, each given its index; instantiateItem relies on
        // this array's length for positions below eigeneAnsichten.
        parentRelativLayouts = new ParentRelativLayout[eigeneAnsichten];
        for (int i = 0; i < parentRelativLayouts.length; i++) {
            parentRelativLayouts[i] = new ParentRelativLayout(context, i);
        }

        // Inflated without a parent, so the view stays detached until the pager adds it in
        // instantiateItem.
        cockpit_page_1 = inflater.inflate(R.layout.cockpit_page_1, null);
        itemViews[0] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_1);
        itemViews[1] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_2);
        itemViews[2] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_3);
        itemViews[3] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_4);
        itemViews[4] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_5);
        itemViews[5] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_6);
        itemViews[6] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_7);
        itemViews[7] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_8);
        itemViews[8] = (CockpitItemView) cockpit_page_1.findViewById(R.id.cockpit_item_9);
        tacho[0] = (HappyTachoLayout) cockpit_page_1.findViewById(R.id.cockpit_tacho);


        cockpit_page_2 = inflater.inflate(R.layout.cockpit_page_2, null);
        tacho[1] = (HappyTachoLayout) cockpit_page_2.findViewById(R.id.trackinfo_tacho);
        tacho[2] = (HappyTachoLayout) cockpit_page_2.findViewById(R.id.trackinfo_tacho2);
        this.gear = (TextView) cockpit_page_2.findViewById(R.id.cockpit_page_2_gear);


        cockpit_page_3 = inflater.inflate(R.layout.cockpit_page_3, null);
        tacho[3] = (HappyTachoLayout) cockpit_page_3.findViewById(R.id.cockpit_page_3_tacho);
        clipLayout[0] = (HappyClipLayout) cockpit_page_3.findViewById(R.id.cockpit_page_3_clip_1);
        clipLayout[1] = (HappyClipLayout) cockpit_page_3.findViewById(R.id.cockpit_page_3_clip_2);
        clipLayout[2] = (HappyClipLayout) cockpit_page_3.findViewById(R.id.cockpit_page_3_clip_3);

        cockpit_page_4 = inflater.inflate(R.layout.cockpit_page_4, null);
        clipLayout[3] = (HappyClipLayout) cockpit_page_4.findViewById(R.id.cockpit_page_4_clip_1);
        clipLayout[4] = (HappyClipLayout) cockpit_page_4.findViewById(R.id.cockpit_page_4_clip_2);
        clipLayout[5] = (HappyClipLayout) cockpit_page_4.findViewById(R.id.cockpit_page_4_clip_3);
        clipLayout[6] = (HappyClipLayout) cockpit_page_4.findViewById(R.id.cockpit_page_4_clip_4);
        clipLayout[7] = (HappyClipLayout) cockpit_page_4.findViewById(R.id.cockpit_page_4_clip_5);
        clipLayout[8] = (HappyClipLayout) cockpit_page_4.findViewById(R.id.cockpit_page_4_clip_6);

        cockpit_page_5 = inflater.inflate(R.layout.cockpit_page_5, null);
        // The last fixed page is a ListView backed by an AllValuesPagerAdapter built on the
        // cockpit_item row layout; the adapter is kept in a field so it stays reachable after
        // construction.
        this.allValuesPagerAdapter = new AllValuesPagerAdapter(context, R.layout.cockpit_item);
        ListView alle_values_list_view = (ListView) cockpit_page_5.findViewById(R.id.all_Values_list_view);
        alle_values_list_view.setAdapter(allValuesPagerAdapter);

    }

    /**
     * Only stores and returns the value; nothing in this class reads it.
     */
    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }
}
