/*
 * Robolectric tests that drive the exercise data-entry screen, the evolution and class-attendance
 * chart screens and the training-days screen against the in-process Backend, whose store tables
 * the tests read to check what was kept. Every test starts from the state the @Before method
 * builds: signed in, a fresh plan singleton holding two exercises plus evolution types grouped
 * from the store, and prefs naming plan 45. The private helpers open each screen with the intent
 * extras its caller sends. They then poll with App.idleUntil until a history list, WebView URL or
 * save button settles, because those loads finish after setup returns. Assertions read views,
 * toasts, dialogs, the exercises' last records and store row counts.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrevan.PointFit.library.CountdownTimerService;
import com.syrevan.PointFit.library.CustomLastRecordExerciseAdapter;
import com.syrevan.PointFit.library.EvolucaosPlanoTreino;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.Musculacao;
import com.syrevan.PointFit.library.SubPlanoTreino;
import com.syrevan.PointFit.library.TreinoFuncional;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TrainingDataTest {
    /**
     * Shared with the tests so they can drop tokens, read the backend's URL and count rows in its
     * store tables.
     */
    private Backend backend;
    /**
     * Kept as fields so tests can see the screen change these exact plan objects' last records
     * after a save.
     */
    private Musculacao supino;
    private TreinoFuncional burpees;

    @Before
    public void signInWithAClientsPlanLoaded() throws Exception {
        backend = App.backend();
        // maxRequest is static, so it keeps its value across tests unless it is set here before
        // every sign-in.
        AccessTokenUtilities.maxRequest = 0;
        SignInTest.signIn("ana", "ana123");
        // Client 101's plan 45 as TrainingPlanLoader leaves it once loaded: exercises, evolution types by group, prefs
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        // The singleton is removed on the line above first, so this is a new, empty plan;
        // otherwise exercises inserted by earlier tests would pile up in it.
        ListaPlanoTreino plan = ListaPlanoTreino.getSingletonInstance();
        // The id "88" and plan 'A' match the extras insertData passes for Supino, and the save
        // tests show the screen updating this object's last record.
        supino = new Musculacao('A', "Supino", "1", "3", "40", "10", "60", "", "Barra", "88", "Peitoral", "0", "0", "-", "42.5", "55");
        // Seeds one last record, so the save test can check that the new value replaces index 0.
        // Burpees gets none, so its test checks that a first record is created.
        supino.addLastRecord(new SubPlanoTreino.Record(2, 6, "42.5", 1, "Carga", "icon_carga", "Kg"));
        burpees = new TreinoFuncional('A', "Burpees", "2", "3", "0", "10", "3", "", "Solo", "90", "Corpo inteiro", "30", "-", "0", "0");
        plan.insereExercicio(supino);
        plan.insereExercicio(burpees);
        HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> types = new HashMap<>();
        // Groups the store's evolution-type rows by idGruposPlanoTreino. computeIfAbsent makes the
        // list on the first row of a group, so two rows of group 1 end up in one two-element list,
        // in store order.
        for (JsonElement e : backend.store.table("evolutionTypes")) {
            JsonObject t = e.getAsJsonObject();
            types.computeIfAbsent(t.get("idGruposPlanoTreino").getAsInt(), k -> new ArrayList<>()).add(new EvolucaosPlanoTreino(
                    t.get("idRelacaoEvolucaoGruposTreino").getAsInt(), t.get("idGruposPlanoTreino").getAsInt(), t.get("descricaoGrupoTreino").getAsString(),
                    t.get("chartIndex").getAsString(), t.get("idEvolucoesTreino").getAsInt(), t.get("descricao").getAsString(), t.get("iconName").getAsString(),
                    t.get("abreviatura").getAsString(), t.get("tipoResposta").getAsString(), t.get("regex").getAsString()));
        }
        plan.setEvolucoesPlanoTreino(types);
        // commit writes synchronously, so the values are in place before any screen built later
        // reads them.
        SignInTest.prefs().edit().putString("id_planoTreino", "45").putString("listOfPlans", "PLANO A;").commit();
    }

    /** The data-entry screen, opened with the extras the plan screen (VirtualGymListExercisesActivity) sends. */
    private static VirtualGymInsertDataActivity insertData(String name, String id, String type, String sequence) {
        // setup() on the controller runs the create, start and resume steps, so the returned
        // screen has already begun loading its history.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymInsertDataActivity.class);
        intent.putExtra("nomeExercicio", name);
        // Boxed as an Integer and plano passed as a char, so the extras keep the types the screen
        // reads them with.
        intent.putExtra("id_planoTreino", Integer.valueOf(45));
        intent.putExtra("idExercicio", id);
        intent.putExtra("numSocio", "101");
        intent.putExtra("tipoPlanoTreino", type);
        intent.putExtra("plano", 'A');
        intent.putExtra("sequence", sequence);
        return Robolectric.buildActivity(VirtualGymInsertDataActivity.class, intent).setup().get();
    }

    /**
     * Returns only once the list has an adapter and is visible, so callers read a loaded history
     * and not an empty one.
     */
    private static ListView history(VirtualGymInsertDataActivity screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.listViewHistoricByParameter);
        App.idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the row count equals the number of values and every row's value text matches in
     * order, newest first. With no values it waits for an empty list, as the Burpees test needs.
     */
    private static void historyShows(VirtualGymInsertDataActivity screen, String... values) throws InterruptedException {
        App.idleUntil(() -> {
            try {
                ListView list = history(screen);
                if (list.getAdapter().getCount() != values.length) return false;
                for (int i = 0; i < values.length; i++)
                    if (!values[i].equals(text(list.getAdapter().getView(i, null, list), R.id.textViewValueOfRegist))) return false;
                return true;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static View historyRow(VirtualGymInsertDataActivity screen, int i) throws InterruptedException {
        ListView list = history(screen);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Depth-first search returning the first EditText in the view tree, or null when there is
     * none; it finds a dialog's input without knowing its id.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static android.support.v7.app.AlertDialog latestSupportDialog() {
        // Throws ClassCastException if the newest dialog is not the support-library AlertDialog.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fetches a page the app loaded in a WebView from the stand-in, with the headers it sent. */
    private static String page(WebView view) throws Exception {
        // Robolectric's WebView records loads without fetching them, so the last URL is replayed
        // over real HTTP with the extra headers the app attached.
        HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : shadowOf(view).getLastAdditionalHttpHeaders().entrySet())
            http.setRequestProperty(header.getKey(), header.getValue());
        // A response other than 200, such as one caused by a missing header, fails the test here
        // rather than as a puzzling page body.
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String loaded(WebView view) throws InterruptedException {
        // Waits for the first load, because the chart screens set their URL only after setup
        // returns.
        App.idleUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void registerAValueThenEditAndDeleteIt() throws Exception {
        // Supino's history is filled from the backend's evolution rows, newest first; the unit
        // label comes from its evolution type.
        VirtualGymInsertDataActivity screen = insertData("Supino", "88", "MUSCULAÇÃO", "1");
        assertEquals("Carga", ((Button) screen.findViewById(R.id.spinnerTipoValor)).getText().toString());
        historyShows(screen, "42.5 Kg", "40 Kg");

        SignInTest.type(screen, R.id.editTextValor, "45");
        screen.findViewById(R.id.buttonSaveValue).performClick();
        historyShows(screen, "45 Kg", "42.5 Kg", "40 Kg");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.VirtualGymInsertDataActivity_14)));
        // The field is cleared after a successful save.
        assertEquals("", ((EditText) screen.findViewById(R.id.editTextValor)).getText().toString());
        // The plan's last record of the exercise follows, as its row on the plan screen shows it
        assertEquals("45", supino.getLastRecord().get(0).registo);
        // Builds the plan screen's chip adapter over the same last-record list, to show the saved
        // value reaches that screen; clicking the chip toasts the type's name.
        View chip = new CustomLastRecordExerciseAdapter(screen, supino.getLastRecord()).getView(0, null, new GridView(screen));
        assertEquals("45 Kg", text(chip, R.id.textViewValue));
        chip.performClick();
        assertEquals("Carga", ShadowToast.getTextOfLatestToast());

        historyRow(screen, 0).findViewById(R.id.imageViewEditRegist).performClick();
        // The edit dialog's input field has no id here, so editTextIn finds it inside the dialog's
        // decor view.
        editTextIn(latestSupportDialog().getWindow().getDecorView()).setText("46");
        latestSupportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        historyShows(screen, "46 Kg", "42.5 Kg", "40 Kg");
        assertEquals("46", supino.getLastRecord().get(0).registo);

        // Row 1 is the 42.5 entry; the delete dialog's positive button confirms it.
        historyRow(screen, 1).findViewById(R.id.imageViewDeleteRegist).performClick();
        latestSupportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        historyShows(screen, "46 Kg", "40 Kg");
        assertEquals("Registo apagado.", ShadowToast.getTextOfLatestToast());
        // The store count goes from 3 to 4 with the save of 45 and back to 3 with the delete; the
        // edit changes a row but adds none.
        assertEquals(3, backend.store.table("evolutions").size());

        // Reopened, the screen shows what the stand-in kept
        historyShows(insertData("Supino", "88", "MUSCULAÇÃO", "1"), "46 Kg", "40 Kg");
    }

    @Test
    public void anEmptyOrMalformedValueShowsItsMessageAndIsNotSent() throws Exception {
        VirtualGymInsertDataActivity screen = insertData("Supino", "88", "MUSCULAÇÃO", "1");
        // Waits for the history first, so the click is handled on a loaded screen.
        history(screen);
        screen.findViewById(R.id.buttonSaveValue).performClick();
        // With an empty field the click only toasts.
        assertEquals(screen.getString(R.string.VirtualGymInsertDataActivity_4), ShadowToast.getTextOfLatestToast());

        SignInTest.type(screen, R.id.editTextValor, "4.5.1");
        screen.findViewById(R.id.buttonSaveValue).performClick();
        // A malformed number brings up a dialog whose message ends with the format hint.
        assertTrue(shadowOf(SignInTest.dialogTitled(screen.getString(R.string.VirtualGymInsertDataActivity_13))).getMessage().toString()
                .endsWith(screen.getString(R.string.VirtualGymInsertDataActivity_11)));
        // Neither click added a row: the store still holds its 3 seeded rows.
        assertEquals(3, backend.store.table("evolutions").size());
        // The invalid text stays in the field so the user can correct it.
        assertEquals("4.5.1", ((EditText) screen.findViewById(R.id.editTextValor)).getText().toString());
    }

    @Test
    public void aValueThatReachesAGoalAnnouncesIt() throws Exception {
        VirtualGymInsertDataActivity screen = insertData("Supino", "88", "MUSCULAÇÃO", "1");
        history(screen);
        SignInTest.type(screen, R.id.editTextValor, "50");
        screen.findViewById(R.id.buttonSaveValue).performClick();
        historyShows(screen, "50 Kg", "42.5 Kg", "40 Kg");
        // The history reload's progress dialog comes up after it
        android.app.AlertDialog goals = null;
        // All shown dialogs are scanned; if several carry the goals title, the last one wins.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof android.app.AlertDialog && shadowOf((android.app.AlertDialog) dialog).getTitle().toString().equals("Metas atingidas"))
                goals = (android.app.AlertDialog) dialog;
        String message = shadowOf(goals).getMessage().toString();
        assertTrue(message, message.startsWith("Parabéns! Meta atingida:\nSupino com 50 Kg em "));
    }

    @Test
    public void theFirstValueOfAnExerciseBecomesItsLastRecord() throws Exception {
        // Burpees has no history rows, so historyShows with no values waits for an empty list.
        VirtualGymInsertDataActivity screen = insertData("Burpees", "90", "TREINO FUNCIONAL", "2");
        historyShows(screen);
        SignInTest.type(screen, R.id.editTextValor, "12.5");
        screen.findViewById(R.id.buttonSaveValue).performClick();
        historyShows(screen, "12.5 Kg");
        assertEquals("12.5", burpees.getLastRecord().get(0).registo);
        // The new last record takes its relation id from the evolution type the screen used, here
        // 1.
        assertEquals(Integer.valueOf(1), burpees.getLastRecord().get(0).idRelacaoEvolucaoGruposTreino);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheHistoryLoadAndADeleteGoThrough() throws Exception {
        // Tokens are dropped once before opening, to cover the history load, and again before the
        // delete, so each request must renew its token.
        backend.dropTokens();
        VirtualGymInsertDataActivity screen = insertData("Supino", "88", "MUSCULAÇÃO", "1");
        historyShows(screen, "42.5 Kg", "40 Kg");

        backend.dropTokens();
        historyRow(screen, 0).findViewById(R.id.imageViewDeleteRegist).performClick();
        latestSupportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        historyShows(screen, "40 Kg");
    }

    @Test
    public void theRestTimerCountsDownInItsNotificationStopsFromItAndVibratesAtTheEnd() throws Exception {
        VirtualGymInsertDataActivity screen = insertData("Burpees", "90", "TREINO FUNCIONAL", "2");
        TextView timer = screen.findViewById(R.id.textViewTimer);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutTimer).getVisibility());
        // The timer shows one value before Rest is pressed and the short rest time, "3", after.
        assertEquals("30", timer.getText().toString());
        screen.findViewById(R.id.buttonRest).performClick();
        assertEquals("3", timer.getText().toString());

        // Runs a layout pass so that App.assertShown can judge the play icon's visibility.
        PlanScreensTest.layoutPass();
        App.assertShown(screen.findViewById(R.id.imageViewPlay));
        screen.findViewById(R.id.imageViewPlay).performClick();
        // Robolectric records startService calls without running them, so startedTimer builds the
        // service from the recorded intent.
        ServiceController<CountdownTimerService> service = startedTimer();
        // One simulated second takes the countdown from 3 to 2 on both the screen and the
        // notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", timer.getText().toString());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Burpees", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Descanso: faltam 2 segundos", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Parar, in the notification: the service stops itself and the system destroys it
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.get().onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Idling after destroy lets the screen handle the stop and reset its timer to 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", timer.getText().toString());

        screen.findViewById(R.id.imageViewPlay).performClick();
        service = startedTimer();
        // Four seconds is longer than the 3-second rest, so the countdown ends: one 1000 ms
        // vibration, the finished text, and the timer reset to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        assertEquals("Descanso terminado!", shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("3", timer.getText().toString());
    }

    /** The service the screen started, created and started as the system does it. */
    private static ServiceController<CountdownTimerService> startedTimer() {
        // Takes the next service intent from the application shadow's queue and checks it targets
        // CountdownTimerService before building it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CountdownTimerService.class.getName(), intent.getComponent().getClassName());
        // create() runs onCreate; startCommand(0, 1) then delivers the intent with no flags and
        // start id 1.
        return Robolectric.buildService(CountdownTimerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void theEvolutionChartOfTheExerciseAndThePlansGeneralChartLoadFromTheStandIn() throws Exception {
        VirtualGymInsertDataActivity screen = insertData("Supino", "88", "MUSCULAÇÃO", "1");
        history(screen);
        screen.findViewById(R.id.buttonCharts).performClick();
        VirtualGymChartsEvolutionActivity charts = App.next(screen, VirtualGymChartsEvolutionActivity.class);
        WebView web = charts.findViewById(R.id.chartview);
        // The first chart opens with interval 7 and the first evolution type, id 6 (Carga in Kg),
        // for client 101 and exercise 88.
        assertEquals(backend.url + "charts/evolution.php?width=0&height=0&widthC=540&heightC=235&numSocio=101&idExe=88&interval=7"
                + "&attribute=new&id=6&desc=Carga&unidade=Kg", loaded(web));
        assertTrue(page(web).contains("<h3>Carga - últimos 7 dias</h3>"));
        assertEquals("Carga", charts.getSupportActionBar().getTitle().toString());

        // Menu item 1 followed by the two-month button reloads with interval 60 and type id 7,
        // which also sets the title.
        shadowOf(charts).clickMenuItem(1);
        charts.findViewById(R.id.bt_last2Month).performClick();
        App.idleUntil(() -> shadowOf(web).getLastLoadedUrl().contains("&interval=60&attribute=new&id=7&desc=Carga(RM)&unidade=Kg"));
        assertEquals("Carga(RM)", charts.getSupportActionBar().getTitle().toString());

        shadowOf(charts).clickMenuItem(R.id.chart_general);
        // The general chart is keyed by plan 45 rather than by exercise, and its page lists the
        // values of both evolution types.
        App.idleUntil(() -> shadowOf(web).getLastLoadedUrl().equals(backend.url + "charts/index.php?width=0&height=0&widthC=540&heightC=235&numSocio=101&id_planoTreino=45"));
        String general = page(web);
        assertTrue(general, general.contains("<td>2026-12-04</td><td>Carga: 42.5 Kg</td>") && general.contains("Carga(RM): 55 Kg"));
        // The interval buttons are hidden while the general chart is shown.
        assertEquals(View.GONE, charts.findViewById(R.id.bt_lastWeek).getVisibility());
        App.closedBeforeItsToken(() -> {
            shadowOf(charts).clickMenuItem(1);
            return charts;
        });
    }

    @Test
    public void theGroupClassAttendanceChartShowsTheNewestMonthThenTheChosenDates() throws Exception {
        // The extras VirtualGymListClassesActivity sends for a class
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymChartsEvolutionGroupClassesActivity.class);
        intent.putExtra("fk_idFuncionariosAtividadesGrupo", "31");
        intent.putExtra("horas", "18:00");
        intent.putExtra("nome", "Pilates");
        intent.putExtra("dia_semana", "Quarta-feira");
        VirtualGymChartsEvolutionGroupClassesActivity chart = Robolectric.buildActivity(VirtualGymChartsEvolutionGroupClassesActivity.class, intent).setup().get();
        WebView web = chart.findViewById(R.id.chartview);
        // The first load spans one week, with the start button showing the same start date as the
        // URL.
        assertEquals(backend.url + "charts/groupClasses/historyAssiduityMobile.php?fk_idFuncionariosAtividadesGrupo=31&data_inicio=04-11-2026&data_fim=11-11-2026", loaded(web));
        assertEquals("Início: 04-11-2026", ((Button) chart.findViewById(R.id.bt_dataInicio)).getText().toString());
        assertTrue(page(web).contains("<tr><td>04-11-2026</td><td>2 presenças</td></tr><tr><td>11-11-2026</td><td>1 presenças</td></tr></table>"));

        chart.findViewById(R.id.bt_dataFim).performClick();
        // Choosing a later end date from the list brings a warning toast, and the URL keeps its
        // earlier range.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(chart.getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_9), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&data_inicio=04-11-2026&data_fim=11-11-2026"));

        chart.findViewById(R.id.bt_dataInicio).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Choosing an earlier start date reloads with both ends set to that one date, so the page
        // shows a single row.
        App.idleUntil(() -> shadowOf(web).getLastLoadedUrl().endsWith("&data_inicio=28-10-2026&data_fim=28-10-2026"));
        assertTrue(page(web).contains("<table><tr><td>28-10-2026</td><td>1 presenças</td></tr></table>"));
        App.closedBeforeItsToken(() -> {
            chart.findViewById(R.id.bt_dataInicio).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            return chart;
        });
    }

    /** The training-data screen, opened with the extra the plan screen sends. */
    private static VirtualGymTrainingDataActivity trainingData() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymTrainingDataActivity.class);
        // Here numSocio is an int extra, whereas insertData passes it as a String.
        intent.putExtra("numSocio", 101);
        VirtualGymTrainingDataActivity screen = Robolectric.buildActivity(VirtualGymTrainingDataActivity.class, intent).setup().get();
        // Waits until the save button is enabled, which happens only after the client's days have
        // loaded.
        App.idleUntil(() -> screen.findViewById(R.id.buttonSaveTrainDays).isEnabled());
        return screen;
    }

    private static View day(VirtualGymTrainingDataActivity screen, int i) {
        GridView grid = screen.findViewById(R.id.gridViewDaysOfTraining);
        return grid.getAdapter().getView(i, null, grid);
    }

    /**
     * Reads eight checkboxes, index 0 being the all-days box, into a string of 0s and 1s. For
     * example, "01010100" has days 1, 3 and 5 ticked.
     */
    private static String ticked(VirtualGymTrainingDataActivity screen) {
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 8; i++) days.append(((CheckBox) day(screen, i).findViewById(R.id.checkbox)).isChecked() ? "1" : "0");
        return days.toString();
    }

    private static String frequency(VirtualGymTrainingDataActivity screen) {
        return ((TextView) screen.findViewById(R.id.frequenciaTextView)).getText().toString();
    }

    @Test
    public void theClientsTrainingDaysShowTickedAndAChangeIsSaved() throws Exception {
        VirtualGymTrainingDataActivity screen = trainingData();
        assertEquals("01010100", ticked(screen));
        assertEquals("3 x por semana", frequency(screen));

        // Clicking a row's label, its checkbox or the whole row each toggles one day: 01010100
        // becomes 00111100 when days 2 and 4 are turned on and day 1 off, so the count becomes 4.
        day(screen, 2).findViewById(R.id.textView).performClick();
        day(screen, 4).findViewById(R.id.checkbox).performClick();
        day(screen, 1).performClick();
        assertEquals("00111100", ticked(screen));
        assertEquals("4 x por semana", frequency(screen));
        screen.findViewById(R.id.buttonSaveTrainDays).performClick();
        assertEquals("Os dias de treino do cliente foram guardados.", shadowOf(SignInTest.dialogTitled("Dias guardados")).getMessage().toString());

        // A freshly opened screen reloads what was saved, and the stored row's seg column reads
        // "0" now that day 1 is unticked.
        assertEquals("00111100", ticked(trainingData()));
        assertEquals("0", backend.store.table("trainingDays").get(0).getAsJsonObject().get("seg").getAsString());
    }

    @Test
    public void todosTicksEveryDayAndUntickingADayClearsIt() throws Exception {
        VirtualGymTrainingDataActivity screen = trainingData();
        // Ticking index 0 ticks all seven days, for 7 per week; unticking day 7 afterwards also
        // clears index 0.
        day(screen, 0).findViewById(R.id.checkbox).performClick();
        assertEquals("11111111", ticked(screen));
        assertEquals("7 x por semana", frequency(screen));
        day(screen, 7).performClick();
        assertEquals("01111110", ticked(screen));
    }
}
