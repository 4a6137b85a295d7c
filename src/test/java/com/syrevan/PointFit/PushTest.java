/*
 * Hands data messages to the Firebase and HMS services and checks the notifications they post and
 * the screens their taps open. push turns key and value pairs into a data map, clears earlier
 * notifications and returns the one posted on my_channel_01, while a badge count, when sent, is
 * posted on my_channel_02. tap sends a notification's PendingIntent and returns the activity
 * started from the application. topActivity sets the running task that the services read, which
 * decides whether a tap goes to the open hub or to the login screen.
 */
package com.syrevan.PointFit;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.syrevan.PointFit.fcm.FcmMessageService;
import com.syrevan.PointFit.hms.HMSMessageService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every posted notification, which posted reads.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void standIn() throws Exception {
        // Called for its effect alone; these tests read notifications and started screens, not the
        // store.
        App.backend();
    }

    /** Hands a data message to the service as its push host does (HMS: the data as a JSON string); returns its notification. */
    private Notification push(boolean hms, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Keys and values alternate, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Clearing first makes posted find this message's notification and not one left by an
        // earlier push.
        notifications.cancelAll();
        // The HMS message carries its data as one JSON string, while the Firebase builder takes
        // the map directly.
        if (hms) Robolectric.setupService(HMSMessageService.class).onMessageReceived(new com.huawei.hms.push.RemoteMessage("m1", new JSONObject(data).toString()));
        else Robolectric.setupService(FcmMessageService.class).onMessageReceived(new RemoteMessage.Builder("pointfit@fcm.googleapis.com").setData(data).build());
        // Null when the service posted nothing on that channel.
        return posted("my_channel_01");
    }

    private Notification posted(String channel) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) if (channel.equals(n.getChannelId())) return n;
        return null;
    }

    /** Taps the notification (or its action) and returns the Intent of the screen it starts. */
    private Intent tap(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        // The PendingIntent starts its screen from the application context, so the start is
        // recorded on the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The device's running task, whose top activity tells the services whether the app is open. */
    private void topActivity(Class<?> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        // A single task whose top activity is the given screen.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of failing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void eachTypeShowsItsTitleAndTextAndTheBadgeItsCountOnFirebaseAndHms() {
        // Per type: the expected title and text. Types 0, 2 and 6 ignore Title and use a fixed
        // title, type 1 shows Message as its text, and types 3, 4, 5 and 7 show Title with a text
        // naming the sender.
        String[][] expected = {
                {"0", "PointFit: nova notificação", "Tens uma nova mensagem de Rui"},
                {"1", "PointFit: nova ligação", "Olá, até amanhã"},
                {"2", "PointFit: nova mensagem", "Tens uma nova mensagem de Rui"},
                {"3", "Aula às 9h", "Nova mensagem de Rui"},
                {"4", "Aula às 9h", "Novo aviso de Rui"},
                {"5", "Aula às 9h", "Novo alerta de Rui"},
                {"6", "PointFit: nova notificação", "Tens uma nova mensagem de Rui"},
                {"7", "Aula às 9h", "Nova pré-reserva de Rui"}};
        for (boolean hms : new boolean[]{false, true}) {
            for (String[] type : expected) {
                // Title and Message carry the escape sequences as text, which must come out as
                // accented letters.
                Notification n = push(hms, "Type", type[0], "Title", "Aula \\u00e0s 9h", "Message", "Ol\\u00e1, at\\u00e9 amanh\\u00e3",
                        "Professor", "Rui", "Url", "https://pointfit.example/aula", "IdFuncionariosMensagens", "905", "badge", hms ? "3" : "5");
                assertEquals(type[0], type[1], text(n, EXTRA_TITLE));
                assertEquals(type[0], type[2], text(n, EXTRA_TEXT));
            }
            // The badge notification from the last message of the loop: badge 5 gives number 4 and
            // badge 3 gives 2, one less than sent.
            Notification badge = posted("my_channel_02");
            assertEquals("Tens " + (hms ? 3 : 5) + " mensagens por ler", text(badge, EXTRA_TEXT));
            assertEquals(hms ? 2 : 4, badge.number);
        }
    }

    @Test
    public void tapOpensTheLinkOfTypeOneAndTheConversationInTheOpenHub() throws Exception {
        // Type 1 opens its Url in an outside view intent.
        Intent link = tap(push(false, "Type", "1", "Message", "Novo hor\\u00e1rio", "Professor", "Rui", "Url", "https://pointfit.example/horario").contentIntent);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://pointfit.example/horario", link.getDataString());

        SignInTest.signIn("ana", "ana123");
        ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class).setup();
        // With the hub on top, taps target the running hub instead of the login.
        topActivity(MainActivity.class);
        for (boolean hms : new boolean[]{false, true}) {
            String id = hms ? "906" : "905";
            Intent open = tap(push(hms, "Type", "3", "Title", "Plano", "Professor", "Rui", "IdFuncionariosMensagens", id).contentIntent);
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            hub.newIntent(open);
            // The running hub reads the conversation id from the new intent, and a hub built from
            // the same intent reads it as well.
            assertEquals(id, hub.get().messageToRead);
            assertEquals(id, Robolectric.buildActivity(MainActivity.class, open).setup().get().messageToRead);
        }
    }

    @Test
    public void withTheAppClosedTheTapSignsInAndTheHubGetsTheConversation() throws Exception {
        SignInTest.signIn("ana", "ana123");
        Intent open = tap(push(true, "Type", "4", "Title", "Aviso", "Professor", "Rui", "IdFuncionariosMensagens", "905", "badge", "2").contentIntent);
        // No top activity is set, so the app counts as closed and the tap opens the login, which
        // hands the id on to the hub.
        assertEquals(VirtualGymLoginActivity.class.getName(), open.getComponent().getClassName());
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class, open).setup().get();
        assertEquals("905", App.next(login, MainActivity.class).messageToRead);

        Intent list = tap(posted("my_channel_02").contentIntent);
        assertEquals(VirtualGymLoginActivity.class.getName(), list.getComponent().getClassName());
        // The counter's notification opens the login with -1 as its conversation id.
        assertEquals("-1", list.getStringExtra("messageToRead"));
    }

    @Test
    public void aTapWhileTheLoginScreenIsOnTopReachesTheHubAfterSignIn() throws Exception {
        ActivityController<VirtualGymLoginActivity> login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup();
        topActivity(VirtualGymLoginActivity.class);
        Intent open = tap(push(false, "Type", "5", "Title", "Alerta", "Professor", "Rui", "IdFuncionariosMensagens", "905").contentIntent);
        // With the login on top the tap still targets the login, and the id survives the sign-in.
        assertEquals(VirtualGymLoginActivity.class.getName(), open.getComponent().getClassName());
        login.newIntent(open);
        SignInTest.type(login.get(), R.id.editTextUsername, "ana");
        SignInTest.type(login.get(), R.id.editTextPassword, "ana123");
        login.get().findViewById(R.id.bt_connect).performClick();
        assertEquals("905", App.next(login.get(), MainActivity.class).messageToRead);
    }

    @Test
    public void typeZeroTappedWithTheAppClosedShowsItsMessageInTheHubAfterSignIn() throws Exception {
        SignInTest.signIn("ana", "ana123");
        // with a badge: the counter's notification takes a request code of its own
        Notification n = push(false, "Type", "0", "Title", "Aviso do clube", "Message", "Gin\\u00e1sio fechado amanh\\u00e3", "Professor", "Rui", "badge", "3");
        assertEquals("Bloquear Notificação", n.actions[0].title);
        Intent block = tap(n.actions[0].actionIntent);
        assertEquals(VirtualGymLoginActivity.class.getName(), block.getComponent().getClassName());
        // The block action carries its own extra, messageToReadType0, and no conversation id.
        assertEquals("2", block.getStringExtra("messageToReadType0"));
        assertNull(block.getStringExtra("messageToRead"));

        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class, tap(n.contentIntent)).setup().get();
        App.next(login, MainActivity.class);
        AlertDialog message = SignInTest.dialogTitled("Aviso do clube");
        // After sign-in the hub shows the message in a dialog titled with Title, with the sender
        // appended below.
        assertEquals("Ginásio fechado amanhã\n\nDe: Rui", shadowOf(message).getMessage().toString());
    }

    @Test
    public void typeSevenTappedInTheOpenHubShowsThePreReservation() throws Exception {
        ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class).setup();
        topActivity(MainActivity.class);
        Intent open = tap(push(true, "Type", "7", "Title", "Pr\\u00e9-reserva", "Professor", "Rui",
                "inicio", "21/12/2026 09:00", "duracao", "60 min", "messageDialog", "O Rui reservou-te uma sess\u00e3o de PT.").contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        hub.newIntent(open);
        AlertDialog preReserve = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pré-reserva", shadowOf(preReserve).getTitle().toString());
        // The pre-reservation dialog joins messageDialog with the start and duration fields.
        assertEquals("O Rui reservou-te uma sessão de PT.\n\nInício: 21/12/2026 09:00\nDuração: 60 min", shadowOf(preReserve).getMessage().toString());
    }
}
