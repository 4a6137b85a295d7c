/*
 * Builds an AlertDialog with one section per entry of allFilters and, on OK, writes the user's
 * choices back into those same TipoFiltros objects before calling the callback. Each section
 * starts with the type's switch box. After it come either value views, which the local map values
 * keeps for the OK handler, or option rows from CustomListViewFiltersAdapter, which work on the
 * caller's state map. The OK handler finds the switch and views again through each TipoFiltros
 * object and turns the views into filterResult. It then switches the type off when that text is
 * empty. Cancel only closes the dialog: active and filterResult stay as they were.
 */
package com.syrevan.PointFit.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.syrevan.PointFit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The filter dialog of the lists: one section per filter type, switched on by its own box. A
 * type with a table shows its options as check boxes (written into the state map); a type
 * without one ("null") takes a value kept in filterResult: yes/no as "1"/"0" (ids 13, 14), an age as
 * "idade=<op>?<years>" (id 15; op 1 equal, 2 at least, 3 at most), else a date range "dateFilter=1?start##end".
 * Confirming sets each type's active flag and calls confirm().
 */
public class DinamicFilterDialog {

    /**
     * Run by the OK handler once, after every type's active flag and filterResult have been
     * rewritten.
     */
    public interface ConfirmInterface {
        void confirm();
    }

    private final ConfirmInterface confirmInterface;
    private final Context context;
    /**
     * Option lists per table name, handed to the adapter that draws a table type's rows.
     */
    private final HashMap<String, List<Filtro>> keys;
    /**
     * Per table name, the checked map passed to the same adapter together with keys; this class
     * never reads it itself.
     */
    private final HashMap<String, HashMap<Integer, Boolean>> state;
    /**
     * Their order is the order of the sections, and the OK handler changes these objects in place.
     */
    private final ArrayList<TipoFiltros> allFilters;

    public DinamicFilterDialog(ConfirmInterface confirmInterface, Context context, HashMap<String, List<Filtro>> keys,
                               HashMap<String, HashMap<Integer, Boolean>> state, ArrayList<TipoFiltros> allFilters) {
        this.confirmInterface = confirmInterface;
        this.context = context;
        this.keys = keys;
        this.state = state;
        this.allFilters = allFilters;
    }

    public void showFilterDialog() {
        LinearLayout sections = new LinearLayout(context);
        sections.setOrientation(LinearLayout.VERTICAL);
        // The OK handler looks each switch up with the same objects it iterates in allFilters.
        final HashMap<TipoFiltros, CheckBox> switches = new HashMap<>();
        // Only types without a table get an entry here, so a missing entry tells the OK handler
        // there is no value to encode.
        final HashMap<TipoFiltros, View[]> values = new HashMap<>();

        for (TipoFiltros tp : allFilters) {
            CheckBox on = new CheckBox(context);
            on.setText(tp.descricao);
            on.setChecked(tp.active);
            sections.addView(on);
            switches.put(tp, on);

            // Compares with the text "null", not with a null reference.
            if (tp.tableName.equals("null")) {
                View[] fields;
                if (tp.idTiposFiltro == 13 || tp.idTiposFiltro == 14) {
                    CheckBox yes = new CheckBox(context);
                    yes.setText(R.string.yes);
                    // Any stored value other than "1", including an empty one, leaves the box
                    // unchecked.
                    yes.setChecked(tp.filterResult.equals("1"));
                    fields = new View[]{yes};
                } else if (tp.idTiposFiltro == 15) {
                    // Operação (igual, pelo menos, no máximo) e idade em anos
                    Spinner op = new Spinner(context);
                    op.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.DinamicFilterDialog_ages)));
                    EditText years = new EditText(context);
                    years.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Splitting on '=' or '?' turns "idade=2?35" into ["idade","2","35"]; an empty
                    // value gives a single empty part, so the defaults stay.
                    String[] age = tp.filterResult.split("[=?]");
                    if (age.length == 3) {
                        // Stored operations 1 to 3 map to spinner positions 0 to 2, so "2" selects
                        // the second entry.
                        op.setSelection(Integer.parseInt(age[1]) - 1);
                        years.setText(age[2]);
                    }
                    fields = new View[]{op, years};
                } else {
                    // Datas no formato aaaa-mm-dd: início e fim, ambos incluídos
                    String[] range = tp.filterResult.replace("dateFilter=1?", "").split("##");
                    fields = new View[]{dateField(R.string.DinamicFilterDialog_2), dateField(R.string.DinamicFilterDialog_3)};
                    if (range.length == 2) {
                        ((EditText) fields[0]).setText(range[0]);
                        ((EditText) fields[1]).setText(range[1]);
                    }
                }
                // Value views are added right after their type's switch, in array order, so they
                // sit at fixed offsets from it.
                for (View field : fields) sections.addView(field);
                values.put(tp, fields);
            } else {
                // Every row is built at once with getView and a null convertView and added
                // directly, not through a ListView.
                CustomListViewFiltersAdapter options = new CustomListViewFiltersAdapter(context, keys.get(tp.tableName), state.get(tp.tableName));
                for (int i = 0; i < options.getCount(); i++) sections.addView(options.getView(i, null, sections));
            }
        }

        // The column is wrapped so that a long list of sections can scroll inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(sections);

        new AlertDialog.Builder(context)
                .setTitle(R.string.DinamicFilterDialog_1)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (TipoFiltros tp : allFilters) {
                            tp.active = switches.get(tp).isChecked();
                            View[] fields = values.get(tp);
                            // Table types only get their active flag here; their selections live
                            // in the state map.
                            if (fields == null) continue;
                            // The first view's class tells the three shapes apart, matching how
                            // they were built: a single CheckBox, Spinner plus EditText, or two
                            // EditTexts.
                            if (fields[0] instanceof CheckBox) {
                                tp.filterResult = ((CheckBox) fields[0]).isChecked() ? "1" : "0";
                            } else if (fields[0] instanceof Spinner) {
                                String years = ((EditText) fields[1]).getText().toString().trim();
                                // Only digits are accepted: position 1 with "35" gives
                                // "idade=2?35", while "" or "3a" gives "", which switches the type
                                // off below.
                                tp.filterResult = years.matches("\\d+") ? "idade=" + (((Spinner) fields[0]).getSelectedItemPosition() + 1) + "?" + years : "";
                            } else {
                                String start = ((EditText) fields[0]).getText().toString().trim();
                                String end = ((EditText) fields[1]).getText().toString().trim();
                                // Both ends must pass isDate; the range is saved exactly as typed,
                                // with no check that start comes before end.
                                tp.filterResult = isDate(start) && isDate(end) ? "dateFilter=1?" + start + "##" + end : "";
                            }
                            // Sem um valor válido o filtro fica desligado
                            if (tp.filterResult.isEmpty()) tp.active = false;
                        }
                        // Called even when every type ended up switched off.
                        confirmInterface.confirm();
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .show();
    }

    private EditText dateField(int hint) {
        EditText field = new EditText(context);
        field.setHint(hint);
        // The date keyboard only helps the user type; the text is still checked by isDate on OK.
        field.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        return field;
    }

    /**
     * Strict parsing rejects out-of-range fields such as a 13th month. Parse stops after the day,
     * though, and accepts single-digit months or days, so the length test of 10 also rejects
     * trailing text and unpadded forms.
     */
    private static boolean isDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            format.parse(text);
            return text.length() == 10;
        } catch (ParseException e) {
            // Empty or malformed text ends here and gives false instead of an exception.
            return false;
        }
    }
}
