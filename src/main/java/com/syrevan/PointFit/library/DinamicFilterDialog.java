package com.syrevan.PointFit.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syrevan.PointFit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The filter dialog of the lists: one section per filter type, switched on by its own box. A
 * type with a table shows its options as check boxes (written into the state map); a type
 * without one ("null") takes a date range, kept as "dateFilter=1?start##end" in filterResult.
 * Confirming sets each type's active flag and calls confirm().
 */
public class DinamicFilterDialog {

    public interface ConfirmInterface {
        void confirm();
    }

    private final ConfirmInterface confirmInterface;
    private final Context context;
    private final HashMap<String, List<Filtro>> keys;
    private final HashMap<String, HashMap<Integer, Boolean>> state;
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
        final HashMap<TipoFiltros, CheckBox> switches = new HashMap<>();
        final HashMap<TipoFiltros, EditText[]> dates = new HashMap<>();

        for (TipoFiltros tp : allFilters) {
            CheckBox on = new CheckBox(context);
            on.setText(tp.descricao);
            on.setChecked(tp.active);
            sections.addView(on);
            switches.put(tp, on);

            if (tp.tableName.equals("null")) {
                // Datas no formato aaaa-mm-dd: início e fim, ambos incluídos
                String[] range = tp.filterResult.replace("dateFilter=1?", "").split("##");
                EditText[] fields = {dateField(R.string.DinamicFilterDialog_2), dateField(R.string.DinamicFilterDialog_3)};
                if (range.length == 2) {
                    fields[0].setText(range[0]);
                    fields[1].setText(range[1]);
                }
                sections.addView(fields[0]);
                sections.addView(fields[1]);
                dates.put(tp, fields);
            } else {
                CustomListViewFiltersAdapter options = new CustomListViewFiltersAdapter(context, keys.get(tp.tableName), state.get(tp.tableName));
                for (int i = 0; i < options.getCount(); i++) sections.addView(options.getView(i, null, sections));
            }
        }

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
                            EditText[] fields = dates.get(tp);
                            if (fields != null) {
                                String start = fields[0].getText().toString().trim();
                                String end = fields[1].getText().toString().trim();
                                // Sem as duas datas válidas o filtro fica desligado
                                if (isDate(start) && isDate(end)) {
                                    tp.filterResult = "dateFilter=1?" + start + "##" + end;
                                } else {
                                    tp.filterResult = "";
                                    tp.active = false;
                                }
                            }
                        }
                        confirmInterface.confirm();
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .show();
    }

    private EditText dateField(int hint) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        return field;
    }

    private static boolean isDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            format.parse(text);
            return text.length() == 10;
        } catch (ParseException e) {
            return false;
        }
    }
}
