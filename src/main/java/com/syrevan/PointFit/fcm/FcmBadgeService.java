/*
 * Posts the app's counter notification, whose number a launcher can show as an icon badge. Tapping
 * it opens the login activity with a messageToRead extra of "-1". showBadge looks up the
 * notification service, creates the badge channel on Android O and later, builds the notification
 * with the count and posts it.
 */
package com.syrevan.PointFit.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymLoginActivity;

public class FcmBadgeService {
    /**
     * Expects number to be one less than the count to display; FcmMessageService and
     * HMSMessageService both pass their badge value minus one.
     */
    public static void showBadge(Context context, Integer number) {
        String CHANNEL_ID = "my_channel_02";
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent emptyIntent = new Intent(context, VirtualGymLoginActivity.class);
        emptyIntent.putExtra("messageToRead", "-1");
        emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);



        // Unlike the message channel, this channel shows badges and keeps lights and vibration
        // off, so counter updates neither light nor vibrate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notificações Clube 2";
            String Description = "Notificações Clube 2";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            mChannel.setDescription(Description);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        Bitmap icon1 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.logo_gym);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
        mBuilder.setLargeIcon(icon1);


        // With a fixed id, each call replaces the previous counter notification instead of adding
        // another.
        int NOTIFICATION_ID = 1;


        // Adds back the one the caller took off: a payload badge of 5 arrives as 4, the text is
        // formatted with 5, and setNumber below gets 4.
        mBuilder.setContentText(String.format(context.getString(R.string.FcmBadgeService_1), number+1));


        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so the extras of any earlier
        // counter intent are overwritten. It is 2, not 1: a type 0 message's block action takes 1
        // with the same login screen, and would get the counter's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                2,
                emptyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setNumber(number);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
