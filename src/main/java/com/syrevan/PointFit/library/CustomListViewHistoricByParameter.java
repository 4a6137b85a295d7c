/*
 * Lists a parameter's registered values as rows, each showing the value with its unit and a short
 * day-month date. Rows are tinted with an alpha that walks between 90% and 50%. Each row's color
 * is computed once per position and cached in arrayOfColor, so rebinding keeps the same shade. The
 * edit and delete icons open dialogs that pass the record's idRegisto back to the hosting
 * VirtualGymInsertDataActivity, which performs the update or deletion.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymInsertDataActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomListViewHistoricByParameter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<VirtualGymInsertDataActivity.ListViewItem> items;
    List<VirtualGymInsertDataActivity.ListViewItem> arraylist;
    /**
     * These view fields are overwritten on every getView call and point at the last bound row. The
     * click listeners capture item, not these fields.
     */
    private TextView textViewDateOfRegist;
    private TextView textViewValueOfRegist;
    private ImageView imageViewEditRegist;
    private ImageView imageViewDeleteRegist;
    /**
     * Direction of the opacity walk. Together with valueColor it carries state from one newly
     * colored position to the next, so the shade a position gets depends on the order positions
     * are first drawn.
     */
    private boolean isUp = true;
    /**
     * Opacity percentages: the walk moves by sumValueColor between startValueColor and
     * endValueColor.
     */
    int startValueColor = 90;
    int endValueColor = 50;
    int valueColor = startValueColor;
    int sumValueColor = 20;
    private HashMap<Integer, String> arrayOfColor;


    public CustomListViewHistoricByParameter(Activity context, List<VirtualGymInsertDataActivity.ListViewItem> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.arraylist = new ArrayList<VirtualGymInsertDataActivity.ListViewItem>();
        arraylist.addAll(items);
        this.arrayOfColor = new HashMap<Integer, String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem always returns null and getItemId returns 0; rows are reached only through
        // items.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final VirtualGymInsertDataActivity.ListViewItem item = items.get(position);

        // Only used to pick the right row color
        final int positionValue = position + 1;

        View vi = convertView;

        // convertView is reused when given, so the lookups below must run on every call, not just
        // after inflation.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_list_historic_by_parameter, null);
        }
        textViewDateOfRegist = (TextView) vi.findViewById(R.id.textViewDateOfRegist);
        textViewValueOfRegist = (TextView) vi.findViewById(R.id.textViewValueOfRegist);
        imageViewEditRegist = (ImageView) vi.findViewById(R.id.imageViewEditRegist);
        imageViewDeleteRegist = (ImageView) vi.findViewById(R.id.imageViewDeleteRegist);

        textViewValueOfRegist.setText(item.valorRegisto + " " + item.unidadeRegisto);

        // Worked sequence when rows are first drawn in order: position 1 keeps 90 (only the
        // direction flips to down), 2 gets 70, and 3 gets 50. Position 4 flips up to 70, 5 gets
        // 90, and 6 flips down to 70, giving 90, 70, 50, 70, 90, 70 and so on.
        if (!arrayOfColor.containsKey(positionValue)) {
            // Aqui decide se a opacidade vai estar num crescendo ou decrescendo
            if (valueColor == startValueColor) {
                isUp = false;
            } else if (valueColor == endValueColor) {
                isUp = true;
            }

            // Aqui altera a opacidade a cada elemento do array
            if (isUp && positionValue != 1) {
                valueColor = valueColor + sumValueColor;
            } else if (isUp == false && positionValue != 1) {
                valueColor = valueColor - sumValueColor;
            }

            //Obtencao do decimal para substituir no codigo da cor do gym
            float floatColor = (float) ((valueColor / 100.0) * 255.0);

            // find the closest integer for floatColor: int
            int decimalColor = Math.round(floatColor);
            String hexaColor = Integer.toHexString(decimalColor);


            //Obtencao da cor do gym
            String colorStr = context.getResources().getString(R.string.gymColor);

            //Substituicao da opacidade no codigo da cor do gym
            String hexaColorParse = "#" + hexaColor + colorStr;
            hexaColorParse = hexaColorParse.toUpperCase();

            vi.setBackgroundColor(Color.parseColor(hexaColorParse));
            // Caching the final string by position makes later bindings of that position skip the
            // walk, leaving valueColor and isUp untouched.
            arrayOfColor.put(positionValue, hexaColorParse);
        } else {
            vi.setBackgroundColor(Color.parseColor(arrayOfColor.get(positionValue)));
        }

        //Formatação da data
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("dd MMM");
        String inputDateStr = item.dataRegisto;
        Date date = null;
        try {
            date = inputFormat.parse(inputDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String outputDateStr = outputFormat.format(date);
        textViewDateOfRegist.setText(outputDateStr);


        imageViewEditRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.historic_by_parameter_adapter_1);
                alertDialog.setMessage(R.string.historic_by_parameter_adapter_2);

                // The input starts with the current value and accepts signed decimal numbers.
                final EditText input = new EditText(context);
                input.setText(item.valorRegisto);
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                alertDialog.setView(input);


                alertDialog.setPositiveButton(R.string.update_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty value shows an error toast and changes nothing.
                                // Otherwise the new value is echoed in a toast and passed with
                                // idRegisto to updatRegisteredData, but only when the context is a
                                // VirtualGymInsertDataActivity.
                                String password = input.getText().toString();
                                if(password.equals("")){
                                    Toast.makeText(context, R.string.historic_by_parameter_adapter_3, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(context, input.getText().toString(), Toast.LENGTH_LONG).show();
                                    if (context instanceof VirtualGymInsertDataActivity) {
                                        ((VirtualGymInsertDataActivity) context).updatRegisteredData(item.idRegisto, password);
                                    }
                                }
                            }
                        });

                // Setting Negative "NO" Button
                alertDialog.setNegativeButton(R.string.cancel_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();

            }
        });

        imageViewDeleteRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.historic_by_parameter_4);
                alertDialog.setMessage(R.string.historic_by_parameter_5);

                alertDialog.setPositiveButton(R.string.historic_by_parameter_6,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is delegated to the activity by record id; with any
                                // other context type, confirming does nothing.
                                if (context instanceof VirtualGymInsertDataActivity) {
                                    ((VirtualGymInsertDataActivity) context).deleteRegisteredData(item.idRegisto);
                                }
                            }
                        });

                alertDialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            }
        });


        return vi;
    }
}
