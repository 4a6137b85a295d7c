/*
 * Builds one row per task for a ListView and turns the row's buttons into JSON POSTs sent through
 * RestClient: reopen, cancel, reassign, add an observation, archive, and add, edit or delete a
 * reminder. Every request reads the access token from the "com.ovg_manager" preferences. When a
 * response body carries a "status" outside 200–299, the request stores its arguments and a request
 * code in the ...ToReload fields, registers this adapter with the AccessTokenUtilities singleton
 * and asks for a new token; onTokenChange then replays that request or logs out. Successful
 * changes refresh the list through the VirtualGymListTasksActivity in R.id.container of the
 * MainActivity, so the context must be that activity. All requests share one progressDialog field.
 */
package com.syrevan.PointFit.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.GenericWebView;
import com.syrevan.PointFit.MainActivity;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymListTasksActivity;
import com.syrevan.PointFit.VirtualGymMainLoginActivity;
import com.syrevan.PointFit.VirtualGymTaskEditorActivity;
import com.syrevan.PointFit.lazyImages.ImageLoader;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewTasksAdapter extends BaseAdapter implements TokenObserver, ManagerUtilities.Observer {

	/**
	 * The list that getCount and getView read; updateList replaces it.
	 */
	private List<VirtualGymListTasksActivity.ListViewItem> items;
	/**
	 * Shared by every request method. reopenTask and updateObservations reuse it while it is still
	 * showing, while cancelTask and toggleArchive always open a new one. It is also passed to
	 * generateAccessToken when a token renewal starts.
	 */
	private ProgressDialog progressDialog;
	Context context;
	public ImageLoader imageLoader;

	public int size;

	// state kept to repeat a request after the access token is regenerated
	private Subject mAccessTokenUtilities;
	/**
	 * Code of the request onTokenChange replays: 2 UpdateResponsibleOfTask, 3 updateObservations,
	 * 4 cancelTask, 5 gerirLembrete, 6 toggleArchive, 7 reopenTask; null means none is pending.
	 * Only one pending request is held, so a second failure before the new token arrives
	 * overwrites the first one's code and any shared fields.
	 */
	private Integer requestToReload = null;
	private Integer idTarefaToReload;
	private Integer idLembretesTarefasToReload;
	private Integer numFuncionarioToReload;
	private String dataToReload;
	private Integer typeToReload;
	private Integer archivedToReload;
	/**
	 * Shared by codes 2, 3, 4, 6 and 7; each replay branch sets it back to null once done.
	 */
	private VirtualGymListTasksActivity.ListViewItem itemToReload;
	private ManagerUtilities.Funcionario funcToReload;
	private Boolean numFuncionarioGestorClienteToReload;
	private Integer fk_idAreaResponsavelToReload;
	private String observacaoToReload;
	private TextView txtToReload;
	private LinearLayout linearLayoutObservacoesToReload;
	private ImageView imageViewImagemLembreteToReload;
	private ImageView imageViewEditarLembreteToReload;
	private ImageView imageViewApagarLembreteToReload;
	private TextView textViewLembreteToReload;

	LayoutInflater inflater;

	//animation
	private int lastPosition = -1;


	/**
	 * Keeps the activity as the context for inflating rows, showing dialogs and the casts to
	 * MainActivity, and copies the first items into arraylist. lastView and lastViewObs start
	 * null, so the first expansion of observations has no previous row to collapse.
	 */
	public CustomListViewTasksAdapter(Activity activity, List<VirtualGymListTasksActivity.ListViewItem> items, int size, VirtualGymListTasksActivity virtualGymListTasksActivity) {
		this.context = activity;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context.getApplicationContext());
		this.size = size;
		arraylist = new ArrayList<>();
		arraylist.addAll(items);
		lastView = null;
		lastViewObs = null;
		this.virtualGymListTasksActivity = virtualGymListTasksActivity;

	}


	public Date dataSelecionada = new Date();
	String newDate = "";
	/**
	 * Swaps in the new list and appends its items to arraylist. It does not call
	 * notifyDataSetChanged itself, so the ListView redraws only when something else notifies it.
	 */
	public void updateList(List<VirtualGymListTasksActivity.ListViewItem> newList){

		items = newList;
		arraylist.addAll(items);
	}

	public ArrayList<VirtualGymListTasksActivity.ListViewItem> arraylist;
	/**
	 * The observations header and text view of the row expanded last. They are adapter-wide rather
	 * than per row, so opening one row's observations can collapse the row opened before it.
	 */
	View lastView;
	View lastViewObs;
	VirtualGymListTasksActivity virtualGymListTasksActivity;


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a fresh item_list_tasks row on every call and ignores convertView, so each listener
	 * captures this position's item and views as finals and no state carries over from another
	 * row. Button rights come from item.filtro levels compared with the logged-in employee number:
	 * 0 hides, 1 shows only to the task's responsible employee, 2 shows to everyone.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position,  View convertView,  final ViewGroup parent) {

		final VirtualGymListTasksActivity.ListViewItem item = items.get(position);
		final View vi;
		vi = inflater.inflate(R.layout.item_list_tasks, null);

		final RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutNotSelected);
		final ImageView imageUser = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
		final ImageView barraLateral = (ImageView) vi.findViewById(R.id.barraLateralTasks);
		final ImageView itemImageViewCallCellPhone = (ImageView) vi.findViewById(R.id.itemImageViewCallCellPhone);
		final ImageView itemImageViewClientOptions = (ImageView) vi.findViewById(R.id.itemImageViewClientOptions);
		final TextView txtName = (TextView) vi.findViewById(R.id.itemTextViewNome);
		final TextView diff = (TextView) vi.findViewById(R.id.itemTextViewDiff);
		final TextView atribuidorSel = (TextView) vi.findViewById(R.id.itemTextViewAtribuidorSelected);
		final TextView itemTextViewClientInfo = (TextView) vi.findViewById(R.id.itemTextViewClientInfo);
		final LinearLayout txtObservacoesLL = (LinearLayout) vi.findViewById(R.id.itemObservacoesLL);
		final ImageView itemTextViewObservacoesIV = (ImageView) vi.findViewById(R.id.itemTextViewObservacoesIV);
		final TextView itemTextViewObservacoesLabel = (TextView) vi.findViewById(R.id.itemTextViewObservacoesLabel);
		final TextView txtObservacoes = (TextView) vi.findViewById(R.id.itemTextViewObservacoesSelected);
		final LinearLayout linearLayoutObservacoes = (LinearLayout) vi.findViewById(R.id.linearLayoutObservacoes);
		final ImageView imageViewObservacoes = (ImageView) vi.findViewById(R.id.imageViewObservacoes);


		final ImageView itemImageViewCloseTask = (ImageView) vi.findViewById(R.id.itemImageViewCloseTask);
		final ImageView imageViewAtribuidor = (ImageView) vi.findViewById(R.id.imageViewAtribuidor);
		final LinearLayout linearLayoutChangeProf = (LinearLayout) vi.findViewById(R.id.linearLayoutChangeProf);

		final LinearLayout linearLayoutSave = (LinearLayout) vi.findViewById(R.id.linearLayoutSave);
		final LinearLayout linearLayoutCallCellPhone = (LinearLayout) vi.findViewById(R.id.linearLayoutCallCellPhone);
		final ImageView itemImageViewCancelTask = (ImageView) vi.findViewById(R.id.itemImageViewCancelTask);

		final ImageView imageViewImagemLembrete = (ImageView) vi.findViewById(R.id.imageViewImagemLembrete);
		final ImageView imageViewEditarLembrete = (ImageView) vi.findViewById(R.id.imageViewEditarLembrete);
		final ImageView imageViewApagarLembrete = (ImageView) vi.findViewById(R.id.imageViewApagarLembrete);
		final ImageView imageViewArchive = (ImageView) vi.findViewById(R.id.imageViewArchive);

		final TextView textViewLembrete = (TextView) vi.findViewById(R.id.textViewLembrete);
		final TextView textViewDateOfTask = (TextView) vi.findViewById(R.id.textViewDateOfTask);
		final LinearLayout linearLayoutReview = (LinearLayout) vi.findViewById(R.id.linearLayoutReview);
		final ImageView itemImageViewReview = (ImageView) vi.findViewById(R.id.itemImageViewReview);

		// Only archived == 1 shows the unarchive icon; every other value shows the archive icon.
		if (item.archived == 1)
			imageViewArchive.setImageResource(R.drawable.unarchive);
		else
			imageViewArchive.setImageResource(R.drawable.archive);

		// Sends the row's current archived flag, and toggleArchive posts the opposite value.
		// item.idTarefas must be a numeric string, because parseInt's NumberFormatException is not
		// caught by this handler.
		imageViewArchive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					toggleArchive(item.archived, Integer.parseInt(item.idTarefas), item);
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
		});

		SimpleDateFormat dateFormat1;
		SimpleDateFormat dateFormat2;

        // A missing time arrives as "" or as the text "null", and then only the date is
        // reformatted. With a time, date and time are joined as "yyyy-MM-dd - HH:mm:ss" and shown
        // as "dd-MM-yyyy - HH:mm", so 14:30:00 shows as 14:30. If either parse fails, the raw text
        // is shown unchanged.
        if (!item.hora_tarefa.equals("") && !item.hora_tarefa.equals("null")){
			dateFormat1 = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");
			dateFormat2 = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
			String dateFormated;
			try {
				Date d = dateFormat1.parse(item.data_tarefa + " - " + item.hora_tarefa);
				dateFormated = dateFormat2.format(d);
			} catch (ParseException px){
				dateFormated = item.data_tarefa + " - " + item.hora_tarefa;
			}
			textViewDateOfTask.setText(dateFormated);
		}
		else {
			dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
			String dateFormated;
			try {
				Date d = dateFormat1.parse(item.data_tarefa);
				dateFormated = dateFormat2.format(d);
			} catch (ParseException px){
				dateFormated = item.data_tarefa;
			}
			textViewDateOfTask.setText(dateFormated);
		}


		// The logged-in employee number is kept as a string, with "" when none is stored. Level-1
		// rights and the close-button check compare it with item.numFuncionarioResponsavel as
		// plain text.
		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		String numFuncionario =  prefs.getString("numFuncionario", "");
		// 0 hides the change-professional block, 1 shows it only when the logged-in employee is
		// the responsible one, 2 shows it to all, and any other value hides it. For example, level
		// 1 with a logged-in "12" and a responsible "15" stays hidden.
		if (item.filtro.editTaskEmp == 0){
			linearLayoutChangeProf.setVisibility(View.GONE);
		} else if (item.filtro.editTaskEmp == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
			linearLayoutChangeProf.setVisibility(View.VISIBLE);
		}else if (item.filtro.editTaskEmp == 2){
			linearLayoutChangeProf.setVisibility(View.VISIBLE);
		} else {
			linearLayoutChangeProf.setVisibility(View.GONE);
		}


		// The same levels choose the observations icon: 0 gives the text-editor icon, and 1 on
		// one's own task or 2 gives the edit icon. Other cases set no icon here, and a task that
		// is not open is reset to the text-editor icon further down.
		if (item.filtro.editTaskHour == 0){
			imageViewObservacoes.setImageResource(R.drawable.text_editor);
		} else if (item.filtro.editTaskHour == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
			imageViewObservacoes.setImageResource(R.drawable.edit_file_2);
		}else if (item.filtro.editTaskHour == 2) {
			imageViewObservacoes.setImageResource(R.drawable.edit_file_2);
		}

		// idLembretesTarefas 0 means the task has no reminder: the add icon and prompt show and
		// the edit and delete icons are hidden. Otherwise the bell shows and dataLembrete, read as
		// yyyy-MM-dd, is shown as dd-MM-yyyy, or as raw text if it does not parse.
		if (item.idLembretesTarefas == 0){
			imageViewImagemLembrete.setImageResource(R.drawable.icon_add_reminder);
			textViewLembrete.setText(R.string.tasks_adapter_1);
			imageViewEditarLembrete.setVisibility(View.GONE);
			imageViewApagarLembrete.setVisibility(View.GONE);
		} else {
			imageViewImagemLembrete.setImageResource(R.drawable.notification_bell);
			dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
			String dateFormated;
			try {
				Date d = dateFormat1.parse(item.dataLembrete);
				dateFormated = dateFormat2.format(d);
			} catch (ParseException px){
				dateFormated = item.dataLembrete;
			}
			textViewLembrete.setText(String.format(context.getString(R.string.tasks_adapter_2), dateFormated));
			imageViewEditarLembrete.setVisibility(View.VISIBLE);
			imageViewApagarLembrete.setVisibility(View.VISIBLE);
		}

		// Parsed once per row and captured by all four reminder listeners. The stored value must
		// be numeric; "0" is used only when the key is absent.
		final Integer fk_numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));
		// The icon and the text open the date dialog with type 1 (add) only while the row has no
		// reminder. An existing reminder is changed only through the edit and delete icons.
		// idLembretesTarefas is read from the item when the click happens.
		imageViewImagemLembrete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.idLembretesTarefas == 0){
					chooseDateDialog(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, 1, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
				}
			}
		});

		textViewLembrete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.idLembretesTarefas == 0){
					chooseDateDialog(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, 1, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
				}
			}
		});

		// Edit passes type 2 with the current reminder id, so the dialog confirms with the edit
		// label and gerirLembrete sends both the new date and that id.
		imageViewEditarLembrete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDateDialog(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, 2, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
			}
		});

		// Deleting needs no date, so there is no dialog: gerirLembrete is called straight away
		// with type 3 and a null date.
		imageViewApagarLembrete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					gerirLembrete(Integer.parseInt(item.idTarefas), item.idLembretesTarefas, fk_numFuncionario, null,3, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
		});


		imageViewObservacoes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The quick add-observation dialog opens at level 0 or for any task that is not
				// open (global status other than 1). Otherwise users with level 2, or level 1 on
				// their own task, get the full editor, and anyone else gets no response to the
				// tap.
				if (item.filtro.editTaskHour == 0 || !item.fk_idStatusGlobalTarefas.equals(1)){

                    // The field starts blank each time. Saving an empty entry sends nothing,
                    // because updateObservations returns early on "".
                    final EditText taskEditText = new EditText(context);
                    taskEditText.setText("");
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.tasks_adapter_3)
                            .setMessage(R.string.tasks_adapter_4)
                            .setView(taskEditText)
                            .setPositiveButton(R.string.save_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String task = String.valueOf(taskEditText.getText());
                                    updateObservations(item, task, txtObservacoes, txtObservacoesLL);
                                }
                            })
                            .setNegativeButton(R.string.cancel_label, null)
                            .create();
                    dialog.show();

				} else if (item.filtro.editTaskHour == 2 || (item.filtro.editTaskHour == 1 && numFuncionario.equals(item.numFuncionarioResponsavel))) {
					// Launched through the hosting fragment so the result comes back there under
					// REQUEST_TASK_EDITOR. The extras carry the task id, type, member, dates, gym
					// and responsible employee, with "type" set to "T". numFuncionarioResponsavel
					// must be numeric for the parseInt.
					Intent newActivity = new Intent(CustomListViewTasksAdapter.this.context, VirtualGymTaskEditorActivity.class);
					newActivity.putExtra("edit", true);
					newActivity.putExtra("idTarefa", Integer.parseInt(item.idTarefas));
					newActivity.putExtra("idTipoTarefa", item.idTipoTarefa);
					newActivity.putExtra("numSocio", item.fk_numSocio);
					newActivity.putExtra("data_tarefa", item.data_tarefa);
					newActivity.putExtra("hora_tarefa", item.hora_tarefa);
					newActivity.putExtra("dataFimTarefa", item.dataFimTarefa);
					newActivity.putExtra("fk_idGinasio", item.fk_idGinasio);
					newActivity.putExtra("numFuncionarioResponsavel", Integer.parseInt(item.numFuncionarioResponsavel));
					newActivity.putExtra("type", "T");
					virtualGymListTasksActivity.startActivityForResult(newActivity, ConstantsNew.REQUEST_TASK_EDITOR);
				}

			}
		});


		itemImageViewCloseTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is handed to the fragment in R.id.container, with false as the second
				// argument. The context must be a MainActivity holding a
				// VirtualGymListTasksActivity there, or the casts throw ClassCastException.
				VirtualGymListTasksActivity fragment = (VirtualGymListTasksActivity) ((MainActivity)context).getSupportFragmentManager().findFragmentById(R.id.container);
				fragment.startCloseTask(item, false);
			}
		});



		imageViewAtribuidor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new ManagerUtilities, with this adapter as its Observer, lists the employees
				// and receives the current responsible one. The pick comes back later through
				// onSelectedProf.
				ManagerUtilities managerUtilities = new ManagerUtilities(context, inflater, CustomListViewTasksAdapter.this);
				managerUtilities.getAllEmployees(Integer.parseInt(item.numFuncionarioResponsavel));
				// Records which row asked, because askIfChangeManagerOfClient reads this field
				// when the employee pick arrives.
				taskToUpdateEmp = item;
			}
		});


		// The cancel button follows the same 0/1/2 rights levels, and any other value hides it. A
		// task that is not open hides it again further down, whatever its level.
		if (item.filtro.cancelTask == 0){
			itemImageViewCancelTask.setVisibility(View.GONE);
		} else if (item.filtro.cancelTask == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
			itemImageViewCancelTask.setVisibility(View.VISIBLE);
		}else if (item.filtro.cancelTask == 2){
			itemImageViewCancelTask.setVisibility(View.VISIBLE);
		} else {
			itemImageViewCancelTask.setVisibility(View.GONE);
		}

		// Shows the close button only to the responsible employee, and then only when
		// finalizarMobile is "1", or closeTaskProduction is 1, or closeTaskProduction is 2 and the
		// logged-in employee is "1". For example, the responsible user with finalizarMobile "0"
		// and closeTaskProduction 0 sees no button. finalizarMobile must be a numeric string.
		if ((Integer.parseInt(item.finalizarMobile) != 1 && ConstantsNew.closeTaskProduction != 1 && !(ConstantsNew.closeTaskProduction == 2 && prefs.getString("numFuncionario", " - ").equals("1"))) || !numFuncionario.equals(item.numFuncionarioResponsavel)){
			itemImageViewCloseTask.setVisibility(View.GONE);
		} else {
			itemImageViewCloseTask.setVisibility(View.VISIBLE);
		}


		// The confirmation cannot be dismissed by tapping outside it; only the Yes button calls
		// cancelTask.
		itemImageViewCancelTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
				mBuilder.setCancelable(false);
				mBuilder.setTitle(R.string.tasks_adapter_5);
				mBuilder.setMessage(R.string.tasks_adapter_6);
				mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								try {
									cancelTask(item);
								} catch (JSONException e){
									e.printStackTrace();
								} catch (UnsupportedEncodingException ux){
									ux.printStackTrace();
								}
							}
						});
				mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});

				AlertDialog dialog = mBuilder.create();
				dialog.show();
			}
		});


		// Global statuses 2, 3 and 4 add "(Fechada)", "(Cancelada)" and "(Adormecida)" on a second
		// line of the title. Any other status keeps the bare type name.
		String txtNameStr = item.tipoTarefa;
		if (item.fk_idStatusGlobalTarefas.equals(2)){
			txtNameStr = txtNameStr + "\n(Fechada)";
		} else if (item.fk_idStatusGlobalTarefas.equals(3)){
			txtNameStr = txtNameStr + "\n(Cancelada)";
		} else if (item.fk_idStatusGlobalTarefas.equals(4)){
			txtNameStr = txtNameStr + "\n(Adormecida)";
		}
		txtName.setText(txtNameStr);
		itemTextViewClientInfo.setText(String.format(context.getString(R.string.tasks_adapter_7), item.fk_numSocio, item.nome));

		// -1, 0 and 1 have their own strings. Other negative values pass their absolute value to
		// tasks_adapter_9 (-4 gives 4), and values above 1 go to tasks_adapter_12 unchanged (5
		// gives 5).
		if (item.diffDate < 0){
			if (item.diffDate == -1)
				diff.setText(R.string.tasks_adapter_8);
			else
				diff.setText(String.format(context.getString(R.string.tasks_adapter_9), item.diffDate * -1));
		} else if (item.diffDate == 0){
			diff.setText(R.string.tasks_adapter_10);
		} else if (item.diffDate == 1){
			diff.setText(R.string.tasks_adapter_11);
		} else {
			diff.setText(String.format(context.getString(R.string.tasks_adapter_12), item.diffDate));
		}

		// For global statuses 1 and 2, the side bar colour follows idStatusTarefa, with a fallback
		// colour for unlisted values. Global statuses 3 and 4 each get one fixed colour. Any other
		// global status sets no colour, so the bar keeps the colour it was inflated with.
		if (item.fk_idStatusGlobalTarefas.equals(1) || item.fk_idStatusGlobalTarefas.equals(2)){
			switch (item.idStatusTarefa){
				case 1:
					barraLateral.setBackgroundColor(Color.rgb(0,149,213));
					break;
				case 2:
					barraLateral.setBackgroundColor(Color.rgb(211,195,41));
					break;
				case 3:
					barraLateral.setBackgroundColor(Color.rgb(213,24,0));
					break;
				case 6:
					barraLateral.setBackgroundColor(Color.rgb(213, 120, 0));
					break;
				case 7:
					barraLateral.setBackgroundColor(Color.rgb(141,198,63));
					break;

				default:
					barraLateral.setBackgroundColor(Color.rgb(250,10,10));
					break;
			}

		} else if (item.fk_idStatusGlobalTarefas.equals(3)){
			barraLateral.setBackgroundColor(Color.rgb(41,41,41));
		} else if (item.fk_idStatusGlobalTarefas.equals(4)){
			barraLateral.setBackgroundColor(Color.rgb(40,18,57));
		}

		// number of available notification channels (app, e-mail, phone)
		int size = 0;
		if (item.hasApp.equals("1")) size++;
		if (!item.email.equals("")) size++;
		if (!item.numTelemovel.equals("")) size++;

        itemImageViewCallCellPhone.setImageResource(R.drawable.notifications);
		// Example: hasApp "0", an e-mail and no phone number give size 1, so the button shows and
		// opens the chooser with all three values. Size 0 hides it and removes the listener.
		if (size == 0){
			linearLayoutCallCellPhone.setVisibility(View.GONE);
			itemImageViewCallCellPhone.setOnClickListener(null);
		} else {
            linearLayoutCallCellPhone.setVisibility(View.VISIBLE);
            itemImageViewCallCellPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationsUtilites.chooseNotificationToSend(CustomListViewTasksAdapter.this.context, item.email, item.numTelemovel, item.hasApp, item.fk_numSocio);
                }
            });
        }

		// An empty image leaves the picture the row was inflated with. Otherwise Picasso resizes
		// the image to 60x60 px, crops it to a circle and shows userphoto until it arrives.
		if (!item.imagem.equals("")){
			Picasso.get().load(item.imagem)
					.resize(60,  60)
					.placeholder(R.drawable.userphoto)
					.transform(new CircleTransform())
					.into(imageUser);
		}

		// A null from the server arrives as the text "null", so both it and "" hide the assignee
		// line.
		if (!item.responsavel.equals("null") && !item.responsavel.equals("")){
			atribuidorSel.setText(String.format(context.getString(R.string.tasks_adapter_13), item.responsavel));
			atribuidorSel.setVisibility(View.VISIBLE);
		}
		else {
			atribuidorSel.setVisibility(View.GONE);
			atribuidorSel.setText("null");
		}

		// The observations block and its header show only when there is text. The next lines
		// collapse linearLayoutObservacoes anyway, so every row starts with its observations
		// folded away.
		if (!item.observacoes.equals("null") && !item.observacoes.equals("")){
			linearLayoutObservacoes.setVisibility(View.VISIBLE);
			txtObservacoesLL.setVisibility(View.VISIBLE);
			txtObservacoes.setText(item.observacoes);
		} else {
			txtObservacoesLL.setVisibility(View.GONE);
			linearLayoutObservacoes.setVisibility(View.GONE);
		}

		itemTextViewObservacoesLabel.setText(R.string.tasks_adapter_14);
		itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
		linearLayoutObservacoes.setVisibility(View.GONE);
		// Attached even when there are no observations; the header is then hidden, so it cannot be
		// tapped.
		txtObservacoesLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whether the block is open is read from the label text: a label containing "Ver"
				// (tasks_adapter_14) expands, anything else (tasks_adapter_15) collapses. Changing
				// those strings changes this test.
				if (itemTextViewObservacoesLabel.getText().toString().contains("Ver")){
					itemTextViewObservacoesLabel.setText(R.string.tasks_adapter_15);
					itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
					linearLayoutObservacoes.setVisibility(View.VISIBLE);
					txtObservacoes.setVisibility(View.VISIBLE);
				} else {
					itemTextViewObservacoesLabel.setText(R.string.tasks_adapter_14);
					itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
					linearLayoutObservacoes.setVisibility(View.GONE);
				}

				// collapse the observations of the previously opened item
				if (lastView != null && lastView != txtObservacoesLL) {
					lastViewObs.setVisibility(View.GONE);
					((TextView) lastView.findViewById(R.id.itemTextViewObservacoesLabel)).setText(R.string.tasks_adapter_14);
					((ImageView) lastView.findViewById(R.id.itemTextViewObservacoesIV)).setImageResource(R.drawable.icon_arrow_down);
				}
				// Recorded even when this tap collapsed the row; a later tap on another row then
				// just hides an already hidden view.
				lastView = txtObservacoesLL;
				lastViewObs = txtObservacoes;
			}
		});


		// Opens the client menu for this row's member through a fresh ManagerUtilities that
		// reports back to this adapter.
		itemImageViewClientOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManagerUtilities managerUtilities = new ManagerUtilities(context, inflater, CustomListViewTasksAdapter.this);
				managerUtilities.showClientMenu(item.fk_numSocio);
			}
		});


		// Here you apply the animation when the view is bound
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
		// Plays up_from_bottom on every bind, for new rows and rows scrolled back into view alike,
		// because each row is inflated anew.
		vi.startAnimation(animation);
		lastPosition = position;

		//editar item manualmente para corrigir a altura se for necessário
		final LinearLayout linearLayoutInfos = (LinearLayout) vi.findViewById(R.id.linearLayoutInfos);
		final LinearLayout linearLayoutAllInfo = (LinearLayout) vi.findViewById(R.id.linearLayoutAllInfo);
		View viewCorrectLayout = vi.findViewById(R.id.viewCorrectLayout);

		// Sizes a spacer view so that the info column keeps pace with the options column; the
		// height is set in pixels.
		final ViewGroup.LayoutParams viewCorrectLayoutParams = viewCorrectLayout.getLayoutParams();
		int hOpcoes;
		int hInfos;
		int hToCorrect = 0;
		// measure(0,0) passes UNSPECIFIED specs (that mode's value is 0), so each layout reports
		// its natural height before the row is laid out.
		linearLayoutInfos.measure(0,0);
		linearLayoutAllInfo.measure(0,0);
		txtObservacoesLL.measure(0,0);
		hOpcoes = linearLayoutInfos.getMeasuredHeight();
		hInfos = linearLayoutAllInfo.getMeasuredHeight();
		// 30 dp of room is added when there are observations and 1 dp otherwise, and is counted in
		// the info height too. Example at density 2 with observations: options 200 px and info 120
		// px give a spacer of 60, info of 180, a gap of 20, so the height is 80.
		if (!item.observacoes.equals("null") && !item.observacoes.equals("")){
			hToCorrect = hToCorrect + dp2px(30);
			hInfos = hInfos + dp2px(30);
		} else {
			hToCorrect = hToCorrect + dp2px(1);
			hInfos = hInfos + dp2px(1);
		}

		// If the info column is as tall as the options column or taller, only the fixed 30 dp or 1
		// dp is kept.
		if (hOpcoes > hInfos){
			hToCorrect = hToCorrect + (hOpcoes - hInfos);
		}


		viewCorrectLayoutParams.height = hToCorrect;
		viewCorrectLayout.setLayoutParams(viewCorrectLayoutParams);

		// Runs after the rights checks above, so for any task that is not open (global status
		// other than 1) it overrides them. The archive, change-professional, save and cancel
		// buttons and the reminder block are hidden, and the observations icon is reset to match
		// the quick-add dialog it then opens.
		if (!item.fk_idStatusGlobalTarefas.equals(1)){
			imageViewArchive.setVisibility(View.GONE);
			imageViewObservacoes.setImageResource(R.drawable.text_editor);
			linearLayoutChangeProf.setVisibility(View.GONE);
			linearLayoutSave.setVisibility(View.GONE);
			itemImageViewCancelTask.setVisibility(View.GONE);
			vi.findViewById(R.id.linearLayoutLembrete).setVisibility(View.GONE);
		} else {
			vi.findViewById(R.id.linearLayoutLembrete).setVisibility(View.VISIBLE);
		}

		// Closed tasks (global status 2) get a review button that opens GenericWebView with the
		// task id as a string and the bar title as a string resource id, started with
		// FLAG_ACTIVITY_NEW_TASK.
		if (item.fk_idStatusGlobalTarefas.equals(2)){
			linearLayoutReview.setVisibility(View.VISIBLE);
			itemImageViewReview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent checkResponses = new Intent(context, GenericWebView.class);
					checkResponses.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					checkResponses.putExtra("idTarefas", "" + item.idTarefas);
					checkResponses.putExtra("customBarName", R.string.check_responses);
					context.startActivity(checkResponses);
				}
			});
		} else {
			linearLayoutReview.setVisibility(View.GONE);
		}

		final ImageView itemImageViewReOpen = (ImageView) vi.findViewById(R.id.itemImageViewReOpen);
		// The listener is attached to every row; the block below decides whether the button is
		// visible.
		itemImageViewReOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					reopenTask(item);
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
		});

		// Reopening is offered only for tasks that are neither open nor closed (global 3, 4 or any
		// other value), under the same 0/1/2 rights levels.
		if (!item.fk_idStatusGlobalTarefas.equals(1) && !item.fk_idStatusGlobalTarefas.equals(2)){
			if (item.filtro.reopenTask == 0){
				itemImageViewReOpen.setVisibility(View.GONE);
			} else if (item.filtro.reopenTask == 1 && numFuncionario.equals(item.numFuncionarioResponsavel)){
				itemImageViewReOpen.setVisibility(View.VISIBLE);
			} else if (item.filtro.reopenTask == 2){
				itemImageViewReOpen.setVisibility(View.VISIBLE);
			} else {
				itemImageViewReOpen.setVisibility(View.GONE);
			}
		} else {
			itemImageViewReOpen.setVisibility(View.GONE);
		}

		return vi;
	}


	/**
	 * Posts a tasksOperation with operationType 5 both at the top level and on its single row. The
	 * row carries the task's type, member, id and responsible employee, its current date and time
	 * under toUpdate, temporaryTask 0 and validateTaskOperation 1. A "successTasksOperation" of 1
	 * reloads all tasks through the fragment; any other value shows the server's title and
	 * message.
	 */
	public void reopenTask(final VirtualGymListTasksActivity.ListViewItem item) throws JSONException{


		// A dialog is reused only while it is showing; a null or already dismissed one is replaced
		// with a new one.
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.wait_please_label));
		}

		if(!progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.wait_please_label));
		}

		// The assigner is the logged-in employee number from preferences, or "" when none is
		// stored.
		JSONObject jsonInput = new JSONObject();
		jsonInput.put("numFuncionarioAtribuidor", context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));

		JSONObject operation = new JSONObject();
		operation.put("operationType", 5);
		jsonInput.put("operation", operation);


		JSONArray updateTasksList = new JSONArray();

		JSONObject updateTasksListRow1 = new JSONObject();
		updateTasksListRow1.put("fk_idTipoTarefa", item.idTipoTarefa);
		updateTasksListRow1.put("fk_numSocio", item.fk_numSocio);
		updateTasksListRow1.put("idTarefas", item.idTarefas);
		updateTasksListRow1.put("numFuncionarioResponsavel", item.numFuncionarioResponsavel);
		updateTasksListRow1.put("operationType", 5);
		updateTasksListRow1.put("temporaryTask", 0);

		JSONObject toUpdate = new JSONObject();
		toUpdate.put("data_tarefa", item.data_tarefa);
		toUpdate.put("hora_tarefa", item.hora_tarefa);

		updateTasksListRow1.put("toUpdate", toUpdate);
		updateTasksListRow1.put("validateTaskOperation", 1);

		updateTasksList.put(updateTasksListRow1);

		jsonInput.put("updateTasksList", updateTasksList);
		StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

		// The token is copied from preferences into RestClient just before posting, so a replay
		// after renewal sends whatever token preferences hold at that moment.
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// If decoding fails the body stays "". Then new JSONObject("") throws, the first
				// block only logs it, and the second block's catch reports no communication.
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					// non-2xx status: regenerate the access token and retry afterwards
					if (jsonResponse.has("status")){
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
							requestToReload = 7;
							itemToReload = item;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}


				// Reached only when no renewal was started. A missing key or a non-numeric value
				// falls into the catch and is reported as a communication error.
				try {

					JSONObject jsonResponse = new JSONObject(stringResponse);
					int res = Integer.parseInt(jsonResponse.getString("successTasksOperation"));
					if (res == 1){
						VirtualGymListTasksActivity fragment = (VirtualGymListTasksActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
						fragment.getAllTasks(true, null);
						progressDialog.dismiss();
					} else {
						showAlertDialog(jsonResponse.getString("title"), jsonResponse.getString("message"));
						progressDialog.dismiss();
					}


				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
					progressDialog.dismiss();
				}

			}



			// Transport failures and HTTP error statuses end here. No token renewal is tried on
			// this path; renewal starts only from a "status" field inside a successful response.
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				progressDialog.dismiss();
			}



		});




	}




	/**
	 * Converts dp to px, rounding to the nearest pixel. At density 1.5, 1 dp gives 1.5 + 0.5 = 2
	 * px and 30 dp gives 45.5, cut to 45.
	 */
	protected int dp2px(int dp) {

		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp*scale + 0.5f);
	}


	/**
	 * The row whose assign button was tapped last, set in getView and read when the employee pick
	 * comes back.
	 */
	VirtualGymListTasksActivity.ListViewItem taskToUpdateEmp;



	/**
	 * Both answers reassign the task to func in the task's area; the positive button, labelled
	 * with the area description, also sends numFuncionarioGestorCliente. The area's description is
	 * looked up in managerAreas by fk_idAreaResponsavel, so that area must be present there.
	 */
	private void askIfChangeManagerOfClient(ManagerUtilities.Funcionario func){


		final int fk_idAreaResponsavel = taskToUpdateEmp.fk_idAreaResponsavel;
		String nomeFuncionario = func.getName();

		AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
		mBuilder.setCancelable(false);
		// The message gets the employee name, the area description twice and the name again, in
		// that order. Both are placed by position, so tasks_adapter_16 must take four arguments in
		// that order.
		mBuilder.setMessage(String.format(context.getString(R.string.tasks_adapter_16),func.getName(), VirtualGymListTasksActivity.managerAreas.get(fk_idAreaResponsavel).desc, VirtualGymListTasksActivity.managerAreas.get(fk_idAreaResponsavel).desc, nomeFuncionario));
		mBuilder.setPositiveButton(String.format(context.getString(R.string.tasks_adapter_17), VirtualGymListTasksActivity.managerAreas.get(fk_idAreaResponsavel).desc),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							UpdateResponsibleOfTask(taskToUpdateEmp, func, true, fk_idAreaResponsavel);
						} catch (JSONException e){
							e.printStackTrace();
						} catch (UnsupportedEncodingException ux){
							ux.printStackTrace();
						}
					}
				});
		mBuilder.setNegativeButton(R.string.tasks_adapter_18, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					UpdateResponsibleOfTask(taskToUpdateEmp, func, false, fk_idAreaResponsavel);
				} catch (JSONException e){
					e.printStackTrace();
				} catch (UnsupportedEncodingException ux){
					ux.printStackTrace();
				}
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = mBuilder.create();
		dialog.show();

	}



	/**
	 * Posts to updateResponsibleOfTask with the task id in the query string. This method opens no
	 * dialog of its own; it only dismisses one that is still held.
	 */
	private void  UpdateResponsibleOfTask(final VirtualGymListTasksActivity.ListViewItem item, ManagerUtilities.Funcionario func, boolean numFuncionarioGestorCliente, int fk_idAreaResponsavel) throws JSONException, UnsupportedEncodingException {

		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		JSONObject jsonParams = new JSONObject();
		// func's id, as a string, is the new responsible employee and, only when requested, the
		// client manager. The assigner falls back to " - " when no number is stored.
		final String numFuncionario = String.valueOf(func.getId());
		jsonParams.put("numFuncionarioNovo", numFuncionario);
		jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));
		if (numFuncionarioGestorCliente)
			jsonParams.put("numFuncionarioGestorCliente", numFuncionario);

		jsonParams.put("fk_idAreaResponsavel", fk_idAreaResponsavel);



		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=updateResponsibleOfTask&idTarefa=" + item.idTarefas, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					if (jsonResponse.has("status")){
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
							requestToReload = 2;
							itemToReload = item;
							funcToReload = func;
							numFuncionarioGestorClienteToReload = numFuncionarioGestorCliente;
							fk_idAreaResponsavelToReload = fk_idAreaResponsavel;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (progressDialog != null)
					progressDialog.dismiss();


				// "successUpdateResponsibleOfTask" 1 toasts a message that depends on the manager
				// flag and reloads the tasks. 0 toasts a failure. Any other value shows the
				// server's "message" when present, or the same failure text.
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					final String jsonData = jsonResponse.getString("successUpdateResponsibleOfTask");
					if (Integer.parseInt(jsonData) == 1){
						if (numFuncionarioGestorCliente)
							Toast.makeText(context, R.string.tasks_adapter_19, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(context, R.string.tasks_adapter_20, Toast.LENGTH_LONG).show();
						VirtualGymListTasksActivity fragment = (VirtualGymListTasksActivity) ((MainActivity)context).getSupportFragmentManager().findFragmentById(R.id.container);
						fragment.getAllTasks(true, null);
					} else
					if (Integer.parseInt(jsonData) == 0){
						Toast.makeText(context, R.string.tasks_adapter_21, Toast.LENGTH_LONG).show();
					} else if (new JSONObject(stringResponse).has("message")) {
						Toast.makeText(context, new JSONObject(stringResponse).getString("message"), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, R.string.tasks_adapter_21, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				if (progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(context, R.string.no_comunication_message, Toast.LENGTH_LONG).show();

			}



		});

	}

	/**
	 * ManagerUtilities calls this after an employee is picked from getAllEmployees; the
	 * confirmation dialog then decides the manager flag.
	 */
	@Override
	public void onSelectedProf(ManagerUtilities.Funcionario func) {
		askIfChangeManagerOfClient(func);
	}


	/**
	 * Only employee picks matter to this adapter; this callback and the two below are left empty.
	 */
	@Override
	public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {
	}

	@Override
	public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario func) {
	}


	@Override
	public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {

	}


	/**
	 * Adds one observation to the task through addTaskObservation and, on success, shows it in the
	 * row's text view without reloading the list. txt and linearLayoutObservacoes are the row's
	 * own views, captured when getView built it.
	 */
	public void updateObservations(final VirtualGymListTasksActivity.ListViewItem tarefa, final String observacao, final TextView txt, LinearLayout linearLayoutObservacoes){

		if(progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.tasks_adapter_22));

		if(!progressDialog.isShowing())
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.tasks_adapter_22));


		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;


		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// The employee number must be numeric, with "0" used when none is stored. The nickname
		// falls back to "eu" and labels the entry shown locally.
		final Integer fk_numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));
		final String nickname = prefs.getString("nickname", "eu");

		try {
			// Empty text closes the dialog and returns before anything is posted.
			if (!observacao.equals("")){
				jsonParams.put("idTarefas", tarefa.idTarefas);
				jsonParams.put("observacoes", observacao);
				jsonParams.put("fk_numFuncionario", fk_numFuncionario);
				entity = new StringEntity(jsonParams.toString(), "UTF-8");
			} else {
				progressDialog.dismiss();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=addTaskObservation", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					if (jsonResponse.has("status")){
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
							requestToReload = 3;
							itemToReload = tarefa;
							observacaoToReload = observacao;
							txtToReload = txt;
							linearLayoutObservacoesToReload = linearLayoutObservacoes;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// On success the observations block is made visible and the new entry is appended
				// to the old text: nickname, a blank line, the text, the current time as
				// "dd-MM-yyyy | HH:mm", and a dashed separator line.
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					int result = Integer.parseInt(jsonResponse.getString("successAddTaskObservation"));
					if (result == 1){
						linearLayoutObservacoes.setVisibility(View.VISIBLE);
						showAlertDialog(context.getString(R.string.tasks_adapter_23), context.getString(R.string.tasks_adapter_24));
						String oldObs = txt.getText().toString();
						Date dataSelecionada = new Date();
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy | HH:mm");
						txt.setText(oldObs + nickname + "\n\n" + observacao + "\n" + dateFormat.format(dataSelecionada) + "\n" + "------------------------------------\n");
						progressDialog.dismiss();
					} else {
						showAlertDialog(context.getString(R.string.tasks_adapter_23), context.getString(R.string.tasks_adapter_25));
						progressDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
					progressDialog.dismiss();
				}

			}



			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				progressDialog.dismiss();
			}



		});

	}


	/**
	 * Integer.valueOf never returns null, so the result is true exactly when the text parses as a
	 * signed 32-bit decimal. "42" and "-7" give true. "4a", "", " 42" and "3000000000" give false,
	 * and so does null, since parsing null throws NumberFormatException.
	 */
	public static Boolean isValidInteger(String c) {
		Integer intOfChar;
		Boolean b = false;
		try {
			intOfChar = Integer.valueOf(c);
			b = intOfChar != null ? true: false;
		} catch (NumberFormatException nx) {
			b = false;
		}
		return b;
	}

	/**
	 * Opens its own progress dialog, then posts to forceToCloseTask with the task id in the query
	 * string. "successForceToCloseTask" 1 toasts and reloads the tasks, 0 toasts a failure, and
	 * any other value only closes the dialog.
	 */
	private void cancelTask(final VirtualGymListTasksActivity.ListViewItem item) throws JSONException, UnsupportedEncodingException {


		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.tasks_adapter_27));
		JSONObject jsonParams = new JSONObject();
		// The status code sent is chosen by date, through getStatusTask, at the moment of the
		// request.
		jsonParams.put("fk_idStatusTask", getStatusTask(item));
		jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=forceToCloseTask&idTarefa=" + item.idTarefas, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					if (jsonResponse.has("status")){
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
							requestToReload = 4;
							itemToReload = item;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}


				if (progressDialog != null)
					progressDialog.dismiss();


				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					final String jsonData = jsonResponse.getString("successForceToCloseTask");
					if (Integer.parseInt(jsonData) == 1){
						Toast.makeText(context, R.string.tasks_adapter_28, Toast.LENGTH_LONG).show();
						VirtualGymListTasksActivity fragment = (VirtualGymListTasksActivity) ((MainActivity)context).getSupportFragmentManager().findFragmentById(R.id.container);
						fragment.getAllTasks(true, null);
					} else
					if (Integer.parseInt(jsonData) == 0){
						Toast.makeText(context, R.string.tasks_adapter_29, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				if (progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(context, R.string.no_comunication_message, Toast.LENGTH_LONG).show();

			}



		});
	}



	/**
	 * Compares today with data_tarefa at day precision, formatting and reparsing today as
	 * yyyy-MM-dd to drop the clock time.
	 */
	public String getStatusTask(VirtualGymListTasksActivity.ListViewItem item){

        Calendar c = Calendar.getInstance();
        Date d = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(d);
        Date currentDate = null;
        Date dataFinaltarefa = null;
        try {
            currentDate = df.parse(formattedDate);
            dataFinaltarefa = df.parse(item.data_tarefa);
        } catch (ParseException e){
            e.printStackTrace();
        }

        // "6" only when today is strictly after the task date, as for a task due yesterday. A task
        // due today or later gives "7", and so does a date that does not parse.
        if (dataFinaltarefa != null && currentDate.after(dataFinaltarefa)) {
            return "6";
        } else {
            return "7";
        }

	}

	/**
	 * Shows a cancelable dialog with a title and message, used for the results and errors of the
	 * requests.
	 */
	private void showAlertDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(true);
        // The listener is empty because AlertDialog closes itself when a button is pressed.
        builder.setPositiveButton("Ok",
        new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



	/**
	 * type 1 adds and sends a date, 2 edits and sends a date and the reminder id, 3 deletes and
	 * sends the id only. eventType is always 0. On success the row's reminder views are updated in
	 * place, then the list is read again to have the new reminder id.
	 */
	public void gerirLembrete(final Integer idTarefa, final Integer idLembretesTarefas, final Integer numFuncionario, String data, final Integer type, final ImageView imageViewImagemLembrete, final ImageView imageViewEditarLembrete, final ImageView imageViewApagarLembrete, final TextView textViewLembrete) throws JSONException{


		JSONObject jsonInput = new JSONObject();
		jsonInput.put("eventType", 0);
		jsonInput.put("fk_numFuncionario", numFuncionario);
		jsonInput.put("type", type);


		// type: 1 = add, 2 = edit, 3 = delete
		JSONObject reminderData = new JSONObject();
		if (type == 1 || type == 2)
			reminderData.put("dataLembrete", data);
		reminderData.put("fk_idTarefas", idTarefa);
		if (type == 2 || type == 3)
			reminderData.put("idLembretesTarefas", idLembretesTarefas);

		jsonInput.put("reminderData", reminderData);

		StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		// Unlike the other requests, this one opens no progress dialog; a renewal still receives
		// whatever progressDialog currently holds.
		RestClient.postJson(context, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=manageTaskReminder", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					if (jsonResponse.has("status")){
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
							requestToReload = 5;
							idTarefaToReload = idTarefa;
							idLembretesTarefasToReload = idLembretesTarefas;
							numFuncionarioToReload = numFuncionario;
							dataToReload = data;
							typeToReload = type;
							imageViewImagemLembreteToReload = imageViewImagemLembrete;
							imageViewEditarLembreteToReload = imageViewEditarLembrete;
							imageViewApagarLembreteToReload = imageViewApagarLembrete;
							textViewLembreteToReload = textViewLembrete;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					int result = Integer.parseInt(jsonResponse.getString("successManageTaskReminder"));

					// The title follows the type (add, edit or delete) and the server's message is
					// the body.
					if (result == 1){

						if (type == 1 || type == 2)
							atualizarLembreteTextView(data, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
						if (type == 3)
							apagarLembreteTextView(imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);


						if (type == 1)
							showAlertDialog(context.getString(R.string.tasks_adapter_1), jsonResponse.getString("message"));
						if (type == 2)
							showAlertDialog(context.getString(R.string.tasks_adapter_30), jsonResponse.getString("message"));
						if (type == 3)
							showAlertDialog(context.getString(R.string.tasks_adapter_31), jsonResponse.getString("message"));
						// The row keeps no reminder id of its own: the list is read again to have it
						virtualGymListTasksActivity.updateFilter();
					} else {
						// Any result other than 1 shows the server's message under the
						// add-reminder title, whatever the type.
						showAlertDialog(context.getString(R.string.tasks_adapter_1), jsonResponse.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}

			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}



		});


	}





	/**
	 * Builds the date dialog for adding (type 1) or editing (type 2) a reminder. The picker starts
	 * at tomorrow and cannot go earlier. Confirming passes the chosen date, as yyyy-MM-dd, to
	 * gerirLembrete with the same arguments.
	 */
	public void chooseDateDialog(final Integer idTarefa, final Integer idLembretesTarefas, final Integer numFuncionario, final Integer type, final ImageView imageViewImagemLembrete, final ImageView imageViewEditarLembrete, final ImageView imageViewApagarLembrete, final TextView textViewLembrete) {

		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this.context);
		View mView = LayoutInflater.from(this.context).inflate(R.layout.select_task_reminder_date, null);

		String labelConfirm;

		// Only 1 and 2 have a confirm label; any other type returns before a dialog is built.
		if (type == 1){
			labelConfirm = context.getString(R.string.add_label);
		} else if (type == 2){
			labelConfirm = context.getString(R.string.edit_label);
		} else {
			return;
		}



		final DatePicker date_picker;

		// earliest selectable date is tomorrow
		date_picker = (DatePicker) mView.findViewById(R.id.date_picker);
		Calendar minDate = Calendar.getInstance();
		// Calendar is lenient, so adding a day rolls over: the 31st of a 31-day month becomes the
		// 1st of the next month.
		minDate.set(Calendar.DAY_OF_MONTH, minDate.get(Calendar.DAY_OF_MONTH) + 1);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// newDate is preset to tomorrow, so confirming without touching the picker sends
		// tomorrow's date.
		newDate = sdf.format(minDate.getTime());
		date_picker.setMinDate(minDate.getTimeInMillis());
		date_picker.init(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH),  new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				// monthOfYear is zero-based, like Calendar.MONTH, so it passes straight through.
				// newDate is a field, so the last change made before confirming is what gets sent.
				Calendar c = new GregorianCalendar();
				c.set(year, monthOfYear, dayOfMonth, 0, 0);
				newDate = sdf.format(c.getTime());

			}
		});

		// Reads newDate when the button is pressed, not when the dialog was built.
		mBuilder.setPositiveButton(labelConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					gerirLembrete(idTarefa, idLembretesTarefas, numFuncionario, newDate, type, imageViewImagemLembrete, imageViewEditarLembrete, imageViewApagarLembrete, textViewLembrete);
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
		});
		mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		mBuilder.setView(mView);
		AlertDialog dialog = mBuilder.create();
		dialog.show();

	}

	/**
	 * Gives the row the look of a set reminder after a successful add or edit, as getView's
	 * reminder branch does but with tasks_adapter_32. A date that does not parse as yyyy-MM-dd is
	 * shown raw.
	 */
	public void atualizarLembreteTextView(String stringDate, ImageView imageViewImagemLembrete, ImageView imageViewEditarLembrete, ImageView imageViewApagarLembrete, TextView textViewLembrete){


		imageViewImagemLembrete.setImageResource(R.drawable.notification_bell);
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
		String dateFormated;
		try {
			Date d = dateFormat1.parse(stringDate);
			dateFormated = dateFormat2.format(d);
		} catch (ParseException px){
			dateFormated = stringDate;
		}
		textViewLembrete.setText(String.format(context.getString(R.string.tasks_adapter_32), dateFormated));
		imageViewEditarLembrete.setVisibility(View.VISIBLE);
		imageViewApagarLembrete.setVisibility(View.VISIBLE);

	}


	/**
	 * Restores the no-reminder look after a delete, matching getView's idLembretesTarefas == 0
	 * branch.
	 */
	public void apagarLembreteTextView(ImageView imageViewImagemLembrete, ImageView imageViewEditarLembrete, ImageView imageViewApagarLembrete, TextView textViewLembrete){


		imageViewImagemLembrete.setImageResource(R.drawable.icon_add_reminder);
		textViewLembrete.setText(R.string.tasks_adapter_1);
		imageViewEditarLembrete.setVisibility(View.GONE);
		imageViewApagarLembrete.setVisibility(View.GONE);

	}


	/**
	 * Posts a body such as {"tarefas":[id],"archived":1} to updateTasksArchivedStatus. On success
	 * task.archived is set locally and the fragment re-applies its filter.
	 */
	public void toggleArchive(final Integer archived, final Integer idTarefa, final VirtualGymListTasksActivity.ListViewItem task) throws JSONException{



		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.wait_please_label));


		JSONObject jsonInput = new JSONObject();
		JSONArray tarefas = new JSONArray();
		tarefas.put(idTarefa);
		jsonInput.put("tarefas", tarefas);
		Integer archivedValue;
		final String successLabel;
		// archived 0 sends 1 with the archive label; any other value sends 0 with the unarchive
		// label.
		if (archived == 0){
			archivedValue = 1;
			jsonInput.put("archived", archivedValue);
			successLabel = context.getString(R.string.tasks_adapter_33);
		} else {
			archivedValue = 0;
			jsonInput.put("archived", archivedValue);
			successLabel = context.getString(R.string.tasks_adapter_34);
		}

		StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		// Copied into a final local so the anonymous handler can read it.
		final Integer finalArchivedValue = archivedValue;
		RestClient.postJson(context, Constants.BASE_URL, "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The dialog is closed before the status check, so a token renewal receives the
				// already dismissed dialog.
				progressDialog.dismiss();
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					if (jsonResponse.has("status")){
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewTasksAdapter.this);
							requestToReload = 6;
							// Stores the original flag, not the flipped one, so the replay flips
							// from the same starting value and sends the same request again.
							archivedToReload = archived;
							idTarefaToReload = idTarefa;
							itemToReload = task;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					int result = Integer.parseInt(jsonResponse.getString("successUpdateTasksArchivedStatus"));
					if (result == 1){
						showAlertDialog(context.getString(R.string.tasks_adapter_35), String.format(context.getString(R.string.tasks_adapter_36), successLabel));
						task.archived = finalArchivedValue;
						VirtualGymListTasksActivity fragment = (VirtualGymListTasksActivity) ((MainActivity)context).getSupportFragmentManager().findFragmentById(R.id.container);
						fragment.updateFilter();
					} else {
						showAlertDialog(context.getString(R.string.tasks_adapter_35), String.format(context.getString(R.string.tasks_adapter_37), successLabel));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}

			}



			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
				showAlertDialog(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}



		});


	}

	/**
	 * AccessTokenUtilities calls this when a renewal ends. On res 1 the stored request is replayed
	 * by its code, its fields are cleared and then requestToReload is cleared; if the replay fails
	 * again it stores itself anew and starts another renewal. Any other res logs out.
	 */
	@Override
	public void onTokenChange(Integer res) {
		if (res == 1){
			if (requestToReload != null){
				if (requestToReload == 2){
					// A replay happens only if the needed fields survived; otherwise the stored
					// values are just cleared.
					if (itemToReload != null && funcToReload != null && numFuncionarioGestorClienteToReload != null){
						try {
							UpdateResponsibleOfTask(itemToReload, funcToReload, numFuncionarioGestorClienteToReload, fk_idAreaResponsavelToReload);
						} catch (JSONException e){
							e.printStackTrace();
						} catch (UnsupportedEncodingException ux){
							ux.printStackTrace();
						}
					}
					itemToReload = null;
					funcToReload = null;
					numFuncionarioGestorClienteToReload = null;
				}
				// Needs the text and both row views, since a successful replay writes the new
				// entry into that row.
				if (requestToReload == 3){
					if (itemToReload != null && observacaoToReload != null && txtToReload != null && linearLayoutObservacoesToReload != null)
						updateObservations(itemToReload, observacaoToReload, txtToReload, linearLayoutObservacoesToReload);
					itemToReload = null;
					observacaoToReload = null;
					txtToReload = null;
					linearLayoutObservacoesToReload = null;

				}
				if (requestToReload == 4){
					if (itemToReload != null){
						try {
							cancelTask(itemToReload);
						} catch (JSONException e){
							e.printStackTrace();
						} catch (UnsupportedEncodingException ux){
							ux.printStackTrace();
						}
					}
					itemToReload = null;
				}

				// Checks only the image view, then passes every stored argument, including a null
				// date for a delete.
				if (requestToReload == 5){
					if (imageViewImagemLembreteToReload != null){
						try {
							gerirLembrete( idTarefaToReload,  idLembretesTarefasToReload,  numFuncionarioToReload,  dataToReload,  typeToReload, imageViewImagemLembreteToReload,  imageViewEditarLembreteToReload,  imageViewApagarLembreteToReload,  textViewLembreteToReload);
						} catch (JSONException e){
							e.printStackTrace();
						}
					}
					idTarefaToReload = null;
					idLembretesTarefasToReload = null;
					numFuncionarioToReload = null;
					dataToReload = null;
					typeToReload = null;
					imageViewImagemLembreteToReload = null;
					imageViewEditarLembreteToReload = null;
					imageViewApagarLembreteToReload = null;
					textViewLembreteToReload = null;
				}

				// The task id and item are passed as stored; only the archived flag is checked
				// here.
				if (requestToReload == 6){
					if (archivedToReload != null){
						try {
							toggleArchive(archivedToReload, idTarefaToReload, itemToReload);
						} catch (JSONException e){
							e.printStackTrace();
						}
					}
					archivedToReload = null;
					idTarefaToReload = null;
					itemToReload = null;
				}


				if (requestToReload == 7){
					if (itemToReload != null){
						try {
							reopenTask(itemToReload);
						} catch (JSONException e){
							e.printStackTrace();
						}
					}
					itemToReload = null;
				}

			}
			requestToReload = null;
		} else {
			// token could not be renewed: clear session and return to login
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			planoTreino.removeSingletonInstance();

			// commit writes the password removal synchronously, before the login screen starts.
			// CLEAR_TOP and finish() then leave MainActivity behind.
			final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			prefs.edit().remove("password").commit();
			Intent loginScreen = new Intent(context, VirtualGymMainLoginActivity.class);
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(loginScreen);

			((MainActivity)context).finish();
		}
	}

}
