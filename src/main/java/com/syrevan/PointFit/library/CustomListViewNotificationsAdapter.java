package com.syrevan.PointFit.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.PointFit.MainActivity;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymListNotificationsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter para a ListView Notificações
 *
 */
public class CustomListViewNotificationsAdapter extends BaseAdapter {

    /** Lista que guarda as notificações */
    List<VirtualGymListNotificationsActivity.Notification> items;
    /** Inflater */
    LayoutInflater inflater;
    /** Context */
    Context context;

    private int lastPosition = -1;


    /**
     * Adapter for the conversation list; the context must be the hosting MainActivity, because the
     * click handlers cast it to reach the fragment shown in R.id.container.
     */
    public CustomListViewNotificationsAdapter(Activity context,
                                              List<VirtualGymListNotificationsActivity.Notification> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VirtualGymListNotificationsActivity.Notification item = items.get(position);

        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_list_notification, null);
        }

        RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView view = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
        final TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
        final TextView itemTextViewAssunto = (TextView) vi.findViewById(R.id.itemTextViewAssunto);
        TextView itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);

        // Missing fields arrive as the literal text "null", not as Java null, so every field check
        // compares against that string.
        if (item.fk_idFuncionarioMensagensAssunto.equals("null")) {
            itemTextViewAssunto.setText(R.string.no_subject_label);
        }else{
            itemTextViewAssunto.setText(item.assunto);
        }

        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

        Date fdd = null;
        try {
            // data_registo must match "yyyy-MM-dd HH:mm:ss"; on a parse failure the date text is
            // left unchanged, so a recycled row keeps the previous item's date.
            fdd = DATE_FORMAT.parse(item.data_registo);

            itemTextViewData.setText(DATE_FORMAT2.format(fdd));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);

        // The title depends on who sent and received: staff to staff, staff to member, or member
        // to staff; any other combination leaves the title as it was.
        if (!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) {
            if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                // countMensagens is compared as text: only "0" and "1" give a bare name, so "2"
                // shows something like "Nome (2)".
                if (!item.countMensagens.equals("0") && !item.countMensagens.equals("1")) {
                    txtTitle.setText(String.format(context.getString(R.string.notification_adapter_1), item.countMensagens));
                } else {
                    txtTitle.setText(R.string.me_label);
                }
            } else {
                if (!item.countMensagens.equals("0") && !item.countMensagens.equals("1")) {
                    txtTitle.setText(item.nicknameRemetente + " (" + item.countMensagens + ")");
                } else {
                    txtTitle.setText(item.nicknameRemetente);
                }
            }
        } else if (!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")) {
            if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                if (!item.countMensagens.equals("0") && !item.countMensagens.equals("1")) {
                    txtTitle.setText(String.format(context.getString(R.string.notification_adapter_1), item.countMensagens));
                } else {
                    txtTitle.setText(R.string.me_label);
                }
            }
        } else if (!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")) {
            if (!item.countMensagens.equals("0") && !item.countMensagens.equals("1")) {
                txtTitle.setText(item.nomeSocioRemetente + " (" + item.countMensagens + ")");
            } else {
                txtTitle.setText(item.nomeSocioRemetente);
            }
        }

        // Destaca as conversas recebidas ainda não lidas
        if (!item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))
                && item.statusLeitura.equals("0")) {
            // A light grey at alpha 64 of 255, roughly a quarter opaque.
            vi.setBackgroundColor(Color.argb(64, 184, 184, 184));
            txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
            itemTextViewAssunto.setTypeface(Typeface.DEFAULT_BOLD);
        }else{
            vi.setBackgroundColor(Color.TRANSPARENT);
            txtTitle.setTypeface(Typeface.DEFAULT);
            itemTextViewAssunto.setTypeface(Typeface.DEFAULT);
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity) context)
                        .getSupportFragmentManager().findFragmentById(R.id.container);

                fragment.startDetailsActivity(item);
            }
        });

        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity) context)
                        .getSupportFragmentManager().findFragmentById(R.id.container);

                fragment.deleteConversation(item);
                // Returning false leaves the event unconsumed, so the normal click may also fire
                // after the long press.
                return false;
            }
        });


        // The animation runs every time a row is bound, including while the list scrolls.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        vi.startAnimation(animation);
        lastPosition = position;

        return vi;
    }
}
