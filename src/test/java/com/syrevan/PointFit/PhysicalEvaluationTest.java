/*
 * Robolectric tests that drive the app's physical-evaluation screens against an in-process backend
 * whose store the tests read and change directly. Each test signs in, opens the evaluation list
 * through an intent, then works through rows, menus, dialogs and the activities they start. Shared
 * static helpers lay out list rows, pick dialog items and confirm dialogs while running the main
 * looper. The checks cover the list's order and evaluators, the new-evaluation form's validation,
 * its computed field and its stored next date, editing, copying and deleting, the charts and goals
 * screen, inquiry history on a web form, body pictures taken from the gallery, and access-token
 * renewal or its refusal.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;
import com.syrevan.PointFit.library.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import backend.Backend;

/**
 * Robolectric supplies activities, dialogs and a controllable main looper on the JVM, so every UI
 * step below runs in the test thread and posted work needs an explicit idle.
 */
@RunWith(RobolectricTestRunner.class)
public class PhysicalEvaluationTest {
    /**
     * Taken fresh in each test's setup; tests use its store to change rows before opening a screen
     * and to verify rows after a save or delete.
     */
    private Backend backend;

    /**
     * Runs before every test, so each one starts signed in and the preferences already hold the
     * access token that the chart, header and inquiry checks compare against.
     */
    @Before
    public void signIn() throws Exception {
        backend = App.backend();
        SignInTest.signIn("ana", "ana123");
    }

    /** The evaluation list as the client menu opens it (numSocio and sex as Strings). */
    static VirtualGymPhysicalEvaluationActivity evaluations(String numSocio, String sex) {
        // setup() runs create, start and resume, so the list starts loading as soon as this
        // returns.
        Intent intent = new Intent().putExtra("numSocio", numSocio).putExtra("sex", sex);
        return Robolectric.buildActivity(VirtualGymPhysicalEvaluationActivity.class, intent).setup().get();
    }

    /** The list's rows once it has laid them out. */
    static View row(ListView list, int i) throws InterruptedException {
        // The list fills asynchronously, so this waits until row i exists before laying out. A
        // ListView creates child views only during layout, hence the explicit measure and layout.
        // getChildAt indexes the children on screen, so a row is reachable only while rows 0 to i
        // fit in the 4000-pixel height without scrolling.
        App.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    /**
     * The cast works for any TextView subclass (EditText, Button), which is why the same helper
     * reads answer fields and button labels.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheClientsEvaluationsNewestFirstWithTheirEvaluator() throws Exception {
        // Client 102 has two evaluations in the store; row 0 must be the most recent one.
        VirtualGymPhysicalEvaluationActivity screen = evaluations("102", "F");
        ListView list = screen.findViewById(R.id.listViewPhyEval);
        // Fetching a row first waits for the adapter, so the count check that follows does not
        // race the load.
        View newest = row(list, 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", text(newest, R.id.textViewNAvaliacao));
        assertEquals("2026-03-20 18:30:00", text(newest, R.id.textViewDataRegisto));
        assertEquals("Marta", text(newest, R.id.textViewAvaliador));
        assertEquals("Ana", text(row(list, 1), R.id.textViewAvaliador));
    }

    /** Types into a form row's answer field. */
    static void answer(ListView list, int i, String text) throws InterruptedException {
        ((EditText) row(list, i).findViewById(R.id.editTextAnswer)).setText(text);
    }

    /**
     * Every helper that acts on a dialog relies on the latest dialog being the one the preceding
     * click opened.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks an item of the list dialog that the view opens. */
    static void pick(View opener, int item) {
        // The click opens a list dialog; clickOnItem then calls its item listener as a tap would.
        opener.performClick();
        shadowOf(latestDialog()).clickOnItem(item);
    }

    /** Saves the form: the save button, then yes in its confirmation. */
    static void save(VirtualGymEditPhyEvalActivity form) {
        // The first click only opens the confirmation; nothing is saved until yes() confirms it.
        form.findViewById(R.id.buttonGuardar).performClick();
        yes(latestDialog());
    }

    /** Taps the dialog's positive button (its listener runs through the main looper). */
    static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this idle, work posted by the button's listener (results, follow-up dialogs)
        // would not run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static VirtualGymEditPhyEvalActivity openForm(Activity from) throws InterruptedException {
        // The form loads its question list asynchronously, so callers get it only once its adapter
        // is set.
        VirtualGymEditPhyEvalActivity form = App.next(from, VirtualGymEditPhyEvalActivity.class);
        ListView list = form.findViewById(R.id.listViewContent);
        App.idleUntil(() -> list.getAdapter() != null);
        return form;
    }

