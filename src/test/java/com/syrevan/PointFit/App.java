package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import backend.Backend;

/** Test helpers: the backend stand-in (started once, back to its seed for each test), the main looper, the next screen. */
public class App {
    private static Backend backend;

    public static Backend backend() throws Exception {
        if (backend == null) {
            backend = new Backend("stubs/server/seed.json");
            System.setProperty("pointfit.base_url", backend.url);
            System.setProperty("pointfit.images_url", backend.url + "body_images.php?id=");
            System.setProperty("pointfit.web_url", backend.url);
            System.setProperty("pointfit.users_images_url", backend.url + "users/");
            System.setProperty("pointfit.message_media_url", backend.url + "message_media/");
            System.setProperty("pointfit.message_thumbs_url", backend.url + "message_media/Thumb/");
        } else backend.reset();
        return backend;
    }

    /** Runs the main looper (where the app's HTTP answers arrive) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** Runs the main looper for the time given, so that answers on their way arrive. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Checks that the view is on screen (the caller ran a layout pass): shown, and not 0 px wide or high. */
    public static void assertShown(View view) {
        assertTrue(view + " hidden", view.isShown());
        assertTrue(view + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
    }

    /**
     * Makes the employee's token renewal fail, lets the screen ask for a token and closes it before the answer:
     * the refusal must not reach the closed screen, which would sign out from there.
     */
    public static void closedBeforeItsToken(Supplier<Activity> askingScreen) throws InterruptedException {
        // token answers still on their way (each chart asks for one) arrive first
        settle(1000);
        backend.store.find("employees", "numFuncionario", "12").addProperty("password", "mudada");
        Activity screen;
        // The stand-in answers nothing while its lock is held here
        synchronized (backend) {
            screen = askingScreen.get();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        }
        AtomicInteger told = new AtomicInteger(-1);
        AccessTokenUtilities.getInstance().registerObserver(told::set);
        idleUntil(() -> told.get() != -1);
        assertEquals(0, told.get());
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
            assertTrue(next.toString(), !next.getComponent().getClassName().equals(VirtualGymMainLoginActivity.class.getName()));
    }

    /** Waits for the screen that the activity starts, checks its class and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
