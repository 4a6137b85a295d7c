/*
 * Runs a foreground countdown: callers set the static label, nomeExercicio and seconds, then start
 * the service, which runs a CountDownTimer ticking once a second. Each tick writes the remaining
 * seconds back into seconds, replaces the ongoing notification with id 101 and sends a local
 * broadcast with action TIME_INFO whose VALUE extra holds the count as text. When time runs out it
 * broadcasts STOPPED, shows a finished notification and vibrates, but the service keeps running
 * until the notification's stop action sends an intent with action STOP. canceledOnStart lets a
 * caller drop the STOPPED value from the next stop broadcast.
 */
package com.syrevan.PointFit.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.syrevan.PointFit.R;

import java.util.concurrent.TimeUnit;

public class CountdownTimerService extends Service {
    public static final String TIME_INFO = "time_info";
    public static String label;
    /**
     * Read as the starting length when the service starts and overwritten with the remaining whole
     * seconds on every tick, so a start without a fresh assignment resumes from the last count
     * instead of the original length.
     */
    public static int seconds;
    /**
     * When true, the next stop broadcast is sent without a VALUE extra; both the stop branch and
     * onDestroy reset it to false after sending.
     */
    public static Boolean canceledOnStart  = false;
    public static String idExercicio;
    public static String tipoPlanoTreino;
    public static String nomeExercicio;
    private static NotificationManager manager;
    private CounterClass timer;
    String NOTIFICATION_CHANNEL_ID = "Timer";
    String channelName = "Timer Service";
    NotificationChannel chan = null;
    String ACTION_STOP_SERVICE = "STOP";
    /**
     * Same string as ACTION_STOP_SERVICE, so an intent carrying it is handled by the stop branch.
     */
    String ACTION_PAUSE_SERVICE = "STOP";
    Intent stopSelf;
    PendingIntent pStopSelf;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the stop action the first broadcast follows canceledOnStart, which is then cleared;
        // stopSelf leads to onDestroy, which broadcasts again, and because the flag is already
        // false that second broadcast carries STOPPED.
        if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            final Intent timerInfoIntent = new Intent(TIME_INFO);
            if(!canceledOnStart) {
                timerInfoIntent.putExtra("VALUE", "STOPPED");
            }
            canceledOnStart = false;
            LocalBroadcastManager.getInstance(this).sendBroadcast(timerInfoIntent);
            stopSelf();
            // Relies on a timer already created by an earlier start of this instance. Execution
            // then returns without building a new timer.
            timer.cancel();
            return START_NOT_STICKY;
        }

        stopSelf = new Intent(this, CountdownTimerService.class);
        stopSelf.setAction(ACTION_STOP_SERVICE);
        // FLAG_CANCEL_CURRENT invalidates the pending intent built by any earlier start; onTick
        // and onFinish attach this field to every notification they post, so the stop button
        // always uses the newest one.
        pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancels a countdown still running from an earlier start so two timers do not tick and
        // broadcast at once.
        if (timer != null) {
            timer.cancel();
        }
        // The product is computed in int before widening, so seconds above 2147483 overflow; for
        // 90 it gives 90000 ms with a tick every 1000 ms.
        timer = new CounterClass(seconds*1000, 1000);
        timer.start();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert manager != null;
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        final Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_gcm_small)
                .setContentTitle(nomeExercicio)
                .setContentText(String.format(getString(R.string.CountdownTimerService_1),label,seconds))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2),
                        pStopSelf)
                 .build();

        // Notification id 101 is reused by onTick and onFinish, so each of their calls replaces
        // this notification rather than adding another.
        startForeground(101, notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Mirrors the stop branch's broadcast, so stopping through stopService rather than the
        // notification action still tells receivers the timer ended.
        timer.cancel();
        super.onDestroy();
        final Intent timerInfoIntent = new Intent(TIME_INFO);
        if(!canceledOnStart) {
            timerInfoIntent.putExtra("VALUE", "STOPPED");
        }
        canceledOnStart = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(timerInfoIntent);
    }

    public class CounterClass extends CountDownTimer
    {
        public CounterClass(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            long millis = millisUntilFinished;

            // toSeconds truncates, so 1999 ms left is sent as 1.
            String hms = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis));
            final Intent timerInfoIntent = new Intent(TIME_INFO);
            seconds = Integer.parseInt(hms);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_1),label,Integer.parseInt(hms)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2),
                            pStopSelf).build();

            startForeground(101, notification);

            // Receivers get the count as a decimal string and must parse it; STOPPED in the same
            // extra marks the end.
            timerInfoIntent.putExtra("VALUE", hms);
            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(timerInfoIntent);


        }

        @Override
        public void onFinish()
        {
            // Unlike the stop paths, this broadcast ignores canceledOnStart and always carries
            // STOPPED; the service is not stopped here, and the ongoing notification keeps its
            // stop action.
            final Intent timerInfoIntent = new Intent(TIME_INFO);
            timerInfoIntent.putExtra("VALUE", "STOPPED");
            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(timerInfoIntent);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_3),label))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2),
                            pStopSelf).build();
            startForeground(101, notification);

            // A one-second vibration signals the end; getSystemService can return null when no
            // vibrator service exists, hence the check.
            Vibrator vibe = (Vibrator) CountdownTimerService.this.getSystemService(Context.VIBRATOR_SERVICE);
            if(vibe != null) {
                vibe.vibrate(1000);
            }
        }
    }
}
