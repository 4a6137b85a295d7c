package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static Class<?> next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void launcherShowsLoginAndRegister() {
        Activity main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonRegist).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBarLogin).getVisibility());
    }

    @Test
    public void launcherButtonsOpenTheirScreens() throws Exception {
        Activity main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        main.findViewById(R.id.buttonLogin).performClick();
        assertEquals(VirtualGymLoginActivity.class, next(main));
        assertTrue(main.isFinishing());

        main = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        main.findViewById(R.id.buttonRegist).performClick();
        assertEquals(VirtualGymRegistActivity.class, next(main));

        Activity login = Robolectric.setupActivity(VirtualGymLoginActivity.class);
        login.findViewById(R.id.bt_forgotpassword).performClick();
        assertEquals(VirtualGymForgotPasswordActivity.class, next(login));
    }
}
