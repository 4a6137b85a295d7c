/*
 * Backs the training-plan editing list: each SubPlanoTreino becomes a collapsible row whose name,
 * detail text, picture and buttons depend on the entry's concrete class, checked by simple class
 * name. Rows can be reordered by dragging, deleted, annotated with notes, or handed to the
 * activity for editing. The adapter renumbers the entries' string sequence numbers itself and
 * shares state with the activity through its initialPositon, pos, exitDialogFlag and
 * groupClassesIds fields and the static PositionOfDraggedItem. A drag needs onTouch to have
 * recorded the finger position on the row's holder before the long-click fires, because that point
 * anchors the drag shadow.
 */
package com.syrevan.PointFit.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymEditTrainPlanActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomListViewEditTrainPlanAdapter extends BaseAdapter implements View.OnTouchListener {
    VirtualGymEditTrainPlanActivity trainPlanActivity;
    Context context;
    LayoutInflater inflater;

    /**
     * The list passed to the constructor, kept by reference rather than copied, so clearing or
     * reordering it here also changes the caller's list; it is what getCount and getView show.
     */
    private List<SubPlanoTreino> items;
    /**
     * Unfiltered copy of the original entries that filterDay rebuilds items from. It holds the
     * same objects as items, so renumbering an entry through either list is visible in both.
     */
    private List<SubPlanoTreino> allItems;

    Integer numSocio;

    private int lastPosition;
    private int firstPosition;
    /**
     * Adapter position of the row a drag last entered, or -1 before any drag has entered a row.
     */
    private int prevPosition;

    public CustomListViewEditTrainPlanAdapter(Context activity, List<SubPlanoTreino> items, Integer numSocio, VirtualGymEditTrainPlanActivity trainPlanActivity) {
        this.context = activity;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.trainPlanActivity = trainPlanActivity;
        firstPosition = 0;
        // An empty list gives -1 here.
        lastPosition = items.size() - 1;
        prevPosition = -1;

        this.allItems = new ArrayList<>();
        this.allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SubPlanoTreino getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Registered on every inflated row, so the tag is that row's ViewHolder. The coordinates are
     * relative to the row and are read later when a long-click starts a drag. Returning false lets
     * the touch continue to the normal click and long-click handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.lastTouchedX = event.getX();
        vh.lastTouchedY = event.getY();
        return false;
    }

    /**
     * Rows are recycled, so a holder is created only when a row is inflated, and every listener
     * and visibility is set again on each bind to match this position's item. The item and
     * position are captured as finals by the listeners, so they act on the entry bound most
     * recently.
     */
    @Override
/* If we want to override the onTouch events, having a viewholder is a good
 * way to do it. ViewHolder is shown below. We can do this in a different class
 * for clarity. */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;
        final SubPlanoTreino item = items.get(position);
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);
            v.setOnTouchListener(this);
            holder = new ViewHolder(v);
            holder.setSubPlanoTreino(item);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //Set colapsed
        if (item.isColapsed()) {
            holder.linearLayoutRetracted.setVisibility(View.VISIBLE);
            holder.linearLayoutExpandaded.setVisibility(View.GONE);
            holder.textViewInfo.setVisibility(View.GONE);
            holder.textViewObs.setVisibility(View.GONE);
            holder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_right));
        } else {
            holder.linearLayoutRetracted.setVisibility(View.GONE);
            holder.linearLayoutExpandaded.setVisibility(View.VISIBLE);
            holder.textViewInfo.setVisibility(View.VISIBLE);
            holder.textViewObs.setVisibility(View.VISIBLE);
            holder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_down));
        }
        holder.imageViewColapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by reading which layout is currently visible, then saves the new state
                // back to the item so later binds agree with it.
                if (holder.linearLayoutRetracted.getVisibility() == View.VISIBLE) {
                    item.setColapsed(false);
                    holder.linearLayoutRetracted.setVisibility(View.GONE);
                    holder.linearLayoutExpandaded.setVisibility(View.VISIBLE);
                    holder.textViewInfo.setVisibility(View.VISIBLE);
                    holder.textViewObs.setVisibility(View.VISIBLE);
                    holder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_down));
                } else {
                    item.setColapsed(true);
                    holder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    holder.linearLayoutExpandaded.setVisibility(View.GONE);
                    holder.textViewInfo.setVisibility(View.GONE);
                    holder.textViewObs.setVisibility(View.GONE);
                    holder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_right));
                }

            }
        });


        final String className = item.getClass().getSimpleName();
        final String idExercise = item.getIdExercicio();

        String url = "";
        final StringBuilder info = new StringBuilder("");
        StringBuilder values = new StringBuilder("");
        // Group classes show only their schedule details. The picture and edit button are hidden,
        // and the collapse button's long-click is cleared so a recycled row cannot start a drag
        // for this entry.
        if (className.equalsIgnoreCase("AulasGrupo")) {
            holder.textViewNome.setText(item.getNome());
            AulasGrupo m = (AulasGrupo) item;
            info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_1), m.getHora()));
            info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_2), m.getDuracao()));
            info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_3), m.getNickname()));
            info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_4), m.getLocalAtividade()));
            holder.itemImageViewExercise.setVisibility(View.GONE);
            holder.imageViewEditExercise.setVisibility(View.GONE);
            holder.imageViewColapse.setOnLongClickListener(null);

        } else {
            // Other kinds get a "sequence - name" title, for example "3 - Squat".
            holder.textViewNome.setText(item.getSequencia() + " - " + item.getNome());
            holder.itemImageViewExercise.setVisibility(View.VISIBLE);
            holder.imageViewEditExercise.setVisibility(View.VISIBLE);
            // For this kind, values is built separately with the same formatted lines as info. For
            // the other kinds below, values is pointed at the info builder itself, so both hold
            // the same text.
            if (className.equalsIgnoreCase("Musculacao")) {
                url = "https://assets.example/images/exercises/musculacao/" + idExercise + ".png";
                Musculacao m = (Musculacao) item;
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_5), m.getCarga()));
                values.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_5), m.getCarga()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_6), m.getSeries()));
                values.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_6), m.getSeries()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_7), m.getRepeticoes()));
                values.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_7), m.getRepeticoes()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_8), m.getIntervalo()));
                values.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_8), m.getIntervalo()));
            } else if (className.equalsIgnoreCase("TreinoFuncional")) {
                url = "https://assets.example/images/exercises/treinoFuncional/" + idExercise + ".png";
                TreinoFuncional tf = (TreinoFuncional) item;
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_9), tf.getCarga()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_10), tf.getSeries()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_11), tf.getRepeticoes()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_12), tf.getIntervalo()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_13), tf.getTempo()));
                values = info;
            } else if (className.equalsIgnoreCase("CardioFitness")) {
                url = "https://assets.example/images/exercises/cardioFitness/" + idExercise + ".png";
                CardioFitness c = (CardioFitness) item;
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_14), c.getTempo()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_15), c.getVelocidade()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_16), c.getInclinacaoNivel()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_17), c.getFCT()));
                values = info;
            } else if (className.equalsIgnoreCase("Alongamentos")) {
                url = "https://assets.example/images/exercises/alongamentos/" + idExercise + ".png";
                Alongamentos al = (Alongamentos) item;
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_18), al.getTempo()));
                info.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_19), al.getSeries()));
                values = info;
            }
            //Load exercise image
            Picasso.get().load(url).placeholder(R.drawable.no_exercise).into(holder.itemImageViewExercise);

            //Zoom picture
            final String finalUrl = url;
            holder.itemImageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    zoomPic(finalUrl);
                }
            });

            //Drag and drop: the whole row is dragged, anchored at the last touch point
            final View rowView = v;
            holder.itemImageViewExercise.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    colapseAll();
                    trainPlanActivity.initialPositon = position;
                    VirtualGymEditTrainPlanActivity.PositionOfDraggedItem = position;
                    final ViewHolder holderDrag = (ViewHolder) rowView.getTag();

                    // Adding .5f before the int cast rounds a non-negative coordinate to the
                    // nearest pixel, for example 12.6 becomes 13.
                    int posX = (int) (holderDrag.lastTouchedX + .5f);
                    int posY = (int) (holderDrag.lastTouchedY + .5f);
                    final int touchedX = posX;
                    final int touchedY = posY;

                    // The whole row is passed as the shadow source and as the drag's local state,
                    // with no clip data. The shadow's touch point is moved to where the finger
                    // was, so the row does not jump under the finger.
                    rowView.startDrag(null, new View.DragShadowBuilder(rowView) {
                        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                            shadowTouchPoint.x = touchedX;
                            shadowTouchPoint.y = touchedY;
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {
                            super.onDrawShadow(canvas);
                        }
                    }, rowView, 0);
                    return true;
                }
            });

            // Same drag start as the picture's long-click, so a row can be dragged from either
            // control. colapseAll runs first so all rows are the same collapsed height during the
            // drag.
            holder.imageViewColapse.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    colapseAll();
                    trainPlanActivity.initialPositon = position;
                    VirtualGymEditTrainPlanActivity.PositionOfDraggedItem = position;
                    final ViewHolder holderDrag = (ViewHolder) rowView.getTag();

                    int posX = (int) (holderDrag.lastTouchedX + .5f);
                    int posY = (int) (holderDrag.lastTouchedY + .5f);
                    final int touchedX = posX;
                    final int touchedY = posY;

                    rowView.startDrag(null, new View.DragShadowBuilder(rowView) {
                        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                            shadowTouchPoint.x = touchedX;
                            shadowTouchPoint.y = touchedY;
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {
                            super.onDrawShadow(canvas);
                        }
                    }, rowView, 0);
                    return true;
                }
            });
            // Every non-group row is a drop target. Returning true for all events keeps the row
            // receiving the later events of the drag, including ACTION_DROP.
            v.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    int action = event.getAction();
                    // The ListView is found through the root view by id so the row can turn itself
                    // back into an adapter position.
                    ListView List1 = (ListView) v.getRootView().findViewById(R.id.listExercisesListView);
                    switch (action) {
                        case DragEvent.ACTION_DRAG_ENTERED:
                            // Entering a row draws a line at its top to mark where the dragged
                            // entry will land, and records that position in both this adapter and
                            // the activity.
                            prevPosition = List1.getPositionForView(v);
                            v.setBackgroundResource(R.drawable.line_top);
                            trainPlanActivity.pos = List1.getPositionForView(v);
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundResource(android.R.color.transparent);

                            break;
                        case DragEvent.ACTION_DROP:
                            // The target is the sequence number of the entry under the drop row,
                            // not its list position. The moved entry is the one at the position
                            // recorded when the long-click started. parseInt throws if the stored
                            // sequence is not numeric.
                            String str = items.get(List1.getPositionForView(v)).getSequencia();
                            Integer targetPosition = Integer.parseInt(str);
                            changePosition(items.get(trainPlanActivity.initialPositon), targetPosition);
                            v.setBackgroundResource(android.R.color.transparent);

                            break;
                    }
                    return true;
                }
            });
        }
        holder.textViewInfo.setText(info.toString());
        // Notes are shown on every bind, so notifyDataSetChanged after a notes edit refreshes this
        // line.
        holder.textViewObs.setText(String.format(context.getString(R.string.obs_formated), item.getObservacoes()));
        holder.imageViewNotas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextDialogNotes(item);
            }
        });

        holder.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the activity's exitDialogFlag before deleting, as each change to the plan
                // in this adapter does.
                trainPlanActivity.exitDialogFlag = true;
                deleteRow(item, position);
            }
        });
        // Captures the text for the edit handlers. For kinds other than Musculacao, this is the
        // same builder as info.
        final StringBuilder finalValues = values;
        holder.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (className.equalsIgnoreCase("AulasGrupo")) {
                    // Group classes send empty values, because no detail values are built for
                    // them.
                    trainPlanActivity.editExercise(item.getNome(), "", item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());
                } else {
                    trainPlanActivity.editExercise(item.getNome(), finalValues.toString(), item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());

                }
            }
        });

        holder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(trainPlanActivity, holder.imageViewOptions);
                // Inflate the menu from xml
                popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());
                // Group classes have no edit entry in the popup. The AulasGrupo check inside the
                // edit branch below can therefore only match the other kinds' rows.
                if (className.equalsIgnoreCase("AulasGrupo")) {
                    popup.getMenu().removeItem(R.id.itemEdit);
                }
                // Setup menu item selection
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.itemDelete) {
                            trainPlanActivity.exitDialogFlag = true;
                            deleteRow(item, position);
                        } else if (menuItem.getItemId() == R.id.itemEdit) {
                            if (className.equalsIgnoreCase("AulasGrupo")) {
                                trainPlanActivity.editExercise(item.getNome(), "", item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());
                            } else {
                                trainPlanActivity.editExercise(item.getNome(), finalValues.toString(), item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());
                            }
                        } else if (menuItem.getItemId() == R.id.itemObs) {
                            showTextDialogNotes(item);
                        }
                        return true;
                    }
                });
                // Show the menu
                popup.show();
            }
        });


        // The row is returned with all of its handlers rebound for this position.
        return v;
    }


    /**
     * Removes the row by position from items, then closes the numbering gap in allItems. Example:
     * deleting sequence 3 out of 1 to 5 turns 4 into 3 and 5 into 4. The entry itself is also
     * removed from allItems. If it is a group class, its id is removed from the activity's
     * groupClassesIds.
     */
    public void deleteRow(SubPlanoTreino item, int position) {
        items.remove(position);
        //Update positions
        Integer seq = Integer.parseInt(item.getSequencia());
        for (SubPlanoTreino p : allItems) {
            if (Integer.parseInt(p.getSequencia()) > seq) {
                Integer n = Integer.parseInt(p.getSequencia()) - 1;
                p.setSequencia("" + n);
            }
        }
        allItems.remove(item);
        if (item.getClass().getSimpleName().equalsIgnoreCase("AulasGrupo")) {
            trainPlanActivity.groupClassesIds.remove(item.getIdExercicio());
        }

        notifyDataSetChanged();
    }

    /**
     * Marks every displayed entry collapsed and redraws. It is called before a drag starts.
     */
    public void colapseAll() {
        for (SubPlanoTreino treino : items) {
            treino.setColapsed(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Shifts the entries between the old and new sequence numbers by one, then gives the moved
     * entry the target number. Example, moving down: moving 2 to 5 turns 3, 4 and 5 into 2, 3 and
     * 4, and the entry becomes 5. Example, moving up: moving 5 to 2 turns 2, 3 and 4 into 3, 4 and
     * 5. If the two numbers are equal, nothing shifts. Only entries currently in items are
     * renumbered.
     */
    public void changePosition(SubPlanoTreino item, Integer targetPos) {
        Integer currentPos = Integer.parseInt(item.getSequencia());
        if (targetPos > currentPos) {
            for (SubPlanoTreino p : items) {
                Integer pos = Integer.parseInt(p.getSequencia());
                if (pos > currentPos && pos <= targetPos) {
                    Integer newPos = pos - 1;
                    p.setSequencia("" + newPos);
                }
            }
        }
        if (targetPos < currentPos) {
            for (SubPlanoTreino p : items) {
                Integer pos = Integer.parseInt(p.getSequencia());
                if (pos < currentPos && pos >= targetPos) {
                    Integer newPos = pos + 1;
                    p.setSequencia("" + newPos);
                }
            }
        }
        // The moved entry is assigned last so the loops above never shift it.
        item.setSequencia("" + targetPos);
        trainPlanActivity.exitDialogFlag = true;
        // Reorders items using SubPlanoTreino's own comparison, so the list order can follow the
        // new numbers before the list redraws.
        Collections.sort(items);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds items from allItems, keeping the entries whose week day matches. A day of -1 keeps
     * all of them. Every entry is cast to AulasGrupo, so this filter expects allItems to hold only
     * that kind. Because items is the caller's list, the caller's contents change too.
     */
    public void filterDay(Integer day) {
        items.clear();
        for (SubPlanoTreino item : allItems) {
            AulasGrupo ag = (AulasGrupo) item;
            if (Integer.parseInt(ag.getdiaSemana()) == day || day == -1) {
                items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Caches a row's views so recycled rows skip repeated findViewById lookups. It also carries
     * the last touch point, which onTouch writes and the long-click handlers read.
     */
    public static class ViewHolder {
        TextView textViewNome, textViewInfo, textViewObs;
        LinearLayout linearLayoutRetracted, linearLayoutExpandaded;
        public ImageView itemImageViewExercise;
        SubPlanoTreino subPlanoTreino;
        ImageButton imageViewDeleteExercise, imageViewNotas, imageViewEditExercise, imageViewColapse, imageViewOptions;
        /**
         * Row-relative coordinates of the most recent touch on this row.
         */
        public float lastTouchedX;
        public float lastTouchedY;

        /**
         * Looks up views by id in the row_layout edit_training_plan_row, and each field is used by
         * getView on every bind.
         */
        public ViewHolder(View v) {
            textViewNome = (TextView) v.findViewById(R.id.textViewNome);
            textViewInfo = (TextView) v.findViewById(R.id.textViewInfo);
            textViewObs = (TextView) v.findViewById(R.id.textViewObs);
            imageViewDeleteExercise = (ImageButton) v.findViewById(R.id.imageViewDeleteExercise);
            imageViewEditExercise = (ImageButton) v.findViewById(R.id.imageViewEditExercise);
            itemImageViewExercise = (ImageView) v.findViewById(R.id.itemImageViewExercise);
            imageViewNotas = (ImageButton) v.findViewById(R.id.imageViewNotas);
            imageViewColapse = (ImageButton) v.findViewById(R.id.imageViewColapse);
            imageViewOptions = (ImageButton) v.findViewById(R.id.imageViewOptions);
            linearLayoutRetracted = (LinearLayout) v.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded = (LinearLayout) v.findViewById(R.id.linearLayoutExpandaded);
        }

        /**
         * Called only when a row is first inflated.
         */
        public void setSubPlanoTreino(SubPlanoTreino subPlanoTreino) {
            this.subPlanoTreino = subPlanoTreino;
        }
    }

    /**
     * Opens a dialog whose text box starts with the entry's current notes. Save writes the text
     * back to the item, flags the activity and redraws the list. Cancel leaves everything
     * unchanged.
     */
    public void showTextDialogNotes(final SubPlanoTreino item) {
        final EditText taskEditText = new EditText(context);
        // Observations stored as "null" are shown as empty
        if (item.getObservacoes().length() == 0 || item.getObservacoes().equals("null")) {
            taskEditText.setText("");
        } else {
            taskEditText.setText(item.getObservacoes());
        }
        AlertDialog dialog = new AlertDialog.Builder(trainPlanActivity)
                .setTitle(R.string.edit_obs)
                .setView(taskEditText)
                .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Saves whatever the box holds, including an empty string.
                        item.setObservacoes(taskEditText.getText().toString());
                        trainPlanActivity.exitDialogFlag = true;
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel_string, null)
                .create();
        dialog.show();
    }

    /**
     * Shows a larger view of an exercise picture in a dialog with no title.
     */
    public void zoomPic(String url) {
        final Dialog dialog = new Dialog(trainPlanActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);

        ImageView imageViewZoom = (ImageView) dialog.findViewById(R.id.imageViewZoom);
        TextView textViewZoom = (TextView) dialog.findViewById(R.id.textViewZoom);
        // The dialog layout holds both an image and a text view. Only the image is shown here.
        imageViewZoom.setVisibility(View.VISIBLE);
        textViewZoom.setVisibility(View.GONE);

        // Shows an animation while loading and falls back to the default exercise picture if
        // loading fails.
        Picasso.get().load(url).error(R.drawable.no_exercise).placeholder(R.drawable.progress_animation).into(imageViewZoom);

        dialog.show();
    }
}
