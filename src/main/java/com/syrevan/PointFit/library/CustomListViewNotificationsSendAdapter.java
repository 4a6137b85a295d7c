/*
 * Backs a checklist of either employees or members; the constructor used decides which. The first
 * constructor fills items and arrayOfFuncSelected. The second fills itemsClient, keeps a full copy
 * in arraylistClients, and uses arrayOfClientSelected. getCount and getView find the mode by
 * letting access to the null list throw and catching the exception. Selections map a parsed number
 * to 1 (checked) or 0 (cleared by the select-all toggle), and both maps can be seeded from a JSON
 * array of number strings. Every checkbox click writes "mostrarMEnsagem" = "SIM" or removes it in
 * shared preferences. filter and updateCheckBoxOfClient rebuild itemsClient from the copy, and
 * getArrayOfCLientsOrEmployee hands the live map to the caller.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymChooseForWhoSendNotification.ListViewItem;
import com.syrevan.PointFit.VirtualGymChooseForWhoSendNotification.ListViewItemClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Adapter para a CustomListViewNotificationsSend
 *
 */

public class CustomListViewNotificationsSendAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    View lastView;
    View lastViewObs;
    private ArrayList<ListViewItem> items;
    private ArrayList<ListViewItemClient> itemsClient;
    /**
     * Unfiltered copy of the members; itemsClient is the caller's own list and is cleared and
     * refilled from this copy.
     */
    private ArrayList<ListViewItemClient> arraylistClients;
    /**
     * Employee selections keyed by parsed number with value 1; null in member mode.
     */
    private HashMap<Integer, Integer> arrayOfFuncSelected;
    /**
     * Member selections: 1 means checked, and 0 is set for every member when all are deselected;
     * null in employee mode.
     */
    private HashMap<Integer, Integer> arrayOfClientSelected;
    private HashMap<Integer, String> arrayOfColor;
    /**
     * Label reset to notification_adapter_4 by getView when no member is selected.
     */
    private TextView textViewSelecionarClientes;

    int endValueColor = 50, startValueColor = 90, valueColor = startValueColor, sumValueColor = 20;
    private boolean isUp = true;
    private String jsonText;

    public int size;

    /**
     * Contrutor para o adapter para o numero de funcionarios
     *
     * @param context
     * @param items   lista de funcionarios
     */
    public CustomListViewNotificationsSendAdapter(Context context,
                                                  ArrayList<ListViewItem> items, String jsonText) {
        this.context = context;
        this.items = items;
        this.jsonText = jsonText;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lastView = null;
        lastViewObs = null;

        arrayOfColor = new HashMap<>();
        arrayOfFuncSelected = new HashMap<>();

        if (jsonText != null) {
            Gson gson = new Gson();

            // jsonText must be a JSON array of strings that each parse as an int; for example
            // ["12","7"] seeds {12=1, 7=1}, and a non-numeric entry throws NumberFormatException
            // from the constructor.
            String[] list = gson.fromJson(jsonText, String[].class);

            for (String l : list) {
                arrayOfFuncSelected.put(Integer.parseInt(l), 1);
            }
        }

    }

    /**
     * Construtor para o adapter para o numero de clientes
     *
     * @param context
     * @param itemsClient lista de clientes
     */
    public CustomListViewNotificationsSendAdapter(Context context,
                                                  ArrayList<ListViewItemClient> itemsClient, int size, TextView textViewSelecionarClientes, String jsonText) {
        this.context = context;
        this.itemsClient = itemsClient;
        this.jsonText = jsonText;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lastView = null;
        lastViewObs = null;

        this.arrayOfColor = new HashMap<>();

        //fazermos backup da lista para pesquisar mais tarde
        this.arraylistClients = new ArrayList<>();
        // The snapshot is taken before any filter call can shrink itemsClient.
        arraylistClients.addAll(itemsClient);

        this.arrayOfClientSelected = new HashMap<>();
        this.textViewSelecionarClientes = textViewSelecionarClientes;

        if (jsonText != null) {

            Gson gson = new Gson();

            String[] list = gson.fromJson(jsonText, String[].class);

            for (String l : list) {
                arrayOfClientSelected.put(Integer.parseInt(l), 1);
            }
        }
    }

    @Override
    public int getCount() {
        int sizeItemOfClentsOrEmployees;

        // In member mode items is null, so size() throws NullPointerException and the count comes
        // from itemsClient instead.
        try {
            sizeItemOfClentsOrEmployees = items.size();
        } catch (Exception e) {
            sizeItemOfClentsOrEmployees = itemsClient.size();
        }

        return sizeItemOfClentsOrEmployees;
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListViewItem item = null;
        ListViewItemClient itemClient = null;

        // The same null-list fallback picks which of item and itemClient is set; the other stays
        // null.
        try {
            item = items.get(position);
        } catch (Exception e) {
            itemClient = itemsClient.get(position);
        }

        position++;

        // A fresh row is inflated every time and convertView is ignored, so each row's checkbox
        // state comes only from the selection maps.
        View vi = inflater.inflate(R.layout.item_list_send_notification, null);

        final CheckBox checkBoxNum = (CheckBox) vi
                .findViewById(R.id.checkBoxNum);
        TextView textViewNome = (TextView) vi.findViewById(R.id.textViewNome);

        // In member mode item is null, so item.numero throws and the catch block applies the
        // member selection.
        try {
            if (arrayOfFuncSelected.containsKey(Integer.parseInt(item.numero))) {
                checkBoxNum.setChecked(true);
            }
        } catch (Exception e) {
            if (arrayOfClientSelected.containsKey(Integer.parseInt(itemClient.numero))) {

                // A value of 0 left by the deselect-all toggle shows the member as unchecked.
                if (arrayOfClientSelected.get(Integer.parseInt(itemClient.numero)) == 1) {
                    checkBoxNum.setChecked(true);
                } else {
                    checkBoxNum.setChecked(false);
                }

            }

            // The map is empty when nothing was seeded, selected or toggled, or when every checked
            // member was unchecked again.
            if (arrayOfClientSelected.size() == 0) {
                textViewSelecionarClientes.setText(R.string.notification_adapter_4);
            }
        }

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);

        final ListViewItem finalItem = item;
        final ListViewItemClient finalItemClient = itemClient;
        checkBoxNum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // By the time onClick runs, isChecked already holds the new state.
                if (checkBoxNum.isChecked()) {


                    if (finalItem == null) {
                        arrayOfClientSelected.put(Integer.parseInt(finalItemClient.numero), 1);
                    } else {
                        arrayOfFuncSelected.put(Integer.parseInt(finalItem.numero), 1);
                    }

                    // Only the active mode's map is non-null; the other block throws on null and
                    // its empty catch skips it. Example in member mode: checking 5 gives {5=1},
                    // the first block writes "SIM", and the second block throws on the null
                    // employee map.
                    try {
                        if (arrayOfClientSelected.size() > 0) {
                            prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
                        } else {
                            prefs.edit().remove("mostrarMEnsagem").commit();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (arrayOfFuncSelected.size() > 0) {
                            prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
                        } else {
                            prefs.edit().remove("mostrarMEnsagem").commit();
                        }
                    } catch (Exception e) {
                    }

                } else {

                    if (finalItem == null) {
                        arrayOfClientSelected.remove(Integer.parseInt(finalItemClient.numero));
                    } else {
                        arrayOfFuncSelected.remove(Integer.parseInt(finalItem.numero));
                    }

                    try {
                        // Unchecking removes the key, but after deselect-all the map may still
                        // hold 0 entries, so members are tested with containsValue(1) rather than
                        // size.
                        if (arrayOfClientSelected.containsValue(1)) {
                            prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
                        } else {
                            prefs.edit().remove("mostrarMEnsagem").commit();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (arrayOfFuncSelected.size() > 0) {
                            prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
                        } else {
                            prefs.edit().remove("mostrarMEnsagem").commit();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

        if (item == null) {
            checkBoxNum.setText(itemClient.numero);
            textViewNome.setText(itemClient.nome);
        } else {
            checkBoxNum.setText(item.numero);
            textViewNome.setText(item.nome);
        }

        return vi;
    }

    /**
     * Filtro para todas as strings que contem palavra passado
     *
     * @param charText String a ser comparada
     */
    public void filter(String charText, int numOrName) {
        // The shown list is cleared and refilled from the copy, and empty text restores every
        // member. With numOrName 0, numbers must match exactly, and text that is not an int throws
        // NumberFormatException. Any other numOrName tests whether the lowercased name contains
        // charText as given, so "ana" matches "Ana Silva" but "Ana" does not.
        this.itemsClient.clear();
        if (charText.length() == 0) {
            this.itemsClient.addAll(arraylistClients);
        } else {
            for (ListViewItemClient lvi : arraylistClients) {
                if (numOrName == 0) {

                    if (Integer.parseInt(lvi.numero) == Integer.parseInt(charText)) {
                        this.itemsClient.add(lvi);
                    }

                } else { // nome
                    if (lvi.nome.toLowerCase(Locale.getDefault()).contains(
                            charText)) {
                        this.itemsClient.add(lvi);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Devolve a lista de SOcios ou de Funcionarios que o Manager selecionou
     *
     * @param type ler codigo da Activity para ver qual a constante
     * @return mapa dos socios ouu dos funcionarios
     */
    public HashMap<Integer, Integer> getArrayOfCLientsOrEmployee(int type) {

        // 1 selects members and 0 selects employees; any other value returns null. The live map is
        // returned, so later checkbox clicks still change it.
        if (type == 1) {
            return arrayOfClientSelected;
        } else if (type == 0) {
            return arrayOfFuncSelected;
        }

        return null;
    }

    /**
     * Marca todas as checkboxes por defeito, e muda para desmarcar todas caso o botão seja clicado.
     *
     * @param botaoSelecionar Botão ->Selecionar Todos <-
     */
    public void updateCheckBoxOfClient(TextView botaoSelecionar) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);

        // Any active filter is dropped, because both branches refill itemsClient with every
        // member.
        itemsClient.clear();

        // While the button reads notification_adapter_5, every member is marked 1, the label
        // becomes notification_adapter_6 and the flag is set. Otherwise every member is marked 0,
        // the label returns to notification_adapter_4 and the flag is removed.
        if (botaoSelecionar.getText().toString().contains(context.getString(R.string.notification_adapter_5))) {
            botaoSelecionar.setText(R.string.notification_adapter_6);
            arrayOfClientSelected.clear();
            itemsClient.addAll(arraylistClients);
            for (ListViewItemClient lvi : arraylistClients) {
                arrayOfClientSelected.put(Integer.parseInt(lvi.numero), 1);
            }

            prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
        } else {
            botaoSelecionar.setText(R.string.notification_adapter_4);
            arrayOfClientSelected.clear();
            itemsClient.addAll(arraylistClients);
            for (ListViewItemClient lvi : arraylistClients) {
                arrayOfClientSelected.put(Integer.parseInt(lvi.numero), 0);
            }

            prefs.edit().remove("mostrarMEnsagem").commit();
        }

        // Rows are then rebuilt and read their checkbox state from the updated map.
        notifyDataSetChanged();
    }

}
