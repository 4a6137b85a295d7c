/*
 * Backs an autocomplete dropdown with a list of AutoCompleteItem rows, each showing a name and a
 * description. The adapter holds the caller's list by reference, so update and clear change that
 * same list and then redraw the attached view. getView reuses row views through a ViewHolder kept
 * in the view tag. Each bound row forwards a tap to the AutoCompleteInterface given at
 * construction.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrevan.PointFit.R;

import java.util.ArrayList;

public class CustomAutoCompleteAdapter extends BaseAdapter {

    ArrayList<AutoCompleteItem> autoCompleteItems;
    LayoutInflater inflater;
    Context context;
    AutoCompleteInterface classInterface;

    /**
     * Plain value holder; numSocio is not shown in the row but travels with the item to the
     * itemChoosed callback.
     */
    public static class AutoCompleteItem {
        public int numSocio;
        public String nome;
        public String descricao;

        public AutoCompleteItem(int num, String nomeEvent, String descricaoEvent)
        {
            super();
            this.numSocio = num;
            this.nome = nomeEvent;
            this.descricao = descricaoEvent;
        }
    }

    public CustomAutoCompleteAdapter(ArrayList<AutoCompleteItem> items, Context ctx, AutoCompleteInterface classParm){
        autoCompleteItems = items;
        this.context = ctx;
        this.classInterface = classParm;
        // The inflater is fetched once here and reused for every row created in getView.
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return autoCompleteItems.size();
    }

    @Override
    public Object getItem(int i) {
        return autoCompleteItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are list positions, so they shift whenever update or clear changes the list.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AutoCompleteItem item = autoCompleteItems.get(position);
        ViewHolder listViewHolder;

        if(convertView==null){
            listViewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.autocompleteitem, parent,false);
            listViewHolder.textView = (TextView)convertView.findViewById(R.id.textView);
            listViewHolder.textViewDesc = (TextView)convertView.findViewById(R.id.textViewDesc);
            // The holder goes into the view tag so a recycled view skips the findViewById lookups
            // on later binds.
            convertView.setTag(listViewHolder);
        }else{
            listViewHolder = (ViewHolder)convertView.getTag();
        }

        listViewHolder.textView.setText(item.nome);
        listViewHolder.textViewDesc.setText(item.descricao);

        // Context.getColor(int) exists only from API 23, so older devices keep the layout's own
        // background; even positions get the 10 overlay and odd ones the 5, e.g. rows 0, 2 and 4
        // share one shade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (position % 2 == 0) {
                convertView.setBackgroundColor(context.getColor(R.color.blackColorOverlay10));
            }else {
                convertView.setBackgroundColor(context.getColor(R.color.blackColorOverlay5));
            }
        }

        // The listener is replaced on every bind, so a recycled view reports the item it shows
        // now, not the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classInterface.itemChoosed(item);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        TextView textViewDesc;
    }

    public interface AutoCompleteInterface {
        void itemChoosed(AutoCompleteItem item);
    }

    /**
     * Appends rather than replaces, so callers that want a fresh result set call clear first.
     */
    public void update(ArrayList<AutoCompleteItem> filterItems) {
        this.autoCompleteItems.addAll(filterItems);
        notifyDataSetChanged();
    }

    public void clear() {
        this.autoCompleteItems.clear();
        notifyDataSetChanged();
    }

}