    @Test
    public void newEvaluationComputesItsFormulaChecksFormatsAndIsStoredWithItsNextDate() throws Exception {
        // Client 101 starts with one evaluation, so the new one makes two.
        VirtualGymPhysicalEvaluationActivity screen = evaluations("101", "M");
        // The list is awaited before using the menu, so the menu acts on a loaded screen.
        row(screen.findViewById(R.id.listViewPhyEval), 0);
        shadowOf(screen).clickMenuItem(R.id.itemAddPhyEval);
        VirtualGymEditPhyEvalActivity form = openForm(screen);
        ListView list = form.findViewById(R.id.listViewContent);
        // Item 0 of both dialogs: the general evaluation type and the body-composition group, as
        // the two label checks confirm.
        pick(form.findViewById(R.id.imageViewEditTypeEval), 0);
        pick(form.findViewById(R.id.buttonSelectType), 0);
        assertEquals("Avaliação geral", ((TextView) form.findViewById(R.id.textViewEvaluationNumber)).getText().toString());
        assertEquals("Composição corporal", ((TextView) form.findViewById(R.id.buttonSelectType)).getText().toString());

        // "7o" contains a letter o, so the number check fails and the field turns red as the user
        // types.
        answer(list, 0, "7o");
        EditText peso = row(list, 0).findViewById(R.id.editTextAnswer);
        assertEquals(form.getColor(android.R.color.holo_red_dark), peso.getCurrentTextColor());
        // Saving lists the problems grouped under headings: Peso under one heading because its
        // value is badly formed, Altura under another because it is still empty.
        save(form);
        String problems = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(problems, problems.contains(form.getString(R.string.VirtualGymEditPhyEvalActivity_17) + "\n------------------------------------------\n\nComposição corporal\n\n\t\t - Peso"));
        assertTrue(problems, problems.contains(form.getString(R.string.VirtualGymEditPhyEvalActivity_16) + "\n------------------------------------------\n\nComposição corporal\n\n\t\t - Altura"));
        // The problems dialog is dismissed through its positive button before the fields are
        // corrected.
        yes(latestDialog());

        answer(list, 0, "70");
        answer(list, 1, "1.75");
        // The third row is computed from the first two: 70 / (1.75 × 1.75) = 70 / 3.0625 ≈ 22.857,
        // shown as 22.86.
        assertEquals("22.86", text(row(list, 2), R.id.editTextAnswer));
        // Item 2 switches to another group, whose row 0 is a checkbox; ticking it reveals the
        // notes field in row 1.
        pick(form.findViewById(R.id.buttonSelectType), 2);
        ((CheckBox) row(list, 0).findViewById(R.id.checkboxAnswer)).performClick();
        EditText notes = row(list, 1).findViewById(R.id.editTextObs);
        App.assertShown(notes);
        notes.setText("Sem queixas");

        ((CheckBox) form.findViewById(R.id.checkboxProxDate)).performClick();
        // Ticking the next-date checkbox first makes the picker button usable; its dialog carries
        // a date picker and a time picker.
        form.findViewById(R.id.buttonPicker).performClick();
        AlertDialog picker = latestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2030, 0, 15);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(30);
        picker.findViewById(R.id.date_time_set).performClick();
        // The form shows the chosen moment as day-month-year, while the store keeps it
        // year-month-day.
        assertEquals("15-01-2030 10:30:00", text(form.getWindow().getDecorView(), R.id.textViewProxDateExiste));

