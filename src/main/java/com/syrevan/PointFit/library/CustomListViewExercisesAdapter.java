/*
 * Builds and binds each row of a training-plan exercise list: the completion status, a background
 * shade, the exercise image, bulleted labels, a grid of last records, registered values for the
 * plan type, and a collapsible observations panel. The hosting Activity must implement
 * ExerciseAtivity, because the context is cast to it when binding rows and inside click handlers.
 * Each row's status is kept as a string tag on txtcheckDone, "0" to "3", and the click handlers
 * read that tag to choose between opening registration, toggling the finished state or showing a
 * closed-plan alert. Toggling updates the icon and tag at once, then changeStateOfExercise posts
 * the change to the server. A confirmed change is written into the item. A refused or failed
 * request calls notifyDataSetChanged, which redraws the row from the unchanged item and so undoes
 * the change. The colour cache, the shade cursor and the last-opened observations panel are shared
 * across all rows.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymListExercisesActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are addressed through the items list by position, so getCount reflects the list's current
 * size each time it is called.
 */
public class CustomListViewExercisesAdapter extends BaseAdapter {
    Context context;
    List<VirtualGymListExercisesActivity.ListViewItem> items;
    LayoutInflater inflater;
    private int lastPosition = -1;
    /**
     * Both values are sent as they are in every state-change request built by
     * changeStateOfExercise.
     */
    Integer id_planoTreino, numSocio;
    /**
     * One drawable is shared by every bullet span, so its 4dp square bounds are set once here
     * rather than per row.
     */
    Drawable circleDrawable;
    int nFinalizados, nTotal;

    /**
     * Maps a 1-based row position to the colour string first computed for it, so a row keeps its
     * shade when it scrolls away and is bound again.
     */
    private HashMap<Integer, String> arrayOfColor;

    /**
     * Alpha percentages: the shade cursor valueColor moves by sumValueColor between
     * startValueColor and endValueColor. With 90, 50 and 20 every alpha lands between 128 and 230,
     * which keeps Integer.toHexString at two digits as the colour string needs.
     */
    int endValueColor = 50;
    private boolean isUp = true;
    int startValueColor = 90;
    int valueColor = startValueColor;
    int sumValueColor = 20;

    /**
     * The observations header and text of the row toggled most recently, kept so that opening
     * another row's panel can collapse this one.
     */
    View lastView;
    View lastViewObs;

    /**
     * Contract the hosting Activity must fulfil; a context that does not implement it fails with
     * ClassCastException on the first bind.
     */
    public interface ExerciseAtivity {
        /**
         * Called from the edit button in states "0" and "1", and from the completed overlay in
         * state "1".
         */
        void registTrainingData(VirtualGymListExercisesActivity.ListViewItem listViewItem);

        /**
         * Called only after the server confirms a finished-state change and the item has been
         * updated.
         */
        void updateFinalizados();

        /**
         * Plan numbers as strings; rows are matched with String.valueOf(item.plano), so the
         * formats must agree.
         */
        ArrayList<String> getOpenPlans();

        /**
         * Receives a title and a message, both formatted with the row's plan number, when a row of
         * a closed plan is tapped.
         */
        void showAlertDialogMessage(String msg, String msg2);
    }

    /**
     * Needs an Activity, not just a Context, because getView casts the context to Activity to read
     * the window's display metrics.
     */
    public CustomListViewExercisesAdapter(Activity context, List<VirtualGymListExercisesActivity.ListViewItem> items, Integer id_planoTreino, Integer numSocio) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.id_planoTreino = id_planoTreino;
        this.numSocio = numSocio;
        arrayOfColor = new HashMap<>();

        lastView = null;
        lastViewObs = null;

