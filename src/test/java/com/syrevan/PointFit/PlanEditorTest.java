/*
 * Robolectric tests that drive the training-plan editor screen the way a user would, through
 * intents, clicks, list dialogs and child screens started for a result, and then check the rows
 * and labels it shows and the records the backend store holds after a save. Before each test the
 * backend is fetched, Picasso's provider is registered and a user signs in. The static helpers are
 * shared: openPlan builds the editor and waits for its rows, row scrolls a list until a position
 * is laid out, and pick chooses an item in a list dialog. For screens started for a result, child
 * must follow the click that starts the screen, and back must follow that screen finishing.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PlanEditorTest {

    /**
     * Set again before every test; read directly after saves to check what was persisted, not what
     * the screen shows.
     */
    private Backend backend;

    /**
     * The order matters: the provider must be registered before any editor binds rows with
     * pictures, and sign-in comes last so each editor opens under a signed-in user.
     */
    @Before
    public void signIn() throws Exception {
        backend = App.backend();
        // The provider that gives Picasso its context on a device (pictures of the rows)
        Robolectric.setupContentProvider(PicassoProvider.class);
        SignInTest.signIn("ana", "ana123");
    }

    /** The editor as the plan history's edit button opens it for the seed plan 55 of client 101. */
    static VirtualGymEditTrainPlanActivity openPlan() throws Exception {
        // Seed values that the assertions throughout the class rely on, such as three rows in plan
        // A and two in plan B.
        return openPlan(101, 55);
    }

    /**
     * Builds the intent the way an edit opens the editor, with id written both as id_planoTreino
     * and as fk_idPlanoTreino. The remaining extras carry the plan's current general info, which
     * the tests read back, for example goal "Hipertrofia".
     */
    static VirtualGymEditTrainPlanActivity openPlan(int numSocio, int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymEditTrainPlanActivity.class);
        intent.putExtra("numSocio", Integer.valueOf(numSocio));
        intent.putExtra("numEsquema", Integer.valueOf(1));
        intent.putExtra("id_planoTreino", Integer.valueOf(id));
        intent.putExtra("edit", Boolean.TRUE);
        intent.putExtra("prevData", true);
        intent.putExtra("inicio", "2026-12-01");
        intent.putExtra("fim", "2027-01-31");
        intent.putExtra("intensidade", "70");
        intent.putExtra("metodoTreino", "Séries múltiplas");
        intent.putExtra("tipoTrabalhoMuscular", "Resistência muscular");
        intent.putExtra("modoAplicacao", "Alternado por segmento");
        intent.putExtra("objetivo", "Hipertrofia");
        intent.putExtra("observacoes", "Aumentar cargas de forma gradual");
        intent.putExtra("ultimoEsquema", 1);
        intent.putExtra("fk_idPlanoTreino", Integer.valueOf(id));
        // setup() runs the activity through create, start and resume, but its rows load
        // afterwards, hence the wait that follows.
        VirtualGymEditTrainPlanActivity editor = Robolectric.buildActivity(VirtualGymEditTrainPlanActivity.class, intent).setup().get();
        // Waits for at least one row, so this helper only suits plans that already hold rows; the
        // new-plan test builds its own intent and waits for the adapter alone.
        App.idleUntil(() -> list(editor).getAdapter() != null && list(editor).getCount() > 0);
        return editor;
    }

    /**
     * The list shows the rows of whichever plan, and for group classes whichever day, is currently
     * picked in the spinners.
     */
    static ListView list(Activity editor) {
        return editor.findViewById(R.id.listExercisesListView);
    }

    /** The row view at a position of a list, scrolled to and laid out (frames need the clock to move). */
    static View row(ListView list, int position) throws InterruptedException {
        // setSelection only requests a scroll; the row becomes a child view only after a layout
        // pass has run.
        list.setSelection(position);
        App.idleUntil(() -> {
            // Each poll moves the main looper's clock by 20 ms so that queued frame and layout
            // callbacks actually run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Done once no layout is pending and the wanted position lies in the visible range.
            return !list.isLayoutRequested() && list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position;
        });
        // A ListView's children are only its visible rows, indexed from the first visible one; for
        // example position 3 with first visible 1 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Fails with a ClassCastException if the view found is not a TextView, and with a
     * NullPointerException if no view has that id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Used for both buttons and spinners whose click shows an AlertDialog with a list of items.
     */
    static void pick(View button, String item) throws InterruptedException {
        button.performClick();
        App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Clicks every item whose text equals the one wanted; if none matches, nothing is clicked.
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(item)) shadowOf(dialog).clickOnItem(i);
        // Runs the work the item click posted, so the screen has updated before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingAPlanShowsItsRowsAndInfoAndSwitchesPlanAndDay() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        // The decor view is searched because these labels sit outside the list rows.
        assertEquals("1º Esquema", text(editor.getWindow().getDecorView(), R.id.numEsquemaTextView));
        assertEquals("Hipertrofia", text(editor.getWindow().getDecorView(), R.id.textViewObj));
        assertEquals("Atualizar Plano", text(editor.getWindow().getDecorView(), R.id.buttonGuardar));
        assertEquals(3, list(editor).getCount());
        View first = row(list(editor), 0);
        // Rows of the numbered plans show their position, then " - ", then the exercise name.
        assertEquals("1 - Supino plano", text(first, R.id.textViewNome));
        assertTrue(text(first, R.id.textViewInfo).contains("Carga(kg): 40"));

        pick(editor.findViewById(R.id.spinnerPlanoTreino), "PLANO B");
        assertEquals(2, list(editor).getCount());
        assertEquals("2 - Alongamento isquiotibiais", text(row(list(editor), 1), R.id.textViewNome));

        pick(editor.findViewById(R.id.spinnerPlanoTreino), "AULAS DE GRUPO");
        // In the group-class plan the day spinner shows, and its rows carry the bare class name
        // with no number in front.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.spinnerDay).getVisibility());
        assertEquals("Yoga", text(row(list(editor), 0), R.id.textViewNome));
        pick(editor.findViewById(R.id.spinnerDay), "Segunda");
        // Picking a day narrows the list to that day's classes.
        assertEquals(1, list(editor).getCount());
    }

    /** The screen the parent started for a result, checked and brought up. */
    static <T extends Activity> T child(Activity parent, Class<T> expected, int requestCode) throws InterruptedException {
        // peek waits without consuming; the get that follows removes the entry, so a later call
        // waits for the next started screen.
        App.idleUntil(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // The child is built from the very intent the parent started, so it gets the same extras.
        return Robolectric.buildActivity(expected, started.intent).setup().get();
    }

    /** Hands the finished child's result back to the parent. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // Passing the child's own intent lets the parent's shadow match it to the request it
        // started and deliver that request code with the child's result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the parent's result handling before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog of the support library (those ShadowAlertDialog does not track). */
    static android.support.v7.app.AlertDialog supportDialog() throws InterruptedException {
        // Waits both for the type and for the dialog to be showing, since an earlier dialog can
        // still be the latest one.
        App.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null when the tree
     * holds none.
     */
    static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Formatted in the default time zone as yyyy-MM-dd, the form the date fields show; today(60)
     * is the date sixty days from now.
     */
    static String today(int plusDays) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, plusDays);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /** Picks a date in the general-info date dialog that the button opens. */
    static void pickDate(Activity screen, int button, int plusDays) throws InterruptedException {
        // The dialog is read straight after the click, with no wait.
        screen.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, plusDays);
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The picker's own set button confirms the date and closes the dialog.
        dialog.findViewById(R.id.date_time_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static VirtualGymEditTrainPlanGeneralInfoActivity generalInfo(VirtualGymEditTrainPlanActivity editor) throws InterruptedException {
        editor.findViewById(R.id.imageButtonEditGeneralInfo).performClick();
        // The request code is checked so the editor's result handling takes the general-info
        // branch.
        VirtualGymEditTrainPlanGeneralInfoActivity info = child(editor, VirtualGymEditTrainPlanGeneralInfoActivity.class, 10000);
        // A click listener on the goal button is used as the sign that the screen has finished
        // setting itself up.
        App.idleUntil(() -> info.findViewById(R.id.buttonObj).hasOnClickListeners());
        return info;
    }

    @Test
    public void generalInfoEditsComeBackShownInTheEditor() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        VirtualGymEditTrainPlanGeneralInfoActivity info = generalInfo(editor);
        assertEquals("Hipertrofia", ((Button) info.findViewById(R.id.buttonObj)).getText().toString());
        pick(info.findViewById(R.id.buttonObj), "Perda de peso");
        SignInTest.type(info, R.id.editTextIntensidade, "80");
        // Ten days from today; the field shows it as yyyy-MM-dd, as the assertion that follows
        // checks.
        pickDate(info, R.id.imageButtonFim, 10);
        assertEquals(today(10), text(info.getWindow().getDecorView(), R.id.textViewFim));
        info.findViewById(R.id.buttonSave).performClick();
        back(editor, info);

        assertEquals("Perda de peso", text(editor.getWindow().getDecorView(), R.id.textViewObj));
        assertEquals(today(10), text(editor.getWindow().getDecorView(), R.id.fimPlanoTextView));
    }

    @Test
    public void generalInfoRefusesAStartAfterTheEnd() throws Exception {
        VirtualGymEditTrainPlanGeneralInfoActivity info = generalInfo(openPlan());
        pickDate(info, R.id.imageButtonInicio, 50);
        AlertDialog refusal = SignInTest.dialogTitled(info.getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5));
        // The refusal message writes the end date as dd-MM-yyyy, while the start field keeps the
        // passed yyyy-MM-dd value unchanged.
        assertEquals(String.format(info.getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_7), "31-01-2027"),
                shadowOf(refusal).getMessage().toString());
        assertEquals("2026-12-01", text(info.getWindow().getDecorView(), R.id.textViewInicio));
    }

    static VirtualGymAddExerciseActivity picker(VirtualGymEditTrainPlanActivity editor) throws InterruptedException {
        // The add item is in the editor's options menu; the started screen is checked against
        // request code 30000.
        shadowOf(editor).clickMenuItem(R.id.itemAddExercise);
        VirtualGymAddExerciseActivity picker = child(editor, VirtualGymAddExerciseActivity.class, 30000);
        // The picker is ready once its result list has an adapter, even before any filter is
        // picked.
        App.idleUntil(() -> list(picker, R.id.listViewContent).getAdapter() != null);
        return picker;
    }

    static ListView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void exercisesPickedByKindMuscleAndSearchJoinTheChosenPlanInOrder() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        VirtualGymAddExerciseActivity picker = picker(editor);
        ListView found = list(picker, R.id.listViewContent);
        pick(picker.findViewById(R.id.buttonSelectType), "Musculação");
        assertEquals(3, found.getCount());
        pick(picker.findViewById(R.id.buttonSelectMuscle), "Pernas");
        assertEquals("Leg press", text(row(found, 0), R.id.textViewNome));
        assertEquals(1, found.getCount());
        // Resets the muscle filter with the entry named by that string resource before searching.
        pick(picker.findViewById(R.id.buttonSelectMuscle), picker.getString(R.string.VirtualGymAddExerciseActivity_1));
        shadowOf(picker).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.linearLayoutSearch).getVisibility());
        // The words come in a different order from the name "Remada sentada", and the search still
        // finds exactly that one row.
        SignInTest.type(picker, R.id.inputSearch, "sentada remada");
        assertEquals(1, found.getCount());
        row(found, 0).findViewById(R.id.checkboxAdd).performClick();

        picker.findViewById(R.id.buttonEditar).performClick();
        // The values screen is started by the picker, not by the editor, so the result goes back
        // through the picker.
        VirtualGymEditExerciseValuesActivity values = child(picker, VirtualGymEditExerciseValuesActivity.class, 40000);
        ViewGroup fields = values.findViewById(R.id.linearLayoutValues);
        // Labels and inputs alternate in this layout, so child 2 is the second label and child 3
        // its input.
        assertEquals("Séries", ((TextView) fields.getChildAt(2)).getText().toString());
        ((EditText) fields.getChildAt(3)).setText("4");
        values.findViewById(R.id.buttonSave).performClick();
        back(picker, values);
        // Saving the picker finishes it and hands the chosen exercise, with its edited values,
        // back to the editor.
        picker.findViewById(R.id.buttonGuardar).performClick();
        back(editor, picker);

        assertEquals(4, list(editor).getCount());
        assertEquals("4 - Remada sentada", text(row(list(editor), 3), R.id.textViewNome));
        assertTrue(text(row(list(editor), 3), R.id.textViewInfo).contains("Séries: 4"));
    }

    @Test
    public void groupClassesPickedByDayJoinInDayAndHourOrder() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        pick(editor.findViewById(R.id.spinnerPlanoTreino), "AULAS DE GRUPO");
        VirtualGymAddExerciseActivity picker = picker(editor);
        ListView found = list(picker, R.id.listViewContent);
        // With the group-class plan picked in the editor, the picker opens already set to the
        // group-class kind.
        assertEquals("Aulas de Grupo", ((Button) picker.findViewById(R.id.buttonSelectType)).getText().toString());
        pick(picker.findViewById(R.id.buttonSelectDay), "Quarta");
        assertEquals(3, found.getCount()); // Pilates, and the club's Body Pump and Step of every weekday
        shadowOf(picker).clickMenuItem(R.id.action_search);
        SignInTest.type(picker, R.id.inputSearch, "Pilates");
        // Picker rows read hour, a colon, the class name, a line break and the teacher; a tap on
        // the row selects it, with no checkbox.
        assertEquals("18:30:00: Pilates\nProfessor: Marta", text(row(found, 0), R.id.textViewNome));
        row(found, 0).performClick();
        // Changing the day after a pick keeps the earlier selection; both classes arrive in the
        // editor.
        pick(picker.findViewById(R.id.buttonSelectDay), "Segunda");
        assertEquals(4, found.getCount());
        assertEquals("07:30:00: Cycling\nProfessor: Ana", text(row(found, 1), R.id.textViewNome));
        row(found, 1).performClick();
        picker.findViewById(R.id.buttonGuardar).performClick();
        back(editor, picker);

        ListView classes = list(editor);
        assertEquals(3, classes.getCount());
        assertEquals("Cycling", text(row(classes, 0), R.id.textViewNome));
        assertEquals("Yoga", text(row(classes, 1), R.id.textViewNome));
        assertEquals("Pilates", text(row(classes, 2), R.id.textViewNome));
    }

    @Test
    public void aPlanHoldingAStepClassIsSavedAndReopens() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        pick(editor.findViewById(R.id.spinnerPlanoTreino), "AULAS DE GRUPO");
        VirtualGymAddExerciseActivity picker = picker(editor);
        pick(picker.findViewById(R.id.buttonSelectDay), "Quarta");
        ListView found = list(picker, R.id.listViewContent);
        // Matching ": Step\n" finds the class by the part of the row between the hour and the line
        // break, so a teacher's name cannot match.
        for (int i = 0; i < found.getCount(); i++) if (text(row(found, i), R.id.textViewNome).contains(": Step\n")) row(found, i).performClick();
        picker.findViewById(R.id.buttonGuardar).performClick();
        back(editor, picker);
        editor.findViewById(R.id.buttonGuardar).performClick();
        // Only the positive button of the update confirmation finishes the editor, as the next
        // assertion checks.
        SignInTest.dialogTitled("Atualizar Plano de Treino").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        // A fresh editor loads the plan from the backend, so this shows the class was stored, not
        // just kept on screen.
        VirtualGymEditTrainPlanActivity reopened = openPlan();
        pick(reopened.findViewById(R.id.spinnerPlanoTreino), "AULAS DE GRUPO");
        assertEquals("Step", text(row(list(reopened), 1), R.id.textViewNome));
    }

    @Test
    public void valuesAndNotesEditedInTheirScreensShowInTheRow() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        // The notes icon of a row opens a support-library dialog, which ShadowAlertDialog does not
        // track.
        row(list(editor), 1).findViewById(R.id.imageViewNotas).performClick();
        android.support.v7.app.AlertDialog notes = supportDialog();
        firstEditText(notes.getWindow().getDecorView()).setText("Ritmo leve");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Observações: Ritmo leve", text(row(list(editor), 1), R.id.textViewObs));
        // Leaving after a change asks first; the neutral button dismisses that prompt and the test
        // keeps working in the same editor.
        editor.onBackPressed();
        supportDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        row(list(editor), 0).findViewById(R.id.imageViewEditExercise).performClick();
        // Editing from a row uses request code 20000; from the picker it is 40000.
        VirtualGymEditExerciseValuesActivity values = child(editor, VirtualGymEditExerciseValuesActivity.class, 20000);
        assertEquals("Supino plano", values.getSupportActionBar().getTitle().toString());
        ViewGroup fields = values.findViewById(R.id.linearLayoutValues);
        assertEquals("Carga(kg)", ((TextView) fields.getChildAt(0)).getText().toString());
        // Eight children make four label and input pairs; child 1 is the load input and child 7
        // the last input.
        assertEquals(8, fields.getChildCount());
        ((EditText) fields.getChildAt(1)).setText("45");
        ((EditText) fields.getChildAt(7)).setText("");
        SignInTest.type(values, R.id.editTextObs, "Pega fechada");
        values.findViewById(R.id.buttonSave).performClick();
        back(editor, values);

        View first = row(list(editor), 0);
        // After the last input is emptied, the row shows "Intervalo: 0".
        assertEquals("Carga(kg): 45\nSéries: 3\nRepetições: 10\nIntervalo: 0\n", text(first, R.id.textViewInfo));
        assertEquals("Observações: Pega fechada", text(first, R.id.textViewObs));

    }

    @Test
    public void deletingAndDraggingRowsRenumbersThem() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        // Deleting the first row renumbers the remaining ones from 1.
        row(list(editor), 0).findViewById(R.id.imageViewDeleteExercise).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(editor).getCount());
        assertEquals("1 - Passadeira", text(row(list(editor), 0), R.id.textViewNome));
        assertEquals("2 - Burpees", text(row(list(editor), 1), R.id.textViewNome));

        // The long click on the row's image starts the drag; the list then needs the started event
        // before it accepts a drop.
        row(list(editor), 1).findViewById(R.id.itemImageViewExercise).performLongClick();
        list(editor).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        View target = row(list(editor), 0);
        // The drop point is one pixel inside the target row's top-left corner, given in the list's
        // coordinates, so it lands on that row rather than on its edge.
        list(editor).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(target.getLeft() + 1).setY(target.getTop() + 1).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 - Burpees", text(row(list(editor), 0), R.id.textViewNome));
        assertEquals("2 - Passadeira", text(row(list(editor), 1), R.id.textViewNome));
    }

    @Test
    public void aPredefinedPlanLoadsAndThePlanSavesAsAClubPredefinedPlan() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        // Item 21 is built by hand with a title, and the handler is called directly with it.
        RoboMenuItem template = new RoboMenuItem(21);
        template.setTitle("Base hipertrofia");
        editor.onOptionsItemSelected(template);
        SignInTest.dialogTitled("Carregar Plano Predefinido").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Loading the predefined plan replaces plan A's rows with the one row of that plan.
        App.idleUntil(() -> list(editor).getCount() == 1);
        assertEquals("1 - Remada sentada", text(row(list(editor), 0), R.id.textViewNome));

        shadowOf(editor).clickMenuItem(R.id.itemSaveAsPreDefined);
        android.support.v7.app.AlertDialog save = supportDialog();
        ((CheckBox) save.findViewById(R.id.checkboxGymPlan)).setChecked(true);
        ((EditText) save.findViewById(R.id.editTextNomePlano)).setText("Iniciação");
        // The error view is visible for this name and gone for the next one; the save is only
        // tried with the accepted name.
        assertEquals(View.VISIBLE, save.findViewById(R.id.textViewError).getVisibility());
        ((EditText) save.findViewById(R.id.editTextNomePlano)).setText("Costas e pernas");
        assertEquals(View.GONE, save.findViewById(R.id.textViewError).getVisibility());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the result dialog, so the record is written before the store is read.
        SignInTest.dialogTitled("Criação de Plano Pré-Definido");

        JsonObject saved = backend.store.find("preDefinedPlans", "nomePlano", "Costas e pernas");
        assertEquals("2", saved.get("fk_idGinasio").getAsString());
        // Counts the exercise records linked to the new plan through its fk_idPadraoPlanoTreino.
        assertEquals(2, backend.store.where("preDefinedPlanExercises", "fk_idPadraoPlanoTreino", saved.get("fk_idPadraoPlanoTreino").getAsString()).size());
    }

    @Test
    public void aNewPlanIsCheckedThenCreatedAndReopensWithWhatWasSaved() throws Exception {
        // As the plan history's "add plan" item opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymEditTrainPlanActivity.class);
        // Member 102 with no previous scheme; no plan id or dates are passed, so the editor fills
        // the start with today and the end with sixty days later.
        intent.putExtra("numSocio", Integer.valueOf(102));
        intent.putExtra("ultimoEsquema", 0);
        intent.putExtra("edit", false);
        intent.putExtra("prevData", false);
        VirtualGymEditTrainPlanActivity editor = Robolectric.buildActivity(VirtualGymEditTrainPlanActivity.class, intent).setup().get();
        App.idleUntil(() -> list(editor).getAdapter() != null);
        assertEquals("1º Esquema", text(editor.getWindow().getDecorView(), R.id.numEsquemaTextView));
        assertEquals(today(0), text(editor.getWindow().getDecorView(), R.id.inicioPlanoTextView));
        assertEquals(today(60), text(editor.getWindow().getDecorView(), R.id.fimPlanoTextView));

        editor.findViewById(R.id.buttonGuardar).performClick();
        AlertDialog check = SignInTest.dialogTitled("Validação plano");
        assertEquals("Tem de preencher o plano A!", shadowOf(check).getMessage().toString());
        // The empty plan A is refused before any progress dialog shows.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the club's predefined plans join the menu when their list arrives
        App.idleUntil(() -> ((Map<?, ?>) ReflectionHelpers.getField(editor, "preDefPlansClub")).containsKey(22));
        shadowOf(editor).clickMenuItem(22);
        App.idleUntil(() -> list(editor).getCount() == 2);
        assertEquals("Condição física geral", text(editor.getWindow().getDecorView(), R.id.textViewObj));
        editor.findViewById(R.id.buttonGuardar).performClick();
        SignInTest.dialogTitled("Criação do Plano de Treino").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        // The last record of member 102 is taken as the one just created.
        List<JsonObject> plans = backend.store.where("trainingPlans", "fk_numSocio", "102");
        JsonObject plan = plans.get(plans.size() - 1);
        assertEquals("1", plan.get("numEsquema").getAsString());
        assertEquals("3", plan.get("fk_idObjectivo").getAsString());
        // Reopens by the new plan's id to check the rows were stored with it.
        VirtualGymEditTrainPlanActivity reopened = openPlan(102, plan.get("id_planoTreino").getAsInt());
        assertEquals(2, list(reopened).getCount());
        assertEquals("1 - Bicicleta", text(row(list(reopened), 0), R.id.textViewNome));
        assertTrue(text(row(list(reopened), 0), R.id.textViewInfo).contains("Tempo: 20"));
    }

    @Test
    public void leavingAfterAChangeAsksAndYesUpdatesThePlan() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        row(list(editor), 0).findViewById(R.id.imageViewDeleteExercise).performClick();
        VirtualGymEditTrainPlanGeneralInfoActivity info = generalInfo(editor);
        // Leaving the general-info screen with back still finishes it, which is all back()
        // requires.
        info.onBackPressed();
        back(editor, info);

        editor.onBackPressed();
        // The positive button of the leave prompt starts the update; the editor does not finish
        // until the update confirmation is accepted.
        supportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = SignInTest.dialogTitled("Atualizar Plano de Treino");
        assertFalse(editor.isFinishing());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        VirtualGymEditTrainPlanActivity reopened = openPlan();
        // The reopened plan A has lost the deleted row, so the update was stored.
        assertEquals(2, list(reopened).getCount());
        assertEquals("1 - Passadeira", text(row(list(reopened), 0), R.id.textViewNome));
    }

    @Test
    public void aPlanAfterAnEmptyOneIsRefusedNamingTheMissingPlans() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        pick(editor.findViewById(R.id.spinnerPlanoTreino), "PLANO B");
        // Deleting row 0 twice empties plan B, since the list closes up after each delete.
        row(list(editor), 0).findViewById(R.id.imageViewDeleteExercise).performClick();
        row(list(editor), 0).findViewById(R.id.imageViewDeleteExercise).performClick();
        pick(editor.findViewById(R.id.spinnerPlanoTreino), "PLANO C");
        VirtualGymAddExerciseActivity picker = picker(editor);
        // Adds the picker's first result to plan C by tapping its row.
        row(list(picker, R.id.listViewContent), 0).performClick();
        picker.findViewById(R.id.buttonGuardar).performClick();
        back(editor, picker);

        editor.findViewById(R.id.buttonGuardar).performClick();
        // Prescribing C is refused and the message names plans A and B.
        assertEquals("Se prescreveu o C, então tem de prescrever o(s) plano(s): A, B.",
                shadowOf(SignInTest.dialogTitled("Validação plano")).getMessage().toString());
    }
}
