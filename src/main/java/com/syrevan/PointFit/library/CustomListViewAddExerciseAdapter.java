/*
 * Backs a list of exercises the user ticks to choose which ones to add, showing only entries whose
 * filter flag is set at first while keeping every entry in allItems. filter() rebuilds the shown
 * list from allItems by rules that depend on each entry's type, then refreshes the view. getView
 * builds each row with a type-specific image loaded through Picasso and a checkbox tied to the
 * entry's add flag and to two flags on the owning activity. Tapping an exercise image opens a
 * dialog showing the same image larger.
 */
package com.syrevan.PointFit.library;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymAddExerciseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CustomListViewAddExerciseAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * The entries currently shown; getCount, getItem and getView all index into this list, so it
     * must only change through the constructor or filter().
     */
    private List<VirtualGymAddExerciseActivity.Exercise> items;
    VirtualGymAddExerciseActivity virtualGymActivity;
    /**
     * Every entry passed in, including ones hidden at first, so filter() can bring back entries
     * the constructor left out.
     */
    private ArrayList<VirtualGymAddExerciseActivity.Exercise> allItems;

    public CustomListViewAddExerciseAdapter(Context activity, List<VirtualGymAddExerciseActivity.Exercise> items, VirtualGymAddExerciseActivity virtualGymAddExerciseActivity) {
        this.context = activity;
        this.items = new ArrayList<>();
        for (VirtualGymAddExerciseActivity.Exercise item : items) {
            if (item.filter) {
                this.items.add(item);
            }
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.virtualGymActivity = virtualGymAddExerciseActivity;
        allItems = new ArrayList<VirtualGymAddExerciseActivity.Exercise>();
        allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VirtualGymAddExerciseActivity.Exercise getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the shown list, so it changes after each filter() call.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VirtualGymAddExerciseActivity.Exercise item = items.get(position);


        // A new row is inflated on every call, so the holder and all listeners below belong to
        // this one entry only.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_exercise_row, parent, false);
        final ViewHolder vh = new ViewHolder(view);
        view.setTag(vh);
        // Group classes show time, name and teacher instead of an image, and get no zoom listener.
        if (item.type.equals("Aulas de Grupo")) {
            vh.itemImageViewExercise.setVisibility(View.GONE);
            vh.textViewNome.setText(item.hora + ": " +  item.nome + "\n" + "Professor: " + item.prof);
        } else {
            vh.textViewNome.setText(item.nome);
            String idExercise = item.id;

            // Stays empty for types other than the four listed; the row then shows the error
            // drawable, and a tap opens the zoom dialog with that same empty url.
            String url = "";
            int noExerciseId = R.drawable.no_exercise;
            if (item.type.equals("Cardio")) {
                url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/cardioFitness/" + idExercise + ".png";
                noExerciseId = R.drawable.no_cardio;
            } else if (item.type.equals("Musculação")) {
                url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/musculacao/" + idExercise + ".png";
                noExerciseId = R.drawable.no_musculacao;
            } else if (item.type.equals("Alongamentos")) {
                url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/alongamentos/" + idExercise + ".png";
                noExerciseId = R.drawable.no_alongamento;

            } else if (item.type.equals("Treino Funcional")) {
                url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/treinoFuncional/" + idExercise + ".png";
                noExerciseId = R.drawable.no_funcional;
            }


            final String finalUrl = url;

            if (url.isEmpty()) {
                vh.itemImageViewExercise.setImageResource(noExerciseId);
            } else {
                // The fallback drawable serves as both placeholder and error image, so the row
                // shows the same fallback while loading and if the download fails.
                Picasso.get()
                        .load(url)
                        .error(noExerciseId)
                        .placeholder(noExerciseId)
                        .into(vh.itemImageViewExercise);
            }


            vh.itemImageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    zoomPic(finalUrl);
                }
            });

        }
        // The state is restored before the listener is attached, so showing a row does not set the
        // activity's flags; only a user change does.
        vh.checkboxAdd.setChecked(item.add);

        vh.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both flags are set on every change, even when the box is ticked back to its
                // earlier state.
                virtualGymActivity.exitDialogFlag2 = true;
                item.setAdd(isChecked);
                virtualGymActivity.exitDialogFlag = true;
            }
        });

        // A tap anywhere on the row flips the checkbox, which runs the listener above, so both
        // paths update the entry the same way.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vh.checkboxAdd.isChecked()) {
                    vh.checkboxAdd.setChecked(false);

                } else {
                    vh.checkboxAdd.setChecked(true);
                }

            }
        });




        return view;
    }

    /**
     * A new dialog is built on each call; the text view is hidden, and a null or empty url shows
     * the generic fallback without loading anything.
     */
    public void zoomPic(String url) {
        final Dialog zoomPicDialog;


        zoomPicDialog = new Dialog(virtualGymActivity);
        zoomPicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        zoomPicDialog.setContentView(R.layout.zoom_pic_dialog);
        ImageView imageViewZoom = (ImageView) zoomPicDialog.findViewById(R.id.imageViewZoom);
        TextView textViewZoom = (TextView) zoomPicDialog.findViewById(R.id.textViewZoom);
        imageViewZoom.setVisibility(View.VISIBLE);
        textViewZoom.setVisibility(View.GONE);


        if (url == null || url.isEmpty()) {
            imageViewZoom.setImageResource(R.drawable.no_exercise);
        } else {
            Picasso.get()
                    .load(url)
                    .error(R.drawable.no_exercise)
                    .placeholder(R.drawable.progress_animation)
                    .into(imageViewZoom);
        }

        zoomPicDialog.show();

    }

    // Every word of the search term has to appear somewhere in the exercise name.
    public void filter(Integer muscularId, String searchTerm) {

        // The shown list is rebuilt from scratch, so entries hidden by the constructor can
        // reappear here.
        items.clear();
        for (VirtualGymAddExerciseActivity.Exercise item : allItems) {
            if (item.type.equals("Aulas de Grupo")) {
                // Group classes are matched by weekday against muscularId, with -1 meaning every
                // day; the search term is not used for them.
                if (item.diaSemana == muscularId  || muscularId == -1)  {
                    items.add(item);
                }

            } else if (item.type.equals("Cardio")) {

                Boolean flag = false;
                // Name and search are both upper-cased, so matching ignores case.
                String nome = item.nome.toUpperCase();
                String[] terms = searchTerm.toUpperCase().split(" ");

                StringBuilder regex = new StringBuilder("^");
                for (String term : terms) {
                    regex.append("(?=.*"+Pattern.quote(term)+")");
                }
                regex.append(".*$");

                if (nome.matches(regex.toString()))
                {
                    flag = true;
                }

                // With an empty search, split yields a single empty term, so every entry is kept.
                if ((flag || searchTerm.equals(""))) {
                    items.add(item);
                }

            } else {
                // Other entries must have a muscle group id, parsed from text, equal to
                // muscularId, with 0 meaning every group, and then pass the same name check as
                // cardio.
                if ((Integer.parseInt(item.idGrupoMuscular) == muscularId || muscularId == 0)) {

                    Boolean flag = false;
                    String nome = item.nome.toUpperCase();
                    String[] terms = searchTerm.toUpperCase().split(" ");

                    StringBuilder regex = new StringBuilder("^");
                    for (String term : terms) {
                        regex.append("(?=.*"+Pattern.quote(term)+")");
                    }
                    regex.append(".*$");

                    if (nome.matches(regex.toString()))
                    {
                        flag = true;
                    }

                    if ((flag || searchTerm.equals(""))) {
                        items.add(item);
                    }
                }


            }
        }
        notifyDataSetChanged();
    }


    /**
     * Holds the checkbox, name text and image views of one row, looked up once when the row is
     * inflated.
     */
    public static class ViewHolder {

        private ImageView itemImageViewExercise;

        private TextView textViewNome;

        private CheckBox checkboxAdd;

        public ViewHolder(View v) {
            itemImageViewExercise = (ImageView) (v.findViewById(R.id.itemImageViewExercise));
            textViewNome = (TextView) (v.findViewById(R.id.textViewNome));
            checkboxAdd = (CheckBox) (v.findViewById(R.id.checkboxAdd));
        }
    }
}
