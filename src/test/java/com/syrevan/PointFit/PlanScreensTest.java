/*
 * Drives the client training-plan screens under Robolectric: the plan's exercise list, its row
 * actions, the class map, a training session from start to finish, data entry from a row, and the
 * plan history with its add, edit, copy, start and delete actions. Each test seeds or reads the
 * backend's store directly, reaches a screen through the client menu with planScreen or history,
 * and waits on adapters or views with App.idleUntil because the screens fill in after their
 * requests answer. row builds a fresh row from the adapter, while shownRow returns the laid-out
 * child, so checks of visibility and clicks on shown icons go through shownRow. The open plan
 * letters live in a static field of TrainingPlanLoader, so each test clears it when it ends.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;
import com.syrevan.PointFit.library.TrainingPlanLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PlanScreensTest {
    /**
     * The store that tests seed before a screen loads and query afterwards to see what the app
     * wrote.
     */
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        // Taken before each test so every test can seed the store before the first screen asks for
        // data.
        backend = App.backend();
        // The provider that gives Picasso its context on a device (pictures of the editor's rows)
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void noPlanLoaded() {
        // The open letters of the plan last loaded are process-wide
        TrainingPlanLoader.openPlans = null;
    }

    /** João's plan 55 from the client menu's "Plano de treino", loaded; letter A's training is open in the seed. */
    static VirtualGymListExercisesActivity planScreen() throws Exception {
        // The hub's client list; row 0 is the client whose plan the seed marks as open.
        MainActivity hub = ClientsTest.clientsList();
        ClientsTest.pick(hub, 0, "Plano de treino");
        VirtualGymListExercisesActivity plan = App.next(hub, VirtualGymListExercisesActivity.class);
        // The adapter is set only once the plan has loaded, so rows exist after this wait.
        App.idleUntil(() -> exercises(plan).getAdapter() != null);
        return plan;
    }

    static ListView exercises(Activity plan) {
        return plan.findViewById(R.id.listExercisesListView);
    }

    static View row(ListView list, int position) {
        // Passing no recycled view makes the adapter inflate and bind a new row, so the result
        // does not depend on layout or scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    /** Lets the main looper run the screens' pending layout pass. */
    static void layoutPass() {
        // Advances the main looper's clock by 50 ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The list's row at the position as it is shown, after a layout pass. */
    static View shownRow(ListView list, int position) {
        layoutPass();
        // Children are indexed from the first visible row: position 3 with first visible position
        // 2 is child 1. A row outside the shown range gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A client's plan history from the client menu, in the club's list. */
    static VirtualGymTrainingPlanHistoryActivity history(String client) throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        // Switches the hub's list to the club's clients, where the history entry is offered.
        hub.findViewById(R.id.botaoClube).performClick();
        ListView list = ClientsTest.list(hub);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (client.equals(text(row(list, i), R.id.itemTextViewNome))) ClientsTest.pick(hub, i, "Histórico de planos");
        VirtualGymTrainingPlanHistoryActivity history = App.next(hub, VirtualGymTrainingPlanHistoryActivity.class);
        App.idleUntil(() -> plans(history).getAdapter() != null);
        return history;
    }

    static ListView plans(Activity history) {
        return history.findViewById(R.id.listViewTrainPlan);
    }

    @Test
    public void anExerciseWithAVideoOpensItFromItsRowAlsoInAReusedRow() throws Exception {
        // Added before the screen loads so the plan that comes back carries a video for the
        // exercise on machine 40.
        backend.store.find("exercises", "idMaq", "40").addProperty("video", "https://videos.example/passadeira.mp4");
        VirtualGymListExercisesActivity plan = planScreen();
        ListView list = exercises(plan);
        // the row of Supino plano, which has no video, drawn again for Passadeira
        View reused = list.getAdapter().getView(1, row(list, 0), list);
        View play = reused.findViewById(R.id.imageViewPlayVideo);
        // The recycled row came from an exercise without a video, so this passes only if binding
        // sets the icon's visibility again for each row.
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // The play icon starts an outside view intent on the video's address rather than an in-app
        // screen.
        Intent video = shadowOf(plan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://videos.example/passadeira.mp4", video.getDataString());
    }

    @Test
    public void aClientsPlanShowsItsExercisesTheLastRecordsAndTheDetail() throws Exception {
        // A record for client 101 on machine 10, value 42.5, linked to training group 6; it should
        // surface as the row's last value, 42.5 KG, and as the single cell of the records grid.
        JsonObject record = new JsonObject();
        record.addProperty("id", 4);
        record.addProperty("numSocio", "101");
        record.addProperty("idMaq", "10");
        record.addProperty("fk_idRelacaoEvolucaoGruposTreino", 6);
        record.addProperty("valor", "42.5");
        record.addProperty("data", "2026-12-10");
        backend.store.table("evolutions").add(record);
        VirtualGymListExercisesActivity plan = planScreen();
        assertEquals("1º Esquema", text(plan.getWindow().getDecorView(), R.id.numEsquemaTextView));
        assertEquals("PLANO A", text(plan.getWindow().getDecorView(), R.id.spinnerPlanoTreino));
        ListView list = exercises(plan);
        assertEquals(3, list.getAdapter().getCount());
        // Checked on the laid-out row, because a fresh row from row() is never attached to a
        // window.
        App.assertShown(shownRow(list, 0).findViewById(R.id.itemTextViewTitle));
        View supino = row(list, 0);
        assertEquals("Supino plano", text(supino, R.id.itemTextViewTitle));
        assertTrue(text(supino, R.id.itemTextViewSubFirst).contains("Carga: 40"));
        assertEquals("Máquina Nº: 12", text(supino, R.id.itemTextViewSubTitle));
        assertEquals("42.5 KG", text(supino, R.id.textviewItem1));
        assertEquals(1, ((GridView) supino.findViewById(R.id.gridViewLastRecords)).getAdapter().getCount());

        // Expanding the row shows its notes
        supino.findViewById(R.id.itemObservacoesLL).performClick();
        assertEquals(View.VISIBLE, supino.findViewById(R.id.itemTextViewObservacoes).getVisibility());
        assertEquals("Descer a barra devagar", text(supino, R.id.itemTextViewObservacoes));

        // An item click on position 0 opens the detail screen of that exercise.
        list.performItemClick(supino, 0, 0);
        VirtualGymMainActivity detail = App.next(plan, VirtualGymMainActivity.class);
        assertEquals("Supino plano", text(detail.getWindow().getDecorView(), R.id.textViewNomeExercicio));
        assertEquals("Barra livre, pegada média", text(detail.getWindow().getDecorView(), R.id.textViewEspecificacao));
    }

    @Test
    public void theClassMapShowsEachClassWithItsHours() throws Exception {
        VirtualGymListExercisesActivity plan = planScreen();
        plan.findViewById(R.id.botaoMapaAulas).performClick();
        ExpandableListView map = plan.findViewById(R.id.expandableListExercisesListView);
        // Child 0 of group 0 of the map, bound without a recycled view.
        View yoga = map.getExpandableListAdapter().getChildView(0, 0, false, null, map);
        assertEquals("Sala 1 | 09:00 - 10:00", text(yoga, R.id.itemTextViewData));
    }

    @Test
    public void aTrainingStartsItsExercisesAreMarkedAndItFinishes() throws Exception {
        VirtualGymListExercisesActivity plan = planScreen();
        // The letter selector opens a list dialog; item 1 is letter B, as the header confirms once
        // the training has started.
        plan.findViewById(R.id.spinnerPlanoTreino).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TextView start = plan.findViewById(R.id.textviewNovoTreino), finish = plan.findViewById(R.id.textviewFinalizarTreino);
        layoutPass();
        App.assertShown(start);
        assertEquals("Iniciar treino", start.getText().toString());
        start.performClick();
        // Finish becomes visible only after the start request has answered.
        App.idleUntil(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals("PLANO B", text(plan.getWindow().getDecorView(), R.id.spinnerPlanoTreino));
        TextView done = plan.findViewById(R.id.textviewFinalizados);
        // Plan B holds two exercises, none done yet.
        assertEquals("Exercícios finalizados: 0/2", done.getText().toString());

        View doneMark = shownRow(exercises(plan), 0).findViewById(R.id.imageViewFinalizeExercise);
        App.assertShown(doneMark);
        doneMark.performClick();
        App.idleUntil(() -> done.getText().toString().endsWith("1/2"));
        // The mark is saved to the backend: plan exercise 4 now has finalizado set to 1.
        assertEquals("1", backend.store.find("planExercises", "id_planoExercicio", "4").get("finalizado").getAsString());
        // Once an exercise is done its row shows the undo icon in place of the done mark.
        View undo = shownRow(exercises(plan), 0).findViewById(R.id.imageViewRemoveExercise);
        App.assertShown(undo);
        undo.performClick();
        App.idleUntil(() -> done.getText().toString().endsWith("0/2"));
        // Marked through a fresh row, since the adapter also binds the click listener on views it
        // has not laid out.
        row(exercises(plan), 1).findViewById(R.id.imageViewFinalizeExercise).performClick();
        App.idleUntil(() -> done.getText().toString().endsWith("1/2"));

        layoutPass();
        App.assertShown(finish);
        assertEquals("Finalizar treino", finish.getText().toString());
        finish.performClick();
        // The confirmation is a support-library AlertDialog, which ShadowAlertDialog does not
        // track, hence the generic latest dialog and the instanceof check.
        App.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idleUntil(() -> "Treino do plano B finalizado.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, start.getVisibility());
        // No open session of plan B is left in the store after finishing.
        assertEquals(0, backend.store.where("trainingSessions", s -> s.get("plano").getAsString().equals("B") && s.get("aberta").getAsInt() == 1).size());

        // The counts of the plan's exercises by kind
        layoutPass();
        App.assertShown(plan.findViewById(R.id.imageButtonShowColorCode));
        plan.findViewById(R.id.imageButtonShowColorCode).performClick();
        VirtualGymPlanosListViewActivity kinds = App.next(plan, VirtualGymPlanosListViewActivity.class);
        ListView counts = exercises(kinds);
        // The colour-code screen lists one count per exercise kind; with its one remaining done
        // exercise, kind rows 2 and 3 show 1 and row 0 shows 0.
        assertEquals("0", text(row(counts, 0), R.id.itemTextViewNumberExercises));
        assertEquals("1", text(row(counts, 2), R.id.itemTextViewNumberExercises));
        assertEquals("1", text(row(counts, 3), R.id.itemTextViewNumberExercises));
    }

    @Test
    public void dataRegisteredFromAnExerciseShowsOnItsRow() throws Exception {
        VirtualGymListExercisesActivity plan = planScreen();
        View register = shownRow(exercises(plan), 0).findViewById(R.id.imageViewEditRegistOfExercise);
        App.assertShown(register);
        register.performClick();
        // The register icon starts the data screen for a result, so the test waits for that
        // pending start.
        App.idleUntil(() -> shadowOf(plan).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(plan).getNextStartedActivityForResult();
        // Robolectric does not launch the started screen, so it is built from the same intent.
        VirtualGymInsertDataActivity data = Robolectric.buildActivity(VirtualGymInsertDataActivity.class, started.intent).setup().get();
        App.idleUntil(() -> ((ListView) data.findViewById(R.id.listViewHistoricByParameter)).getAdapter() != null);
        SignInTest.type(data, R.id.editTextValor, "45");
        data.findViewById(R.id.buttonSaveValue).performClick();
        // Saving sets RESULT_OK only after the value has been sent.
        App.idleUntil(() -> shadowOf(data).getResultCode() == Activity.RESULT_OK);
        data.finish();

        // Handing the result back makes the plan screen reload, and the row then shows the new
        // value, 45 KG.
        shadowOf(plan).receiveResult(started.intent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
        App.idleUntil(() -> "45 KG".equals(text(row(exercises(plan), 0), R.id.textviewItem1)));
    }

    @Test
    public void theHistoryMarksTheOpenPlanAndAddsAndEditsPlans() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = history("Sofia Ramos");
        ListView list = plans(history);
        // The client has two plans; row 0 is the current one and row 1 an older one.
        assertEquals(2, list.getAdapter().getCount());
        View current = PlanEditorTest.row(list, 0), old = PlanEditorTest.row(list, 1);
        assertEquals("2", text(current, R.id.textViewNAvaliacao));
        assertEquals("Hipertrofia", text(current, R.id.textViewObj));
        assertEquals("Ana", text(current, R.id.textViewProf));
        assertEquals("Plano atual", text(current, R.id.textViewPointDescription));
        // Only the current plan shows the open icon.
        assertEquals(View.GONE, old.findViewById(R.id.imageViewOpen).getVisibility());

        shadowOf(history).clickMenuItem(R.id.itemAddTrainPlan);
        VirtualGymEditTrainPlanActivity added = App.next(history, VirtualGymEditTrainPlanActivity.class);
        // A new plan takes the next scheme number after the client's two plans.
        App.idleUntil(() -> "3º Esquema".equals(text(added.getWindow().getDecorView(), R.id.numEsquemaTextView)));

        current.findViewById(R.id.buttonEdit).performClick();
        VirtualGymEditTrainPlanActivity edited = App.next(history, VirtualGymEditTrainPlanActivity.class);
        App.idleUntil(() -> PlanEditorTest.list(edited).getAdapter() != null && PlanEditorTest.list(edited).getCount() == 1);
        // Editing the current plan keeps its scheme number and loads its single exercise.
        assertEquals("2º Esquema", text(edited.getWindow().getDecorView(), R.id.numEsquemaTextView));

        // A plan that ended over a month ago is edited or copied as a new one
        old.findViewById(R.id.buttonEdit).performClick();
        // The warning dialog's positive answer copies the old plan as a new one, numbered like an
        // added plan.
        AlertDialog choice = SignInTest.dialogTitled(history.getString(R.string.warning));
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VirtualGymEditTrainPlanActivity copy = App.next(history, VirtualGymEditTrainPlanActivity.class);
        App.idleUntil(() -> "3º Esquema".equals(text(copy.getWindow().getDecorView(), R.id.numEsquemaTextView)));
    }

    @Test
    public void theHistoryStartsAnotherPlanAndDeletesOne() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = history("Sofia Ramos");
        // "Não" keeps the current plan: "Iniciar esquema" still opens it
        PlanEditorTest.row(plans(history), 1).findViewById(R.id.openPlan).performClick();
        SignInTest.dialogTitled("Iniciar plano").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(history).clickMenuItem(R.id.itemStartTrain);
        // Plan 61 is still the one that starts, since the dialog was refused.
        assertEquals("61", shadowOf(history).getNextStartedActivity().getStringExtra("id_planoTreino"));

        PlanEditorTest.row(plans(history), 1).findViewById(R.id.openPlan).performClick();
        SignInTest.dialogTitled("Iniciar plano").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VirtualGymListExercisesActivity plan = App.next(history, VirtualGymListExercisesActivity.class);
        App.idleUntil(() -> exercises(plan).getAdapter() != null);
        assertEquals("Leg press", text(row(exercises(plan), 0), R.id.itemTextViewTitle));
        // Accepting makes plan 60 current in the store and opens it on the plan screen.
        assertEquals("60", backend.store.find("currentPlans", "numSocio", "102").get("id_planoTreino").getAsString());

        PlanEditorTest.row(plans(history), 0).findViewById(R.id.buttonDelete).performClick();
        // The dialog's message is read before its positive button closes it; afterwards the list
        // holds one plan and plan 61 has no exercises left.
        assertEquals("O plano foi apagado.", shadowOf(SignInTest.dialogTitled("Apagar plano")).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idleUntil(() -> plans(history).getAdapter().getCount() == 1);
        assertEquals(0, backend.store.where("planExercises", "fk_idPlanoTreino", "61").size());
        // The plan the client trains with stays
        PlanEditorTest.row(plans(history), 0).findViewById(R.id.buttonDelete).performClick();
        // The remaining plan is the current one, so deleting it is refused with a message and the
        // store keeps it.
        App.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Não podes"));
        assertEquals(1, backend.store.where("trainingPlans", "fk_numSocio", "102").size());
    }

    @Test
    public void aFailedTokenRenewalOnThePlanScreensGoesBackToTheLogin() throws Exception {
        MainActivity hub = ClientsTest.clientsList();
        ClientsTest.pick(hub, 0, "Plano de treino");
        // Waits until the hub has queued the plan screen, so the tokens break only for that
        // screen's own requests.
        App.idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        backend.dropTokens();
        // With the tokens gone and the stored password wrong, renewal fails and the screen
        // finishes and opens the login.
        SignInTest.prefs().edit().putString("password", "wrong").commit();
        VirtualGymListExercisesActivity plan = App.next(hub, VirtualGymListExercisesActivity.class);
        App.idleUntil(plan::isFinishing);
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());

        // The same from a row of the plan history
        VirtualGymTrainingPlanHistoryActivity history = history("Sofia Ramos");
        backend.dropTokens();
        SignInTest.prefs().edit().putString("password", "wrong").commit();
        PlanEditorTest.row(plans(history), 1).findViewById(R.id.buttonDelete).performClick();
        App.idleUntil(history::isFinishing);
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        // Both plans remain, so the delete never reached the backend.
        assertEquals(2, backend.store.where("trainingPlans", "fk_numSocio", "102").size());
    }
}
