/*
 * Drives the hub's clients list under Robolectric against the Backend that App.backend() returns,
 * whose store tables the tests edit to change what the app loads. Package-visible static helpers
 * sign in and wait for the list, look up rows by client name, run searches, pick entries from a
 * row's options dialog and open the anamnesis form. Each test signs in through SignInTest.signIn
 * and waits with App.idleUntil for asynchronous loads. It then clicks views and checks texts,
 * started intents, toasts, dialogs and stored preferences. Tests that add store rows reload the
 * list through the refresh menu item before checking counts.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    /**
     * Backend whose store the tests read and add rows to; rows added here show in the app only
     * after a refresh reloads the list.
     */
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        backend = App.backend();
    }

    /** Signs in and waits for the clients list, the hub's home screen. */
    static MainActivity clientsList() throws Exception {
        MainActivity hub = SignInTest.signIn("ana", "ana123");
        ListView list = hub.findViewById(R.id.listUsersListView);
        // The list fills asynchronously after sign-in, so this waits until the adapter exists and
        // holds at least one row; returning earlier would leave callers with a null adapter or an
        // empty list.
        App.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return hub;
    }

    static ListView list(MainActivity hub) {
        return hub.findViewById(R.id.listUsersListView);
    }

    static void search(MainActivity hub, String text) {
        // After typing, the paused main looper is advanced by one second so that work the search
        // posts with a delay has run before the caller counts rows.
        SignInTest.type(hub, R.id.inputSearch, text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The row of a client in the list as it shows now. */
    static View row(MainActivity hub, String name) {
        ListView list = list(hub);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position through the adapter instead of reading the
            // ListView's children, so rows are found whether or not they were laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.itemTextViewNome)).getText().toString())) return row;
        }
        // A missing client fails the test with its name in the message rather than with a
        // NullPointerException later.
        throw new AssertionError(name + " not in the list");
    }

    /** Confirms a support-library dialog (its buttons answer through the main looper). */
    static void confirm(android.support.v7.app.AlertDialog dialog) {
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is queued on the main looper; idling it makes toasts and next
        // dialogs exist before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a client's row and picks an entry of the client's options dialog. */
    static void pick(MainActivity hub, int row, String entry) {
        ListView list = list(hub);
        // performItemClick with a freshly built view acts as a tap on that position, and the
        // options dialog it opens is then the latest AlertDialog.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks every entry whose label equals the wanted one; if none matches, nothing is
        // clicked and the caller's next check fails instead.
        for (int i = 0; i < options.getListView().getCount(); i++)
            if (entry.equals(options.getListView().getItemAtPosition(i).toString())) shadowOf(options).clickOnItem(i);
    }

    @Test
    public void clientsListSearchesReloadsAndChangesClub() throws Exception {
        MainActivity hub = clientsList();
        // The title carries the current club; the list starts on the signed-in user's own clients,
        // one here, with the club total behind the other button.
        assertEquals("Clientes (Centro)", hub.getSupportActionBar().getTitle().toString());
        // Ana's own clients are shown first
        assertEquals("Ana (1)", ((TextView) hub.findViewById(R.id.botaoProf)).getText().toString());
        assertEquals(1, list(hub).getAdapter().getCount());
        // Switching to the whole club shows three clients, matching the count in the button label.
        hub.findViewById(R.id.botaoClube).performClick();
        assertEquals("Clube (3)", ((TextView) hub.findViewById(R.id.botaoClube)).getText().toString());
        assertEquals(3, list(hub).getAdapter().getCount());

        // A two-word search matches one client, and a member number narrows to one as well; the
        // refresh button then clears the search back to all three.
        search(hub, "araujo conceicao");
        assertEquals(1, list(hub).getAdapter().getCount());
        search(hub, "102");
        assertEquals(1, list(hub).getAdapter().getCount());
        hub.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(3, list(hub).getAdapter().getCount());

        // A client added straight into the clients table with gym id 2 appears only once the
        // refresh menu item reloads, raising the club count from 3 to 4.
        JsonObject client = new JsonObject();
        client.addProperty("numSocio", "105");
        client.addProperty("nome", "Rita Lobo");
        client.addProperty("fk_idGinasio", "2");
        backend.store.table("clients").add(client);
        shadowOf(hub).clickMenuItem(R.id.refreshItem);
        App.idleUntil(() -> "Clube (4)".equals(((TextView) hub.findViewById(R.id.botaoClube)).getText().toString()));

        // Entry 1 of this dialog switches to another club with one client; the title and the
        // ginasioActual preference follow the choice.
        shadowOf(hub).clickMenuItem(R.id.calendartype_filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        App.idleUntil(() -> list(hub).getAdapter() != null && "Clube (1)".equals(((TextView) hub.findViewById(R.id.botaoClube)).getText().toString()));
        assertEquals("Clientes (Norte)", hub.getSupportActionBar().getTitle().toString());
        assertEquals("PointFit - Norte", SignInTest.prefs().getString("ginasioActual", null));

        // the hub's own club choice reloads the list too
        shadowOf(hub).clickMenuItem(R.id.hubChooseGym);
        // Entry 0 of the hub's club picker goes back to the first club, stored as gym 2 in
        // lastOpenReservesGym, and the reload shows four clients again, the added one included.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        App.idleUntil(() -> "Clube (4)".equals(((TextView) hub.findViewById(R.id.botaoClube)).getText().toString()));
        assertEquals(2, SignInTest.prefs().getInt("lastOpenReservesGym", 0));
        assertEquals("Clientes (Centro)", hub.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void clientMenuOpensEachScreenWithItsExtras() throws Exception {
        // Each entry of the first row's options dialog starts a different screen;
        // getNextStartedActivity removes the intent it returns, so each check reads only the
        // newest start.
        MainActivity hub = clientsList();
        pick(hub, 0, "Histórico de planos");
        Intent history = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymTrainingPlanHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("101", history.getStringExtra("numSocio"));
        assertEquals("55", history.getStringExtra("id_planoTreino"));
        assertEquals("1", history.getStringExtra("numEsquema"));

        pick(hub, 0, "Avaliações físicas");
        Intent evaluations = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymPhysicalEvaluationActivity.class.getName(), evaluations.getComponent().getClassName());
        assertEquals("M", evaluations.getStringExtra("sex"));

        pick(hub, 0, "Ficha de anamnese");
        Intent anamnesis = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymFichaAnamneseActivity.class.getName(), anamnesis.getComponent().getClassName());
        assertEquals("101", anamnesis.getStringExtra("numSocio"));
        // Only a lower bound is asserted because the age is counted up to the current date.
        assertTrue(Integer.parseInt(anamnesis.getStringExtra("age")) >= 33);

        pick(hub, 0, "Plano de treino");
        // The plan and task entries start their screens only after an asynchronous step, so the
        // test waits for a started activity before taking it.
        App.idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent plan = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("55", plan.getStringExtra("id_planoTreino"));

        pick(hub, 0, "Adicionar tarefa");
        App.idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent task = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), task.getComponent().getClassName());
        // Unlike the string extras above, this screen receives the member number as an int, and
        // edit is false for a new task.
        assertEquals(101, task.getIntExtra("numSocio", 0));
        assertEquals(false, task.getBooleanExtra("edit", true));
    }

    @Test
    public void whereTheGymWorksWithInquiriesTheClientMenuOpensThemInPlaceOfTheAnamnesis() throws Exception {
        // Signs in as a user whose gym uses inquiries; there the options dialog offers the
        // satisfaction questionnaire, which opens the inquiry history with type 1 and the entry's
        // label as title.
        MainActivity hub = SignInTest.signIn("marta", "marta123");
        App.idleUntil(() -> list(hub).getAdapter() != null && list(hub).getAdapter().getCount() > 0);
        pick(hub, 0, "Questionário de satisfação");
        Intent inquiries = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymInquiryHistoryActivity.class.getName(), inquiries.getComponent().getClassName());
        assertEquals(1, inquiries.getIntExtra("idTipoQuestionario", 0));
        assertEquals("Questionário de satisfação", inquiries.getCharSequenceExtra("title").toString());
    }

    @Test
    public void changingAManagerShowsTheNewOneInTheList() throws Exception {
        MainActivity hub = clientsList();
        // The club view is needed so the target client's row is in the list.
        hub.findViewById(R.id.botaoClube).performClick();
        row(hub, "Sofia Ramos").findViewById(R.id.imageViewChangeManager).performClick();
        // The manager picker is a support-library dialog shown after its choices load, hence the
        // wait for it.
        App.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Idling lets the picker's spinners receive their adapters before the first confirm.
        shadowOf(Looper.getMainLooper()).idle();
        // the employee placeholder is still chosen
        confirm(picker);
        assertEquals(hub.getString(R.string.choose_employees), ShadowToast.getTextOfLatestToast());

        // Position 0 of each spinner holds a placeholder; confirming is refused with a toast until
        // both spinners have a real choice, employee first, then area.
        Spinner employees = picker.findViewById(R.id.spinner), areas = picker.findViewById(R.id.spinner2);
        assertEquals("Ana - 12", employees.getItemAtPosition(1).toString());
        employees.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm(picker);
        assertEquals(hub.getString(R.string.choose_manager_type), ShadowToast.getTextOfLatestToast());
        assertEquals("Comercial", areas.getItemAtPosition(1).toString());
        areas.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm(picker);
        // A valid choice leads to a warning to accept and then a success notice; after both, the
        // own-clients count goes from 1 to 2 and the row names the area with its manager.
        SignInTest.dialogTitled(hub.getString(R.string.warning)).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SignInTest.dialogTitled("Gestor atualizado").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        App.idleUntil(() -> "Ana (2)".equals(((TextView) hub.findViewById(R.id.botaoProf)).getText().toString()));
        assertTrue(((TextView) row(hub, "Sofia Ramos").findViewById(R.id.itemTextViewEmail)).getText().toString().contains("Comercial: Ana"));
    }

    @Test
    public void contactingAClientOffersTheWaysTheyHave() throws Exception {
        MainActivity hub = clientsList();
        // The row's notification icon opens a contact dialog of five entries, entry 1 sending
        // e-mail to the client's stored address.
        row(hub, "João Pereira").findViewById(R.id.imageViewSendNotification).performClick();
        AlertDialog contact = SignInTest.dialogTitled("Tipo de notificação");
        assertEquals(5, contact.getListView().getCount());
        assertEquals("Enviar e-mail para joao.pereira@mail.pt", contact.getListView().getItemAtPosition(1).toString());
        // the call asks for CALL_PHONE and starts once it is granted
        shadowOf(contact).clickOnItem(3);
        ShadowActivity.PermissionsRequest asked = shadowOf(hub).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // the system's question is what starts, not the call
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(hub).getNextStartedActivity().getAction());
        // The call starts only after the permission is granted in the shadow application and
        // reported back through onRequestPermissionsResult, so the next started intent is
        // ACTION_CALL with the client's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:916000101", call.getDataString());
        hub.findViewById(R.id.botaoClube).performClick();
        // In the club view this client's row hides the notification icon entirely.
        assertEquals(View.GONE, row(hub, "Conceição Araújo").findViewById(R.id.imageViewSendNotification).getVisibility());
    }

    @Test
    public void registeringAClientChecksTheFormAndSavesItWithItsPhoto() throws Exception {
        MainActivity hub = clientsList();
        shadowOf(hub).clickMenuItem(R.id.hubNewClient);
        Intent request = shadowOf(hub).getNextStartedActivity();
        // Building the form from the intent the hub started gives it the same extras a real start
        // would.
        VirtualGymManageNewUserActivity form = Robolectric.buildActivity(VirtualGymManageNewUserActivity.class, request).setup().get();
        // Submitting the empty form puts an error on each of the three required fields.
        form.findViewById(R.id.buttonRegistUser).performClick();
        assertTrue(((EditText) form.findViewById(R.id.editTextNumSocio)).getError() != null);
        assertTrue(((EditText) form.findViewById(R.id.editTextNameUser)).getError() != null);
        assertTrue(((EditText) form.findViewById(R.id.editTextEntryDate)).getError() != null);

        form.findViewById(R.id.imageViewPhotoOfUser).performClick();
        // The photo tap starts a camera intent; a 600 by 400 JPEG is written to temp.jpg in
        // external storage before RESULT_OK is delivered, so the form finds a picture when the
        // result arrives.
        Intent camera = shadowOf(form).getNextStartedActivity();
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "temp.jpg"))) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
        SignInTest.type(form, R.id.editTextNumSocio, "106");
        SignInTest.type(form, R.id.editTextNameUser, "Inês Carvalho");
        SignInTest.type(form, R.id.editTextEntryDate, "2026-12-18");
        ((android.widget.RadioGroup) form.findViewById(R.id.radioGroupGenre)).check(R.id.radioButtonFemale);
        form.findViewById(R.id.buttonRegistUser).performClick();
        // Saving is asynchronous; once the form finishes, the latest toast carries the new member
        // number and the result code is RESULT_OK.
        App.idleUntil(form::isFinishing);
        assertEquals(form.getString(R.string.VirtualGymManageNewUserActivity_7, "106"), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Robolectric does not pass results between activities by itself, so the form's result is
        // handed to the hub by hand.
        shadowOf(hub).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        shadowOf(hub).clickMenuItem(R.id.refreshItem);
        App.idleUntil(() -> "Clube (4)".equals(((TextView) hub.findViewById(R.id.botaoClube)).getText().toString()));
        hub.findViewById(R.id.botaoClube).performClick();
        // the photo the stand-in stored, as the list shows it
        byte[] stored = java.util.Base64.getDecoder().decode(backend.store.find("clientPhotos", "numSocio", "106").get("data").getAsString());
        Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // Rows appear before their photos load, so this polls until the row's image is a
        // BitmapDrawable whose width and height match the stored picture.
        App.idleUntil(() -> {
            ImageView shown = row(hub, "Inês Carvalho").findViewById(R.id.itemImageViewExercise);
            Bitmap bitmap = shown.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) shown.getDrawable()).getBitmap() : null;
            return bitmap != null && bitmap.getWidth() == photo.getWidth() && bitmap.getHeight() == photo.getHeight();
        });
    }

    /** Opens a client's anamnesis from the list's menu and waits for it to load. */
    static VirtualGymFichaAnamneseActivity anamnesis(MainActivity hub) throws Exception {
        pick(hub, 0, "Ficha de anamnese");
        // Builds the form from the intent the options entry started, then waits for the question
        // list to fill.
        VirtualGymFichaAnamneseActivity form = Robolectric.buildActivity(VirtualGymFichaAnamneseActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        ListView rows = form.findViewById(R.id.listViewContent);
        App.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return form;
    }

    static View question(VirtualGymFichaAnamneseActivity form, int position) {
        ListView rows = form.findViewById(R.id.listViewContent);
        // A freshly built view reflects the adapter's current answers, so choices made through
        // earlier views are visible here.
        return rows.getAdapter().getView(position, null, rows);
    }

    static void showType(VirtualGymFichaAnamneseActivity form, String type) {
        form.findViewById(R.id.buttonSelectType).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < types.getListView().getCount(); i++)
            if (type.equals(types.getListView().getItemAtPosition(i).toString())) shadowOf(types).clickOnItem(i);
    }

    @Test
    public void anamnesisAnswersAndRiskLevelAreSavedAndShownAgain() throws Exception {
        MainActivity hub = clientsList();
        VirtualGymFichaAnamneseActivity form = anamnesis(hub);
        // A client with no saved sheet shows the save label; after saving, the same button reads
        // update.
        assertEquals("GUARDAR FICHA", ((TextView) form.findViewById(R.id.buttonGuardar)).getText().toString());
        View injury = PlanScreensTest.shownRow(form.findViewById(R.id.listViewContent), 0);
        // Row 0 is an injury question with yes and no buttons; answering yes and typing a place
        // gives the answer that is checked again after reloading.
        for (int id : new int[]{R.id.radioButtonSim, R.id.radioButtonNao}) App.assertShown(injury.findViewById(id));
        assertEquals("Não", ((TextView) injury.findViewById(R.id.radioButtonNao)).getText().toString());
        injury.findViewById(R.id.radioButtonSim).performClick();
        ((EditText) injury.findViewById(R.id.editTextAnswer)).setText("Joelho");

        // two risk factors (smoker, sedentary) raise a 34-year-old man to increased risk
        showType(form, "ESTRATIFICAÇÃO DO RISCO");
        // A layout pass makes the three risk-level radio buttons shown before they are checked.
        PlanScreensTest.layoutPass();
        for (int id : new int[]{R.id.radioButton1, R.id.radioButton2, R.id.radioButton3}) App.assertShown(form.findViewById(id));
        // Questions 3 and 4 are risk factors; each yes raises the computed level by one, from the
        // first radio button to the second.
        question(form, 3).findViewById(R.id.radioButtonSim).performClick();
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.radioButton1)).isChecked());
        question(form, 4).findViewById(R.id.radioButtonSim).performClick();
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.radioButton2)).isChecked());
        // a known disease outweighs the rest
        question(form, 10).findViewById(R.id.radioButtonSim).performClick();
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.radioButton3)).isChecked());
        // Taking the disease answer back before saving is why the reloaded sheet shows the second
        // level rather than the third.
        question(form, 10).findViewById(R.id.radioButtonNao).performClick();

        form.findViewById(R.id.buttonGuardar).performClick();
        SignInTest.dialogTitled("Sucesso").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        App.idleUntil(form::isFinishing);

        // Opening the sheet again loads what was saved: the update label, the yes answer with its
        // text, and the second risk level.
        VirtualGymFichaAnamneseActivity again = anamnesis(hub);
        assertEquals("ATUALIZAR FICHA", ((TextView) again.findViewById(R.id.buttonGuardar)).getText().toString());
        assertTrue(((android.widget.RadioButton) question(again, 0).findViewById(R.id.radioButtonSim)).isChecked());
        assertEquals("Joelho", ((EditText) question(again, 0).findViewById(R.id.editTextAnswer)).getText().toString());
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.radioButton2)).isChecked());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheListLoadsAgain() throws Exception {
        MainActivity hub = clientsList();
        String token = SignInTest.prefs().getString("accessToken", null);
        // Dropping the backend's tokens makes the token held by the app invalid; the reload still
        // reaches four clients and the stored access token differs, showing a new token was
        // obtained and the request repeated.
        backend.dropTokens();
        JsonObject client = new JsonObject();
        client.addProperty("numSocio", "105");
        client.addProperty("nome", "Rita Lobo");
        client.addProperty("fk_idGinasio", "2");
        backend.store.table("clients").add(client);
        shadowOf(hub).clickMenuItem(R.id.refreshItem);
        App.idleUntil(() -> "Clube (4)".equals(((TextView) hub.findViewById(R.id.botaoClube)).getText().toString()));
        assertTrue(!token.equals(SignInTest.prefs().getString("accessToken", null)));
    }
}
