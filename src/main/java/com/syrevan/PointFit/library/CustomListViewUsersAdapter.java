/*
 * Adapter that fills a list of gym clients, one row per item, and lets staff filter the list and
 * reassign a client's responsible employee. Each row gets a cached, cycling background shade, a
 * side bar coloured by days since entry against a ratio, contact and manager details, and buttons
 * for notifications and manager changes. The filter rebuilds the shared items list from the
 * snapshot taken at construction, then asks the list to redraw. A manager change runs in order:
 * the row button opens ManagerUtilities with this adapter as observer, onSelectedAreaAndProf asks
 * for confirmation, changeManager posts the change, and the result dialog reloads the activity's
 * users on success.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymListUsersActivity;
import com.syrevan.PointFit.lazyImages.ImageLoader;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewUsersAdapter extends BaseAdapter implements ManagerUtilities.Observer {

    /**
     * Static, so one order is shared by every adapter instance; when set, manager lines in every
     * row follow this order of IDs instead of the map's own key order.
     */
    public static ArrayList<String> managerOrder;
    Context context;
    LayoutInflater inflater;
    /**
     * The list passed in by the caller; filter clears and refills it in place, so the caller's
     * list changes too.
     */
    private List<VirtualGymListUsersActivity.ListViewItem> items;
    /**
     * Snapshot of every item taken in the constructor; filter always searches this copy, so items
     * removed by one filter come back in the next.
     */
    private ArrayList<VirtualGymListUsersActivity.ListViewItem> arraylist;
    public ImageLoader imageLoader;
    private int lastPosition = -1;
    /**
     * Maps a one-based row position to the colour string first computed for it, so a recycled or
     * redrawn row keeps the same shade.
     */
    private HashMap<Integer, String> arrayOfColor;
    /**
     * Background opacity in percent: it starts at 90, moves by 20 per newly seen position, and
     * turns back at 90 and 50, giving the cycle 90, 70, 50, 70, 90, 70, 50.
     */
    int startValueColor = 90;
    int valueColor = startValueColor;
    int endValueColor = 50;
    int sumValueColor = 20;
    private boolean isUp = true;
    ManagerUtilities managerUtilities;
    VirtualGymListUsersActivity virtualGymListUsersActivity;

    /**
     * Client, area and employee picked during a manager change, kept between the row click, the
     * selection callback and changeManager.
     */
    private VirtualGymListUsersActivity.ListViewItem selectedClient;
    private ManagerUtilities.SpinnerItem selectedArea;
    private ManagerUtilities.Funcionario selectedProf;
    boolean canUpdateManagers = false;

    public CustomListViewUsersAdapter(Activity activity, List<VirtualGymListUsersActivity.ListViewItem> list, VirtualGymListUsersActivity virtualGymListUsersActivity) {
        super();

        this.context = activity;
        this.items = list;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.virtualGymListUsersActivity = virtualGymListUsersActivity;

        imageLoader = new ImageLoader(context.getApplicationContext());
        // Clears any images cached by an earlier loader before this adapter starts showing photos.
        imageLoader.clearCache();

        arrayOfColor = new HashMap<>();

        arraylist = new ArrayList<>();
        // Copies the items as they are now; later changes to the caller's list do not reach this
        // snapshot.
        this.arraylist.addAll(items);
    }

    public void setCanUpdateManagers(boolean canUpdateManagers) {
        this.canUpdateManagers = canUpdateManagers;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are built from the current, possibly filtered, items list, so position indexes that
        // list and not the full snapshot.
        final VirtualGymListUsersActivity.ListViewItem item = items.get(position);
        View vi = convertView;
        int positionValue = position + 1;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_list_users, null);
        }

        final RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageUser = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
        ImageView imageViewDataNascimento = (ImageView) vi.findViewById(R.id.imageViewDataNascimento);
        ImageView imageViewManager = (ImageView) vi.findViewById(R.id.imageViewManager);
        ImageView imageViewSendNotification = (ImageView) vi.findViewById(R.id.imageViewSendNotification);
        ImageView imageViewChangeManager = (ImageView) vi.findViewById(R.id.imageViewChangeManager);

        TextView txtName = (TextView) vi.findViewById(R.id.itemTextViewNome);
        TextView txtNumSocio = (TextView) vi.findViewById(R.id.itemTextViewNumSocio);
        TextView txtNumSocio2 = (TextView) vi.findViewById(R.id.itemTextViewNumSocio2);
        TextView txtDateEntry = (TextView) vi.findViewById(R.id.itemTextViewDataInscricao);
        TextView txtEmail = (TextView) vi.findViewById(R.id.itemTextViewEmail);
        TextView txtDateBorn = (TextView) vi.findViewById(R.id.itemTextViewDataNascimento);
        TextView txtGenre = (TextView) vi.findViewById(R.id.itemTextViewSexo);
        TextView itemTextViewCodRegisto = (TextView) vi.findViewById(R.id.itemTextViewCodRegisto);
        TextView txtIdPlanoTreino = (TextView) vi.findViewById(R.id.itemTextViewIdPlanoTreino);
        TextView txtNumEsquema = (TextView) vi.findViewById(R.id.itemTextViewNumEsquema);
        final View barraLateral = vi.findViewById(R.id.barraLateral);

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) barraLateral.getLayoutParams();
        // Clears any bar height left from a recycled row before the layout is measured further
        // down.
        p.height = 0;
        barraLateral.setLayoutParams(p);


        if (item.codRegisto != null) {
            itemTextViewCodRegisto.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_1), item.codRegisto));
        }

        // A shade is computed only the first time a position is seen; the cycle advances in the
        // order positions are first drawn, not strictly by index.
        if (!arrayOfColor.containsKey(positionValue)) {

            if (valueColor == startValueColor) {
                this.isUp = false;
            } else if (valueColor == endValueColor) {
                this.isUp = true;
            }

            // Position 1 keeps the starting 90 so the first row is always the lightest; the
            // direction is flipped at 90 and 50 before the step is applied.
            if (this.isUp && positionValue != 1) {
                valueColor += sumValueColor;
            } else if (!this.isUp && positionValue != 1) {
                valueColor -= sumValueColor;
            }

            // Converts the percentage to a 0-255 alpha; for 50, 0.5 * 255 = 127.5 rounds to 128,
            // hex "80". Values in this range always give two hex digits.
            float floatColor = (float)(((double)valueColor / 100) * 255);
            int decimalColor = Math.round(floatColor);
            String hexaColor = Integer.toHexString(decimalColor);

            String colorStr = context.getResources().getString(R.string.gymColor);
            // The alpha digits are placed in front of the gym colour resource, so that string must
            // be a bare hex colour without its own "#".
            String hexaColorParse = ("#" + hexaColor + colorStr).toUpperCase();

            vi.setBackgroundColor(Color.parseColor(hexaColorParse));
            arrayOfColor.put(positionValue, hexaColorParse);


        } else {
            String value = arrayOfColor.get(positionValue);
            vi.setBackgroundColor(Color.parseColor(value));
        }

        txtName.setText(item.name);

        txtNumSocio.setText(item.numSocio);
        txtNumSocio2.setText(item.numSocio);

        if (!item.managers.isEmpty()) {
            imageViewManager.setVisibility(View.GONE);
            txtEmail.setVisibility(View.VISIBLE);

            int index = 0;
            StringBuilder result = new StringBuilder();
            // Holds the start offset of each manager line so an icon can be put at the start of
            // each line.
            int[] arrIndex = new int[item.managers.size()];

            // Each line starts with two spaces; the loop records where each line begins before
            // appending it.
            if (managerOrder != null) {
                for (String id : managerOrder) {
                    arrIndex[index] = result.length();
                    result.append("  " + id + ": " + item.managers.get(id)).append("\n");
                    index++;
                }
            } else {
                for (String id : item.managers.keySet()) {
                    arrIndex[index] = result.length();
                    result.append("  " + id + ": " + item.managers.get(id)).append("\n");
                    index++;
                }
            }

            SpannableString ss = new SpannableString(result.toString());
            Drawable d = context.getResources().getDrawable(R.drawable.client_manager);
            d.setBounds(0, 0, dp2px(20), dp2px(20));

            Drawable d2 = context.getResources().getDrawable(android.R.color.transparent);
            d2.setBounds(dp2px(10), dp2px(10), dp2px(10), dp2px(10));


            // For each line, the first space is replaced by the manager icon and the second by a
            // transparent drawable that spaces the icon from the text.
            for (int aig : arrIndex) {
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                ImageSpan span2 = new ImageSpan(d2, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(span, aig, aig + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(span2, aig + 1, aig + 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            txtEmail.setText(ss);

        } else {
            // Without managers, the manager icon is shown and the text gives the nickname, or a
            // fallback string when the nickname is the literal "null".
            if (!item.nickname.equals("null")) {
                imageViewManager.setVisibility(View.VISIBLE);
                txtEmail.setVisibility(View.VISIBLE);
                txtEmail.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_2), item.nickname));
            } else {
                imageViewManager.setVisibility(View.VISIBLE);
                txtEmail.setVisibility(View.VISIBLE);
                txtEmail.setText(R.string.CustomListViewUsersAdapter_3);
            }
        }


        txtDateBorn.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_4), item.dataNascimento));
        txtGenre.setText(item.sexo);
        txtIdPlanoTreino.setText(item.id_planoTreino);
        txtNumEsquema.setText(item.numEsquema);

        imageLoader.DisplayImage(item.image, imageUser);
        int realCountDays = 0;
        int realRatio = 0;
        try {
            // A non-numeric countDays falls to the catch, shows the fallback text, and leaves
            // realCountDays at 0 for the bar colour below.
            realCountDays = Integer.parseInt(item.countDays);
            if (realCountDays == 1) {
                txtDateEntry.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_5), item.countDays));
            } else {
                txtDateEntry.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_6), item.countDays));
            }
        } catch (Exception e) {
            txtDateEntry.setText(R.string.CustomListViewUsersAdapter_7);
        }
        txtDateEntry.setContentDescription(item.dataInscricao);
        txtEmail.setContentDescription(item.email);
        txtDateBorn.setContentDescription(item.dataNascimento);

        try {
            // An unparsable ratio is ignored and stays 0.
            realRatio = Integer.parseInt(item.ratio);
        } catch (Exception e) {
        }


        try {
            // Green below ratio + 3 days, yellow from ratio + 3 up to ratio + 6, red from there
            // on; for ratio 4 and 8 days, 8 is at least 7 and under 10, so yellow.
            if (realCountDays < (realRatio + 3)) {
                barraLateral.setBackgroundColor(Color.rgb(141, 198, 63));
            } else if (realCountDays >= (realRatio + 3) && realCountDays < (realRatio + 6)) {
                barraLateral.setBackgroundColor(Color.rgb(211, 195, 41));
            } else if (realCountDays >= (realRatio + 6)) {
                barraLateral.setBackgroundColor(Color.rgb(213, 24, 0));
            }
        } catch (Exception e) {
            txtName.setText(item.name);
        }

        // Member numbers longer than four characters get the smaller text size so they fit the
        // small field.
        if (txtNumSocio2.getText().toString().length() > 4) {
            txtNumSocio2.setTextSize(8);
        } else {
            txtNumSocio2.setTextSize(12);
        }

        // Items named "Protegido" have their birth and entry dates blanked and the birth icon
        // hidden; the else branch restores the icon on recycled rows.
        if (item.name.equals("Protegido")) {
            txtDateBorn.setText("");
            txtDateBorn.setContentDescription("");
            txtDateEntry.setText("");
            txtDateEntry.setContentDescription("");
            imageViewDataNascimento.setVisibility(View.INVISIBLE);
        } else {
            imageViewDataNascimento.setVisibility(View.VISIBLE);
        }


        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        // The entry animation runs every time a row is bound, including when it is scrolled back
        // into view.
        vi.startAnimation(animation);
        lastPosition = position;

        // Measures the row with unspecified constraints after all text is set, then stretches the
        // side bar to that height.
        layout.measure(0, 0);
        int h = layout.getMeasuredHeight();
        p.height = h;
        barraLateral.setLayoutParams(p);

        // Counts the contact channels available (app, e-mail, phone); the notification button is
        // shown only if at least one exists.
        int num = 0;
        if (item.hasApp.equals("1")) {
            num = num + 1;
        }
        if (!item.email.equals("")) {
            num = num + 1;
        }
        if (!item.telefone.equals("")) {
            num = num + 1;
        }

        if (num == 0) {
            imageViewSendNotification.setVisibility(View.GONE);
        } else {
            imageViewSendNotification.setVisibility(View.VISIBLE);
        }


        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // numSocio is parsed as an integer here, so a non-numeric member number throws
                // when the button is clicked.
                NotificationsUtilites.chooseNotificationToSend(context, item.email, item.telefone, item.hasApp, Integer.parseInt(item.numSocio));
            }
        });

        configManagerButton(imageViewChangeManager, item);


        return vi;
    }

    private void configManagerButton(ImageView imageViewChangeManager, final VirtualGymListUsersActivity.ListViewItem item) {
        // The change-manager button is shown only when the activity has enabled manager updates;
        // the listener is set again on every bind so a recycled row acts on its new item.
        if (canUpdateManagers) {
            imageViewChangeManager.setVisibility(View.VISIBLE);
            imageViewChangeManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Remembers which client was clicked; onSelectedAreaAndProf and changeManager
                    // read this later.
                    selectedClient = item;

                    // A new ManagerUtilities is made on each click, with this adapter registered
                    // to receive the selection callbacks.
                    managerUtilities = new ManagerUtilities(context, inflater, CustomListViewUsersAdapter.this);
                    managerUtilities.setSpinnerTitleMessage(context.getString(R.string.CustomListViewUsersAdapter_8));
                    managerUtilities.getAllEmployees(0, 2);

                }
            });
        } else {
            imageViewChangeManager.setVisibility(View.GONE);
        }
    }

    // Filtrar os resultados
    public void filter(String charText, int num, String en) {
        // With num 0 the text is compared whole against member numbers, ignoring case; otherwise
        // accents are stripped and the text is matched against names. en "ALLCLIENTS" searches
        // every client, and any other value keeps only clients with pertenceMinhaCarteira equal to
        // 1.
        String charText2 = charText.toLowerCase(Locale.getDefault());
        if (num != 0) {
            charText2 = StringUtils.stripAccents(charText2);
        }
        items.clear();
        if (en.equals("ALLCLIENTS")) {
            // Empty search text restores every client from the snapshot.
            if (charText2.length() == 0) {
                items.addAll(arraylist);
            } else {

                for (VirtualGymListUsersActivity.ListViewItem ex : arraylist) {
                    if (num == 0) {
                        if (ex.numSocio.toLowerCase(Locale.getDefault())
                                .equalsIgnoreCase(charText2)) {
                            items.add(ex);
                        }
                    } else {
                        // Builds lookaheads so every space-separated word must appear somewhere in
                        // the name, in any order; "ana silva" matches "silva ana maria". Repeated
                        // spaces give empty words, which match any name.
                        String[] parts = charText2.toLowerCase().split(" ");
                        StringBuilder regex = new StringBuilder();
                        regex.append("^");
                        for (String part : parts) {
                            regex.append("(?=.*" + Pattern.quote(part) + ")");
                        }
                        regex.append(".*$");
                        // The name is lowercased and stripped of accents so it compares with the
                        // query prepared the same way.
                        if (StringUtils.stripAccents(ex.name.toLowerCase()).matches(regex.toString())) {
                            items.add(ex);
                        }
                    }
                }
            }

        } else {

            // Empty text here lists only the clients in the user's own portfolio.
            if (charText2.length() == 0) {
                for (VirtualGymListUsersActivity.ListViewItem ex : arraylist) {
                    if (ex.pertenceMinhaCarteira == 1) {
                        items.add(ex);
                    }

                }

            } else {
                for (VirtualGymListUsersActivity.ListViewItem ex : arraylist) {
                    if (num == 0) {
                        if (ex.numSocio.toLowerCase(Locale.getDefault())
                                .equalsIgnoreCase(charText2)) {
                            if (ex.pertenceMinhaCarteira == 1) {
                                items.add(ex);
                            }

                        }
                    } else {
                        String[] parts = charText2.toLowerCase().split(" ");
                        StringBuilder regex = new StringBuilder();
                        regex.append("^");
                        for (String part : parts) {
                            regex.append("(?=.*" + Pattern.quote(part) + ")");
                        }
                        regex.append(".*$");
                        if ((StringUtils.stripAccents(ex.name.toLowerCase()).matches(regex.toString())) && ex.pertenceMinhaCarteira == 1) {
                            items.add(ex);
                        }
                    }
                }
            }
        }
        // Tells the list to redraw from the refilled items.
        notifyDataSetChanged();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest; at density 2.0, 20 dp
     * gives 40.5, truncated to 40.
     */
    protected int dp2px(int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {
        // Acts only when both an area and an employee were chosen; the selection is stored before
        // the confirm dialog so changeManager can read it.
        if (spinnerItem != null && funcionario != null) {

            selectedArea = spinnerItem;
            selectedProf = funcionario;
            // The confirmation message is built by joining string resources with the area
            // description, client name and employee name.
            showAlertDialogConfirm(context.getString(R.string.warning), context.getString(R.string.CustomListViewUsersAdapter_9)+ selectedArea.desc + context.getString(R.string.CustomListViewUsersAdapter_10)+ selectedClient.name + context.getString(R.string.CustomListViewUsersAdapter_11)+ selectedProf.getName() + context.getString(R.string.CustomListViewUsersAdapter_12));
        }

    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem ps, int op) {

    }

    private void showAlertDialogConfirm(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the user must answer yes, which sends the change, or no, which just
        // closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeManager();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        // show alert
        alertDialog.show();
    }

    private void changeManager() {

        // The progress dialog is stored on the activity so both response handlers can dismiss it.
        virtualGymListUsersActivity.progressDialog2 = ProgressDialog.show(virtualGymListUsersActivity.getActivity(), "", context.getString(R.string.CustomListViewUsersAdapter_13));

        JSONObject jsonInput = new JSONObject();

        try {
            // Request body: the area, the assigning employee number from shared preferences (empty
            // if unset), the new responsible employee, and a one-element array with the client's
            // member number.
            jsonInput.put("fk_idAreaResponsavel", selectedArea.id);
            jsonInput.put("numFuncionarioAtribuidor", context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));
            jsonInput.put("numFuncionarioResponsavel", selectedProf.getId());

            JSONArray aux = new JSONArray();
            aux.put(selectedClient.numSocio);
            jsonInput.put("socios", aux);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        // The access token is read from shared preferences before every post; when absent, the
        // literal "accessToken" is sent.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=updateClientsResponsables", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String stringResponse = "";
                try {
                    stringResponse = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // The success flag comes as a string and is parsed to an integer; a missing
                    // key or non-numeric value jumps to the catch and shows the generic error.
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateClientsResponsables"));
                    String title = context.getString(R.string.CustomListViewUsersAdapter_14);
                    String message = "";
                    // Server title and message replace the defaults when present; only a flag of 1
                    // allows the list to reload.
                    if (jsonResponse.has("title"))
                        title = jsonResponse.getString("title");
                    if (jsonResponse.has("message"))
                        message = jsonResponse.getString("message");

                    boolean update = false;
                    if (res == 1) {
                        update = true;
                    }
                    showAlertDialogMessage(title, message, update);
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);
                }
                // The progress dialog is dismissed on success and on failure alike, after the
                // result dialog is shown.
                virtualGymListUsersActivity.progressDialog2.dismiss();

            }


            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network or HTTP failure shows the generic error with no reload.
                showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);
                virtualGymListUsersActivity.progressDialog2.dismiss();
            }
        });
    }

    private void showAlertDialogMessage(String title, String message, final boolean update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a confirmed update reloads the users through the activity, which
                        // refreshes the list with the new manager.
                        if (update)
                            virtualGymListUsersActivity.getAllUsers();
                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        // show alert
        alertDialog.show();
    }

}
