/*
 * Drives a horizontal RecyclerView of filter chips built from TipoFiltros items, with one chip
 * marked active by its idTiposFiltro. Tapping a different chip makes it active, rebinds every row
 * to move the highlight, and reports the choice through FilterInterface. It then scrolls the
 * LinearLayoutManager when the tapped chip sits at the edge of the visible range.
 */
package com.syrevan.PointFit.library;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrevan.PointFit.R;

import java.util.ArrayList;

public class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<CustomHorizontalFilterAdapter.ViewHolderFilters> {

    LinearLayoutManager linearLayoutManager;
    ArrayList<TipoFiltros> filterItems;
    FilterInterface filterInterface;
    /**
     * Id of the highlighted filter; rows are compared on idTiposFiltro, not on position.
     */
    int activeID;

    public CustomHorizontalFilterAdapter(LinearLayoutManager lm, ArrayList<TipoFiltros> fil, FilterInterface classParm) {
        this.linearLayoutManager = lm;
        this.filterItems = fil;
        this.filterInterface = classParm;
        // The first filter starts active, so an empty list throws IndexOutOfBoundsException here.
        activeID = fil.get(0).idTiposFiltro;
    }

    @Override
    public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
        return new ViewHolderFilters(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderFilters holder, final int position) {
        final TipoFiltros item = filterItems.get(position);

        holder.textViewDesc.setText(item.descricao);

        if(item.idTiposFiltro == activeID) {
            holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
        } else {
            holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
            holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
        }

        // The size is set in raw pixels, so the text does not scale with screen density or the
        // user's font size setting.
        holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f);

        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the chip that is already active does nothing, so the callback fires
                // only when the selection changes.
                if(activeID!=item.idTiposFiltro) {
                    activeID = item.idTiposFiltro;
                    // A full rebind is needed because both the old and the new active chip change
                    // their styling.
                    notifyDataSetChanged();
                    filterInterface.onFilterClick(item);

                    // A chip that is first visible is brought into view with scrollToPosition. One
                    // that is last visible is placed 1 px from the start edge, which moves the row
                    // forward past it.
                    if(linearLayoutManager.findFirstVisibleItemPosition() == position){
                        linearLayoutManager.scrollToPosition(position);
                    }else if(linearLayoutManager.findLastVisibleItemPosition() == position){
                        linearLayoutManager.scrollToPositionWithOffset(position, 1);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
        }
    }

    public interface FilterInterface {
        void onFilterClick(TipoFiltros tipoFiltro);
    }

}
