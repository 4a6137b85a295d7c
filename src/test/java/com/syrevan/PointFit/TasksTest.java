/*
 * Exercises the hub's task list under Robolectric against the backend from App.backend(), whose
 * store tables the tests seed with extra tasks and read back to see what the app wrote. tasks()
 * opens the list from a signed-in hub; row, text and shows find a client's row by rebuilding it
 * from the adapter, and shows waits until a reload puts the expected text there. Dialogs are
 * pressed through confirm, pick and ok, which then idle the main looper, while editor and web
 * screens are built from the intents the hub started and their results are handed back to the hub
 * by hand. Tests that swap an endpoint with backend.on put the saved handler back in a finally
 * block.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Set before each test so seeding, endpoint swaps and checks all use the same backend object.
     */
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        backend = App.backend();
        // The provider that gives Picasso its context on a device (the clients' photos in the rows)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /** Signs in and opens the task list from the hub's menu. */
    static MainActivity tasks() throws Exception {
        // Starts from the hub ClientsTest.clientsList returns and switches it to tasks through the
        // menu.
        MainActivity hub = ClientsTest.clientsList();
        shadowOf(hub).clickMenuItem(R.id.hubTasks);
        // The list fills later, so this waits until the adapter exists and holds at least one row.
        App.idleUntil(() -> list(hub).getAdapter() != null && list(hub).getAdapter().getCount() > 0);
        return hub;
    }

    static ListView list(MainActivity hub) {
        return hub.findViewById(R.id.listTasksListView);
    }

    static String title(MainActivity hub) {
        // The title carries the list's name and total, such as Tarefas (36), which the tests use
        // to see a load finish.
        return hub.getSupportActionBar().getTitle().toString();
    }

    /** The row of a client's task as the list shows it now. */
    static View row(MainActivity hub, String client) {
        ListView list = list(hub);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh by getView with no recycled view, so rows off screen are
            // found too and the text is the adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            // Matching the end of the client-info text finds the row by client name; the first
            // match wins, and null means none.
            if (((TextView) row.findViewById(R.id.itemTextViewClientInfo)).getText().toString().endsWith(client)) return row;
        }
        return null;
    }

    static String text(MainActivity hub, String client, int id) {
        View row = row(hub, client);
        // An empty string when the row is missing keeps the polling condition in shows from
        // throwing.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for a list reload that shows the text in the client's row. */
    static void shows(MainActivity hub, String client, int id, String text) throws InterruptedException {
        App.idleUntil(() -> text(hub, client, id).contains(text));
    }

    static JsonObject task(Backend backend, String id) {
        // Reads the task record straight from the backend store, so assertions see what the app
        // sent rather than what it shows.
        return backend.store.find("tasks", "idTarefas", id);
    }

    /** Confirms the latest support-library dialog. */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cast makes this fail on a platform dialog; idling the main looper lets work posted
        // by the click run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The check box of the filter dialog that shows the text. */
    static CompoundButton box(View view, String text) {
        // Depth-first search; the label must equal the text exactly, the first match is returned
        // and null means none.
        if (view instanceof CompoundButton && ((CompoundButton) view).getText().toString().equals(text)) return (CompoundButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundButton found = box(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void pick(int item) {
        // Clicks an item of the latest platform AlertDialog list, such as a club or task-type
        // choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok(android.app.Dialog dialog) {
        // Date and time picker dialogs are platform AlertDialog subclasses, so they take this
        // branch; any other dialog is taken as a support-library one.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void taskListPagesSearchesFiltersAndReloads() throws Exception {
        // Thirty copies of task 201 get ids 401 to 430 and dias 20 + i % 20, so 20 to 39 then 20
        // to 29; with the six seeded tasks that makes 36.
        for (int i = 0; i < 30; i++) {
            JsonObject copy = task(backend, "201").deepCopy();
            copy.addProperty("idTarefas", 401 + i);
            copy.addProperty("dias", 20 + i % 20);
            backend.store.table("tasks").add(copy);
        }
        MainActivity hub = tasks();
        assertEquals("Tarefas (36)", title(hub));
        assertEquals("36", ((TextView) hub.findViewById(R.id.textViewTotalAbertas)).getText().toString());
        // Only a first page of 25 rows is loaded.
        assertEquals(25, list(hub).getAdapter().getCount());
        // First visible 20 plus 5 visible reaches the 25 loaded rows, the end of the list, which
        // brings in the remaining 11.
        shadowOf(list(hub)).getOnScrollListener().onScroll(list(hub), 20, 5, 25);
        App.idleUntil(() -> list(hub).getAdapter().getCount() == 36);

        shadowOf(hub).clickMenuItem(R.id.action_search);
        // Words without accents and in swapped order still match Conceição Araújo.
        SignInTest.type(hub, R.id.inputSearch, "araujo conceicao");
        // Advancing the main looper clock a second lets delayed search work run before the wait on
        // the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        App.idleUntil(() -> "Tarefas (1)".equals(title(hub)));
        // A member number finds that client's tasks, three rows including Sofia Ramos.
        SignInTest.type(hub, R.id.inputSearch, "102");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        App.idleUntil(() -> row(hub, "Sofia Ramos") != null && list(hub).getAdapter().getCount() == 3);
        // Closing the search brings back all 36 tasks.
        hub.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        App.idleUntil(() -> "Tarefas (36)".equals(title(hub)));

        // the filter dialog: only closed and cancelled tasks
        shadowOf(hub).clickMenuItem(R.id.action_filter2);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        box(filters.getWindow().getDecorView(), "Estado").setChecked(true);
        box(filters.getWindow().getDecorView(), "Abertas").setChecked(false);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idleUntil(() -> "Tarefas (2)".equals(title(hub)));
        // The name line shows the task type with its state in brackets on a second line.
        assertEquals("Avaliação física\n(Fechada)", text(hub, "Conceição Araújo", R.id.itemTextViewNome));

        // the saved filter: open evaluations
        shadowOf(hub).clickMenuItem(5);
        App.idleUntil(() -> "Avaliações abertas (32)".equals(title(hub)));

        JsonObject late = task(backend, "202").deepCopy();
        late.addProperty("idTarefas", 205);
        // Type 3 puts the copy under the saved filter, as the count rising from 32 to 33 shows, so
        // the reload keeps that filter.
        late.addProperty("fk_idTipoTarefa", 3);
        backend.store.table("tasks").add(late);
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        App.idleUntil(() -> "Avaliações abertas (33)".equals(title(hub)));
    }

    @Test
    public void addingATaskChecksTheFormAndShowsItInTheList() throws Exception {
        MainActivity hub = tasks();
        shadowOf(hub).clickMenuItem(R.id.add_task);
        // The editor is started for a result, so it is built here from the captured intent and its
        // result later handed to the hub.
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        VirtualGymTaskEditorActivity editor = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class, request.intent).setup().get();
        TextView responsible = editor.findViewById(R.id.buttonChooseResponsavel);
        // The responsible employee defaults to the signed-in user, shown as nickname and number.
        App.idleUntil(() -> "Ana - 12".equals(responsible.getText().toString()));
        App.assertShown(responsible);

        editor.findViewById(R.id.buttonSave).performClick();
        // Saving an empty form stops at the first check with its message; once a type is chosen
        // the next check answers.
        assertEquals(editor.getString(R.string.VirtualGymTaskEditorActivity_11), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        editor.findViewById(R.id.buttonChooseTiposTarefas).performClick();
        pick(0);
        editor.findViewById(R.id.buttonSave).performClick();
        assertEquals(editor.getString(R.string.VirtualGymTaskEditorActivity_22), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Three days ahead keeps the chosen date in the future.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        editor.findViewById(R.id.imageViewAddDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ok(date);
        editor.findViewById(R.id.imageViewAddHour).performClick();
        TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:15 with duration item 1 gives an end of 10:15, as the stored record confirms below.
        hour.updateTime(9, 15);
        ok(hour);
        editor.findViewById(R.id.buttonChooseDuration).performClick();
        pick(1);
        App.assertShown(editor.findViewById(R.id.buttonEditTextObs));
        editor.findViewById(R.id.buttonEditTextObs).performClick();
        android.app.Dialog observation = ShadowDialog.getLatestDialog();
        ((EditText) observation.findViewById(R.id.editTextObs)).setText("Trazer o plano");
        ok(observation);
        // a name is not a number: it must be picked from the suggestions
        SignInTest.type(editor, R.id.editTextNumSocio, "sofia");
        editor.findViewById(R.id.buttonSave).performClick();
        // A name in the member field is refused with its own message.
        assertEquals(editor.getString(R.string.VirtualGymTaskEditorActivity_23), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Advancing the clock lets the suggestion lookup for sofia run; its single result fills in
        // member number 102.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView suggestions = editor.findViewById(R.id.listViewAutoCorrect);
        App.idleUntil(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 1);
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        assertEquals("102", ((TextView) editor.findViewById(R.id.editTextNumSocio)).getText().toString());
        editor.findViewById(R.id.buttonSave).performClick();
        // The confirmation names the responsible and the chosen day formatted as dd-MM-yyyy.
        String when = new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
        SignInTest.dialogTitled(editor.getString(R.string.warning));
        App.idleUntil(() -> ("Tarefa marcada para Ana a " + when + ".").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // The editor finishes with code 101, which is then passed to the hub together with its
        // result intent.
        assertEquals(101, shadowOf(editor).getResultCode());

        shadowOf(hub).receiveResult(request.intent, 101, shadowOf(editor).getResultIntent());
        // The new task makes seven, and the backend stores it under id 305.
        App.idleUntil(() -> "Tarefas (7)".equals(title(hub)));
        JsonObject added = task(backend, "305");
        assertEquals("102", added.get("fk_numSocio").getAsString());
        assertEquals("09:15:00", added.get("hora_tarefa").getAsString());
        // The end is the start plus one hour, 09:15 to 10:15.
        assertTrue(added.get("dataFimTarefa").getAsString().endsWith("10:15:00"));
        assertTrue(added.get("logObservacoes").getAsString().contains("Trazer o plano"));
    }

    @Test
    public void editingATaskChangesItsHour() throws Exception {
        MainActivity hub = tasks();
        // On this row the observations icon starts the editor for the task.
        row(hub, "João Pereira").findViewById(R.id.imageViewObservacoes).performClick();
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        VirtualGymTaskEditorActivity editor = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class, request.intent).setup().get();
        // The editor opens on the task's stored hour, 10:00.
        assertEquals("10:00", ((TextView) editor.findViewById(R.id.textViewHora)).getText().toString());
        // The responsible button filling in shows the editor finished loading before the hour is
        // changed.
        App.idleUntil(() -> "Ana - 12".equals(((TextView) editor.findViewById(R.id.buttonChooseResponsavel)).getText().toString()));
        editor.findViewById(R.id.imageViewAddHour).performClick();
        TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hour.updateTime(16, 0);
        ok(hour);
        editor.findViewById(R.id.buttonSave).performClick();
        App.idleUntil(() -> editor.getString(R.string.VirtualGymTaskEditorActivity_16).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ok(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(hub).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shows(hub, "João Pereira", R.id.textViewDateOfTask, new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()) + " - 16:00");
        // Moving the start to 16:00 keeps the one-hour length, so the stored end is 17:00 today,
        // written as yyyy-MM-dd.
        assertEquals(java.time.LocalDate.now() + " 17:00:00", task(backend, "301").get("dataFimTarefa").getAsString());
    }

    @Test
    public void archivingAndRemindersChangeTheRow() throws Exception {
        MainActivity hub = tasks();
        row(hub, "João Pereira").findViewById(R.id.imageViewArchive).performClick();
        // The row is rebuilt on each poll, so the icon's source drawable tells when the archived
        // state has reached the list.
        App.idleUntil(() -> row(hub, "João Pereira") != null && shadowOf(((android.widget.ImageView) row(hub, "João Pereira").findViewById(R.id.imageViewArchive)).getDrawable()).getCreatedFromResId() == R.drawable.unarchive);
        assertEquals(1, task(backend, "301").get("archived").getAsInt());
        row(hub, "João Pereira").findViewById(R.id.imageViewArchive).performClick();
        // Tapping again unarchives, and the store flag goes back to 0.
        App.idleUntil(() -> task(backend, "301").get("archived").getAsInt() == 0);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy");
        row(hub, "João Pereira").findViewById(R.id.textViewLembrete).performClick();
        // Tapping the reminder text and confirming sets a reminder for tomorrow.
        confirm();
        shows(hub, "João Pereira", R.id.textViewLembrete, "Lembrete: " + shown.format(day.getTime()));

        // Four more days makes the edited reminder five days from today.
        day.add(Calendar.DAY_OF_MONTH, 4);
        row(hub, "João Pereira").findViewById(R.id.imageViewEditarLembrete).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        confirm();
        shows(hub, "João Pereira", R.id.textViewLembrete, "Lembrete: " + shown.format(day.getTime()));

        row(hub, "João Pereira").findViewById(R.id.imageViewApagarLembrete).performClick();
        shows(hub, "João Pereira", R.id.textViewLembrete, "Adicionar lembrete");
        // Deleting the reminder also empties the store's reminder table.
        assertEquals(0, backend.store.table("taskReminders").size());
    }

    @Test
    public void observationNewResponsibleAndInquiryAnswers() throws Exception {
        MainActivity hub = tasks();
        row(hub, "Conceição Araújo").findViewById(R.id.imageViewObservacoes).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The observation dialog's EditText is found by searching its views.
        EditText text = box(dialog.getWindow().getDecorView());
        text.setText("Reavaliar em março");
        confirm();
        // The log gains the author's nickname, a blank line, then the text.
        App.idleUntil(() -> task(backend, "203").get("logObservacoes").getAsString().contains("Ana\n\nReavaliar em março"));

        row(hub, "Conceição Araújo").findViewById(R.id.itemImageViewReview).performClick();
        Intent answers = shadowOf(hub).getNextStartedActivity();
        // The review icon opens a web screen carrying the task id as an extra.
        assertEquals(GenericWebView.class.getName(), answers.getComponent().getClassName());
        assertEquals("203", answers.getStringExtra("idTarefas"));
        WebView page = Robolectric.buildActivity(GenericWebView.class, answers).setup().get().findViewById(R.id.webView);
        App.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.url + "checkInquiryReponses/?idTarefas=203&"));
        // The WebView here only records the url, so the page is fetched directly and its answers
        // table checked.
        String shown = http(shadowOf(page).getLastLoadedUrl(), null);
        assertTrue(shown, shown.contains("Como avalia o acompanhamento dos professores?</td><td>Muito bom"));

        row(hub, "João Pereira").findViewById(R.id.imageViewAtribuidor).performClick();
        // The responsible dialog is ready once the employee list has loaded, which shows as the
        // spinner being present.
        App.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.spinner) != null);
        Spinner employees = ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
        employees.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is Marta; one confirm accepts the choice and the second answers the dialog
        // that follows.
        confirm();
        confirm();
        App.idleUntil(() -> hub.getString(R.string.tasks_adapter_19).equals(ShadowToast.getTextOfLatestToast()));
        shows(hub, "João Pereira", R.id.itemTextViewAtribuidorSelected, "Marta");
        // The manager link for client 101 in area 2 now points at employee 14.
        assertEquals("14", backend.store.where("clientManagers", "numSocio", "101").stream()
                .filter(m -> m.get("idAreaResponsavel").getAsInt() == 2).findFirst().get().get("numFuncionario").getAsString());
    }

    static EditText box(View view) {
        // Returns the first EditText in depth-first order, or null.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = box(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void cancellingAfterConfirmationThenReopening() throws Exception {
        MainActivity hub = tasks();
        row(hub, "João Pereira").findViewById(R.id.itemImageViewCancelTask).performClick();
        confirm();
        // Cancelling appends the state to the name and makes the reopen icon visible.
        shows(hub, "João Pereira", R.id.itemTextViewNome, "(Cancelada)");
        assertEquals(View.VISIBLE, row(hub, "João Pereira").findViewById(R.id.itemImageViewReOpen).getVisibility());
        row(hub, "João Pereira").findViewById(R.id.itemImageViewReOpen).performClick();
        App.idleUntil(() -> "Avaliação física".equals(text(hub, "João Pereira", R.id.itemTextViewNome)));
        // Reopening clears who finished the task, stored as JSON null.
        assertTrue(task(backend, "301").get("fk_idFuncionarioFinalizou").isJsonNull());
    }

    static String http(String address, String form) throws Exception {
        // Without a form this is a GET; setDoOutput and writing the body turn it into a POST.
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        if (form != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException on an error status, which fails the calling test.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theWebCloseScreenClosesTheTaskAndTheListReloads() throws Exception {
        MainActivity hub = tasks();
        row(hub, "João Pereira").findViewById(R.id.itemImageViewCloseTask).performClick();
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        VirtualGymWebCloseTask close = Robolectric.buildActivity(VirtualGymWebCloseTask.class, request.intent).setup().get();
        WebView web = close.findViewById(R.id.webView);
        App.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page url is built from employee 12, task 301, a further number and the session
        // token.
        assertEquals(backend.url + "FinishTask/12/301/8/" + SignInTest.prefs().getString("accessToken", ""), page);
        assertTrue(http(page, null).contains("Avaliação física - João Pereira"));

        // what the page's form does when sent, then its console message
        assertTrue(http(page, "observacoes=Avaliada").contains("1##Tarefa fechada."));
        // The page would report through the console; the message is fed to the WebChromeClient as
        // the page would send it, which brings up the warning dialog.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("1##Tarefa fechada.", "", 1, ConsoleMessage.MessageLevel.LOG));
        ok(SignInTest.dialogTitled(close.getString(R.string.warning)));
        // Code 601 is handed to the hub, which then reloads and shows the task closed.
        assertEquals(601, shadowOf(close).getResultCode());
        shadowOf(hub).receiveResult(request.intent, 601, shadowOf(close).getResultIntent());
        shows(hub, "João Pereira", R.id.itemTextViewNome, "(Fechada)");
    }

    @Test
    public void choosingAnotherClubReloadsTheTasks() throws Exception {
        MainActivity hub = tasks();
        shadowOf(hub).clickMenuItem(5);
        // In the first club the saved filter finds two open evaluations.
        App.idleUntil(() -> "Avaliações abertas (2)".equals(title(hub)));
        shadowOf(hub).clickMenuItem(R.id.hubChooseGym);
        // Item 1 is the second club; switching drops the saved filter, so the title goes back to
        // Tarefas.
        pick(1);
        App.idleUntil(() -> "Tarefas (2)".equals(title(hub)) && row(hub, "Tiago Nunes") != null);
        assertEquals(2, list(hub).getAdapter().getCount());

        // the filter dialog holds this club's options once: without the open tasks none is left
        shadowOf(hub).clickMenuItem(R.id.action_filter2);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        // An employee of the other club must not be offered.
        assertEquals(null, box(filters.getWindow().getDecorView(), "Marta - 14"));
        box(filters.getWindow().getDecorView(), "Estado").setChecked(true);
        box(filters.getWindow().getDecorView(), "Abertas").setChecked(false);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This club has only open tasks, so leaving them out empties the list.
        App.idleUntil(() -> "Tarefas (0)".equals(title(hub)));
    }

    /** Opens the list, or changes its club, while the filters are refused; waits for the message. */
    private void withRefusedFilters(Runnable open, String message) throws InterruptedException {
        // The current handler is kept so it can be put back.
        Backend.Endpoint filters = backend.endpoint("apiDynamicFilters.php", "getAllMobileFilters");
        // The refusal answers with success 0 and the message the test then waits to see in an
        // alert.
        backend.on("apiDynamicFilters.php", "getAllMobileFilters", r -> java.util.Map.of("successGetAllMobileFilters", 0, "message", message));
        try {
            open.run();
            App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        } finally {
            // Put back even if the wait throws, so later steps get filters again.
            backend.on("apiDynamicFilters.php", "getAllMobileFilters", filters);
        }
    }

    @Test
    public void aReloadAfterAFailedFilterLoadShowsTheTasks() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        withRefusedFilters(() -> shadowOf(hub).clickMenuItem(R.id.hubTasks), "Filtros indisponíveis");
        // A reload after the refusal still loads all six tasks.
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        App.idleUntil(() -> "Tarefas (6)".equals(title(hub)) && row(hub, "João Pereira") != null);

        withRefusedFilters(() -> {
            shadowOf(hub).clickMenuItem(R.id.hubChooseGym);
            pick(1);
        }, "Filtros do clube indisponíveis");
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        App.idleUntil(() -> "Tarefas (2)".equals(title(hub)) && row(hub, "Tiago Nunes") != null);
    }

    @Test
    public void afterAReturnToTheHubAClubChangeLoadsTheTasksOnce() throws Exception {
        MainActivity hub = tasks();
        // the task editor comes in front of the hub, then the hub is back
        shadowOf(hub).clickMenuItem(R.id.add_task);
        // Pausing and resuming the hub by hand reproduces its return from the editor, which is
        // never built here.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hub);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(hub);
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger loads = new AtomicInteger();
        Backend.Endpoint page = backend.endpoint("apiTasks.php", "getTasksByPage");
        // The counter wraps the saved handler, so answers stay the same while each page request is
        // counted.
        backend.on("apiTasks.php", "getTasksByPage", r -> {
            loads.incrementAndGet();
            return page.answer(r);
        });
        try {
            shadowOf(hub).clickMenuItem(R.id.hubChooseGym);
            pick(1);
            App.idleUntil(() -> "Tarefas (2)".equals(title(hub)));
            // After App.settle(1000) a second, late load would have raised the count above 1.
            App.settle(1000);
            assertEquals(1, loads.get());
        } finally {
            backend.on("apiTasks.php", "getTasksByPage", page);
        }
    }

    @Test
    public void aFailedTokenRenewalFromARowSignsOut() throws Exception {
        MainActivity hub = tasks();
        // With tokens dropped and the stored password changed, renewal with the saved credentials
        // fails.
        backend.dropTokens();
        backend.store.find("employees", "numFuncionario", "12").addProperty("password", "mudada");
        row(hub, "João Pereira").findViewById(R.id.imageViewAtribuidor).performClick();
        // The hub finishes, starts the launcher and forgets the password.
        App.idleUntil(hub::isFinishing);
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!SignInTest.prefs().contains("password"));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheListAndARowActionGoOn() throws Exception {
        MainActivity hub = tasks();
        // The reload after tokens are dropped must renew and still load, now seven tasks with the
        // added copy.
        backend.dropTokens();
        JsonObject more = task(backend, "201").deepCopy();
        more.addProperty("idTarefas", 205);
        backend.store.table("tasks").add(more);
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        App.idleUntil(() -> "Tarefas (7)".equals(title(hub)));

        // A second drop checks that a row action also renews and goes on.
        backend.dropTokens();
        View cancel = row(hub, "João Pereira").findViewById(R.id.itemImageViewCancelTask);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        confirm();
        shows(hub, "João Pereira", R.id.itemTextViewNome, "(Cancelada)");
        // The cancel records the signed-in employee, 12, as the one who finished the task.
        assertEquals("12", task(backend, "301").get("fk_idFuncionarioFinalizou").getAsString());
    }
}
