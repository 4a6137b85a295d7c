/*
 * Drives the sign-in, registration and password-recovery screens under Robolectric as a user
 * would, by typing into fields and clicking buttons. It then checks what lands in the app's shared
 * preferences, which dialog or toast appears and which activity starts next. Moving between
 * screens goes through App.next, which is handed the current screen and the class of the screen
 * expected next and returns that screen. The static helpers prefs, type and dialogTitled are
 * reused by TasksTest.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void standIn() throws Exception {
        // Called before each test; its result is not kept here, unlike in TasksTest, where the
        // returned backend is seeded and read back.
        App.backend();
    }

    static SharedPreferences prefs() {
        // The preferences file the app keeps its session in (mode 0 is private); tests read keys
        // such as numFuncionario and accessToken from it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ovg_manager", 0);
    }

    /**
     * The view with that id must be an EditText, otherwise the cast throws.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static VirtualGymLoginActivity loginScreen() throws Exception {
        // setupActivity takes the launcher through create, start and resume, so any redirect it
        // makes on launch has already happened.
        Activity main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        main.findViewById(R.id.buttonLogin).performClick();
        return App.next(main, VirtualGymLoginActivity.class);
    }

    /** Signs in through the launcher and the login screen as a user does, and returns the hub. */
    static MainActivity signIn(String username, String password) throws Exception {
        VirtualGymLoginActivity login = loginScreen();
        type(login, R.id.editTextUsername, username);
        type(login, R.id.editTextPassword, password);
        // The connect button sends the typed credentials; App.next then yields the hub only if
        // sign-in went through.
        login.findViewById(R.id.bt_connect).performClick();
        return App.next(login, MainActivity.class);
    }

    /** The newest dialog shown with that title (another, such as a list's loading dialog, may be above it). */
    static AlertDialog dialogTitled(String title) throws InterruptedException {
        // A one-element array lets the lambda record the match, since a local it captures must be
        // effectively final.
        AlertDialog[] found = new AlertDialog[1];
        App.idleUntil(() -> {
            // Every shown dialog is scanned and each match overwrites the previous one, so the
            // last in getShownDialogs order wins; String.valueOf turns a missing title into the
            // text null, so untitled dialogs simply don't match.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void signInStoresTheEmployeeAndClubsAndOpensTheHub() throws Exception {
        signIn("ana", "ana123");
        SharedPreferences prefs = prefs();
        // Employee number 12, nickname and role come from the employee record for ana.
        assertEquals("12", prefs.getString("numFuncionario", null));
        assertEquals("Ana", prefs.getString("nickname", null));
        assertEquals("PT", prefs.getString("cod_cargo", null));
        // Club names are joined with a trailing semicolon, and the first becomes the current club.
        assertEquals("PointFit - Centro;PointFit - Norte;", prefs.getString("listOfGyms", null));
        assertEquals("PointFit - Centro", prefs.getString("ginasioActual", null));
        // Each club name is also a key of its own; for the second club it holds 3.
        assertEquals("3", prefs.getString("PointFit - Norte", null));
        assertEquals("[\"2\",\"5\"]", prefs.getString("arrayModulos", null));
        // Defaulting to empty makes a missing token fail this check as well as an empty one.
        assertFalse(prefs.getString("accessToken", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndEmptyUsernameItsToast() throws Exception {
        VirtualGymLoginActivity login = loginScreen();
        // Only the password is typed, so the username is empty and the screen answers with a toast
        // rather than a dialog.
        type(login, R.id.editTextPassword, "ana123");
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals(login.getString(R.string.VirtualGymLoginActivity_1), ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextUsername, "ana");
        type(login, R.id.editTextPassword, "errada");
        login.findViewById(R.id.bt_connect).performClick();
        // A wrong password gives this dialog, clears the password field and starts no activity.
        dialogTitled("Erro no login");
        assertEquals("", ((EditText) login.findViewById(R.id.editTextPassword)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void untickedRememberMeForgetsThePasswordTickedSignsInAtTheNextLaunch() throws Exception {
        VirtualGymLoginActivity login = loginScreen();
        CheckBox rememberMe = login.findViewById(R.id.checkboxRememberMe);
        // With the box unticked the password must not be stored, and a fresh launcher waits for
        // the user instead of going on by itself.
        rememberMe.setChecked(false);
        type(login, R.id.editTextUsername, "ana");
        type(login, R.id.editTextPassword, "ana123");
        login.findViewById(R.id.bt_connect).performClick();
        App.next(login, MainActivity.class);
        Activity main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        assertFalse(prefs().contains("password"));
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.buttonLogin).performClick();
        login = App.next(main, VirtualGymLoginActivity.class);
        ((CheckBox) login.findViewById(R.id.checkboxRememberMe)).setChecked(true);
        // The username is not typed again, so this step relies on the login screen keeping it from
        // the first sign-in.
        type(login, R.id.editTextPassword, "ana123");
        login.findViewById(R.id.bt_connect).performClick();
        App.next(login, MainActivity.class);
        // Ticked, the stored password lets a new launcher start the hub by itself, which App.next
        // checks.
        App.next(Robolectric.setupActivity(VirtualGymMainLoginActivity.class), MainActivity.class);
    }

    @Test
    public void registerWithTheSeedCodeThenSignIn() throws Exception {
        Activity main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        main.findViewById(R.id.buttonRegist).performClick();
        VirtualGymRegistActivity regist = App.next(main, VirtualGymRegistActivity.class);
        type(regist, R.id.editTextUsername, "rui");
        type(regist, R.id.editTextPassword, "rui123");
        type(regist, R.id.editTextRepeatPassword, "rui123");
        // This registration code ties the new account to employee 15 and a single club, as the
        // checks below show.
        type(regist, R.id.editTextCustomerRegistCode, "RUI7X2");
        regist.findViewById(R.id.bt_registUser).performClick();
        // The account-created dialog must be confirmed before the hub opens.
        dialogTitled("Conta criada").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.next(regist, MainActivity.class);
        assertEquals("15", prefs().getString("numFuncionario", null));
        assertEquals("PointFit - Norte;", prefs().getString("listOfGyms", null));
    }

    @Test
    public void registrationCodeOfTheWrongFormShowsItsDialog() throws Exception {
        // The registration screen is built directly, since checking the code's form needs no
        // launcher.
        VirtualGymRegistActivity regist = Robolectric.setupActivity(VirtualGymRegistActivity.class);
        type(regist, R.id.editTextUsername, "rui");
        type(regist, R.id.editTextPassword, "rui123");
        type(regist, R.id.editTextRepeatPassword, "rui123");
        type(regist, R.id.editTextCustomerRegistCode, "RUI-7");
        regist.findViewById(R.id.bt_registUser).performClick();
        dialogTitled(regist.getString(R.string.VirtualGymRegistActivity_2));
        // A code of the wrong form is refused with its dialog, and the register button stays
        // enabled so the user can try again.
        assertTrue(regist.findViewById(R.id.bt_registUser).isEnabled());
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheAnswer() throws Exception {
        VirtualGymLoginActivity login = loginScreen();
        login.findViewById(R.id.bt_forgotpassword).performClick();
        VirtualGymForgotPasswordActivity forgot = App.next(login, VirtualGymForgotPasswordActivity.class);
        // The first recovery screen takes the username, though its field id names an e-mail.
        type(forgot, R.id.editTextEmail, "ana");
        forgot.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        VirtualGymInsertEmail insertEmail = App.next(forgot, VirtualGymInsertEmail.class);
        // The next screen hints at the account's address in masked form.
        assertEquals("a*******a@pointfit.pt", ((EditText) insertEmail.findViewById(R.id.editTextEmail)).getHint().toString());

        // An address one letter off gets the wrong-email dialog.
        type(insertEmail, R.id.editTextEmail, "anx.silva@pointfit.pt");
        insertEmail.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        dialogTitled(insertEmail.getString(R.string.wrong_email_dialog_title));

        // The right address in other capitals is accepted, so the comparison ignores case and the
        // sent dialog appears.
        type(insertEmail, R.id.editTextEmail, "Ana.Silva@pointfit.pt");
        insertEmail.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        dialogTitled("E-mail enviado");
    }
}
