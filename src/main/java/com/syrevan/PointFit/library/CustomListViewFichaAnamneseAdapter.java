/*
 * Builds one editable row per anamnesis question. It picks the input widget from each answer's
 * fk_idTipoPergunta and writes every edit straight back into that answer's resposta field. getView
 * hides every input, then walks the question's answers and reveals one of these: an observation
 * box, a yes/no radio group, or a numeric or text answer box. Types 9999 and 9998 then switch the
 * row to a radio group coded "1"/"0". Edits set the static VirtualGymFichaAnamneseActivity.changed
 * flag, and a 9999 answer also calls back into the activity to recompute the risk factor.
 */
package com.syrevan.PointFit.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymFichaAnamneseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomListViewFichaAnamneseAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private List<FichaAnamnese> items;
    HashMap<String, String> risco;
    /**
     * Position of the observation field that currently owns focus, or -1 when none does. All rows
     * share it, so a delayed focus request from one row cannot pull focus away from another row.
     */
    private int lastFocussedPosition = -1;
    /**
     * Created on the constructor's thread, so the delayed focus runnables are posted to that
     * thread's looper.
     */
    private Handler handler = new Handler();
    VirtualGymFichaAnamneseActivity fichaActivity;

    /**
     * fichaActivity is used only for the risk recalculation on type 9999 answers; context supplies
     * the layout inflater.
     */
    public CustomListViewFichaAnamneseAdapter(Context activity, List<FichaAnamnese> items, VirtualGymFichaAnamneseActivity fichaActivity) {
        this.context = activity;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fichaActivity = fichaActivity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FichaAnamnese getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so no listener from an
        // earlier question stays attached to the row being shown.
        convertView = inflater.inflate(R.layout.ficha_anamnese_edit_row, parent, false);
        final ViewHolder viewHolder = new ViewHolder(convertView);
        FichaAnamnese item = items.get(position);
        viewHolder.textViewDesc.setText(item.pergunta);

        // Every input starts hidden. The loop below reveals only the widgets matching the answer
        // types, so a question with no answers shows just its text.
        viewHolder.checkboxAnswer.setVisibility(View.GONE);
        viewHolder.editTextAnswer.setVisibility(View.GONE);
        viewHolder.editTextObs.setVisibility(View.GONE);
        viewHolder.radioGroupSN.setVisibility(View.GONE);
        viewHolder.viewSeparator.setVisibility(View.GONE);
        viewHolder.textViewQuant.setVisibility(View.GONE);

        // The question text takes layout weight 10 relative to whichever answer widgets become
        // visible.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.textViewDesc.getLayoutParams();
        param.weight = 10;
        viewHolder.textViewDesc.setLayoutParams(param);

        final ArrayList<FichaAnamnese.FichaAnamneseRespostas> respostas = item.respostas;

        // A question with no answers is drawn in bold, acting as a heading without inputs.
        if (respostas.size() == 0) {
            viewHolder.textViewDesc.setTypeface(null, Typeface.BOLD);
        }

        // Answers are handled in list order. The 9999/9998 check after the type branches can
        // override what those branches made visible.
        for (final FichaAnamnese.FichaAnamneseRespostas r : respostas) {

            final Integer idPergunta = r.fk_idTipoPergunta;

            // Type 3 is a free-text observation. The text is set before the watcher is attached,
            // so filling in the saved value does not mark the form as changed.
            if (idPergunta == 3) {
                viewHolder.editTextObs.setVisibility(View.VISIBLE);
                viewHolder.editTextObs.setText(r.resposta);
                viewHolder.editTextObs.setHint(r.placeHolder);

                // Give focus back to this field shortly after it gains focus
                viewHolder.editTextObs.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // After 200 ms, focus is re-requested only if no other row has claimed
                            // it (-1) or this row already holds it. Claiming it stores this
                            // position.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (lastFocussedPosition == -1
                                            || lastFocussedPosition == position) {
                                        lastFocussedPosition = position;
                                        viewHolder.editTextObs.requestFocus();
                                    }
                                }
                            }, 200);

                        } else {
                            // Losing focus frees the claim so another row's delayed request can
                            // succeed.
                            lastFocussedPosition = -1;
                        }
                    }
                });

                viewHolder.editTextObs.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every keystroke flags the form as modified and stores the whole current
                        // text in the answer.
                        VirtualGymFichaAnamneseActivity.changed = true;
                        r.resposta = editable.toString();
                    }
                });
            } else if (idPergunta == 4) {
                // Type 4 is a yes/no answer stored as "S" or "N". Any saved value other than "S"
                // shows the Nao button checked.
                viewHolder.radioGroupSN.setVisibility(View.VISIBLE);
                if (r.resposta.equals("S")) {
                    viewHolder.radioButtonSim.setChecked(true);
                } else {
                    viewHolder.radioButtonNao.setChecked(true);
                }

                // The listener is attached after the initial setChecked, so restoring the saved
                // answer neither fires it nor marks the form as changed.
                viewHolder.radioGroupSN.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        VirtualGymFichaAnamneseActivity.changed = true;
                        if (viewHolder.radioButtonSim.isChecked())
                            r.resposta = "S";
                        if (viewHolder.radioButtonNao.isChecked())
                            r.resposta = "N";
                    }
                });
            } else if (idPergunta == 5) {    //Só números
                // Type 5 is numeric only: the box uses number input, and "0" is the placeholder an
                // empty field receives when it loses focus.
                viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
                viewHolder.editTextAnswer.setText(r.resposta);
                viewHolder.viewSeparator.setVisibility(View.VISIBLE);
                viewHolder.textViewQuant.setVisibility(View.VISIBLE);
                viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                viewHolder.editTextAnswer.setFocusable(true);
                viewHolder.editTextAnswer.setClickable(true);
                viewHolder.editTextAnswer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Touching a field that holds the placeholder "0" or "-" clears it so
                        // typing starts fresh. Returning false lets the EditText still handle the
                        // touch itself.
                        if (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-")) {
                            viewHolder.editTextAnswer.setText("");
                        }
                        return false;
                    }
                });
                //if focus is lost
                viewHolder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Trace: losing focus with an empty box writes "0". Any other focus change
                        // with "0" or "-" clears the box, including losing focus while it already
                        // shows "0". These setText calls pass through the text watcher below, so
                        // the stored answer also becomes "0" or "" and the changed flag is set.
                        if (b == false && TextUtils.isEmpty(viewHolder.editTextAnswer.getText().toString())) {
                            viewHolder.editTextAnswer.setText("0");
                        } else if (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-")) {
                            viewHolder.editTextAnswer.setText("");
                        }
                    }
                });


                viewHolder.editTextAnswer.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        VirtualGymFichaAnamneseActivity.changed = true;
                        r.resposta = editable.toString();
                    }
                });

            } else {
                // Any other type is plain text with autocomplete. It uses the same placeholder
                // handling as type 5, but with "-" instead of "0".
                viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
                viewHolder.editTextAnswer.setText(r.resposta);
                viewHolder.viewSeparator.setVisibility(View.VISIBLE);
                viewHolder.textViewQuant.setVisibility(View.VISIBLE);
                viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                viewHolder.editTextAnswer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-")) {
                            viewHolder.editTextAnswer.setText("");
                        }
                        return false;
                    }
                });

                //if focus is lost
                viewHolder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Same trace as the numeric field, except that the placeholder written on
                        // blur into an empty box is "-".
                        if (b == false && TextUtils.isEmpty(viewHolder.editTextAnswer.getText().toString())) {
                            viewHolder.editTextAnswer.setText("-");
                        } else if (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-")) {
                            viewHolder.editTextAnswer.setText("");
                        }
                    }
                });
                viewHolder.editTextAnswer.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        VirtualGymFichaAnamneseActivity.changed = true;
                        r.resposta = editable.toString();
                    }
                });
            }

            // Types 9999 and 9998 have already passed through the text branch above. This block
            // hides that text box again and shows a radio group instead, where a saved "1" checks
            // Sim and anything else checks Nao.
            if (idPergunta == 9999 || idPergunta == 9998) {
                viewHolder.radioGroupSN.setVisibility(View.VISIBLE);
                viewHolder.editTextAnswer.setVisibility(View.GONE);
                viewHolder.textViewQuant.setVisibility(View.GONE);
                viewHolder.viewSeparator.setVisibility(View.GONE);
                if (r.resposta.equals("1")) {
                    viewHolder.radioButtonSim.setChecked(true);
                } else {
                    viewHolder.radioButtonNao.setChecked(true);
                }

                // Stores "1" or "0". Only type 9999 answers then call
                // fichaActivity.calcRiskFator(), after the new value has been stored.
                viewHolder.radioGroupSN.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (viewHolder.radioButtonSim.isChecked())
                            r.resposta = "1";
                        if (viewHolder.radioButtonNao.isChecked())
                            r.resposta = "0";
                        if (idPergunta == 9999)
                            fichaActivity.calcRiskFator();
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Looks up each widget of ficha_anamnese_edit_row once per inflated row; getView always hides
     * checkboxAnswer.
     */
    private class ViewHolder {
        TextView textViewDesc;
        TextView textViewQuant;
        View viewSeparator;
        CheckBox checkboxAnswer;
        EditText editTextAnswer;
        EditText editTextObs;
        RadioGroup radioGroupSN;
        RadioButton radioButtonSim;
        RadioButton radioButtonNao;

        public ViewHolder(View v) {
            textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
            textViewQuant = (TextView) v.findViewById(R.id.textViewQuant);
            viewSeparator = v.findViewById(R.id.viewSeparator);
            checkboxAnswer = (CheckBox) v.findViewById(R.id.checkboxAnswer);
            editTextAnswer = (EditText) v.findViewById(R.id.editTextAnswer);
            editTextObs = (EditText) v.findViewById(R.id.editTextObs);
            radioGroupSN = (RadioGroup) v.findViewById(R.id.radioGroupSN);
            radioButtonSim = (RadioButton) v.findViewById(R.id.radioButtonSim);
            radioButtonNao = (RadioButton) v.findViewById(R.id.radioButtonNao);
        }
    }

}
