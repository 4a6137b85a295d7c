/*
 * Exercises the hub's messages screen and the screens it opens, under Robolectric against the
 * Backend from App.backend(). The messages helper signs in, opens the screen and stores the hub in
 * a field that list and the row helpers depend on, so it runs first in each test that uses them.
 * Rows of the RecyclerViews are read through view holders after scrolling, and swipeAndTap sends
 * raw touch events to reveal and press a row's buttons. Screens started from one another get their
 * results handed back by returnResult. Backend rows are checked or edited through message() to see
 * the effects of reads, archives, deletions and uploads.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;
import com.syrevan.PointFit.library.NotificationsUtilites;
import com.syrevan.PointFit.library.UploudMessageMediaToServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MessagesTest {
    private Backend backend;
    /**
     * Set by messages() or by a test itself; list() reads it, so list() fails before the hub
     * exists.
     */
    private MainActivity hub;

    @Before
    public void standIn() throws Exception {
        backend = App.backend();
    }

    /** Signs in as Ana and opens Mensagens from the hub's menu; returns the list once it has the given rows. */
    private RecyclerView messages(int rows) throws Exception {
        hub = SignInTest.signIn("ana", "ana123");
        shadowOf(hub).clickMenuItem(R.id.hub_messages);
        // Waits until the list holds exactly the given number of rows.
        return list(rows);
    }

    private RecyclerView list(int rows) throws Exception {
        RecyclerView list = hub.findViewById(R.id.listNotifications);
        // Besides the exact row count, at least one laid-out child is needed because rows are read
        // through view holders that exist only after layout.
        App.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first and idling lays out the position, so findViewHolderForAdapterPosition
        // returns a holder even for rows that were off screen.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.itemTextViewTitle)).getText().toString();
    }

    private static String subject(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.itemTextViewAssunto)).getText().toString();
    }

    /** Swipes the row to the left, as a finger does, then taps the button-th of its count buttons. */
    private static void swipeAndTap(RecyclerView list, int position, int button, int count) {
        View row = row(list, position);
        // The gesture runs along the row's vertical centre, starting 20 px from the list's right
        // edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves of 80 px at 16 ms steps carry the finger 640 px left, and ACTION_UP lands at
        // that same point at 150 ms.
        for (int i = 1; i <= 8; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x - 80 * i, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 640, y, 0));
        // Buttons are taken as 150 px wide and right-aligned, so button b of n is centred at width
        // minus (n - b - 0.5) * 150; with three buttons, button 0 sits at width - 375 and button 2
        // at width - 75.
        float tapX = list.getWidth() - (count - button - 0.5f) * 150;
        // The tap is a separate down and up 300 ms after the swipe began, after the swipe has
        // ended.
        list.dispatchTouchEvent(MotionEvent.obtain(t + 300, t + 300, MotionEvent.ACTION_DOWN, tapX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t + 300, t + 350, MotionEvent.ACTION_UP, tapX, y, 0));
    }

    private static View withText(View view, String text) {
        // Depth-first search that returns the first TextView with exactly this text, or null when
        // none has it.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void confirm() throws Exception {
        // Waits until a dialog is both created and showing before pressing its positive button.
        App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void toast(int text) throws Exception {
        // Polls because the toast appears only after the asynchronous request behind it completes.
        App.idleUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private JsonObject message(String id) {
        // Returns the stored row itself; tests change backend data by editing it, as the date
        // change before a refresh does.
        return backend.store.find("messages", "id_funcionarios_mensagens", id);
    }

    /** Hands the result that a screen finished with to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        // Handing over a result is only valid once the source screen has finished.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void theListShowsTheConversationsNewestFirstPagesOnScrollAndRefreshes() throws Exception {
        // Adds 26 copies of message 6, each in its own conversation group with ids 100 to 125 and
        // dates spread over 18 days by i % 18, giving 29 conversations in all.
        for (int i = 0; i < 26; i++) {
            JsonObject m = message("6").deepCopy();
            m.addProperty("id_funcionarios_mensagens", String.valueOf(100 + i));
            m.addProperty("fk_idGrupoNotificacoes", String.valueOf(100 + i));
            m.addProperty("data_registo", "2023-12-" + (10 + i % 18) + " 10:00:00");
            backend.store.table("messages").add(m);
        }
        // Only the first page of 25 loads at first; row 0 is an unread conversation of three
        // messages, so its title shows the count and is bold.
        RecyclerView list = messages(25);
        assertEquals("Marta (3)", title(list, 0));
        assertEquals("Turno de sábado", subject(list, 0));
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(list, 0).findViewById(R.id.itemTextViewTitle)).getTypeface());
        assertEquals("Carlos Mendes", title(list, 1));
        assertEquals("Marta", title(list, 2));
        // A conversation without subject shows the no-subject label.
        assertEquals(hub.getString(R.string.no_subject_label), subject(list, 2));

        // Scrolling to the last loaded row fetches the next page, bringing the count to 29.
        list.scrollToPosition(24);
        list = list(29);

        // Moving messages 1 to 3 to an older date and refreshing sends their conversation from
        // position 0 to 28, the end of the list, which shows the order follows the newest date.
        message("1").addProperty("data_registo", "2022-01-01 00:00:00");
        message("2").addProperty("data_registo", "2022-01-01 00:00:00");
        message("3").addProperty("data_registo", "2022-01-01 00:00:00");
        shadowOf(hub).clickMenuItem(R.id.notifications_refresh);
        App.idleUntil(() -> !"Marta (3)".equals(title(hub.findViewById(R.id.listNotifications), 0)));
        assertEquals("Marta (3)", title(list(29), 28));
    }

    @Test
    public void searchByNameOrSubjectAndFilterTheArchivedThroughTheDialog() throws Exception {
        RecyclerView list = messages(3);
        shadowOf(hub).clickMenuItem(R.id.action_search);
        // The search menu item reveals the search bar.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.relativeLayoutSearch).getVisibility());
        SignInTest.type(hub, R.id.inputSearch, "carl");
        // Enter submits the name search, which matches one conversation by part of the name.
        hub.findViewById(R.id.inputSearch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list = list(1);
        assertEquals("Carlos Mendes", title(list, 0));
        // Cancelling a search brings back all three conversations; the subject search works the
        // same way.
        hub.findViewById(R.id.cancel).performClick();
        list = list(3);
        SignInTest.type(hub, R.id.inputSearchSubject, "sábado");
        hub.findViewById(R.id.inputSearchSubject).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Marta (3)", title(list(1), 0));
        hub.findViewById(R.id.cancelSubject).performClick();
        list(3);

        shadowOf(hub).clickMenuItem(R.id.notifications_filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.findViewById(android.R.id.custom);
        ((CheckBox) withText(content, hub.getString(R.string.VirtualGymListNotificationsActivity_17))).setChecked(true);
        ((CheckBox) withText(content, hub.getString(R.string.VirtualGymListNotificationsActivity_22))).setChecked(true);
        ((CheckBox) withText(content, hub.getString(R.string.VirtualGymListNotificationsActivity_23))).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list = list(1);
        assertEquals("Sofia Ramos", title(list, 0));
    }

    @Test
    public void theDateFilterKeepsTheConversationsOfTheRange() throws Exception {
        messages(3);
        shadowOf(hub).clickMenuItem(R.id.notifications_filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup content = dialog.findViewById(android.R.id.custom);
        ((CheckBox) withText(content, hub.getString(R.string.VirtualGymListNotificationsActivity_15))).setChecked(true);
        // withText with an empty string finds the first empty TextView, the start field; once that
        // has text, the same search finds the next empty one, the end field.
        View from = withText(content, "");
        ((TextView) from).setText("2024-02-01");
        ((TextView) withText(content, "")).setText("2024-02-28");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two of the three conversations fall in the range, newest first.
        RecyclerView list = list(2);
        assertEquals("Carlos Mendes", title(list, 0));
        assertEquals("Marta", title(list, 1));
    }

    @Test
    public void openingAConversationReadsItAndAReplyGoesToTheThreadAndTopOfTheList() throws Exception {
        RecyclerView list = messages(3);
        // Opening a conversation marks its message read on the backend, statusLeitura becoming 1.
        row(list, 1).performClick();
        VirtualGymNotificationDetails thread = App.next(hub, VirtualGymNotificationDetails.class);
        RecyclerView messages = thread.findViewById(R.id.listNotifications);
        App.idleUntil(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 1);
        assertEquals("1", message("4").get("statusLeitura").getAsString());
        assertEquals("Plano de treino", ((TextView) thread.findViewById(R.id.textViewAssunto)).getText().toString());

        // This view opens the reply screen addressed to the other party of the thread.
        thread.findViewById(R.id.textviewFinalizarTreino).performClick();
        VirtualGymNotificationSendNew reply = App.next(thread, VirtualGymNotificationSendNew.class);
        assertEquals("Para: Carlos Mendes", ((TextView) reply.findViewById(R.id.textViewGestorCliente)).getText().toString());
        SignInTest.type(reply, R.id.editTextMensagem, "Já está, pode vê-lo na app.");
        withText(reply.getWindow().getDecorView(), hub.getString(R.string.send)).performClick();
        toast(R.string.VirtualGymNotificationSendNew_11);
        // After the reply is sent, handing the results back reloads the thread to two messages,
        // and leaving it returns to the list where the conversation moves to the top with a count
        // of 2.
        returnResult(reply, thread);
        App.idleUntil(() -> messages.getAdapter().getItemCount() == 2);
        shadowOf(thread).clickMenuItem(android.R.id.home);
        returnResult(thread, hub);
        App.idleUntil(() -> "Carlos Mendes (2)".equals(title(hub.findViewById(R.id.listNotifications), 0)));
    }

    @Test
    public void swipingARowMarksUnreadArchivesOrDeletesTheConversation() throws Exception {
        RecyclerView list = messages(3);
        // On a row with three buttons, button 2 marks the conversation unread, seen as a bold
        // title.
        swipeAndTap(list, 2, 2, 3);
        App.idleUntil(() -> ((TextView) row(list, 2).findViewById(R.id.itemTextViewTitle)).getTypeface() == Typeface.DEFAULT_BOLD);

        // Button 0 archives the conversation, removing it from the list with a toast.
        swipeAndTap(list, 1, 0, 3);
        App.idleUntil(() -> "Conversa arquivada".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Marta", title(list(2), 1));

        // Button 1 deletes after confirmation; the backend flags the received message with
        // deletedByDestino and the sent one with deletedByRemetente.
        swipeAndTap(list, 0, 1, 3);
        confirm();
        toast(R.string.VirtualGymListNotificationsActivity_9);
        assertEquals("Marta", title(list(1), 0));
        assertEquals("1", message("3").get("deletedByDestino").getAsString());
        assertEquals("1", message("2").get("deletedByRemetente").getAsString());
    }

    @Test
    public void swipingAMessageOfTheThreadDeletesIt() throws Exception {
        row(messages(3), 0).performClick();
        VirtualGymNotificationDetails thread = App.next(hub, VirtualGymNotificationDetails.class);
        RecyclerView messages = thread.findViewById(R.id.listNotifications);
        App.idleUntil(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 3 && messages.getChildCount() > 0);
        // A message row in the thread has a single button, which deletes that message after
        // confirmation.
        swipeAndTap(messages, 0, 0, 1);
        confirm();
        toast(R.string.VirtualGymNotificationDetails_8);
        assertEquals(2, messages.getAdapter().getItemCount());
        assertEquals("1", message("1").get("deletedByDestino").getAsString());
    }

    @Test
    public void aNewMessageNeedsRecipientsSubjectAndTextAndReachesEachChosenClient() throws Exception {
        messages(3);
        shadowOf(hub).clickMenuItem(R.id.notifications_add);
        VirtualGymChooseForWhoSendNotification choose = App.next(hub, VirtualGymChooseForWhoSendNotification.class);
        ListView people = choose.findViewById(R.id.listViewSendNotification);
        // The recipient screen first lists two clients.
        App.idleUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() == 2);
        // Sending with nobody chosen shows a dialog instead of opening the compose screen.
        choose.findViewById(R.id.enviarNot).performClick();
        assertEquals(choose.getString(R.string.VirtualGymChooseForWhoSendNotification_6), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // populateItems lays out the ListView, so getChildAt returns its rows.
        shadowOf(people).populateItems();
        for (int i = 0; i < 2; i++) people.getChildAt(i).findViewById(R.id.checkBoxNum).performClick();
        choose.findViewById(R.id.enviarNot).performClick();

        VirtualGymNotificationSendNew compose = App.next(choose, VirtualGymNotificationSendNew.class);
        assertEquals("Para 2 clientes: 101; 102", ((TextView) compose.findViewById(R.id.textViewGestorCliente)).getText().toString());
        // The same send button is pressed three times: without subject, without text, then with
        // both, each with its own toast.
        View send = withText(compose.getWindow().getDecorView(), compose.getString(R.string.send));
        send.performClick();
        toast(R.string.VirtualGymNotificationSendNew_6);
        SignInTest.type(compose, R.id.editTextAssunto, "Horário de verão");
        send.performClick();
        toast(R.string.VirtualGymNotificationSendNew_7);
        SignInTest.type(compose, R.id.editTextMensagem, "A partir de junho abrimos às 6h30.");
        send.performClick();
        toast(R.string.VirtualGymNotificationSendNew_11);
        returnResult(compose, choose);
        returnResult(choose, hub);
        // The list grows from 3 to 5 conversations, one for each chosen client.
        RecyclerView list = list(5);
        assertEquals("Sofia Ramos", title(list, 0));
        assertEquals("Carlos Mendes", title(list, 1));
        assertEquals("Horário de verão", subject(list, 1));
    }

    @Test
    public void switchingToStaffDropsTheChosenClientsWithAWarningAndSendsToTheStaff() throws Exception {
        messages(3);
        shadowOf(hub).clickMenuItem(R.id.notifications_add);
        VirtualGymChooseForWhoSendNotification choose = App.next(hub, VirtualGymChooseForWhoSendNotification.class);
        ListView people = choose.findViewById(R.id.listViewSendNotification);
        App.idleUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() == 2);
        shadowOf(people).populateItems();
        people.getChildAt(0).findViewById(R.id.checkBoxNum).performClick();
        // Switching to staff while a client is chosen shows a warning and drops that choice; the
        // list then holds staff.
        choose.findViewById(R.id.botaoFuncionarios).performClick();
        assertEquals(choose.getString(R.string.VirtualGymChooseForWhoSendNotification_3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(people).populateItems();
        assertEquals("Marta", ((TextView) people.getChildAt(0).findViewById(R.id.textViewNome)).getText().toString());
        people.getChildAt(0).findViewById(R.id.checkBoxNum).performClick();
        choose.findViewById(R.id.enviarNot).performClick();
        VirtualGymNotificationSendNew compose = App.next(choose, VirtualGymNotificationSendNew.class);
        SignInTest.type(compose, R.id.editTextAssunto, "Reunião");
        SignInTest.type(compose, R.id.editTextMensagem, "Amanhã às 9h.");
        withText(compose.getWindow().getDecorView(), compose.getString(R.string.send)).performClick();
        toast(R.string.VirtualGymNotificationSendNew_11);
        returnResult(compose, choose);
        returnResult(choose, hub);
        // Sending to a staff member adds one conversation, which comes first.
        assertEquals("Marta", title(list(4), 0));
    }

    @Test
    public void theHubOpensTheConversationThatTheLoginForwards() throws Exception {
        // The messageToRead extra given to login is forwarded to the hub, which opens that
        // conversation's thread and then clears its own field.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class).putExtra("messageToRead", "3");
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class, intent).setup().get();
        SignInTest.type(login, R.id.editTextUsername, "ana");
        SignInTest.type(login, R.id.editTextPassword, "ana123");
        login.findViewById(R.id.bt_connect).performClick();
        hub = App.next(login, MainActivity.class);
        VirtualGymNotificationDetails thread = App.next(hub, VirtualGymNotificationDetails.class);
        assertEquals("1", thread.getIntent().getStringExtra("fk_idFuncionarioMensagensAssunto"));
        assertEquals(null, hub.messageToRead);
    }

    @Test
    public void theContactDialogOffersTheClientsWaysAndTheAppMessageOpensTheComposeScreen() throws Exception {
        Activity screen = Robolectric.setupActivity(MainActivity.class);
        // With an empty e-mail the dialog offers two entries; with an e-mail and third argument
        // "1" it offers three, entry 0 opening compose for client 101.
        NotificationsUtilites.chooseNotificationToSend(screen, "", "912000111", "0", 103);
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        NotificationsUtilites.chooseNotificationToSend(screen, "carlos.mendes@mail.pt", "", "1", 101);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(dialog).getItems().length);
        assertEquals("Enviar e-mail para carlos.mendes@mail.pt", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(0);
        VirtualGymNotificationSendNew compose = App.next(screen, VirtualGymNotificationSendNew.class);
        assertEquals("Para 1 clientes: 101", ((TextView) compose.findViewById(R.id.textViewGestorCliente)).getText().toString());
    }

    @Test
    public void theUploadServiceSendsTheFileInPartsAndNotifiesTheResult() throws Exception {
        // A short byte array written to a temp file lets the test compare, in Base64, the exact
        // bytes the backend stored for the attachment.
        byte[] content = {(byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0, 7};
        File file = File.createTempFile("anexo", ".jpg");
        Files.write(file.toPath(), content);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UploudMessageMediaToServer.class).putExtra("fk_idFuncionarioMensagens", "3")
                .putExtra("mediaType", "1").putExtra("uri", file.getPath()).putExtra("nextRequest", "0");
        Robolectric.buildIntentService(UploudMessageMediaToServer.class, intent).create().handleIntent();
        // The service reports its outcome in the notification with id 100000, which the second run
        // replaces.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100000);
        assertEquals("O anexo foi carregado!", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("1", message("3").get("mediaType").getAsString());
        JsonObject media = backend.store.find("messageMedia", "media", message("3").get("media").getAsString());
        assertEquals(java.util.Base64.getEncoder().encodeToString(content), media.get("content").getAsString());

        // Adding a suffix to the path names no file, and the notification then reports that the
        // file does not exist.
        intent.putExtra("uri", file.getPath() + ".x");
        Robolectric.buildIntentService(UploudMessageMediaToServer.class, intent).create().handleIntent();
        done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100000);
        assertEquals("O anexo não foi carregado, porque o ficheiro não existe!", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anAttachmentSentByTheUploadServiceShowsInItsConversation() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // started with the app on a device
        File file = File.createTempFile("anexo", ".jpg");
        // A 30 by 20 picture makes the loaded attachment recognisable by its width.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildIntentService(UploudMessageMediaToServer.class, new Intent(app, UploudMessageMediaToServer.class).putExtra("fk_idFuncionarioMensagens", "3")
                .putExtra("mediaType", "1").putExtra("uri", file.getPath()).putExtra("nextRequest", "0")).create().handleIntent();
        row(messages(3), 0).performClick();
        VirtualGymNotificationDetails thread = App.next(hub, VirtualGymNotificationDetails.class);
        RecyclerView messages = thread.findViewById(R.id.listNotifications);
        App.idleUntil(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 3 && messages.getChildCount() > 0);
        // Row 2 of the thread is the message with the attachment; row 1 has none, so its image
        // view is gone.
        ImageView attachment = row(messages, 2).findViewById(R.id.itemImageViewExercise);
        assertEquals(View.VISIBLE, attachment.getVisibility());
        assertEquals(View.GONE, row(messages, 1).findViewById(R.id.itemImageViewExercise).getVisibility());
        // Picasso hands its pictures over in batches, on a delay of the (paused) clock
        App.idleUntil(() -> {
            // Each poll advances the paused clock by 100 ms so Picasso's delayed delivery runs; a
            // width of 30 shows the attached picture was loaded.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return attachment.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) attachment.getDrawable()).getBitmap().getWidth() == 30;
        });
    }

    @Test
    public void archivingWithAnExpiredTokenRenewsItAndArchives() throws Exception {
        RecyclerView list = messages(3);
        // With the tokens dropped, the archive request still succeeds, so the app obtained a new
        // token and repeated it.
        backend.dropTokens();
        swipeAndTap(list, 1, 0, 3);
        App.idleUntil(() -> "Conversa arquivada".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Marta", title(list(2), 1));
    }

    @Test
    public void aConversationWithoutSubjectOpensByItsMessageAndOffersNoReply() throws Exception {
        // Row 2 is the conversation without subject; it opens by its message, shows the fallback
        // subject and hides the reply area.
        row(messages(3), 2).performClick();
        VirtualGymNotificationDetails thread = App.next(hub, VirtualGymNotificationDetails.class);
        RecyclerView messages = thread.findViewById(R.id.listNotifications);
        App.idleUntil(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 1);
        assertEquals("Sem Assunto", ((TextView) thread.findViewById(R.id.textViewAssunto)).getText().toString());
        assertEquals(View.GONE, thread.findViewById(R.id.responderLinearLayout).getVisibility());
    }
}