        // ImageSpan draws the drawable within its own bounds, so without setBounds the bullets
        // would have zero size.
        circleDrawable = context.getResources().getDrawable(R.drawable.circle_black);
        circleDrawable.setBounds(0, 0, dp2px(4), dp2px(4));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    /**
     * Every subview, visibility and listener is set again on each call because the list hands back
     * recycled rows that still carry another item's state. Listeners are created here so they
     * capture this item and this row's txtcheckDone.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final VirtualGymListExercisesActivity.ListViewItem item = items.get(position);
        final int positionValue = position + 1;

        View vi = view;
        nFinalizados = 0;
        nTotal = 0;

        // A recycled row is rebound as it is; only a missing row is inflated.
        if (view == null)
            vi = inflater.inflate(R.layout.item_list_exercises, null);
        RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
        final TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
        final TextView txtMaquina = (TextView) vi.findViewById(R.id.itemTextViewSubTitle);
        final TextView txtCamposLeft = (TextView) vi.findViewById(R.id.itemTextViewSubFirst);
        final TextView txtCamposRight = (TextView) vi.findViewById(R.id.itemTextViewSubSecond);

        final ImageView imageViewEditRegistOfExercise = (ImageView) vi.findViewById(R.id.imageViewEditRegistOfExercise);
        final RelativeLayout itemRelativeLayoutExercisesClosed = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercisesClosed);
        final ImageView imageViewIfCompleted = (ImageView) vi.findViewById(R.id.imageViewIfCompleted);
        final TextView textViewNameOfExercice = (TextView) vi.findViewById(R.id.textViewNameOfExercice);
        final ImageView imageViewFinalizeExercise = (ImageView) vi.findViewById(R.id.imageViewFinalizeExercise);
        final ImageView imageViewRemoveExercise = (ImageView) vi.findViewById(R.id.imageViewRemoveExercise);

        final LinearLayout viewItem1 = (LinearLayout) vi.findViewById(R.id.ViewItem1);
        final ImageView itemImageViewItem1 = (ImageView) vi.findViewById(R.id.itemImageViewItem1);
        final TextView textviewItem1 = (TextView) vi.findViewById(R.id.textviewItem1);

        final LinearLayout viewItem2 = (LinearLayout) vi.findViewById(R.id.ViewItem2);
        final ImageView itemImageViewItem2 = (ImageView) vi.findViewById(R.id.itemImageViewItem2);
        final TextView textviewItem2 = (TextView) vi.findViewById(R.id.textviewItem2);

        final LinearLayout viewItem3 = (LinearLayout) vi.findViewById(R.id.ViewItem3);
        final ImageView itemImageViewItem3 = (ImageView) vi.findViewById(R.id.itemImageViewItem3);
        final ImageView imageViewPlayVideo = (ImageView) vi.findViewById(R.id.imageViewPlayVideo);
        final TextView textviewItem3 = (TextView) vi.findViewById(R.id.textviewItem3);

        final LinearLayout txtObservacoesLL = (LinearLayout) vi.findViewById(R.id.itemObservacoesLL);
        final ImageView itemTextViewObservacoesIV = (ImageView) vi.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView itemTextViewObservacoesLabel = (TextView) vi.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView txtObservacoes = (TextView) vi.findViewById(R.id.itemTextViewObservacoes);

        final ImageView txtcheckDone = (ImageView) vi.findViewById(R.id.itemTextViewCheckDone);
        final ImageView imageViewColorCode = (ImageView) vi.findViewById(R.id.imageViewColorCode);
        final TextView txtSequence = (TextView) vi.findViewById(R.id.itemTextViewSequence);
        final TextView txtTypePlan = (TextView) vi.findViewById(R.id.itemTextViewTypePlan);

        TextView textViewCampo = (TextView) vi.findViewById(R.id.textViewCampo);

        int width;
        int height;

        // Sizes derive from the screen width: on a 1080px-wide screen the image is 183px square
        // (1080 × 0.17 = 183.6, truncated), and the three buttons are 183 × 91px.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = (int) (displayMetrics.widthPixels * 0.17f);
        height = width / 2;

        RelativeLayout.LayoutParams paramsImage = (RelativeLayout.LayoutParams) imageExercise.getLayoutParams();
        paramsImage.width = width;
        paramsImage.height = width;
        imageExercise.setLayoutParams(paramsImage);

        RelativeLayout.LayoutParams paramsImages = (RelativeLayout.LayoutParams) imageViewEditRegistOfExercise.getLayoutParams();
        paramsImages.width = width;
        paramsImages.height = height;
        imageViewEditRegistOfExercise.setLayoutParams(paramsImages);

        RelativeLayout.LayoutParams paramsImages1 = (RelativeLayout.LayoutParams) imageViewFinalizeExercise.getLayoutParams();
        paramsImages1.width = width;
        paramsImages1.height = height;
        imageViewFinalizeExercise.setLayoutParams(paramsImages1);

        RelativeLayout.LayoutParams paramsImages2 = (RelativeLayout.LayoutParams) imageViewPlayVideo.getLayoutParams();
        paramsImages2.width = width;
        paramsImages2.height = height;
        imageViewPlayVideo.setLayoutParams(paramsImages2);

        context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // The tag encodes the state: "0" open and unfinished, "1" open and finished, "2" closed
        // and unfinished, "3" closed and finished. updateViews receives the same number.
        ExerciseAtivity listExec = (ExerciseAtivity) context;
        if (listExec.getOpenPlans().contains(String.valueOf(item.plano))) {

            if (item.finalizado) {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                txtcheckDone.setTag("1");
                updateViews(1, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            } else {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_start));
                txtcheckDone.setTag("0");
                updateViews(0, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            }
        } else {
            if (item.finalizado) {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                txtcheckDone.setTag("3");
                updateViews(3, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            } else {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_not_completed));
                txtcheckDone.setTag("2");
                updateViews(2, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            }
        }

        // Row background alpha alternates between startValueColor and endValueColor; cached per position
        if (!arrayOfColor.containsKey(positionValue)) {
            // The direction flips only when the cursor sits on a bound. Row 1 keeps 90; later new
            // rows give 70, 50, 70, 90, 70 and so on. The order follows the order in which
            // positions are first bound, not their index.
            if (valueColor == startValueColor)
                isUp = false;
            else if (valueColor == endValueColor)
                isUp = true;

            if (isUp && positionValue != 1)
                valueColor += sumValueColor;
            else if (!isUp && positionValue != 1)
                valueColor -= sumValueColor;

            // Percentage to alpha byte: 90 gives 229.5, rounded to 230 ("e6"); 70 gives 179
            // ("b3"); 50 gives 127.5, rounded to 128 ("80"). The hex is then prefixed to the
            // gymColor resource string.
            float fLocalColor = (float) ((double) valueColor / 100 * 255);
            int iLocalColor = Math.round(fLocalColor);
            String hexaColor = Integer.toHexString(iLocalColor);
            String colorStr = context.getResources().getString(R.string.gymColor);
            String hexaColorParse = ("#" + hexaColor + colorStr).toUpperCase();
            vi.setBackgroundColor(Color.parseColor(hexaColorParse));
            arrayOfColor.put(positionValue, hexaColorParse);
        } else {
            vi.setBackgroundColor(Color.parseColor(arrayOfColor.get(positionValue)));
        }

        // The edit button opens registration for open plans, whether finished or not, and shows
        // the closed-plan alert for states "2" and "3".
        imageViewEditRegistOfExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtcheckDone.getTag().equals("0")) {
                    ExerciseAtivity listExec = (ExerciseAtivity) context;
                    listExec.registTrainingData(item);
                } else if (txtcheckDone.getTag().equals("1")) {
                    ExerciseAtivity listExec = (ExerciseAtivity) context;
                    listExec.registTrainingData(item);
                } else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ExerciseAtivity listExec = (ExerciseAtivity) context;
                    listExec.showAlertDialogMessage(String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });

        // Finishing only acts from state "0". The icon and tag change before the request is
        // answered. If the server refuses, notifyDataSetChanged redraws the row from
        // item.finalizado, which is still false. A tap in state "1" does nothing.
        imageViewFinalizeExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtcheckDone.getTag().equals("0")) {
                    txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                    txtcheckDone.setTag("1");
                    // A JSONException here comes from building the request; the row already shows
                    // the new state and is not redrawn.
                    try {
                        changeStateOfExercise(item, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateViews(1, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
                } else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ExerciseAtivity listExec = (ExerciseAtivity) context;
                    listExec.showAlertDialogMessage(String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });

        // The reverse of finishing: it only acts from state "1", switches the row to "0" at once,
        // and relies on the server reply or a later redraw to confirm or restore it.
        imageViewRemoveExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtcheckDone.getTag().equals("1")) {
                    txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_not_completed));
                    txtcheckDone.setTag("0");
                    try {
                        changeStateOfExercise(item, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateViews(0, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
                } else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ExerciseAtivity listExec = (ExerciseAtivity) context;
                    listExec.showAlertDialogMessage(String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });

        // The overlay icon opens registration only for a finished exercise of an open plan; in
        // closed-plan states it shows the alert.
        imageViewIfCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtcheckDone.getTag().equals("1")) {
                    txtcheckDone.setTag("1");
                    ExerciseAtivity listExec = (ExerciseAtivity) context;
                    listExec.registTrainingData(item);
                } else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ExerciseAtivity listExec = (ExerciseAtivity) context;
                    listExec.showAlertDialogMessage(String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.TRANSPARENT);
        // After setBackgroundColor the background is a colour drawable, so setAlpha applies to it
        // directly.
        layout.getBackground().setAlpha(140);

        txtTitle.setText(item.title);

        // Zooming is offered only when a bitmap exists, because zoomPic shows item.image as it is.
        if (item.image != null) {
            imageExercise.setImageBitmap(item.image);
            imageExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomPic(item);
                }
            });
        } else {
            // The plan-type check ignores case here, unlike the branch that chooses the registered
            // values further down.
            if (item.typePlan.equalsIgnoreCase("Musculacao"))
                imageExercise.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_musculacao));
            else if (item.typePlan.equalsIgnoreCase("TreinoFuncional"))
                imageExercise.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_funcional));
            else if (item.typePlan.equalsIgnoreCase("CardioFitness"))
                imageExercise.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_cardio));
            else if (item.typePlan.equalsIgnoreCase("Alongamentos"))
                imageExercise.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_alongamento));
            else
                imageExercise.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_exercise));
            // Clears a listener the recycled row may still hold from an item that had an image.
            imageExercise.setOnClickListener(null);
        }
        textViewNameOfExercice.setText(item.title);
        // item.maquina must not be null; an empty string hides the subtitle.
        if (item.maquina.equals("")) {
            txtMaquina.setVisibility(View.GONE);
        } else {
            txtMaquina.setVisibility(View.VISIBLE);
            txtMaquina.setText(item.maquina);
        }
        // Unknown plan types get no colour-code circle.
        if (item.typePlan.equalsIgnoreCase("Musculacao"))
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_musc));
        else if (item.typePlan.equalsIgnoreCase("TreinoFuncional"))
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_func));
        else if (item.typePlan.equalsIgnoreCase("CardioFitness"))
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_cardio));
        else if (item.typePlan.equalsIgnoreCase("Alongamentos"))
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_along));
        else
            imageViewColorCode.setImageDrawable(null);

        // The link is compared against the literal text "null", not a Java null. A row with a link
        // shows the button again, since a recycled row may have hidden it, and a tap opens the link.
        if (item.videoLink.equals("null")) {
            imageViewPlayVideo.setOnClickListener(null);
            imageViewPlayVideo.setVisibility(View.GONE);
        } else {
            imageViewPlayVideo.setVisibility(View.VISIBLE);
            imageViewPlayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.videoLink)));
                }
            });
        }

        // Each label is a pair: s[0] is plain text and s[1] is bold, so every entry needs at least
        // two elements. The builder starts with a newline, which is why the first bullet span
        // starts at index 1.
        if (item.labels != null) {
            SpannableStringBuilder labelsText = new SpannableStringBuilder();
            labelsText.append("\n");
            int startAux = 1;
            int cont = 0;
            final int size = item.labels.length;
            for (String[] s : item.labels) {

                // Bullet drawn vertically centred on the text line
                ImageSpan imageSpan = new ImageSpan(circleDrawable, DynamicDrawableSpan.ALIGN_BOTTOM) {
                    @Override
                    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                        Drawable b = getDrawable();
                        canvas.save();

                        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                        // fm.top is negative, so the bullet moves down by half the font's top
                        // extent, then up by 2dp. For example, with top 0, fm.top −40 and density
                        // 2, the translation is 20 − 4 = 16px.
                        int transY = top - fm.top / 2 - dp2px(2);

                        canvas.translate(x, transY);
                        b.draw(canvas);
                        canvas.restore();
                    }
                };

                labelsText.append(" ");
                // The span covers only the single space just added, so the bullet replaces that
                // character.
                labelsText.setSpan(imageSpan, startAux, labelsText.length(), 0);
                labelsText.append(" ");
                labelsText.append(s[0]);

                startAux = labelsText.length();

                labelsText.append(s[1]);
                labelsText.setSpan(new StyleSpan(Typeface.BOLD), startAux, labelsText.length(), 0);

                startAux = labelsText.length();

                // Entries are normally separated by two newlines (this one and the next). When
                // either string contains "ç" in lower case, only one newline is used. The last
                // entry gets none.
                if ((cont != size - 1) && !s[0].toLowerCase().contains("ç") && !s[1].toLowerCase().contains("ç")) {
                    labelsText.append("\n");
                }

                if (cont != size - 1) {
                    labelsText.append("\n");
                }
                cont++;
            }

            txtCamposLeft.setVisibility(View.VISIBLE);
            txtCamposLeft.setText(labelsText);
            txtCamposRight.setVisibility(View.GONE);
        } else {
            txtCamposLeft.setVisibility(View.GONE);
            txtCamposRight.setVisibility(View.GONE);
        }

        // Records fill two columns. The grid is given an explicit height of one 20dp line per
        // started pair, so it shows every record inside the row.
        GridView gv = (GridView) vi.findViewById(R.id.gridViewLastRecords);
        gv.setNumColumns(2);
        List<SubPlanoTreino.Record> itemsAux = item.lastRecord;
        if (item.lastRecord == null) {
            itemsAux = new ArrayList<>();
        }

        if (itemsAux.size() == 0)
            textViewCampo.setVisibility(View.GONE);
        else
            textViewCampo.setVisibility(View.VISIBLE);


        // Rounds up the number of pairs: 5 records give 2.5, truncated to 2 and then raised to 3,
        // so the grid is 60dp. With no records the height is 0 and the heading is hidden.
        double lineRAux = (double) itemsAux.size() / (double) 2;
        int line = (int) lineRAux;
        if (lineRAux > line)
            line++;

        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) gv.getLayoutParams();
        lparams.height = dp2px(20) * line;
        gv.setLayoutParams(lparams);
        gv.setFocusable(false);

        // A new adapter is attached on each bind, so the grid always shows this item's records, or
        // an empty list when lastRecord is null.
        CustomLastRecordExerciseAdapter autoAdapter = new CustomLastRecordExerciseAdapter(context, itemsAux);
        gv.setAdapter(autoAdapter);

        // All three value slots start hidden. Each plan branch reveals only the values that are
        // neither empty nor "0", and all of those fields must be non-null.
        viewItem1.setVisibility(View.GONE);
        viewItem2.setVisibility(View.GONE);
        viewItem3.setVisibility(View.GONE);
        // Cardio uses slot 1 for kcal, slot 2 for km and slot 3 for bpm.
        if (item.typePlan.equals("CardioFitness")) {
            imageViewEditRegistOfExercise.setVisibility(View.VISIBLE);
            viewItem1.setVisibility(View.GONE);
            viewItem2.setVisibility(View.GONE);
            viewItem3.setVisibility(View.GONE);
            if (!item.regCaloriasC.equals("") && !item.regCaloriasC.equals("0")) {
                viewItem1.setVisibility(View.VISIBLE);
                textviewItem1.setText(item.regCaloriasC + " KCAL");
                itemImageViewItem1.setImageResource(R.drawable.food_plan_icon);
            }
            if (!item.regDistanciaC.equals("") && !item.regDistanciaC.equals("0")) {
                viewItem2.setVisibility(View.VISIBLE);
                textviewItem2.setText(item.regDistanciaC + " KM");
                itemImageViewItem2.setImageResource(R.drawable.icon_distancia);
            }
            if (!item.regFrequenciaCardiacaC.equals("") && !item.regFrequenciaCardiacaC.equals("0")) {
                viewItem3.setVisibility(View.VISIBLE);
                textviewItem3.setText(item.regFrequenciaCardiacaC + " BPM");
                itemImageViewItem3.setImageResource(R.drawable.icon_freq_card);
            }
        } else if (item.typePlan.equals("TreinoFuncional")) {
            imageViewEditRegistOfExercise.setVisibility(View.VISIBLE);
            viewItem1.setVisibility(View.GONE);
            viewItem2.setVisibility(View.GONE);
            viewItem3.setVisibility(View.GONE);
            if (!item.regCarga.equals("") && !item.regCarga.equals("0")) {
                viewItem2.setVisibility(View.VISIBLE);
                textviewItem2.setText(item.regCarga + " KG");
                itemImageViewItem2.setImageResource(R.drawable.icon_carga);
            }
            if (!item.regRepeticoesTF.equals("") && !item.regRepeticoesTF.equals("0")) {
                viewItem1.setVisibility(View.VISIBLE);
                textviewItem1.setText(item.regRepeticoesTF + " REPS");
                itemImageViewItem1.setImageResource(R.drawable.icon_reps_tf);
            }
        } else if (item.typePlan.equals("Musculacao")) {
            imageViewEditRegistOfExercise.setVisibility(View.VISIBLE);
            viewItem1.setVisibility(View.GONE);
            viewItem2.setVisibility(View.GONE);
            viewItem3.setVisibility(View.GONE);

            if (!item.regCarga.equals("") && !item.regCarga.equals("0")) {
                viewItem1.setVisibility(View.VISIBLE);
                textviewItem1.setText(item.regCarga + " KG");
                itemImageViewItem1.setImageResource(R.drawable.icon_carga);
            }
            if (!item.regCargaRMM.equals("") && !item.regCargaRMM.equals("0")) {
                viewItem2.setVisibility(View.VISIBLE);
                textviewItem2.setText(item.regCargaRMM + " KG");
                itemImageViewItem2.setImageResource(R.drawable.icon_carga_rm);
            }
        } else {
            // Any other type, including Alongamentos and any case variant of the names above,
            // hides the edit button and shows no values.
            imageViewEditRegistOfExercise.setVisibility(View.GONE);
        }

        // item.observacoes must not be null; an empty value hides the whole panel.
        if (item.observacoes.equals("")) {
            txtObservacoesLL.setVisibility(View.GONE);
            txtObservacoes.setVisibility(View.GONE);
        } else {
            txtObservacoesLL.setVisibility(View.VISIBLE);
            txtObservacoes.setText(item.observacoes);
        }

        // Every bind resets the panel to collapsed. The toggle below decides by checking whether
        // the label text contains the open string, so the label resources must keep that substring
        // for expansion to happen.
        itemTextViewObservacoesLabel.setText(R.string.check_obs);
        itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        txtObservacoes.setVisibility(View.GONE);
        txtObservacoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemTextViewObservacoesLabel.getText().toString().contains(context.getString(R.string.open))) {
                    itemTextViewObservacoesLabel.setText(R.string.close_obs);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    txtObservacoes.setVisibility(View.VISIBLE);
                } else {
                    itemTextViewObservacoesLabel.setText(R.string.open_obs);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    txtObservacoes.setVisibility(View.GONE);
                }

                // Collapse the observations previously opened in another row
                if (lastView != null && lastView != txtObservacoesLL) {
                    lastViewObs.setVisibility(View.GONE);

                    TextView textViewLabel = (TextView) lastView.findViewById(R.id.itemTextViewObservacoesLabel);
                    textViewLabel.setText(R.string.open_obs);

                    ImageView imageViewIcon = (ImageView) lastView.findViewById(R.id.itemTextViewObservacoesIV);
                    imageViewIcon.setImageResource(R.drawable.icon_arrow_down);
                }
                lastView = txtObservacoesLL;
                lastViewObs = txtObservacoes;
            }
        });

        txtSequence.setText(item.sequence);
        txtTypePlan.setText(item.typePlan);

        // The animation runs on every bind, including rebinds of visible rows after
        // notifyDataSetChanged.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        vi.startAnimation(animation);
        lastPosition = position;

        return vi;
    }

    /**
     * Rounds to the nearest pixel: 4dp at density 2.625 gives 10.5 + 0.5 = 11px.
     */
    protected int dp2px(int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * scale + 0.5F);
    }

    /**
     * Sets the overlay for a state number. In state 0 the overlay is hidden. In state 1 it shows
     * the start icon, but that icon is invisible for Alongamentos, so those rows have no overlay
     * tap target. States 2 and 3 show the not-completed and completed icons. Any other value
     * leaves the views as they were.
     */
    private void updateViews(int value, RelativeLayout itemRelativeLayoutExercisesClosed, ImageView imageViewIfCompleted, VirtualGymListExercisesActivity.ListViewItem item) {
        if (value == 0) {
            itemRelativeLayoutExercisesClosed.setVisibility(View.INVISIBLE);
        } else if (value == 1) {
            if (item.typePlan.equals("Alongamentos")) {
                itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
                imageViewIfCompleted.setImageResource(R.drawable.exercise_start_ss);
                imageViewIfCompleted.setVisibility(View.INVISIBLE);
            } else {
                itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
                imageViewIfCompleted.setVisibility(View.VISIBLE);
                imageViewIfCompleted.setImageResource(R.drawable.exercise_start_ss);
            }
        } else if (value == 2) {
            itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setImageResource(R.drawable.exercise_not_completed_ss);
        } else if (value == 3) {
            itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setImageResource(R.drawable.exercise_completed_ss);
        }
    }

    /**
     * Shows the bitmap in a title-less dialog with the caption hidden. getView only attaches this
     * to images that exist.
     */
    public void zoomPic(VirtualGymListExercisesActivity.ListViewItem item) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);

        final ImageView imageViewZoom = (ImageView) dialog.findViewById(R.id.imageViewZoom);
        final TextView textViewZoom = (TextView) dialog.findViewById(R.id.textViewZoom);

        imageViewZoom.setVisibility(View.VISIBLE);
        textViewZoom.setVisibility(View.GONE);

        Bitmap bitmap = item.image;
        imageViewZoom.setImageBitmap(bitmap);

        dialog.show();
    }

    /**
     * Maps the plan type to a numeric code. An unknown type returns before any request is sent, so
     * the row keeps the state the caller already displayed until a later bind redraws it from the
     * item.
     */
    public void changeStateOfExercise(final VirtualGymListExercisesActivity.ListViewItem item, final Integer state) throws JSONException {
        JSONObject jsonInput = new JSONObject();
        final ExerciseAtivity listExec = (ExerciseAtivity) this.context;

        if (item.typePlan.equalsIgnoreCase("Musculacao"))
            jsonInput.put("type", 3);
        else if (item.typePlan.equalsIgnoreCase("TreinoFuncional"))
            jsonInput.put("type", 2);
        else if (item.typePlan.equalsIgnoreCase("CardioFitness"))
            jsonInput.put("type", 1);
        else if (item.typePlan.equalsIgnoreCase("Alongamentos"))
            jsonInput.put("type", 4);
        else
            return;

        jsonInput.put("state", state);
        jsonInput.put("sequencia", item.sequence);
        // item.subPlanoTreino must not be null; it supplies the exercise id here and receives the
        // finished flag on success.
        jsonInput.put("id_maqExercicio", item.subPlanoTreino.getIdExercicio());
        jsonInput.put("plano", String.valueOf(item.plano));
        jsonInput.put("idPlanoTreino", id_planoTreino);
        SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        jsonInput.put("numSocio", numSocio);
        // The staff number is read from preferences and falls back to an empty string when absent.
        jsonInput.put("numFuncionario", prefs.getString("numFuncionario", ""));
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // The request is asynchronous; the item and the host are changed only inside these
        // callbacks.
        RestClient.postJson(this.context, Constants.BASE_URL, "api.php?method=updateExerciseFinalizedState", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = "";
                try {
                    // If decoding failed, s stays empty, JSONObject then throws, and the catch
                    // below redraws the row.
                    s = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(s);
                    // The result comes as a string that must parse to an integer. A missing key or
                    // a non-numeric value throws and is treated like a refusal.
                    int res = Integer.parseInt(json.getString("successUpdateExerciseFinalizedState"));
                    // On success both the item and its sub-plan record take the new flag, so later
                    // binds keep it. The host then recounts, and the row already shows the new
                    // state.
                    if (res == 1) {
                        if (state == 1) {
                            item.finalizado = true;
                            item.subPlanoTreino.setFinalizado(true);
                        } else {
                            item.finalizado = false;
                            item.subPlanoTreino.setFinalizado(false);
                        }
                        listExec.updateFinalizados();
                    } else
                        notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure triggers a redraw from the unchanged item, which restores the
                // previous icon and tag.
                notifyDataSetChanged();
            }
        });
    }
}
