package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    private Backend backend;

    @Before
    public void standIn() throws Exception {
        backend = App.backend();
    }

    /** Signs in and waits for the clients list, the hub's home screen. */
    static MainActivity clientsList() throws Exception {
        MainActivity hub = SignInTest.signIn("ana", "ana123");
        ListView list = hub.findViewById(R.id.listUsersListView);
        App.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return hub;
    }

    static ListView list(MainActivity hub) {
        return hub.findViewById(R.id.listUsersListView);
    }

    static void search(MainActivity hub, String text) {
        SignInTest.type(hub, R.id.inputSearch, text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a client's row and picks an entry of the client's options dialog. */
    static void pick(MainActivity hub, int row, String entry) {
        ListView list = list(hub);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < options.getListView().getCount(); i++)
            if (entry.equals(options.getListView().getItemAtPosition(i).toString())) shadowOf(options).clickOnItem(i);
    }

    @Test
    public void clientsListSearchesReloadsAndChangesClub() throws Exception {
        MainActivity hub = clientsList();
        assertEquals("Clientes (Centro)", hub.getSupportActionBar().getTitle().toString());
        // Ana's own clients are shown first
        assertEquals("Ana (1)", ((TextView) hub.findViewById(R.id.botaoProf)).getText().toString());
        assertEquals(1, list(hub).getAdapter().getCount());
        hub.findViewById(R.id.botaoClube).performClick();
        assertEquals("Clube (3)", ((TextView) hub.findViewById(R.id.botaoClube)).getText().toString());
        assertEquals(3, list(hub).getAdapter().getCount());

        search(hub, "araujo conceicao");
        assertEquals(1, list(hub).getAdapter().getCount());
        search(hub, "102");
        assertEquals(1, list(hub).getAdapter().getCount());
        hub.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(3, list(hub).getAdapter().getCount());

        JsonObject client = new JsonObject();
        client.addProperty("numSocio", "105");
        client.addProperty("nome", "Rita Lobo");
        client.addProperty("fk_idGinasio", "2");
        backend.store.table("clients").add(client);
        shadowOf(hub).clickMenuItem(R.id.refreshItem);
        App.idleUntil(() -> "Clube (4)".equals(((TextView) hub.findViewById(R.id.botaoClube)).getText().toString()));

        shadowOf(hub).clickMenuItem(R.id.calendartype_filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        App.idleUntil(() -> list(hub).getAdapter() != null && "Clube (1)".equals(((TextView) hub.findViewById(R.id.botaoClube)).getText().toString()));
        assertEquals("Clientes (Norte)", hub.getSupportActionBar().getTitle().toString());
        assertEquals("PointFit - Norte", SignInTest.prefs().getString("ginasioActual", null));
    }

    @Test
    public void clientMenuOpensEachScreenWithItsExtras() throws Exception {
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
        assertTrue(Integer.parseInt(anamnesis.getStringExtra("age")) >= 33);

        pick(hub, 0, "Plano de treino");
        App.idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent plan = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("55", plan.getStringExtra("id_planoTreino"));

        pick(hub, 0, "Adicionar tarefa");
        App.idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent task = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(101, task.getIntExtra("numSocio", 0));
        assertEquals(false, task.getBooleanExtra("edit", true));
    }
}
