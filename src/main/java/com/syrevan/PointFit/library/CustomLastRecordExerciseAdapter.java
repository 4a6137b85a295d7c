/*
 * Lists the latest record values of an exercise, showing each SubPlanoTreino.Record as its value
 * and unit next to an icon. getView reuses row views through a ViewHolder stored in the view tag
 * and maps the record's iconName to a drawable. A tap on a row shows that record's description in
 * a short toast.
 */
package com.syrevan.PointFit.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.PointFit.R;

import java.util.List;

public class CustomLastRecordExerciseAdapter extends BaseAdapter {

    private LayoutInflater layoutinflater;
    private List<SubPlanoTreino.Record> listItem;
    private Context context;

    public CustomLastRecordExerciseAdapter(Context context, List<SubPlanoTreino.Record> listItem){
        this.context =context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the Record, so getItem callers receive an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SubPlanoTreino.Record item = listItem.get(position);
        ViewHolder listViewHolder;
        if(convertView == null){
            listViewHolder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.list_item_record_value, parent,false);
            listViewHolder.textViewValue = (TextView)convertView.findViewById(R.id.textViewValue);
            listViewHolder.imageViewIcon= (ImageView) convertView.findViewById(R.id.imageViewIcon);
            // The holder goes into the view tag so later binds of a recycled view skip the
            // findViewById calls.
            convertView.setTag(listViewHolder);
        }else{
            listViewHolder = (ViewHolder)convertView.getTag();
        }

        // Value and unit are joined by one space, so registo 12 with abreviatura "kg" shows "12
        // kg".
        listViewHolder.textViewValue.setText(item.registo+" "+item.abreviatura);
        // Only the six listed names map to their own drawables; any other name falls back to
        // icon_default. A null iconName throws NullPointerException here.
        if(item.iconName.equals("icon_distancia")){
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        }else if(item.iconName.equals("food_plan_icon")){
            listViewHolder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        }else if(item.iconName.equals("icon_freq_card")){
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        }else if(item.iconName.equals("icon_reps_tf")){
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        }else if(item.iconName.equals("icon_carga_rm")){
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        }else if(item.iconName.equals("icon_carga")){
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        }else{
            listViewHolder.imageViewIcon.setImageResource(R.drawable.icon_default);
        }

        // The listener is reset on each bind so a recycled row toasts the description of the
        // record it shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, item.descricao,Toast.LENGTH_SHORT).show();
            }
        });

        return convertView;
    }

    /**
     * Holds the row's two child views so they are looked up only when the row is first inflated.
     */
    static class ViewHolder {
        TextView textViewValue;
        ImageView imageViewIcon;
    }
}
