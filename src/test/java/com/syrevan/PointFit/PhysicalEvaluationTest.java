package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PhysicalEvaluationTest {
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = App.backend();
        SignInTest.signIn("ana", "ana123");
    }

    /** The evaluation list as the client menu opens it (numSocio and sex as Strings). */
    static VirtualGymPhysicalEvaluationActivity evaluations(String numSocio, String sex) {
        Intent intent = new Intent().putExtra("numSocio", numSocio).putExtra("sex", sex);
        return Robolectric.buildActivity(VirtualGymPhysicalEvaluationActivity.class, intent).setup().get();
    }

    /** The list's rows once it has laid them out. */
    static View row(ListView list, int i) throws InterruptedException {
        App.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheClientsEvaluationsNewestFirstWithTheirEvaluator() throws Exception {
        VirtualGymPhysicalEvaluationActivity screen = evaluations("42", "F");
        ListView list = screen.findViewById(R.id.listViewPhyEval);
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

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks an item of the list dialog that the view opens. */
    static void pick(View opener, int item) {
        opener.performClick();
        shadowOf(latestDialog()).clickOnItem(item);
    }

    /** Saves the form: the save button, then yes in its confirmation. */
    static void save(VirtualGymEditPhyEvalActivity form) {
        form.findViewById(R.id.buttonGuardar).performClick();
        yes(latestDialog());
    }

    /** Taps the dialog's positive button (its listener runs through the main looper). */
    static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static VirtualGymEditPhyEvalActivity openForm(Activity from) throws InterruptedException {
        VirtualGymEditPhyEvalActivity form = App.next(from, VirtualGymEditPhyEvalActivity.class);
        ListView list = form.findViewById(R.id.listViewContent);
        App.idleUntil(() -> list.getAdapter() != null);
        return form;
    }

    @Test
    public void newEvaluationComputesItsFormulaChecksFormatsAndIsStoredWithItsNextDate() throws Exception {
        VirtualGymPhysicalEvaluationActivity screen = evaluations("57", "M");
        row(screen.findViewById(R.id.listViewPhyEval), 0);
        shadowOf(screen).clickMenuItem(R.id.itemAddPhyEval);
        VirtualGymEditPhyEvalActivity form = openForm(screen);
        ListView list = form.findViewById(R.id.listViewContent);
        pick(form.findViewById(R.id.imageViewEditTypeEval), 0);
        pick(form.findViewById(R.id.buttonSelectType), 0);
        assertEquals("Avaliação geral", ((TextView) form.findViewById(R.id.textViewEvaluationNumber)).getText().toString());
        assertEquals("Composição corporal", ((TextView) form.findViewById(R.id.buttonSelectType)).getText().toString());

        answer(list, 0, "7o");
        EditText peso = row(list, 0).findViewById(R.id.editTextAnswer);
        assertEquals(form.getColor(android.R.color.holo_red_dark), peso.getCurrentTextColor());
        save(form);
        String problems = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(problems, problems.contains(form.getString(R.string.VirtualGymEditPhyEvalActivity_17) + "\n------------------------------------------\n\nComposição corporal\n\n\t\t - Peso"));
        assertTrue(problems, problems.contains(form.getString(R.string.VirtualGymEditPhyEvalActivity_16) + "\n------------------------------------------\n\nComposição corporal\n\n\t\t - Altura"));
        yes(latestDialog());

        answer(list, 0, "70");
        answer(list, 1, "1.75");
        assertEquals("22.86", text(row(list, 2), R.id.editTextAnswer));
        pick(form.findViewById(R.id.buttonSelectType), 2);
        ((CheckBox) row(list, 0).findViewById(R.id.checkboxAnswer)).performClick();

        ((CheckBox) form.findViewById(R.id.checkboxProxDate)).performClick();
        form.findViewById(R.id.buttonPicker).performClick();
        AlertDialog picker = latestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2030, 0, 15);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(30);
        picker.findViewById(R.id.date_time_set).performClick();
        assertEquals("15-01-2030 10:30:00", text(form.getWindow().getDecorView(), R.id.textViewProxDateExiste));

        save(form);
        yes(SignInTest.dialogTitled(form.getString(R.string.VirtualGymEditPhyEvalActivity_21)));
        assertTrue(form.isFinishing());
        JsonObject stored = backend.store.find("evaluations", "idAvaliacaoFisica", "4");
        assertEquals("2030-01-15 10:30:00", stored.get("proximaAvaliacao").getAsString());
        assertEquals("12", stored.get("fk_numFuncionario").getAsString());

        screen = evaluations("57", "M");
        ListView evaluations = screen.findViewById(R.id.listViewPhyEval);
        assertEquals("Ana", text(row(evaluations, 0), R.id.textViewAvaliador));
        assertEquals(2, evaluations.getAdapter().getCount());
        row(evaluations, 0).findViewById(R.id.buttonEdit).performClick();
        form = openForm(screen);
        list = form.findViewById(R.id.listViewContent);
        assertEquals("70", text(row(list, 0), R.id.editTextAnswer));
        assertEquals("1.75", text(row(list, 1), R.id.editTextAnswer));
        assertEquals("22.86", text(row(list, 2), R.id.editTextAnswer));
        assertEquals("15-01-2030 10:30:00", text(form.getWindow().getDecorView(), R.id.textViewProxDateExiste));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheListThenLoads() throws Exception {
        String token = SignInTest.prefs().getString("accessToken", "");
        backend.dropTokens();
        ListView list = evaluations("42", "F").findViewById(R.id.listViewPhyEval);
        assertEquals("2026-03-20 18:30:00", text(row(list, 0), R.id.textViewDataRegisto));
        assertNotEquals(token, SignInTest.prefs().getString("accessToken", ""));
    }

    @Test
    public void aRefusedRenewalGoesBackToTheLoginScreen() throws Exception {
        backend.dropTokens();
        backend.store.find("employees", "username", "ana").addProperty("password", "nova123");
        VirtualGymPhysicalEvaluationActivity screen = evaluations("42", "F");
        App.next(screen, VirtualGymMainLoginActivity.class);
        assertTrue(screen.isFinishing());
        assertTrue(!SignInTest.prefs().contains("password"));
    }
}
