/*
 * Binds a list of Inquiry records to rows of the physical_evaluation_row layout and wires each
 * row's edit and delete buttons. Rows are numbered from the list size down to 1. Edit compares the
 * record's registration date with a cutoff one month back. A recent record opens for editing. An
 * older or unparsable one first shows a confirmation dialog, which starts a new record prefilled
 * from the old one. fk_idTipoQuestionario picks the target screen in both paths: null opens
 * VirtualGymEditPhyEvalActivity, otherwise GenericWebView. Delete is handed to the caller's
 * EvaluationInterface.
 */
package com.syrevan.PointFit.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrevan.PointFit.GenericWebView;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymEditPhyEvalActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Custom Adapter for physical evaluation line
 */
public class CustomListViewPhysicalEvaluationAdapter extends BaseAdapter {

    Context context;
    private List<Inquiry> items;
    LayoutInflater inflater;
    Integer numSocio;
    EvaluationInterface evaluationInterface;
    /**
     * Stays null when the four-argument constructor is used, and that null selects the native edit
     * screen in both click paths.
     */
    Integer fk_idTipoQuestionario;

    /**
     * Leaves fk_idTipoQuestionario null, so every edit from this adapter goes to
     * VirtualGymEditPhyEvalActivity.
     */
    public CustomListViewPhysicalEvaluationAdapter(Context activity, List<Inquiry> items, Integer numSocio, EvaluationInterface evaluationInterface) {
        this.context = activity;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.evaluationInterface = evaluationInterface;

    }

    /**
     * Pass a non-null fk_idTipoQuestionario to route edits to GenericWebView instead.
     */
    public CustomListViewPhysicalEvaluationAdapter(Context activity, List<Inquiry> items, Integer numSocio, EvaluationInterface evaluationInterface, Integer fk_idTipoQuestionario) {
        this.context = activity;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.evaluationInterface = evaluationInterface;
        this.fk_idTipoQuestionario = fk_idTipoQuestionario;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Inquiry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers can tell rows apart only by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {

        final Inquiry item = items.get(position);
        // convertView is not reused, so each call inflates and binds a new row.
        View vi = inflater.inflate(R.layout.physical_evaluation_row, null);

        TextView textViewNAvaliacao = (TextView) vi.findViewById(R.id.textViewNAvaliacao);
        TextView textViewDataRegisto = (TextView) vi.findViewById(R.id.textViewDataRegisto);
        TextView textViewAvaliador = (TextView) vi.findViewById(R.id.textViewAvaliador);
        ImageButton buttonEdit = (ImageButton) vi.findViewById(R.id.buttonEdit);
        ImageButton buttonDelete = (ImageButton) vi.findViewById(R.id.buttonDelete);

        // Counts down from the list size: with 5 items, position 0 shows 5 and position 4 shows 1.
        final Integer n = getCount() - position;

        // Appending "" makes a String, because TextView.setText(int) would treat the number as a
        // resource id.
        textViewNAvaliacao.setText(n + "");
        // String concatenation turns a null dataRegisto or nickname into the text "null".
        textViewDataRegisto.setText(item.dataRegisto + "");
        textViewAvaliador.setText(item.nickname + "");
        buttonEdit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View vi) {

                final Intent editPhyEvalActivity;
                //check if allow to edit
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                // The cutoff is the current moment moved back one calendar month at the same time
                // of day. A day that does not exist in the earlier month rolls forward into the
                // following month.
                Date today = new Date();
                today.setMonth(today.getMonth() - 1);

                Date date = null;
                // If dataRegisto is null or does not match the pattern, only the stack trace is
                // printed. date then stays null, and the record is treated as older than the edit window.
                try {
                    date = dateFormat.parse(item.dataRegisto);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // before is strict, so a record stamped exactly at the cutoff still counts as
                // editable.
                if (date == null || date.before(today)) {

                    showAlertDialogMessageError(context.getString(R.string.physical_evaluation_1),
                            context.getString(R.string.physical_evaluation_2),
                            viewGroup,
                            item
                    );

                } else {
                    // Native path: the record's fields go as typed extras, and dataAvaliacao
                    // carries the original date so the record is edited in place.
                    if (fk_idTipoQuestionario == null) {
                        editPhyEvalActivity = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                        editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        editPhyEvalActivity.putExtra("numSocio", numSocio);
                        editPhyEvalActivity.putExtra("idAvaliacaoFisica", item.idAvaliacaoFisica);
                        editPhyEvalActivity.putExtra("sex", item.sex);
                        editPhyEvalActivity.putExtra("obj", item.obj);
                        editPhyEvalActivity.putExtra("ati", item.ati);
                        editPhyEvalActivity.putExtra("notes", item.notes);
                        editPhyEvalActivity.putExtra("nextDate", item.getNextDate());
                        editPhyEvalActivity.putExtra("dataAvaliacao", item.dataRegisto);
                        editPhyEvalActivity.putExtra("tipoAvaliacaoFisica", item.fk_idTiposAvaliacaoFisica);
                        context.startActivity(editPhyEvalActivity);
                    } else {
                        // Web path: the ids go as strings, so a null numSocio arrives as "null".
                        editPhyEvalActivity = new Intent(context, GenericWebView.class);
                        editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        editPhyEvalActivity.putExtra("numSocio", numSocio + "");
                        editPhyEvalActivity.putExtra("fk_idTipoQuestionario", fk_idTipoQuestionario + "");
                        editPhyEvalActivity.putExtra("idQuestionarios", item.idAvaliacaoFisica + "");
                        context.startActivity(editPhyEvalActivity);

                    }
                }
            }
        });

