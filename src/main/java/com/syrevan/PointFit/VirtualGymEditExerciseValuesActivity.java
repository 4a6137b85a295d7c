package com.syrevan.PointFit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevan.PointFit.library.ConstantsNew;

import java.util.ArrayList;

/**
 * Screen where an exercise's values and notes are edited. Started by the plan editor (request
 * 20000) and the add-exercise screen (request 40000) with the extras nome, values (one
 * "Label: value" line per field), obs, plano and sequencia. Saving returns result 10001 with the
 * bare values joined by "\n" in the same order, the notes, the echoed nome, plano and sequencia,
 * and exitDialogFlag set when anything changed. Back and Up leave without a result.
 */
public class VirtualGymEditExerciseValuesActivity extends AppCompatActivity {

    private LinearLayout linearLayoutValues;
    private EditText editTextObs;
    private Button buttonSave;

    private ArrayList<EditText> valueFields = new ArrayList<>();
    private ArrayList<String> originalValues = new ArrayList<>();
    private String nome, obs, plano, sequencia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_exercise_values);

        importarAssets();

        Bundle b = getIntent().getExtras();
        nome = b.getString("nome");
        obs = b.getString("obs", "");
        plano = b.getString("plano");
        sequencia = b.getString("sequencia");

        // One labelled field per non-empty line; the label is the text before the first ": "
        for (String line : b.getString("values", "").split("\n")) {
            if (line.trim().isEmpty()) continue;
            int sep = line.indexOf(": ");
            String label = sep < 0 ? line : line.substring(0, sep);
            String value = sep < 0 ? "" : line.substring(sep + 2).trim();

            TextView textViewLabel = new TextView(this);
            textViewLabel.setText(label);
            linearLayoutValues.addView(textViewLabel);

            EditText editTextValue = new EditText(this);
            editTextValue.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextValue.setText(value);
            linearLayoutValues.addView(editTextValue);
            valueFields.add(editTextValue);
            originalValues.add(value);
        }

        if (obs == null || obs.equals("null")) obs = "";
        editTextObs.setText(obs);

        getSupportActionBar().setTitle(nome);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void importarAssets() {
        linearLayoutValues = (LinearLayout) findViewById(R.id.linearLayoutValues);
        editTextObs = (EditText) findViewById(R.id.editTextObs);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The callers split "values" on "\n", which drops trailing empty lines: a blank value is sent
     * as "0" so the count always matches.
     */
    private void save() {
        boolean changed = !editTextObs.getText().toString().equals(obs);
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < valueFields.size(); i++) {
            String value = valueFields.get(i).getText().toString().replace("\n", " ").trim();
            if (value.isEmpty()) value = "0";
            values.add(value);
            changed |= !value.equals(originalValues.get(i));
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("nome", nome);
        resultIntent.putExtra("values", TextUtils.join("\n", values));
        resultIntent.putExtra("obs", editTextObs.getText().toString());
        resultIntent.putExtra("plano", plano);
        resultIntent.putExtra("sequencia", sequencia);
        resultIntent.putExtra("exitDialogFlag", changed);
        setResult(ConstantsNew.EXERCISE_SUCCESS, resultIntent);
        finish();
    }
}
