package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
