/*
 * Shows each Filtro as a checkbox and mirrors every tick into two places: the item's active flag
 * and a caller-owned map keyed by filter id. The caller can read the selection from either.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syrevan.PointFit.R;

import java.util.HashMap;
import java.util.List;

public class CustomListViewFiltersAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private List<Filtro> items;
    private final HashMap<Integer, Boolean> filtro;

    public CustomListViewFiltersAdapter(Context activity, List<Filtro> items, HashMap<Integer, Boolean> filtro) {
        this.context = activity;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filtro = filtro;
    }

    /**
     * Returns the adapter's own list reference, whose active flags reflect the checkboxes toggled
     * so far.
     */
    public List<Filtro> getListFiltro(){
        return this.items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filtro getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final Filtro item = items.get(position);
        // Inflated with a null parent on each call, and convertView is not reused, so each row
        // gets its own checkbox and listener.
        View vi = inflater.inflate(R.layout.item_filter, null);

        CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkboxFilter);
        checkBox.setText(item.desc);
        // The listener is set after setChecked, so restoring the saved state does not write to the
        // map; only user toggles reach it.
        checkBox.setChecked(item.active);

        // Keep the shared filter map and the item in sync with the checkbox
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking stores false rather than removing the id, so the key stays in the
                // map.
                filtro.put(item.id, b);
                item.active = b;
            }
        });
        return vi;
    }
}