        // The adapter passes only texts and the id to the callback and does not remove the item
        // from items. Any list refresh is left to the implementer.
        buttonDelete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View vi) {

                evaluationInterface.delete(context.getString(R.string.physical_evaluation_3),
                        context.getString(R.string.physical_evaluation_4), item.idAvaliacaoFisica);

            }
        });
        // The row itself gets no click listener, so user actions come only from the two buttons.
        vi.setOnClickListener(null);
        return vi;
    }

    /**
     * The dialog is built from the context of the list's root view, not from the stored context.
     */
    private void showAlertDialogMessageError(String title, String messageError, View f, final Inquiry item) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(f.getRootView().getContext());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(messageError)
                .setPositiveButton("Sim",
                        new DialogInterface.OnClickListener() {
                            // Confirming starts a new record from the old one rather than editing
                            // it. The native screen gets the "newFromOld" marker and no
                            // dataAvaliacao. The web screen gets edit set to 0 in addition to the
                            // same string ids.
                            public void onClick(DialogInterface dialog, int id) {

                                final Intent editPhyEvalActivity;
                                if (fk_idTipoQuestionario == null) {
                                    editPhyEvalActivity = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                                    editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    editPhyEvalActivity.putExtra("numSocio", numSocio);
                                    editPhyEvalActivity.putExtra("idAvaliacaoFisica", item.idAvaliacaoFisica);
                                    editPhyEvalActivity.putExtra("sex", item.sex);
                                    editPhyEvalActivity.putExtra("obj", item.obj);
                                    editPhyEvalActivity.putExtra("ati", item.ati);
                                    editPhyEvalActivity.putExtra("notes", item.notes);
                                    editPhyEvalActivity.putExtra("nextDate", item.getNextDate());
                                    editPhyEvalActivity.putExtra("tipoAvaliacaoFisica", item.fk_idTiposAvaliacaoFisica);
                                    editPhyEvalActivity.putExtra("newFromOld", "newFromOld");
                                    context.startActivity(editPhyEvalActivity);
                                } else {
                                    editPhyEvalActivity = new Intent(context, GenericWebView.class);
                                    editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    editPhyEvalActivity.putExtra("numSocio", numSocio + "");
                                    editPhyEvalActivity.putExtra("fk_idTipoQuestionario", fk_idTipoQuestionario + "");
                                    editPhyEvalActivity.putExtra("idQuestionarios", item.idAvaliacaoFisica + "");
                                    editPhyEvalActivity.putExtra("edit", 0);
                                    context.startActivity(editPhyEvalActivity);

                                }

                            }
                        }
                )
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            // Does nothing, so the dialog just closes and no screen is opened.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Implemented by the hosting screen, which receives the localized title, the message and the
     * record's idAvaliacaoFisica. Any confirmation before deleting happens there, because the
     * adapter shows none for delete.
     */
    public interface EvaluationInterface {

        void delete(String title, String messageError, Integer idAvaliacaoFisica);

    }

}
