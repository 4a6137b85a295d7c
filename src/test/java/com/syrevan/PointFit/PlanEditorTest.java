package com.syrevan.PointFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanEditorTest {

    @Before
    public void signIn() throws Exception {
        App.backend();
        // The provider that gives Picasso its context on a device (pictures of the rows)
        Robolectric.setupContentProvider(PicassoProvider.class);
        SignInTest.signIn("ana", "ana123");
    }

    /** The editor as the plan history's edit button opens it for the seed plan 55 of client 101. */
    static VirtualGymEditTrainPlanActivity openPlan() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymEditTrainPlanActivity.class);
        intent.putExtra("numSocio", Integer.valueOf(101));
        intent.putExtra("numEsquema", Integer.valueOf(1));
        intent.putExtra("id_planoTreino", Integer.valueOf(55));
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
        intent.putExtra("fk_idPlanoTreino", Integer.valueOf(55));
        VirtualGymEditTrainPlanActivity editor = Robolectric.buildActivity(VirtualGymEditTrainPlanActivity.class, intent).setup().get();
        App.idleUntil(() -> list(editor).getAdapter() != null && list(editor).getCount() > 0);
        return editor;
    }

    static ListView list(Activity editor) {
        return editor.findViewById(R.id.listExercisesListView);
    }

    /** The row view at a position of a list, once laid out. */
    static View row(ListView list, int position) throws InterruptedException {
        App.idleUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void pick(View button, String item) throws InterruptedException {
        button.performClick();
        App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(item)) shadowOf(dialog).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingAPlanShowsItsRowsAndInfoAndSwitchesPlanAndDay() throws Exception {
        VirtualGymEditTrainPlanActivity editor = openPlan();
        assertEquals("1º Esquema", text(editor.getWindow().getDecorView(), R.id.numEsquemaTextView));
        assertEquals("Hipertrofia", text(editor.getWindow().getDecorView(), R.id.textViewObj));
        assertEquals("Atualizar Plano", text(editor.getWindow().getDecorView(), R.id.buttonGuardar));
        assertEquals(3, list(editor).getCount());
        View first = row(list(editor), 0);
        assertEquals("1 - Supino plano", text(first, R.id.textViewNome));
        assertTrue(text(first, R.id.textViewInfo).contains("Carga(kg): 40"));

        pick(editor.findViewById(R.id.spinnerPlanoTreino), "PLANO B");
        assertEquals(2, list(editor).getCount());
        assertEquals("2 - Alongamento isquiotibiais", text(row(list(editor), 1), R.id.textViewNome));

        pick(editor.findViewById(R.id.spinnerPlanoTreino), "AULAS DE GRUPO");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.spinnerDay).getVisibility());
        assertEquals("Yoga", text(row(list(editor), 0), R.id.textViewNome));
        pick(editor.findViewById(R.id.spinnerDay), "Segunda");
        assertEquals(1, list(editor).getCount());
        java.lang.reflect.Field f = VirtualGymEditTrainPlanActivity.class.getDeclaredField("preDefPlans"); f.setAccessible(true);
        System.out.println("MENU " + shadowOf(editor).getOptionsMenu() + " " + f.get(editor));
    }
}
