/*
 * Keeps one ordered list of title rows and module rows behind a RecyclerView, and every change to
 * it goes through this adapter so that list positions and adapter positions stay the same. add
 * inserts a row at its key position, adding the bus title first when it is missing. addError and
 * setAusgelesen change one existing module and redraw only its row. The holders draw a title or a
 * module. A click on a module row either opens or closes it, or calls back into the ErrorCodes
 * activity to read or delete that module's codes. Each module's expanded, ausgelesen and errors
 * fields are shared between the adapter and the activity.
 */
package com.dorritec.activities.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorritec.R;
import com.dorritec.activities.ErrorCodes;
import com.soltalio.dorritec.common.data.DorriTecCarError;
import com.soltalio.dorritec.common.data.DorriTecErrorModulData;

import java.util.Vector;

/**
 * Lists the car's modules under a high speed and a low speed title row, each module with its error
 * codes. modules is kept sorted by key, so title 100 heads the HS modules (101..199) and title 200
 * the LS modules (201..299).
 */
public class ErrorCodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType; onCreateViewHolder chooses the layout by them.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_MODULE = 1;

    private final ErrorCodes activity;
    /**
     * Positions in this vector are the adapter positions, so it has to stay sorted by key; code
     * outside the adapter that changes it must also call a notify method.
     */
    public Vector<DorriTecErrorModulData> modules = new Vector<DorriTecErrorModulData>();

    public ErrorCodeAdapter(ErrorCodes activity) {
        this.activity = activity;
        // Both title rows exist from the start, so a bus heading shows even before any of its
        // modules is known.
        add(new DorriTecErrorModulData(true));
        add(new DorriTecErrorModulData(false));
    }

    /**
     * Inserts a module (or title) in key order, together with its bus title if that is missing.
     * A key already listed is ignored.
     */
    public void add(DorriTecErrorModulData modul) {
        // For a module row, the title key of its bus (100 or 200) is looked up first; the title
        // passed to the recursive call is itself a title, so the recursion goes only one level
        // deep.
        if (!modul.isTitle() && find(modul.highSpeed ? 100 : 200) == null) {
            add(new DorriTecErrorModulData(modul.highSpeed));
        }
        // A key that is already listed leaves the list and the view unchanged.
        if (find(modul.getKey()) != null) {
            return;
        }
        // Linear scan for the first row whose key is not lower. Example: keys [100, 103, 200] and
        // new key 105 stop at i = 2, so 105 goes just before 200.
        int i = 0;
        while (i < modules.size() && modules.get(i).getKey() < modul.getKey()) {
            i++;
        }
        modules.add(i, modul);
        // Every row after i moves down by one, so the whole list is redrawn instead of a single
        // row.
        notifyDataSetChanged();
    }

    /**
     * Adds a code to the module with the same key; a code already listed there is not repeated.
     */
    public void addError(DorriTecCarError error) {
        // A code whose module is not listed is dropped, so its module has to be added first.
        DorriTecErrorModulData modul = find(error.getKey());
        if (modul == null) {
            return;
        }
        // Duplicates are detected by getValue alone, so the same code is not added a second time
        // even if its active or stored state differs.
        for (DorriTecCarError e : modul.errors) {
            if (e.getValue().equals(error.getValue())) {
                return;
            }
        }
        modul.errors.add(error);
        notifyItemChanged(modules.indexOf(modul));
    }

    /**
     * Marks the module as read and opens its list of codes.
     */
    public void setAusgelesen(Integer key) {
        // A null key is accepted and changes nothing.
        DorriTecErrorModulData modul = key == null ? null : find(key);
        if (modul != null) {
            modul.ausgelesen = true;
            modul.expanded = true;
            notifyItemChanged(modules.indexOf(modul));
        }
    }

    public void deleteErrorsInEcu(DorriTecErrorModulData modul, int position) {
        modul.errors.clear();
        notifyItemChanged(position);
    }

    /**
     * @return the keys of all modules, without the title rows
     */
    public Vector<Integer> getEcus() {
        // Keys come out in list order, which is ascending.
        Vector<Integer> keys = new Vector<Integer>();
        for (DorriTecErrorModulData m : modules) {
            if (!m.isTitle()) {
                keys.add(m.getKey());
            }
        }
        return keys;
    }

    /**
     * Returns null when no row has the key; add and addError depend on this to detect absent rows.
     */
    private DorriTecErrorModulData find(int key) {
        for (DorriTecErrorModulData m : modules) {
            if (m.getKey() == key) {
                return m;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return modules.get(position).isTitle() ? TYPE_TITLE : TYPE_MODULE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TITLE) {
            return new TitleHolder(inflater.inflate(R.layout.error_code_item_title, parent, false));
        }
        return new ModulHolder(inflater.inflate(R.layout.error_code_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DorriTecErrorModulData modul = modules.get(position);
        // The holder class follows getItemViewType, so this test picks the same branch as the view
        // type did.
        if (holder instanceof TitleHolder) {
            ((TitleHolder) holder).title.setText(modul.highSpeed ? R.string.F_maint_title_hs : R.string.F_maint_title_ls);
        } else {
            ((ModulHolder) holder).bind(modul);
        }
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    class TitleHolder extends RecyclerView.ViewHolder {
        TextView title;

        TitleHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.error_code_item_title);
        }
    }

    class ModulHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView errors;

        ModulHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.error_code_item_name);
            errors = (TextView) v.findViewById(R.id.error_code_item_errors);
            name.setOnClickListener(this);
            v.findViewById(R.id.error_code_item_read).setOnClickListener(this);
            v.findViewById(R.id.error_code_item_delete).setOnClickListener(this);
        }

        void bind(DorriTecErrorModulData modul) {
            name.setText(activity.getString(R.string.F_maint_module, modul.highSpeed ? "HS" : "LS", modul.getPos()));
            // A closed row hides the code text completely; only the name stays visible.
            errors.setVisibility(modul.expanded ? View.VISIBLE : View.GONE);
            // Three states: not read and no codes shows "not read"; read with no codes shows "no
            // errors"; otherwise the codes are listed, even when the module was never marked as
            // read.
            if (!modul.ausgelesen && modul.errors.isEmpty()) {
                errors.setText(R.string.F_maint_not_read);
            } else if (modul.errors.isEmpty()) {
                errors.setText(R.string.F_maint_no_errors);
            } else {
                StringBuilder sb = new StringBuilder();
                for (DorriTecCarError e : modul.errors) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    // One line per code, using the active or the stored string filled with the
                    // code's value.
                    sb.append(activity.getString(e.isActiv() ? R.string.F_maint_active : R.string.F_maint_stored, e.getValue()));
                }
                errors.setText(sb);
            }
        }

        @Override
        public void onClick(View v) {
            // The holder has no position while its row is being removed or laid out, and
            // modules.get would fail on it.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            DorriTecErrorModulData modul = modules.get(position);
            int id = v.getId();
            if (id == R.id.error_code_item_read) {
                // While the activity is already reading, the tap is ignored; otherwise the row
                // opens first, so the codes show as they arrive.
                if (!activity.isReading()) {
                    modul.expanded = true;
                    notifyItemChanged(position);
                    activity.loadErrorFromModul(modul.getKey());
                }
            } else if (id == R.id.error_code_item_delete) {
                activity.deleteErrorsFromModul(modul.getKey(), modul, position);
            } else {
                // Any other clicked view, which here is the name, opens or closes the row.
                modul.expanded = !modul.expanded;
                notifyItemChanged(position);
            }
        }
    }
}
