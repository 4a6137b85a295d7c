/*
 * Fills an expandable list of training classes: String headers are the groups, and each header
 * looks up its ListViewItemClasses rows in the child map. A child row shows the class title, the
 * instructor nickname, a level icon picked by code, the location with start and end time, an
 * instructor photo loaded through ImageLoaderImageProf, and a collapsible observations panel. Row
 * backgrounds come from a per-position color cache shared by all groups, built from adapter-level
 * counters that step an alpha value up and down. The adapter also remembers the last observations
 * panel tapped, so opening one collapses the one last opened in another row.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymListExercisesActivity;
import com.syrevan.PointFit.lazyImages.ImageLoaderImageProf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomExpandableListViewTrainingClassesAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    // child data in format of header title, child title
    private HashMap<String, List<VirtualGymListExercisesActivity.ListViewItemClasses>> _listDataChild;
    private RelativeLayout relativeLayoutBackground;
    /**
     * Maps a 1-based child position to the color string first built for it, so that position keeps
     * the same background across groups and rebinds.
     */
    private HashMap<Integer, String> arrayOfColor;
    /**
     * The alpha bounds and step are in percent. valueColor walks between startValueColor (90) and
     * endValueColor (50) in steps of sumValueColor (20), and isUp holds the direction. These
     * counters persist across rows and are never reset.
     */
    int endValueColor = 50;
    private boolean isUp = true;
    int startValueColor = 90;
    int valueColor = startValueColor;
    int sumValueColor = 20;
    ImageView fotoProfs;
    /**
     * Header layout and text view of the last row whose observations panel was tapped; both stay
     * null until the first tap.
     */
    View lastView;
    View lastViewObs;

    public ImageLoaderImageProf imageLoader;

    public CustomExpandableListViewTrainingClassesAdapter(Context context, List<String> listDataHeader,
                                                          HashMap<String, List<VirtualGymListExercisesActivity.ListViewItemClasses>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.arrayOfColor = new HashMap<Integer, String>();
        lastView = null;
        lastViewObs = null;
        // The loader is built on the application context, and its cache is cleared each time an
        // adapter is created, so photos are fetched afresh.
        imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
        imageLoader.clearCache();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final VirtualGymListExercisesActivity.ListViewItemClasses childText =
                (VirtualGymListExercisesActivity.ListViewItemClasses) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_child, null);
        }

        // The cache key is 1-based, and the first row in every group shares key 1 with the first
        // row of every other group.
        int positionValue = childPosition+1;

        TextView itemTextViewTitle = (TextView) convertView
                .findViewById(R.id.itemTextViewTitle);
        final ImageView view = (ImageView) convertView
                .findViewById(R.id.itemImageViewModalidade);
        TextView itemProfessor = (TextView) convertView.findViewById(R.id.itemProfessor);
        TextView itemTextViewData = (TextView) convertView
                .findViewById(R.id.itemTextViewData);
        ImageView imageExercise = (ImageView) convertView
                .findViewById(R.id.itemImageViewExercise);
        // This field is overwritten on every bind and is only used right away for the photo
        // request below.
        fotoProfs = (ImageView) convertView
                .findViewById(R.id.fotoProf);
        final ImageView itemImageViewInfo = (ImageView) convertView
                .findViewById(R.id.itemImageViewInfo);
        // The info icon is always hidden in this adapter.
        itemImageViewInfo.setVisibility(View.GONE);

        final LinearLayout txtObservacoesLL = (LinearLayout) convertView
                .findViewById(R.id.itemObservacoesLL);

        final ImageView itemTextViewObservacoesIV = (ImageView) convertView
                .findViewById(R.id.itemTextViewObservacoesIV);

        final TextView itemTextViewObservacoesLabel = (TextView) convertView
                .findViewById(R.id.itemTextViewObservacoesLabel);

        final TextView txtObservacoes = (TextView) convertView
                .findViewById(R.id.itemTextViewObservacoes);

        RelativeLayout relativeLayoutBackground = ((RelativeLayout)convertView.findViewById(R.id.relativeLayoutBackground));

        // Each new row position gets a background alpha stepping up and down between the start and end values
        if (!arrayOfColor.containsKey(positionValue)) {
            // The direction flips only when valueColor sits exactly on a bound, and position 1
            // never changes the value. When positions are first seen in the order 1 to 6 they get
            // 90, 70, 50, 70, 90, 70: at 90 isUp turns false, at 50 it turns true. Because the
            // state is shared, the sequence follows the order in which positions are first
            // rendered.
            if (valueColor == startValueColor) {
                isUp = false;
            } else if (valueColor == endValueColor) {
                isUp = true;
            }

            if (isUp && positionValue != 1) {
                valueColor = valueColor + sumValueColor;
            } else if (!isUp && positionValue != 1) {
                valueColor = valueColor - sumValueColor;
            }

            // Converts the percent to a 0–255 alpha: 90 gives 229.5, rounded to 230 (hex e6); 70
            // gives 178.5, rounded to 179 (b3); 50 gives 127.5, rounded to 128 (80). Since the
            // value never drops below 128, the hex part is always two digits.
            float floatColor = (float) (( (double) valueColor / (double) 100) * 255);
            int decimalColor = Math.round(floatColor);
            String hexaColor = Integer.toHexString(decimalColor);

            String colorStr = this._context.getResources().getString(R.string.gymColor);

            String hexaColorParse = "#" + hexaColor + colorStr;

            // The string is uppercased before it is parsed and cached; Color.parseColor throws
            // IllegalArgumentException if the combined string is not a valid color.
            hexaColorParse = hexaColorParse.toUpperCase();
            relativeLayoutBackground.setBackgroundColor(Color.parseColor(hexaColorParse));
            arrayOfColor.put(positionValue, hexaColorParse);
        } else {
            // Reusing the cached string keeps the position's first color and leaves the counters
            // untouched.
            String value = arrayOfColor.get(positionValue);
            relativeLayoutBackground.setBackgroundColor(Color.parseColor(value));
        }

        itemTextViewTitle.setText(childText.descricaoAula);

        itemProfessor.setText(String.format(this._context.getString(R.string.training_classes_adapter_1), childText.nickname));

        // Looks the drawable up by name: "level_" plus the lowercased code, so code "B" gives
        // level_b. getIdentifier returns 0 when no drawable has that name.
        int resID2 = this._context.getResources()
                .getIdentifier("level_" + (childText.code.toLowerCase()),
                        "drawable", this._context.getPackageName());

        imageExercise.setImageResource(resID2);

        Date horaInicioAula = null;
        SimpleDateFormat DATE_FORMAT_COMPLETE_HOUR = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm");

        // If hora does not match HH:mm:ss, horaInicioAula stays null and the row shows only the
        // location.
        try {
            horaInicioAula = DATE_FORMAT_COMPLETE_HOUR.parse(childText.hora);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(horaInicioAula!=null) {
            Calendar cal0 = Calendar.getInstance();
            cal0.setTime(horaInicioAula);
            // The end time is the start plus duracao minutes, so hora "09:30:00" with duracao "45"
            // shows "09:30 - 10:15", and "23:30:00" with "45" wraps to "23:30 - 00:15". A
            // non-numeric duracao throws NumberFormatException.
            cal0.add(Calendar.MINUTE, Integer.parseInt(childText.duracao));

            Date horaFimAula = cal0.getTime();

            String aux = childText.localAtividade +" | "+ DATE_FORMAT_HOUR_MINUTS.format(horaInicioAula) + " - " + DATE_FORMAT_HOUR_MINUTS.format(horaFimAula);
            itemTextViewData.setText(aux);
        }else {
            String aux = childText.localAtividade;
            itemTextViewData.setText(aux);
        }

        // parseInt drops leading zeros from numFuncionario, so "0042" requests 42.jpg; a
        // non-numeric value throws NumberFormatException.
        String imageUrl = "https://media.example/images/users/employees/" + Integer.parseInt(childText.numFuncionario) + ".jpg";
        imageLoader.DisplayImage(imageUrl, fotoProfs);

        // Empty observations hide the whole panel. Non-empty ones show the header, while the reset
        // below keeps the text itself collapsed.
        if(childText.observacoes.equals("")){
            txtObservacoesLL.setVisibility(View.GONE);
            txtObservacoes.setVisibility(View.GONE);
        }else{
            txtObservacoesLL.setVisibility(View.VISIBLE);
            txtObservacoes.setText(childText.observacoes);
        }

        // Every bind resets the panel to collapsed, so a recycled view never keeps the expanded
        // state of the row it last held.
        itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_2);
        itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        txtObservacoes.setVisibility(View.GONE);

        txtObservacoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the label: if it contains the training_classes_adapter_3
                // string, the panel expands with label 4 and an up arrow; otherwise it collapses
                // back to label 2 and a down arrow.
                if (itemTextViewObservacoesLabel.getText().toString().contains(_context.getString(R.string.training_classes_adapter_3))) {
                    itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_4);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    txtObservacoes.setVisibility(View.VISIBLE);
                } else {
                    itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_2);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    txtObservacoes.setVisibility(View.GONE);
                }

                // Collapses the panel tapped before when it belongs to another view. lastViewObs
                // is always set together with lastView, so it is non-null here. Tapping the same
                // row twice just toggles that row.
                if (lastView != null) {
                    if (lastView != txtObservacoesLL) {
                        lastViewObs.setVisibility(View.GONE);

                        ((TextView) lastView.findViewById(R.id.itemTextViewObservacoesLabel)).setText(R.string.training_classes_adapter_2);
                        ((ImageView) lastView.findViewById(R.id.itemTextViewObservacoesIV)).setImageResource(R.drawable.icon_arrow_down);
                    }
                }

                lastView = txtObservacoesLL;
                lastViewObs = txtObservacoes;
            }
        });

        return convertView;
    }

    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);

        final ImageView imageViewUp = (ImageView) convertView
                .findViewById(R.id.imageViewUp);

        final ImageView imageViewDown = (ImageView) convertView
                .findViewById(R.id.imageViewDown);

        final LinearLayout linearLayoutMarginTopGroup = (LinearLayout) convertView
                .findViewById(R.id.linearLayoutMarginTopGroup);

        // The spacer above the header is hidden only for the first group.
        if(groupPosition==0){
            linearLayoutMarginTopGroup.setVisibility(View.GONE);
        }else if(groupPosition>=1){
            linearLayoutMarginTopGroup.setVisibility(View.VISIBLE);
        }

        // The up arrow shows while the group is expanded and the down arrow while it is collapsed.
        if(isExpanded)
        {
            imageViewUp.setVisibility(View.VISIBLE);
            imageViewDown.setVisibility(View.GONE);
        }
        else
        {
            imageViewUp.setVisibility(View.GONE);
            imageViewDown.setVisibility(View.VISIBLE);
        }

        lblListHeader.setText(headerTitle.toUpperCase());

        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not stay stable when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