        save(form);
        // A second dialog, titled by string 21, follows a successful save; confirming it closes
        // the form.
        yes(SignInTest.dialogTitled(form.getString(R.string.VirtualGymEditPhyEvalActivity_21)));
        assertTrue(form.isFinishing());
        // The new evaluation gets id 4 after the three already stored.
        JsonObject stored = backend.store.find("evaluations", "idAvaliacaoFisica", "4");
        assertEquals("2030-01-15 10:30:00", stored.get("proximaAvaliacao").getAsString());
        // The evaluator stored is the signed-in employee, the same number 12 that the inquiry form
        // address carries.
        assertEquals("12", stored.get("fk_numFuncionario").getAsString());
        // The checkbox group's note is stored as the answer to variable 7.
        assertEquals("Sem queixas", answerOf("4", "7"));

        // The list is reopened to confirm the new evaluation now leads it and the client has two.
        screen = evaluations("101", "M");
        ListView evaluations = screen.findViewById(R.id.listViewPhyEval);
        assertEquals("Ana", text(row(evaluations, 0), R.id.textViewAvaliador));
        assertEquals(2, evaluations.getAdapter().getCount());
        // Editing reopens the form filled with the stored answers and the stored next date.
        row(evaluations, 0).findViewById(R.id.buttonEdit).performClick();
        form = openForm(screen);
        list = form.findViewById(R.id.listViewContent);
        assertEquals("70", text(row(list, 0), R.id.editTextAnswer));
        assertEquals("1.75", text(row(list, 1), R.id.editTextAnswer));
        assertEquals("22.86", text(row(list, 2), R.id.editTextAnswer));
        assertEquals("15-01-2030 10:30:00", text(form.getWindow().getDecorView(), R.id.textViewProxDateExiste));
    }

    @Test
    public void editARecentEvaluationCopyAnOldOneAndDeleteOne() throws Exception {
        // Setting evaluation 2's registration time to now makes it recent: its edit button opens
        // the form directly, labelled with string 3, without the confirmation the older row asks
        // for.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        backend.store.find("evaluations", "idAvaliacaoFisica", "2").addProperty("dataRegisto", now);
        VirtualGymPhysicalEvaluationActivity screen = evaluations("102", "F");
        ListView evaluations = screen.findViewById(R.id.listViewPhyEval);
        row(evaluations, 0).findViewById(R.id.buttonEdit).performClick();
        VirtualGymEditPhyEvalActivity form = openForm(screen);
        assertEquals(form.getString(R.string.VirtualGymEditPhyEvalActivity_3), text(form.getWindow().getDecorView(), R.id.buttonGuardar));
        // Changing weight and saving updates evaluation 2 in place: its answer becomes 65 and the
        // table still holds three evaluations.
        answer(form.findViewById(R.id.listViewContent), 0, "65");
        save(form);
        yes(SignInTest.dialogTitled(form.getString(R.string.VirtualGymEditPhyEvalActivity_21)));
        assertEquals("65", answerOf("2", "1"));
        assertEquals(3, backend.store.table("evaluations").size());

        // The older row asks for confirmation first, and the form then opens prefilled from that
        // evaluation's answers.
        row(evaluations, 1).findViewById(R.id.buttonEdit).performClick();
        yes(SignInTest.dialogTitled(screen.getString(R.string.physical_evaluation_1)));
        form = openForm(screen);
        assertEquals("68.5", text(row(form.findViewById(R.id.listViewContent), 0), R.id.editTextAnswer));
        // Saving before ticking the next-date checkbox gives this two-line message instead of the
        // confirmation; after ticking it, the next save goes through.
        form.findViewById(R.id.buttonGuardar).performClick();
        assertEquals(form.getString(R.string.VirtualGymEditPhyEvalActivity_9) + "\n" + form.getString(R.string.VirtualGymEditPhyEvalActivity_10),
                shadowOf(latestDialog()).getMessage().toString());
        ((CheckBox) form.findViewById(R.id.checkboxProxDate)).performClick();
        save(form);
        yes(SignInTest.dialogTitled(form.getString(R.string.VirtualGymEditPhyEvalActivity_21)));
        // the first save's dialog has that title too: wait for the copy itself
        App.idleUntil(() -> answerOf("4", "1") != null);
        // The copy becomes evaluation 4 and keeps the original's observations.
        assertEquals("Perder peso", backend.store.find("evaluations", "idAvaliacaoFisica", "4").get("observacoes").getAsString());
        assertEquals("68.5", answerOf("4", "1"));
        // Evaluation 1 keeps its answer, so the old evaluation was copied rather than moved.
        assertEquals("68.5", answerOf("1", "1"));

        screen = evaluations("102", "F");
        evaluations = screen.findViewById(R.id.listViewPhyEval);
        // Row 2 is the oldest, evaluation 1; the count stays at 3 until the deletion is confirmed.
        row(evaluations, 2).findViewById(R.id.buttonDelete).performClick();
        assertEquals(3, evaluations.getAdapter().getCount());
        // Confirming the delete and then acknowledging its result dialog makes the list screen
        // finish.
        yes(SignInTest.dialogTitled(screen.getString(R.string.physical_evaluation_3)));
        yes(SignInTest.dialogTitled(screen.getString(R.string.VirtualGymPhysicalEvaluationActivity_5)));
        assertTrue(screen.isFinishing());
        // Deleting an evaluation also removes its stored answers.
        assertEquals(null, backend.store.find("evaluations", "idAvaliacaoFisica", "1"));
        assertEquals(null, answerOf("1", "1"));
        // The list screen starts itself again after the delete, which App.next checks.
        App.next(screen, VirtualGymPhysicalEvaluationActivity.class);
    }

    /** The stored answer of an evaluation to an ordinary variable. */
    private String answerOf(String evaluation, String variable) {
        // Ordinary answers are those whose kind is empty; the first match is returned and null
        // means none yet, which the copy test polls for.
        for (JsonObject a : backend.store.where("evalAnswers", "fk_idAvaliacaoFisica", evaluation))
            if (a.get("kind").getAsString().isEmpty() && a.get("fk_idVariaveis").getAsString().equals(variable)) return a.get("resposta").getAsString();
        return null;
    }

    /** Robolectric's TabHost keeps its tabs off screen (no tab views): the charts screen runs on the platform's own. */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    @Test
    @Config(shadows = {PlatformTabHost.class, PlatformTabSpec.class})
    public void conditionChartsShowTheLastEvaluationLoadEachGroupsChartAndShowTheGoals() throws Exception {
        // Client 102's two evaluations let the charts compare the first (1) with the last (2).
        VirtualGymPhysicalEvaluationActivity screen = evaluations("102", "F");
        row(screen.findViewById(R.id.listViewPhyEval), 0);
        // The list is loaded before the graph menu is used.
        shadowOf(screen).clickMenuItem(R.id.itemGraph);
        VirtualGymPhysicalCondictionData charts = App.next(screen, VirtualGymPhysicalCondictionData.class);
        View page = charts.getWindow().getDecorView();
        WebView chart = charts.findViewById(R.id.webViewCharts);
        // The chart address starts from the app's base URL with fixed chart sizes and the client
        // number; the evaluation ids and group are appended.
        String address = Constants.BASE_URL + "charts/barChart/indexEvaluationMobile.php?width=0&height=0&widthC=265&heightC=265&numSocio=102";
        App.idleUntil(() -> shadowOf(chart).getLastLoadedUrl() != null);
        // The first chart compares evaluations 1 and 2 for group 10.
        assertEquals(address + "&idAvaliacaoFisica1=1&idAvaliacaoFisica2=2&fk_idGrupoAvaliacaoFisica=10", shadowOf(chart).getLastLoadedUrl());
        // The chart is loaded with the signed-in access token as a bearer header.
        assertEquals("Bearer " + SignInTest.prefs().getString("accessToken", ""), shadowOf(chart).getLastAdditionalHttpHeaders().get("Authorization"));
        // Dates are shown day-month-year; the label has two spaces before the date.
        assertEquals("Ultima Avaliação:  20-03-2026", text(page, R.id.textViewEvaluationDate));
        assertEquals("Início: 15-01-2026", text(page, R.id.bt_dataInicio));
        assertEquals("Fim: 20-03-2026", text(page, R.id.bt_dataFim));
        // The notes dialog shows the evaluation's notes on two lines.
        charts.findViewById(R.id.buttonNotes).performClick();
        assertEquals("Boa evolução\nManter o plano", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text));

        // Next moves to group 11, and the options button shows its name.
        charts.findViewById(R.id.imageButtonNext).performClick();
        App.idleUntil(() -> shadowOf(chart).getLastLoadedUrl().endsWith("=11"));
        assertEquals("Testes", text(page, R.id.bt_PhyChartsOptions));
        // Choosing item 1 as the end date makes both compared ids 1, and the chart reloads with
        // them.
        pick(charts.findViewById(R.id.bt_dataFim), 1);
        App.idleUntil(() -> shadowOf(chart).getLastLoadedUrl().equals(address + "&idAvaliacaoFisica1=1&idAvaliacaoFisica2=1&fk_idGrupoAvaliacaoFisica=11"));
        // Choosing item 0 as the start date then shows message 15.
        pick(charts.findViewById(R.id.bt_dataInicio), 0);
        assertEquals(charts.getString(R.string.VirtualGymPhysicalCondictionData_15), shadowOf(latestDialog()).getMessage().toString());

        ((TabHost) charts.findViewById(R.id.tabHost)).setCurrentTab(1);
        App.idleUntil(() -> text(page, R.id.textViewGoalName).equals("Peso"));
        // The last recorded value and the goal are each shown with their unit.
        assertEquals("66 kg / 62 kg", text(page, R.id.textViewLastRegist) + " " + text(page, R.id.textViewLastRegistUni)
                + " / " + text(page, R.id.textViewGoal) + " " + text(page, R.id.textViewGoalUni));
        WebView goalChart = charts.findViewById(R.id.webViewCharts2);
        App.idleUntil(() -> shadowOf(goalChart).getLastLoadedUrl() != null);
        // The goal chart is loaded from the backend's own URL, for goal 1 of client 102.
        assertTrue(shadowOf(goalChart).getLastLoadedUrl().startsWith(backend.url + "charts/lineChart/indexGoalRealValueMobile.php?fk_idMetas=1&fk_numSocio=102&"));
        // The chart page itself is fetched so its text can be checked for the goal and the reached
        // value.
        String goalPage = page(goalChart);
        assertTrue(goalPage, goalPage.contains("Meta: 62 kg") && goalPage.contains("Valor atingido: 66 kg"));
        // The second goal is shown as its name, the last recorded value and its target.
        charts.findViewById(R.id.imageButtonNext2).performClick();
        assertEquals("IMC 24.24 / 22.5", text(page, R.id.textViewGoalName) + " " + text(page, R.id.textViewLastRegist) + " / " + text(page, R.id.textViewGoal));
        // The last next-click runs inside App.closedBeforeItsToken, which is given the charts
        // screen.
        App.closedBeforeItsToken(() -> {
            charts.findViewById(R.id.imageButtonNext).performClick();
            return charts;
        });
    }

    /** What the web view's last address answers to the headers the app loaded it with. */
    static String page(WebView web) throws Exception {
        // Opens a real HTTP connection to the web view's last address and copies every header the
        // app loaded it with, so the server answers as it did to the app.
        HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        shadowOf(web).getLastAdditionalHttpHeaders().forEach(http::setRequestProperty);
        try (InputStream in = http.getInputStream()) {
            // The body is read whole as UTF-8; try-with-resources closes the stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void inquiriesListAddAndEditOnTheWebFormAndDelete() throws Exception {
        // idTipoQuestionario is put as an Integer, while the other extras are Strings.
        Intent intent = new Intent().putExtra("numSocio", "102").putExtra("sex", "F").putExtra("age", "30")
                .putExtra("idTipoQuestionario", Integer.valueOf(1)).putExtra("title", "Satisfação");
        // The controller is kept so the screen can later be paused and resumed to reload its list.
        ActivityController<VirtualGymInquiryHistoryActivity> history = Robolectric.buildActivity(VirtualGymInquiryHistoryActivity.class, intent).setup();
        VirtualGymInquiryHistoryActivity screen = history.get();
        ListView inquiries = screen.findViewById(R.id.listViewPhyEval);
        // The newest inquiry comes first, with its evaluator.
        assertEquals("2026-04-02 17:45:00 Marta", text(row(inquiries, 0), R.id.textViewDataRegisto) + " " + text(row(inquiries, 0), R.id.textViewAvaliador));
        assertEquals(2, inquiries.getAdapter().getCount());
        assertEquals("Satisfação", screen.getSupportActionBar().getTitle());

        shadowOf(screen).clickMenuItem(R.id.itemAddPhyEval);
        GenericWebView form = App.next(screen, GenericWebView.class);
        WebView web = form.findViewById(R.id.webView);
        App.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String token = SignInTest.prefs().getString("accessToken", "");
        String address = shadowOf(web).getLastLoadedUrl();
        // The form address carries the client, the employee number, the inquiry type, typeOS and
        // the access token as a query parameter.
        assertEquals(backend.url + "closeInquiryForm/?numSocio=102&numFuncionario=12&idTipoQuestionario=1&typeOS=8&token=" + token, address);
        assertTrue(TasksTest.http(address, null).contains("Recomendaria o ginásio a um amigo?"));
        // what the page's form does when sent, then its console message
        assertTrue(TasksTest.http(address, "resposta1=Bom&resposta2=").contains("console.log('2##"));
        // Answering both questions makes the page log a message starting with 1## followed by the
        // text to show.
        assertTrue(TasksTest.http(address, "resposta1=Bom&resposta2=Sim").contains("console.log('1##Questionário guardado.')"));
        // The page's console message is handed to the web view's chrome client, which shows the
        // text after the ## and closes the form with result code 601 once it is confirmed.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("1##Questionário guardado.", "", 0, ConsoleMessage.MessageLevel.LOG));
        assertEquals("Questionário guardado.", shadowOf(latestDialog()).getMessage().toString());
        yes(latestDialog());
        assertTrue(form.isFinishing());
        assertEquals(601, shadowOf(form).getResultCode());
        // Pausing and resuming the history reloads its list, which now holds three inquiries, the
        // new one first.
        history.pause().resume();
        App.idleUntil(() -> inquiries.getAdapter().getCount() == 3);
        assertEquals("Ana", text(row(inquiries, 0), R.id.textViewAvaliador));

        // Editing row 1 asks for confirmation, then opens the web form with updateInquiry=0 and
        // that inquiry's id, 6.
        row(inquiries, 1).findViewById(R.id.buttonEdit).performClick();
        yes(SignInTest.dialogTitled(screen.getString(R.string.physical_evaluation_1)));
        WebView edit = App.next(screen, GenericWebView.class).findViewById(R.id.webView);
        App.idleUntil(() -> shadowOf(edit).getLastLoadedUrl() != null);
        assertTrue(shadowOf(edit).getLastLoadedUrl().contains("&typeOS=8&token=" + SignInTest.prefs().getString("accessToken", "") + "&updateInquiry=0&idQuestionarios=6"));

        // Delete on row 2 needs no confirmation; inquiry 5 is removed and the list drops back to
        // two.
        row(inquiries, 2).findViewById(R.id.buttonDelete).performClick();
        App.idleUntil(() -> inquiries.getAdapter().getCount() == 2);
        assertEquals("2026-04-02 17:45:00", text(row(inquiries, 1), R.id.textViewDataRegisto));
        assertEquals(null, backend.store.find("inquiries", "idQuestionarios", "5"));
    }

    /** Stand-in of the device's gallery (the media store): each picture a file, its path in the _data column. */
    public static class Gallery extends ContentProvider {
        /**
         * Maps each picture id to its file in the app's cache directory.
         */
        private final Map<Long, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids run from 1 by the current count; the file is named picture plus the id, the name
            // photo() writes to.
            long id = files.size() + 1;
            files.put(id, new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + id));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file behind the URI's id in the requested mode.
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // The only column, _data, holds the file's path, for code that reads a picture through
            // its path.
            cursor.addRow(new Object[]{files.get(ContentUris.parseId(uri)).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one updated row without changing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Removes the picture and deletes its file, reporting 1 when the file was deleted.
            return files.remove(ContentUris.parseId(uri)).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /** A square picture of the given size put in the gallery, as the camera would have. */
    static Uri photo(Gallery gallery, int size, int colour) throws Exception {
        // Registers the picture first to get its id, then writes a size-by-size image of one
        // colour to the file that id maps to, so openFile and query find it.
        Uri uri = gallery.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, colour);
        ImageIO.write(image, "png", new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + ContentUris.parseId(uri)));
        return uri;
    }

    /** The user picks a picture from the gallery for the frontal (or profile) slot. */
    static void pickFromGallery(VirtualGymAddImages screen, int button, Uri picture) {
        // Item 0 of the button's dialog starts the gallery chooser; the captured intent is
        // answered with RESULT_OK and the picture's URI, as the gallery would.
        pick(screen.findViewById(button), 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Returns 0 until a bitmap is set, so the loaded-size checks can poll it.
     */
    static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void bodyImagesAreAddedWithTheirNotesAndComparedSideBySide() throws Exception {
        // Registering the provider under the media store authority makes the media content URIs in
        // these tests resolve to it.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.syrevan.PointFit.com.squareup.picasso"); // started with the app on a device
        // The permission is granted up front so that reading the chosen pictures does not stop at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        VirtualGymPhysicalEvaluationActivity evaluations = evaluations("102", "F");
        row(evaluations.findViewById(R.id.listViewPhyEval), 0);
        shadowOf(evaluations).clickMenuItem(R.id.itemImagensCorporais);
        // The compare screen is built from the intent the menu started; its controller is kept for
        // the pause and resume that reload it.
        ActivityController<VirtualGymCompareImages> compare = Robolectric.buildActivity(VirtualGymCompareImages.class, shadowOf(evaluations).getNextStartedActivity()).setup();
        shadowOf(compare.get()).clickMenuItem(R.id.itemAddImage);
        VirtualGymAddImages add = App.next(compare.get(), VirtualGymAddImages.class);

        // With only the frontal picture chosen, saving is refused with message 8.
        pickFromGallery(add, R.id.buttonAddFrontalPic, photo(gallery, 20, 0x1565C0));
        add.findViewById(R.id.buttonSave).performClick();
        assertEquals(add.getString(R.string.VirtualGymAddImages_8), shadowOf(latestDialog()).getMessage().toString());
        // With both pictures and a note, saving asks for confirmation titled by string 11 and then
        // closes the screen.
        pickFromGallery(add, R.id.buttonAddProfilePic, photo(gallery, 24, 0xF9A825));
        ((EditText) add.findViewById(R.id.editTextObservacoes)).setText("Após 3 meses");
        add.findViewById(R.id.buttonSave).performClick();
        yes(SignInTest.dialogTitled(add.getString(R.string.VirtualGymAddImages_11)));
        assertTrue(add.isFinishing());

        compare.pause().resume();
        View page = compare.get().getWindow().getDecorView();
        App.idleUntil(() -> { // until the reloaded list holds both registrations
            // Each attempt opens the registration picker; a dialog with fewer than two items is
            // dismissed so that the next attempt opens a fresh one.
            page.findViewById(R.id.buttonSelectImage1).performClick();
            if (latestDialog().getListView().getCount() == 2) return true;
            latestDialog().dismiss();
            return false;
        });
        // Registration 1 goes to the first slot, and registration 2 to the second, labelled with
        // its stored registration date.
        shadowOf(latestDialog()).clickOnItem(0);
        pick(page.findViewById(R.id.buttonSelectImage2), 1);
        assertEquals("Registo 2\n" + backend.store.where("bodyImages", "numSocio", "102").get(1).get("data_registo").getAsString(), text(page, R.id.buttonSelectImage2));
        // The first registration's pictures are 12 and 16 pixels wide; the 20 and 24 pictures were
        // added above, in view order frontal, profile, frontal, profile.
        int[] sizes = {12, 16, 20, 24};
        int[] views = {R.id.imageViewFrontal1, R.id.imageViewProfile1, R.id.imageViewFrontal2, R.id.imageViewProfile2};
        for (int i = 0; i < 4; i++) {
            ImageView view = page.findViewById(views[i]);
            int size = sizes[i];
            // Picasso hands its pictures over in batches, on a delay of the (paused) clock
            App.idleUntil(() -> {
                // Each poll moves the clock by 100 ms so delayed deliveries run, until the bitmap
                // has the expected width.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return width(view) == size;
            });
        }
        // Tapping the second notes area shows the note saved with the new pictures.
        page.findViewById(R.id.linearLayoutObs2).performClick();
        assertEquals("Após 3 meses", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void aClientWithoutEvaluationsHasAnEmptyListAndNoCharts() throws Exception {
        // Client 99 has no evaluations, so the list loads empty.
        VirtualGymPhysicalEvaluationActivity screen = evaluations("99", "M");
        ListView list = screen.findViewById(R.id.listViewPhyEval);
        App.idleUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        // With no evaluations, the graph menu shows message 2 and starts no activity.
        shadowOf(screen).clickMenuItem(R.id.itemGraph);
        assertEquals(screen.getString(R.string.VirtualGymPhysicalEvaluationActivity_2), shadowOf(latestDialog()).getMessage().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheListThenLoads() throws Exception {
        // The current token is kept so it can be compared with the one after renewal.
        String token = SignInTest.prefs().getString("accessToken", "");
        // Once the backend's tokens are dropped, the list's request must renew the token before it
        // loads.
        backend.dropTokens();
        ListView list = evaluations("102", "F").findViewById(R.id.listViewPhyEval);
        assertEquals("2026-03-20 18:30:00", text(row(list, 0), R.id.textViewDataRegisto));
        assertNotEquals(token, SignInTest.prefs().getString("accessToken", ""));
    }

    @Test
    public void aRefusedRenewalGoesBackToTheLoginScreen() throws Exception {
        backend.dropTokens();
        // Changing the stored password makes renewal with the saved credentials fail.
        backend.store.find("employees", "username", "ana").addProperty("password", "nova123");
        VirtualGymPhysicalEvaluationActivity screen = evaluations("102", "F");
        // A refused renewal finishes the list screen, opens the login screen and removes the saved
        // password from the preferences.
        App.next(screen, VirtualGymMainLoginActivity.class);
        assertTrue(screen.isFinishing());
        assertFalse(SignInTest.prefs().contains("password"));
    }
}
