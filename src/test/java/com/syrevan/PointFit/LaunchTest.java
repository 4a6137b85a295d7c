/*
 * Checks the launcher screen's first state and that its buttons start the login, forgot-password
 * and registration screens, following each start with App.next.
 */
package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsLoginAndRegister() {
        Activity main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonRegist).getVisibility());
        // Before any action the progress bar is gone while both buttons are visible.
        assertEquals(View.GONE, main.findViewById(R.id.progressBarLogin).getVisibility());
    }

    @Test
    public void launcherButtonsOpenTheirScreens() throws Exception {
        Activity main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        main.findViewById(R.id.buttonLogin).performClick();
        Activity login = App.next(main, VirtualGymLoginActivity.class);
        // The launcher finishes itself when it opens login, so a new launcher is set up to test
        // the register button.
        assertTrue(main.isFinishing());
        login.findViewById(R.id.bt_forgotpassword).performClick();
        App.next(login, VirtualGymForgotPasswordActivity.class);

        main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        main.findViewById(R.id.buttonRegist).performClick();
        App.next(main, VirtualGymRegistActivity.class);
    }
}
