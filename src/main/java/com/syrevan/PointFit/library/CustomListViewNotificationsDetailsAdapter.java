/*
 * Binds each notification detail to a row of item_list_notification_details, showing a reformatted
 * date, the message and a sender label picked from whichever sender and recipient number fields
 * are not the text "null". Rows behave like an accordion: lastposition and lastview are shared by
 * every bound row and record the single row whose message is expanded. The click listener updates
 * them, and each getView call works out visibility again from them. A long click passes the item
 * to deleteMessage on the hosting VirtualGymNotificationDetails activity, so the Activity given to
 * the constructor must be that activity.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymNotificationDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter para a ListView DetailsNotifications
 */
public class CustomListViewNotificationsDetailsAdapter extends BaseAdapter {

    /**
     * Lista que guarda as notificações
     */
    List<VirtualGymNotificationDetails.NotificationDetails> items;
    /**
     * Inflater
     */
    LayoutInflater inflater;
    /**
     * Context
     */
    Context context;

    /**
     * Position of the row whose message is expanded; stays -1 until the first bind opens one.
     */
    public int lastposition;
    /**
     * Row view currently showing its message; when another row opens, the click listener hides the
     * message inside this view.
     */
    public View lastview;

    public CustomListViewNotificationsDetailsAdapter(Activity context,
                   List<VirtualGymNotificationDetails.NotificationDetails> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // -1 and null together mean nothing has been opened yet, which lets the first bind of the
        // last position open it.
        lastposition = -1;
        lastview = null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        VirtualGymNotificationDetails.NotificationDetails object = items.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        final VirtualGymNotificationDetails.NotificationDetails item = items.get(position);
        View vi = convertView;

        // Recycled views are reused, so both listeners are set again below on every bind and
        // capture this call's position and item.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_list_notification_details, null);
        }

        RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView view = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
        final TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
        TextView itemTextViewSubTitle = (TextView) vi.findViewById(R.id.itemTextViewSubTitle);
        final TextView itemTextViewMensagem = (TextView) vi.findViewById(R.id.itemTextViewMensagem);

        // The stored timestamp in the first pattern is reformatted into a long form: day, "de",
        // full month name, "de", year, then a dash and the hour and minute.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

        Date fdd = null;
        // If parsing fails, the subtitle is left untouched, so a recycled view still shows the
        // date of the row it last held.
        try {
            fdd = DATE_FORMAT.parse(item.data_registo);
            itemTextViewSubTitle.setText(DATE_FORMAT2.format(fdd));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        itemTextViewMensagem.setText(item.mensagem);

        // This preferences file holds the logged-in employee's number under "numFuncionario",
        // which is compared with the sender's number.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);

        // Absent numbers arrive as the literal text "null". For employee-to-employee and
        // employee-to-member messages, the title is me_label when the sender is the logged-in
        // employee and the sender's nickname otherwise. For member-to-employee messages it is the
        // member's name. If none of the three cases matches, the title is not set.
        if (!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) {

            if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                txtTitle.setText(R.string.me_label);
            } else {
                txtTitle.setText(item.nicknameRemetente);
            }

        } else if (!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")) {
            if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                txtTitle.setText(R.string.me_label);
            } else {
                txtTitle.setText(item.nicknameRemetente);
            }
        } else if (!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")) {
            txtTitle.setText(item.nomeSocioRemetente);
        }

        // A final copy of the row view, so the listener can compare it with lastview.
        final View aux = vi;

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mostra a mensagem escolhida e esconde a que estava aberta
                if(lastposition != position) {

                    // Clicking a row other than the open position toggles its message and hides
                    // the message in lastview. Example: with five rows, row 4 opens on the first
                    // bind; clicking row 2 gives 4 != 2, so row 2 turns VISIBLE with the
                    // animation, row 4's view is hidden, and lastposition becomes 2.
                    if(itemTextViewMensagem.getVisibility()==View.GONE){
                        itemTextViewMensagem.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
                        itemTextViewMensagem.startAnimation(animation);
                    }
                        else{
                        itemTextViewMensagem.setVisibility(View.GONE);
                    }

                    if (lastview != null && lastview != aux)
                        lastview.findViewById(R.id.itemTextViewMensagem).setVisibility(View.GONE);
                }

                // Also recorded when the open row itself is clicked; that click changes nothing
                // because lastposition already equals position.
                lastposition=position;
                lastview = aux;

            }
        });

        // On the first bind the newest message, at the last position, opens by default. After
        // that, a row stays open if it is at the open position, whichever view it is bound to.
        if (position == items.size()-1 && lastview == null ) {
            itemTextViewMensagem.setVisibility(View.VISIBLE);
            lastposition =position;
            lastview = vi;
        }else if(position==lastposition){
            itemTextViewMensagem.setVisibility(View.VISIBLE);
            lastview = vi;
        } else
            itemTextViewMensagem.setVisibility(View.GONE);


        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This cast only succeeds when the adapter was built with a
                // VirtualGymNotificationDetails activity.
                VirtualGymNotificationDetails activity = (VirtualGymNotificationDetails) context;

                // The confirmation text depends on whether the title shows me_label, which means
                // the logged-in user sent the message.
                if (txtTitle.getText().toString().equals(context.getString(R.string.me_label))) {
                    activity.deleteMessage(item,context.getString(R.string.notification_adapter_2));
                }else{
                    activity.deleteMessage(item,context.getString(R.string.notification_adapter_3));
                }

                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        // The row animation plays on every bind, so it also runs for rows that scroll back into
        // view.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        vi.startAnimation(animation);

        return vi;
    }
}
