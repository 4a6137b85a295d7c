package com.syrevan.PointFit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.SubPlanoTreino;

/**
 * Detalhe de um exercício do plano aberto (VirtualGymListExercisesActivity): nome, imagem, especificação e
 * observações, com o exercício anterior e o seguinte do mesmo tipo e plano.
 */
public class VirtualGymMainActivity extends AppCompatActivity {
    private SubPlanoTreino exercicio;
    private String tipoPlano;
    private char plano;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle params = getIntent().getExtras();
        tipoPlano = params.getString("resultTypePlan");
        plano = params.getChar("resultPlan");
        exercicio = ListaPlanoTreino.getSingletonInstance().receberExerciciosPelaSequencia(tipoPlano, plano, params.getString("resultFromExercises"));
        findViewById(R.id.buttonAnterior).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mostrar(ListaPlanoTreino.getSingletonInstance().receberAnteriorExercicio(tipoPlano, Integer.parseInt(exercicio.getSequencia()), plano));
            }
        });
        findViewById(R.id.buttonSeguinte).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mostrar(ListaPlanoTreino.getSingletonInstance().receberProximoExercicio(tipoPlano, Integer.parseInt(exercicio.getSequencia()), plano));
            }
        });
        mostrar(exercicio);
    }

    private void mostrar(SubPlanoTreino exe) {
        if (exe == null) return;
        exercicio = exe;
        getSupportActionBar().setTitle(exe.getNome());
        ((TextView) findViewById(R.id.textViewNomeExercicio)).setText(exe.getNome());
        ((TextView) findViewById(R.id.textViewEspecificacao)).setText(exe.getEspecificacao());
        ((TextView) findViewById(R.id.textViewObservacoes)).setText(exe.getObservacoes());
        ImageView imagem = findViewById(R.id.imageViewExercicio);
        if (exe.getImageExercise() != null) imagem.setImageBitmap(exe.getImageExercise());
        else imagem.setImageResource(R.drawable.no_exercise);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
