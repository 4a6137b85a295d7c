/*
 * Handles Huawei push data messages the same way FcmMessageService handles Firebase ones, and
 * shares its notification channel and its counter notification through FcmBadgeService.
 * onMessageReceived first parses the payload, which arrives as a JSON string, into a string map
 * and drops the message if the JSON is invalid. From there it decodes Title and Message, picks
 * title, text and tap target by the numeric Type, and posts the notification. When a badge value
 * is present it also requests a counter notification. Type 0 notifications get a block action next
 * to their open intent.
 */
package com.syrevan.PointFit.hms;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LifecycleObserver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.syrevan.PointFit.MainActivity;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymLoginActivity;
import com.syrevan.PointFit.fcm.FcmBadgeService;
import com.syrevan.PointFit.library.LayoutUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HMSMessageService extends HmsMessageService implements LifecycleObserver {

    private static final String TAG = "FCM";
    /**
     * Fetched again for each message; nothing in it is carried between calls.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Lets the HmsMessageService base class handle the message first; everything after works
        // on the same payload.
        super.onMessageReceived(remoteMessage);


        Log.d("TESTE2", "onMessageReceived");
        Log.d("TESTE2", "var -> " + remoteMessage.getData());

        // The HMS data payload is a JSON string; if it does not parse, the method returns before
        // any notification is built.
        JSONObject dataAux = null;
        try {
            dataAux = new JSONObject(remoteMessage.getData());
        } catch (JSONException e) {

            return;
        }

        // A fresh HashMap holds every top-level key as text so the rest of the method can read and
        // overwrite entries. getString turns non-string values into their text form, and a key it
        // throws on is simply left out.
        final Map<String, String> data = new HashMap<>();
        Iterator<String> keysItr = dataAux.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            try {
                data.put(key, dataAux.getString(key));
            } catch (JSONException e) {
            }
        }

        for (String key : data.keySet()) {

            Log.d("TESTE2", "key -> " + key);
            Log.d("TESTE2", "data -> " + data.get(key));

        }


        // Decoding rewrites the map entries before any other read, so titles, texts, styles and
        // extras below all use the converted strings.
        if(data.containsKey("Title")){
            data.put("Title", LayoutUtilities.decodeFromNonLossyAscii(data.get("Title")));
        }

        if(data.containsKey("Message")){
            data.put("Message", LayoutUtilities.decodeFromNonLossyAscii(data.get("Message")));
        }


        if(data != null){

            for (String key: data.keySet())
            {
                Log.i(TAG, key + ": " + data.get(key));
            }
            Log.i(TAG, "Message ID: " + remoteMessage.getMessageId());



            // The mask keeps the low 28 bits of the current millisecond clock. For example, low
            // bits of 0x1234567 give the id 19088743; the same number is the request code of this
            // notification's tap intent.
            Integer NOTIFICATION_ID = (int) (System.currentTimeMillis() & 0xfffffff);



            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.logo_gym);


            // Same id and settings as the Firebase service's channel, so both push sources share
            // one user-visible channel with lights, vibration and no badge.
            String CHANNEL_ID = "my_channel_01";

            // From Android O the channel must exist before posting. Creating it again with the
            // same id keeps any importance, light or vibration settings the user has changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Notificações Clube";
                String Description = "Notificações Clube";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                mChannel.setDescription(Description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannel);
            }


            // The channel id passed here is ignored below Android O, where the builder's own
            // settings apply.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID);
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
            mBuilder.setLargeIcon(icon1);


            Intent emptyIntent;

            // Type must parse as an integer, or parseInt throws and nothing is posted. Type 1
            // opens Url through ACTION_VIEW and uses the message, title and Professor for the
            // expanded text.
            if(Integer.parseInt(data.get("Type")) == 1){
                emptyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("Url")));
                mBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_1),"PointFit"));
                mBuilder.setContentText(data.get("Message"))
                        .setStyle(new NotificationCompat.BigTextStyle().
                                bigText(data.get("Message"))
                                .setBigContentTitle(data.get("Title"))
                                .setSummaryText(String.format(getString(R.string.FcmMessageService_2),data.get("Professor"))));
            }else{
                // This text stays for type 0, 2 and unknown types such as 6; types 3, 4, 5 and 7
                // replace it with their own formatted string.
                mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_3),data.get("Professor")));

                if(Integer.parseInt(data.get("Type")) == 2){
                    mBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_4),"PointFit"));

                }else if(Integer.parseInt(data.get("Type")) == 3){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_5),data.get("Professor")));

                }
                else if(Integer.parseInt(data.get("Type")) == 4){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_6),data.get("Professor")));
                }else if(Integer.parseInt(data.get("Type")) == 5){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_7),data.get("Professor")));
                }else if(Integer.parseInt(data.get("Type")) == 7){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_8),data.get("Professor")));
                }else{
                    mBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_9),"PointFit"));
                }
                // Login is the fallback target, kept unless the check below finds the app in
                // front.
                emptyIntent = new Intent(this, VirtualGymLoginActivity.class);
                if(data.containsKey("IdFuncionariosMensagens") || Integer.parseInt(data.get("Type")) == 7) { // se a app estiver aberta, abre o MainActivity

                    // If the top activity's class name contains neither VirtualGymLoginActivity
                    // nor Launcher, the app is treated as open and MainActivity is targeted. Any
                    // exception, including get(0) on an empty task list, leaves the login intent.
                    try{
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
                        String nameTogo = componentInfo.getClassName();
                        if(!nameTogo.contains("VirtualGymLoginActivity") && !nameTogo.contains("Launcher")) { // aberto, deve abrir o mainactivity
                            emptyIntent = new Intent(this, MainActivity.class);
                        }
                    }catch (Exception e){

                    }

                    // Type 7 sends the openPreReserve marker with inicio, duracao and
                    // messageDialog; other types get here only with IdFuncionariosMensagens,
                    // passed on as messageToRead.
                    if(Integer.parseInt(data.get("Type")) == 7) { // pré-reserva

                        emptyIntent.putExtra("openPreReserve", "");
                        emptyIntent.putExtra("inicio", data.get("inicio"));
                        emptyIntent.putExtra("duracao", data.get("duracao"));
                        emptyIntent.putExtra("messageDialog", data.get("messageDialog"));

                    }else{ // outro tipo

                        emptyIntent.putExtra("messageToRead", data.get("IdFuncionariosMensagens"));
                    }


                }else{
                    // Messages with no id and not type 7 open the login activity with the title,
                    // sender and text under Title, From and Mensagem.
                    emptyIntent.putExtra("Title", data.get("Title"));
                    emptyIntent.putExtra("From", data.get("Professor"));
                    emptyIntent.putExtra("Mensagem", data.get("Message"));
                }
                // Overrides any style set above with the message, title and a Professor summary
                // for the expanded view; the collapsed title and text stay as chosen per type.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().
                        bigText(data.get("Message"))
                        .setBigContentTitle(data.get("Title"))
                        .setSummaryText(String.format(getString(R.string.FcmMessageService_10),data.get("Professor"))));
            }

            // An activity already running as the target receives this intent through onNewIntent
            // instead of a new copy, and activities above it are closed.
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);


            // Type 0 uses its own open and block intents. With no running task the app counts as
            // closed, so both go to the login screen.
            if(Integer.parseInt(data.get("Type")) == 0){ // type zero tem uma notificação especial com ação de bloquear


                Intent emptyIntentFechar = null;
                Intent emptyIntentAbrir = null;
                try{
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    ComponentName componentInfo = am.getRunningTasks(1).isEmpty() ? new ComponentName(this, VirtualGymLoginActivity.class) : am.getRunningTasks(1).get(0).topActivity;
                    String nameTogo = componentInfo.getClassName();
                    // App in front: open and block both target MainActivity. Open carries
                    // messageToReadType0 "1" plus profNot, messageNot and titleNot; block carries
                    // only messageToReadType0 "2".
                    if(!nameTogo.contains("VirtualGymLoginActivity") && !nameTogo.contains("Launcher")) { //  está aberto
                        emptyIntentFechar = new Intent(this, MainActivity.class);
                        emptyIntentFechar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);


                        emptyIntentAbrir = new Intent(this, MainActivity.class);
                        emptyIntentAbrir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        emptyIntentAbrir.putExtra("messageToReadType0", "1");
                        emptyIntentAbrir.putExtra("profNot", data.get("Professor"));
                        emptyIntentAbrir.putExtra("messageNot", data.get("Message"));
                        emptyIntentAbrir.putExtra("titleNot", data.get("Title"));


                        emptyIntentFechar.putExtra("messageToReadType0", "2");

                    }else{
                        emptyIntentFechar = new Intent(this, VirtualGymLoginActivity.class);
                        emptyIntentFechar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);


                        emptyIntentAbrir = new Intent(this, VirtualGymLoginActivity.class);
                        emptyIntentAbrir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        emptyIntentAbrir.putExtra("messageToReadType0", "1");
                        emptyIntentAbrir.putExtra("profNot", data.get("Professor"));
                        emptyIntentAbrir.putExtra("messageNot", data.get("Message"));
                        emptyIntentAbrir.putExtra("titleNot", data.get("Title"));


                        emptyIntentFechar.putExtra("messageToReadType0", "2");
                    }
                }catch (Exception e){

                }



                // Every type 0 block intent has the same extras, so sharing request code 1 with
                // FLAG_UPDATE_CURRENT gives each notification an equivalent action.
                PendingIntent contentIntentFechar = PendingIntent.getActivity(
                        this,
                        1,
                        emptyIntentFechar,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                mBuilder.addAction(R.drawable.icon_not_fechar,"Bloquear Notificação", contentIntentFechar);
                // The priority matters only below Android O; on newer versions the channel
                // importance governs.
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                // FLAG_CANCEL_CURRENT with the per-message id gives each notification a fresh
                // PendingIntent holding its own text. Only an earlier one with a coinciding id and
                // equal intent would be cancelled, and its tap would then do nothing.
                PendingIntent contentIntentAbrir =  PendingIntent.getActivity(
                        this,
                        NOTIFICATION_ID,
                        emptyIntentAbrir,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

                mBuilder.setContentIntent(contentIntentAbrir);



            }else{
                // A separate request code per notification keeps its extras from overwriting those
                // of earlier notifications aimed at the same activity.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        this,
                        NOTIFICATION_ID,
                        emptyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                mBuilder.setContentIntent(contentIntent);
            }



            // Posting under the time-based id makes successive messages stack instead of replacing
            // each other.
            mNotificationManager.notify(
                    NOTIFICATION_ID,
                    mBuilder.build()
            );



            // The badge value is parsed after the message is already posted and is passed minus
            // one. For a badge of 3, the counter text shows 3 and its number is 2.
            if(data.containsKey("badge")){ // notificação com o contador

                FcmBadgeService.showBadge(getApplicationContext(),  Integer.parseInt(data.get("badge")) - 1);

            }


        }


    }

}
