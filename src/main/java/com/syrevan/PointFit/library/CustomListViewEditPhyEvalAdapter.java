/*
 * Binds each physical-evaluation variable to an editable list row, choosing a checkbox, a numeric
 * answer, a widened answer or a free-text observation field from the item's question type, and
 * showing rows with no question type as bold headers. Typing runs through a TextWatcher that
 * checks the text against the item's regex and required flag, writes the answer and a validity
 * code back to the item, and sets the activity's static changed flag. Tagged answers are published
 * into the activity's static tagValues map. Fields whose item carries a formula are disabled and
 * registered in two parallel lists, so each tag edit recomputes every dependent formula with
 * EvalEx. Touch and focus listeners swap the placeholders "0" and "-" with empty text.
 */
package com.syrevan.PointFit.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymEditPhyEvalActivity;
import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomListViewEditPhyEvalAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    private List<VariaveisAF> items;
    /**
     * Formula fields, kept index-aligned with formulaListenersVAF so that position k pairs an
     * EditText with the item whose formula fills it; checkIfHasFormula adds and removes entries in
     * both lists together.
     */
    private ArrayList<EditText> formulaListeners;
    private ArrayList<VariaveisAF> formulaListenersVAF;

    public CustomListViewEditPhyEvalAdapter(Context activity, List<VariaveisAF> items) {
        this.context = activity;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formulaListeners = new ArrayList<>();
        formulaListenersVAF = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VariaveisAF getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so the adapter provides no distinct ids.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so listeners and
        // formula registrations are rebuilt each time a row scrolls back into view.
        View itemView = inflater.inflate(R.layout.physical_evaluation_edit_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        LinearLayout linearLayoutRow = (LinearLayout) itemView.findViewById(R.id.linearLayoutRow);
        final VariaveisAF item = items.get(position);
        // Cleared first because the later calls append; a required item (required == 1) gets the
        // "* " prefix before its description.
        viewHolder.textViewDesc.setText("");

        if (item.required != null && item.required == 1) {
            viewHolder.textViewDesc.setText("* ");
        }

        if (item.type == 1) {
            viewHolder.textViewDesc.append(item.descricao);
        } else {
            // A null question type marks a header row, which shows the plain description; real
            // questions show descricaoVariavel and are indented by the padding.
            if (item.idTipoPergunta == null) {
                viewHolder.textViewDesc.append(item.descricao);
            } else {
                viewHolder.textViewDesc.append(item.descricaoVariavel);
                linearLayoutRow.setPadding(40, 5, 40, 5);
            }
        }

        setOnTouchListner(viewHolder.editTextAnswer);
        setOnTouchListner(viewHolder.editTextObs);

        setOnFocusListener(viewHolder.editTextAnswer, item);
        setOnFocusListener(viewHolder.editTextObs, item);

        //Look for type
        viewHolder.imageButtonInfoFormula.setVisibility(View.GONE);
        viewHolder.editTextObs.setVisibility(View.GONE);
        if (item.idTipoPergunta != null) {
            if (item.idTipoPergunta == 4) { //Checkbox
                viewHolder.textViewUnit.setText("");
                viewHolder.editTextAnswer.setVisibility(View.GONE);
                viewHolder.checkboxAnswer.setVisibility(View.VISIBLE);
                // A stored answer of "0" or "" leaves the box unchecked; any other string checks
                // it.
                if (item.getAnswer().equals("0")) {
                    viewHolder.checkboxAnswer.setChecked(false);
                } else {
                    if (item.getAnswer().equals("")) {
                        viewHolder.checkboxAnswer.setChecked(false);
                    } else {
                        viewHolder.checkboxAnswer.setChecked(true);
                    }
                }
                viewHolder.checkboxAnswer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        VirtualGymEditPhyEvalActivity.changed = true;
                        // Parsed as (b || required == 0) ? 1 : 3, so unchecking a required box
                        // marks it 3 (required but unanswered), while any other case is valid.
                        item.setValid(b || item.required == 0 ? 1 : 3);
                        if (b) {
                            item.setAnswer("1");
                        } else {
                            item.setAnswer("0");
                        }
                    }
                });
            } else {
                if (item.idTipoPergunta == 5) {
                    viewHolder.textViewUnit.setText(item.abreviaturaUnidade);
                    viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
                    viewHolder.checkboxAnswer.setVisibility(View.GONE);
                    // The answer is set before the TextWatcher is attached further down, so
                    // filling the row does not set the changed flag or re-run validation.
                    viewHolder.editTextAnswer.setText(item.getAnswer());
                    if (item.hasFormula) {
                        viewHolder.imageButtonInfoFormula.setVisibility(View.VISIBLE);
                        viewHolder.imageButtonInfoFormula.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The toast shows the formula with each known tag replaced by its
                                // description, so the user sees readable names instead of %{tag}
                                // markers.
                                Toast.makeText(context, context.getString(R.string.edit_phy_eval_adapter_1) + getFormulaToDisplay(item.formula), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    if (item.idTipoPergunta == 6 || item.idTipoPergunta == 7) {
                        viewHolder.textViewUnit.setText(item.abreviaturaUnidade);
                        viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
                        viewHolder.checkboxAnswer.setVisibility(View.GONE);
                        viewHolder.editTextAnswer.setText(item.getAnswer());
                        // The cast requires the answer field to sit in a LinearLayout; weight 3
                        // widens it for question types 6 and 7.
                        LayoutParams params = ((LayoutParams) viewHolder.editTextAnswer.getLayoutParams());
                        params.weight = 3;
                        viewHolder.editTextAnswer.setLayoutParams(params);
                    } else {
                        if (item.idTipoPergunta == 3) {
                            viewHolder.textViewUnit.setText(item.abreviaturaUnidade);
                            viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
                            viewHolder.checkboxAnswer.setVisibility(View.GONE);
                            // Type 3 is a free-text question, so the answer field and unit are
                            // hidden and the observation field holds the answer instead.
                            viewHolder.textViewUnit.setVisibility(View.GONE);
                            viewHolder.editTextAnswer.setVisibility(View.GONE);
                            viewHolder.editTextObs.setVisibility(View.VISIBLE);
                            viewHolder.editTextObs.setText(item.getAnswer());
                            LayoutParams params = ((LayoutParams) viewHolder.textViewDesc.getLayoutParams());
                            params.weight = 10;
                            viewHolder.textViewDesc.setLayoutParams(params);

                        }
                    }
                }
            }
            // Input type and starting colour are applied to both fields, including the hidden one,
            // from the same item.
            setInputTypesAndInicialColors(viewHolder.editTextAnswer, item);
            setInputTypesAndInicialColors(viewHolder.editTextObs, item);
        } else {
            // Header rows hide every input and give the description the full weight of 10 in bold.
            viewHolder.textViewUnit.setVisibility(View.GONE);
            viewHolder.editTextAnswer.setVisibility(View.GONE);
            viewHolder.checkboxAnswer.setVisibility(View.GONE);

            LayoutParams params = ((LayoutParams) viewHolder.textViewDesc.getLayoutParams());
            params.weight = 10;
            viewHolder.textViewDesc.setLayoutParams(params);
            viewHolder.textViewDesc.setTypeface(null, Typeface.BOLD);
        }

        // Checkbox rows (type 4) and headers get no TextWatcher; the checkbox listener above
        // handles type 4.
        if (item.idTipoPergunta != null && item.idTipoPergunta != 4) {
            addTextChangedListener(viewHolder.editTextAnswer, item);
            addTextChangedListener(viewHolder.editTextObs, item);
        }

        // Runs after the watchers are attached, so a computed value written here passes through
        // afterTextChanged, which validates it, marks the form changed and publishes its tag.
        checkIfHasFormula(viewHolder.editTextAnswer, item);
        checkIfHasFormula(viewHolder.editTextObs, item);

        return itemView;
    }

    /**
     * Fills a formula's %{tag} markers from tagValues and evaluates it with EvalEx, rounding
     * HALF_UP to decimalPlaces. For example "%{w}/%{h}" with w="80" and h="2" becomes "80/2",
     * giving 40.00 at two places. It returns null if a marker has no value yet or evaluation
     * throws.
     */
    private BigDecimal calculateformula(String text, Integer decimalPlaces) {
        ArrayList<String> formulaSplit = new ArrayList<>();
        // Matches %{...} whose body contains no %, { or } characters.
        String regex = "\\%\\{[^%{}]*\\}";
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            formulaSplit.add(m.group().replace("%{", "").replace("}", ""));
        }

        String formulaWithValues = text;

        for (String s : formulaSplit) {
            if (VirtualGymEditPhyEvalActivity.tagValues.containsKey(s)) {
                formulaWithValues = formulaWithValues.replace("%{" + s + "}", VirtualGymEditPhyEvalActivity.tagValues.get(s));
            }
        }

        BigDecimal result = null;
        // Any marker left after substitution means a tag with no value yet, so nothing is
        // evaluated.
        if (formulaWithValues.contains("%{") || formulaWithValues.contains("}")) {
            result = null;
        } else {
            try {
                Expression expression = new Expression(formulaWithValues);
                result = expression.eval();
                result = result.setScale(decimalPlaces, RoundingMode.HALF_UP);
            } catch (Exception e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Same marker scan as calculateformula, but each known tag is replaced by its description
     * padded with spaces; unknown tags stay as raw %{tag}.
     */
    private String getFormulaToDisplay(String text) {
        ArrayList<String> formulaSplit = new ArrayList<>();
        String regex = "\\%\\{[^%{}]*\\}";
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            formulaSplit.add(m.group().replace("%{", "").replace("}", ""));
        }

        String formulaFinal = text;

        for (String s : formulaSplit) {
            if (VirtualGymEditPhyEvalActivity.tagDescriptions.containsKey(s)) {
                formulaFinal = formulaFinal.replace("%{" + s + "}", " " + VirtualGymEditPhyEvalActivity.tagDescriptions.get(s) + " ");
            }
        }

        return formulaFinal;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setOnTouchListner(EditText editText) {

        editText.setFocusable(true);
        editText.setClickable(true);

        editText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a field that shows only a placeholder clears it for typing; returning
                // false lets the normal touch handling place the cursor and open the keyboard.
                EditText editText = (EditText) v;

                if (editText.getText().toString().equals("0") || editText.getText().toString().equals("-")) {
                    editText.setText("");
                }
                return false;
            }
        });
    }

    /**
     * Setting the text here fires the field's TextWatcher, so a placeholder written on blur is
     * validated: "0" or "-" on a non-required item counts as valid, and on a required item as 3.
     */
    private void setOnFocusListener(final EditText editText, final VariaveisAF item) {

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    // An empty field on blur gets "-" for STRING input and "0" for every other
                    // input type.
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        if (item.inputType.equals("FLOAT") || item.inputType.equals("DOUBLE")) {
                            editText.setText("0");
                        } else {
                            if (item.inputType.equals("INT")) {
                                editText.setText("0");
                            } else if (item.inputType.equals("STRING")) {
                                editText.setText("-");
                            } else {
                                editText.setText("0");
                            }
                        }
                    } else {

                        // Text that is exactly a placeholder is cleared on both focus loss and
                        // focus gain.
                        if (editText.getText().toString().equals("0") || editText.getText().toString().equals("-")) {
                            editText.setText("");
                        }

                    }
                } else {

                    if (editText.getText().toString().equals("0") || editText.getText().toString().equals("-")) {
                        editText.setText("");
                    }

                }
            }
        });
    }

    /**
     * FLOAT and DOUBLE get a decimal number keyboard and INT a plain number keyboard. Other types
     * get autocomplete text, except type 3, which keeps the input type from the layout.
     */
    private void setInputTypesAndInicialColors(EditText editText, VariaveisAF item) {

        if (item.inputType.equals("FLOAT") || item.inputType.equals("DOUBLE")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            if (item.inputType.equals("INT")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (item.idTipoPergunta != 3) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        }

        //inicial color in invalid cases
        if (item.getValid() == 2) { //wrong format
            editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
        } else if (item.getValid() == 3) { //field required with invalid answer
            editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
        } else if (item.getValid() == 1) { //valid answer
            editText.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));
        }

    }

    /**
     * Registered only on fields of non-checkbox questions; the watcher keeps the item's answer,
     * validity code and tag value in step with the typed text.
     */
    public void addTextChangedListener(final EditText editText, final VariaveisAF item) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                VirtualGymEditPhyEvalActivity.changed = true;
                // The default-value cases come first: for instance "0" on a required INT item
                // skips this branch, fails the non-required branch and lands on the required check
                // below as 3, shown red.
                if (s.toString().matches(item.regex) && !s.toString().equals("0") && !s.toString().equals("-")) { //value inside de regular expression and different from default values
                    item.setAnswer(s.toString());
                    item.setValid(1);
                    editText.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));
                } else if ((s.toString().equals("") && item.required == 0) || (s.toString().equals("0") && !item.inputType.equals("STRING") && item.required == 0) || (s.toString().equals("-") && item.inputType.equals("STRING") && item.required == 0)) {
                    item.setAnswer(s.toString());
                    item.setValid(1);
                    editText.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));
                } else if (s.toString().equals("") && item.required == 1) {
                    item.setAnswer(s.toString());
                    item.setValid(3);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                } else if (s.toString().equals("0") && !item.inputType.equals("STRING") && item.required == 1) {
                    item.setAnswer(s.toString());
                    item.setValid(3);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                } else if (s.toString().equals("-") && item.inputType.equals("STRING") && item.required == 1) {
                    item.setAnswer(s.toString());
                    item.setValid(3);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                } else {
                    item.setAnswer(s.toString());
                    item.setValid(2);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                }

                // Publishing the tag value first lets calculateformula resolve it; then every
                // registered formula that references this tag is recomputed, with k tracking the
                // matching EditText in the parallel list.
                if (item.hasTag) {
                    VirtualGymEditPhyEvalActivity.tagValues.put(item.tag, item.getAnswer());

                    int k = 0;
                    for (VariaveisAF variaveAux : formulaListenersVAF) {
                        if (variaveAux.hasFormula) {
                            if (variaveAux.formula.contains("%{" + item.tag + "}")) {
                                BigDecimal result = calculateformula(variaveAux.formula, variaveAux.casasDecimais);

                                if (result != null) {
                                    // A zero or unresolvable result blanks the dependent field.
                                    // That setText fires the dependent field's own watcher, so a
                                    // tagged formula field can cascade into formulas that
                                    // reference it.
                                    if (result.compareTo(BigDecimal.ZERO) == 0) {
                                        formulaListeners.get(k).setText("");
                                    } else {
                                        formulaListeners.get(k).setText(String.valueOf(result));
                                    }
                                } else {
                                    formulaListeners.get(k).setText("");
                                }
                            }
                        }
                        k++;
                    }
                }
            }
        });

    }

    /**
     * Formula fields are disabled and registered for recomputation; this runs on every getView, so
     * an earlier registration of the same item and field is replaced when a row is rebuilt.
     */
    public void checkIfHasFormula(EditText editText, VariaveisAF item) {
        if (item.hasFormula) {
            editText.setEnabled(false);
            // Walks backwards so removals do not shift the indices still to be checked; a row
            // re-inflated for the same item yields a new EditText with the same id, and the older
            // entry is dropped.
            for (int i = formulaListeners.size() - 1; i >= 0; i--) {
                if (formulaListenersVAF.get(i) == item && formulaListeners.get(i).getId() == editText.getId()) {
                    formulaListeners.remove(i);
                    formulaListenersVAF.remove(i);
                }
            }
            formulaListeners.add(editText);
            formulaListenersVAF.add(item);
            BigDecimal result = calculateformula(item.formula, item.casasDecimais);
            // A zero or missing result leaves the field's current text untouched.
            if (result != null && result.compareTo(BigDecimal.ZERO) != 0) {
                editText.setText(String.valueOf(result));
            }
        } else {
            editText.setEnabled(true);
        }

        // Each tagged row publishes its current answer when bound, so formulas in rows bound later
        // can resolve it even before any edit.
        if (item.hasTag) {
            VirtualGymEditPhyEvalActivity.tagValues.put(item.tag, item.getAnswer());
        }

    }

    /**
     * Looks up the row's child views once per inflation; it is not stored on the view, since rows
     * are never reused.
     */
    private class ViewHolder {

        TextView textViewDesc;
        TextView textViewUnit;
        EditText editTextAnswer;
        EditText editTextObs;
        CheckBox checkboxAnswer;
        ImageButton imageButtonInfoFormula;

        public ViewHolder(View item) {
            textViewDesc = (TextView) item.findViewById(R.id.textViewDesc);
            textViewUnit = (TextView) item.findViewById(R.id.textViewUnit);
            checkboxAnswer = (CheckBox) item.findViewById(R.id.checkboxAnswer);
            editTextAnswer = (EditText) item.findViewById(R.id.editTextAnswer);
            editTextObs = (EditText) item.findViewById(R.id.editTextObs);
            imageButtonInfoFormula = (ImageButton) item.findViewById(R.id.imageButtonInfoFormula);
        }
    }
}
