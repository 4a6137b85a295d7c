/*
 * Shows the people booked into a group class as list rows and lets staff act on each row. Every
 * ClassReserveItem carries a typereturn of "reservas", "pre-reservas", "lista-espera" or
 * "reservas-live", and that value decides which controls its row shows. Row actions either call
 * back into the hosting VirtualGymDetailsGroupClasses_ClassesSector or post to the group-classes
 * API through RestClient. A successful reply updates the item and the row, or removes the item
 * from both lists. When a reply carries a status outside 200–299, the adapter saves the request
 * under a numeric code with its arguments, registers itself with AccessTokenUtilities, and lets
 * onTokenChange either replay the request or send the user back to login. filter rebuilds the
 * visible list from a master copy taken in the constructor.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymCalendarActivity;
import com.syrevan.PointFit.VirtualGymDetailsGroupClasses_ClassesSector;
import com.syrevan.PointFit.VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem;
import com.syrevan.PointFit.VirtualGymMainLoginActivity;
import com.syrevan.PointFit.lazyImages.ImageLoader;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context is cast to VirtualGymDetailsGroupClasses_ClassesSector in many handlers, so the
 * adapter only works when that activity creates it.
 */
public class CustomListViewUserReserveAdapter extends BaseAdapter implements TokenObserver {
	/**
	 * This is the visible list and the same object the caller passed in. filter clears and refills
	 * it in place, and the remove methods delete from it, so the caller's list changes as well.
	 */
	private List<ClassReserveItem> items;

	private HashMap<Integer, Integer> arrayOfPresence;
	/**
	 * Master copy filled once in the constructor. filter reads only from it, so rows hidden by one
	 * filter can return under another. Successful removals delete the item here too, so it cannot
	 * come back.
	 */
	private ArrayList<ClassReserveItem> arraylist;
	Context context;
	LayoutInflater inflater;
	public ImageLoader imageLoader;
	/**
	 * One progress dialog is shared by every request method. Each method reuses it while it is
	 * showing or replaces it, and the response handlers dismiss it.
	 */
	public ProgressDialog progressDialog;
	public int size;
	public Date dataSelecionada = new Date();
	View lastView;
	View lastViewObs;

	public String textViewPreenchida;
	private int lastPosition = -1;

	/**
	 * Set only once a reply reports an auth status, just before the adapter registers itself as an
	 * observer and asks for a new token.
	 */
	private Subject mAccessTokenUtilities;
	/**
	 * Code of the request waiting for a fresh token: 1 block, 2 remove pre-reservation, 3 remove
	 * reservation, 4 remove from wait list, 5 unblock. It is null when nothing is pending, and
	 * onTokenChange resets it after each refresh.
	 */
	private Integer requestToReload = null;

	/**
	 * This field and the ones below hold the arguments of the pending request so onTokenChange can
	 * call the same method again. Each request code fills only the fields its method needs.
	 */
	private String numSocioToReload;

	private Integer numDiasToReload;

	private TextView tToReload;

	private Button bToReload;

	private Button b2ToReload;

	private ClassReserveItem itemToReload;

	/**
	 * The adapter keeps the caller's list as the visible list and copies its current contents into
	 * the master list, so items added to the caller's list later are not seen by filter.
	 */
	public CustomListViewUserReserveAdapter(Activity context, ArrayList<ClassReserveItem> items) {
		super();
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = new ImageLoader(context.getApplicationContext());
		this.size = size;

		this.arrayOfPresence = new HashMap<Integer, Integer>();
		this.arraylist = new ArrayList<ClassReserveItem>();
		this.arraylist.addAll(items);
		lastView = null;
		lastViewObs =  null;

	}

	@Override
	public int getCount() {
		// Counts the filtered list, not the master copy, so the ListView shows only what the last
		// filter kept.
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns the live visible list, including each item's sendNotification flag as set by the row
	 * checkboxes.
	 */
	public List<ClassReserveItem> getItems() {
		return this.items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored. Every listener below
		// therefore belongs to a fresh view and is bound to this position's item through final
		// captures.
		final ClassReserveItem item = items.get(position);

		View vi = inflater.inflate(R.layout.item_list_user_reserve, null);
		final RelativeLayout itemRelativeLayout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutNotSelected);
		final LinearLayout buttonsBlockLayout = (LinearLayout) vi.findViewById(R.id.linearButtonBloquear);
		final Button buttonBlock = (Button) vi.findViewById(R.id.buttonBlock);
		final Button buttonUnBlock = (Button) vi.findViewById(R.id.buttonUnBlock);
		final Button buttonRemove = (Button) vi.findViewById(R.id.buttonRemove);
		final Button buttonConfirm = (Button) vi.findViewById(R.id.buttonConfirm);
		final TextView textBlock = (TextView) vi.findViewById(R.id.textBlock);
		final CheckBox checkBoxGroupClasses = (CheckBox) vi.findViewById(R.id.checkBoxGroupClasses);
		final TextView textViewObs = (TextView) vi.findViewById(R.id.textViewObs);
		textViewObs.setVisibility(View.GONE);
		textViewObs.setOnClickListener(null);
		// A note is shown only when obs is non-null, non-empty and not the literal text "null",
		// which is treated as missing. Tapping the note opens a dialog with its full text.
		if (item.obs != null && !item.obs.equals("") && !item.obs.equals("null")) {
			textViewObs.setVisibility(View.VISIBLE);
			LayoutUtilities.setLeftDrawable(context, textViewObs, R.drawable.view_white, 40);
			textViewObs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builderAux = new AlertDialog.Builder(context);
					builderAux.setMessage(item.obs);
					builderAux.setCancelable(true);

					builderAux.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					AlertDialog alertAux = builderAux.create();
					alertAux.show();
				}
			});
		}

		// dataBloqueioPreReservasMobile holds either a "yyyy-MM-dd" end date or the literal
		// "null". The date parses to midnight at the start of that day. With an end date of
		// tomorrow, now is before it, so the row shows as blocked. With today's date, midnight has
		// already passed, so the row shows as unblocked.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date dataActual = new Date();
		dateFormat.format(dataActual);
		Date dataFimBloqueio = null;
		if (!item.dataBloqueioPreReservasMobile.equals("null")) {
			try {
				dataFimBloqueio = dateFormat.parse(item.dataBloqueioPreReservasMobile);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (dataActual.before(dataFimBloqueio)) {
				// esta bloqueado
				textBlock.setVisibility(View.VISIBLE);
				// The same stored date is parsed again only to display it in day-month-year order
				// in the blocked message.
				SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");
				SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date dataAux = null;
				try {
					dataAux = originalFormat.parse(item.dataBloqueioPreReservasMobile);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				textBlock.setText(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_1),targetFormat.format(dataAux)));
				buttonBlock.setVisibility(View.GONE);
				buttonUnBlock.setVisibility(View.VISIBLE);
			} else {
				// nao esta bloqueado
				textBlock.setVisibility(View.GONE);
				buttonBlock.setVisibility(View.VISIBLE);
				buttonUnBlock.setVisibility(View.GONE);
			}
		} else {
			// nao esta bloqueado
			textBlock.setVisibility(View.GONE);
			buttonBlock.setVisibility(View.VISIBLE);
			buttonUnBlock.setVisibility(View.GONE);
		}
		
		
		// A confirmadPorProf of 1 means the teacher marked the client present. Any other value
		// shows the box unchecked with the "not confirmed" label.
		checkBoxGroupClasses.setChecked(item.confirmadPorProf==1?true:false);
		if(item.confirmadPorProf==1){
			// item.confirmadPorProf==1
			checkBoxGroupClasses.setText(R.string.CustomListViewUserReserveAdapter_2);
		}else{
			// item.confirmadPorProf==0
			checkBoxGroupClasses.setText(R.string.CustomListViewUserReserveAdapter_3);
		}
		
		// This is a click listener rather than a checked-change listener, so only a user tap
		// reports. The tap flips the item's flag and its label, and then passes the item to the
		// activity to save.
		checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(item.confirmadPorProf==1){
					item.confirmadPorProf=0;
					checkBoxGroupClasses.setText(R.string.CustomListViewUserReserveAdapter_3);
				}else{
					item.confirmadPorProf=1;
					checkBoxGroupClasses.setText(	R.string.CustomListViewUserReserveAdapter_2);
				}
				((VirtualGymDetailsGroupClasses_ClassesSector) context).updateConfirmationStatusOfReserv(item);
			}
		});

		final ImageView imageUser = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
		ImageView barraLateral = (ImageView) vi.findViewById(R.id.barraLateralTasks);
		ImageView callCellPhoneIcon = (ImageView) vi.findViewById(R.id.itemImageViewCallCellPhone);
		final TextView txtName = (TextView) vi.findViewById(R.id.itemTextViewNome);
		final TextView textViewRegisterDate = (TextView) vi.findViewById(R.id.itemTextViewDiff);
		final TextView itemTextViewEntDate = (TextView) vi.findViewById(R.id.itemTextViewEntDate);
		final TextView itemTextViewFuncionarioAtribuidor = (TextView) vi
				.findViewById(R.id.itemTextViewFuncionarioAtribuidor);
		final TextView atribuidorSelected = (TextView) vi.findViewById(R.id.itemTextViewAtribuidorSelected);
		final TextView itemTextViewClientInfo = (TextView) vi.findViewById(R.id.itemTextViewClientInfo);

		final LinearLayout observacoesLayout = (LinearLayout) vi.findViewById(R.id.itemObservacoesLL);
		final ImageView observacoesIcon = (ImageView) vi.findViewById(R.id.itemTextViewObservacoesIV);
		final TextView observacoesLabel = (TextView) vi.findViewById(R.id.itemTextViewObservacoesLabel);
		final TextView observacoesSelected = (TextView) vi.findViewById(R.id.itemTextViewObservacoesSelected);

		final ImageView imageViewSendNotification = (ImageView) vi.findViewById(R.id.imageViewSendNotification);

		// Block offers 7, 15 or 30 days, or cancel. The chosen index decides the period handed to
		// bloquearClienteServico.
		buttonBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.CustomListViewUserReserveAdapter_4);
				CharSequence[] opcoes = { context.getString(R.string.CustomListViewUserReserveAdapter_5), context.getString(R.string.CustomListViewUserReserveAdapter_6), context.getString(R.string.CustomListViewUserReserveAdapter_7), context.getString(R.string.cancel_label) };

				builder.setItems(opcoes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {

						case 0:
							// bloquear 7dias
							bloquearClienteServico(item.numSocio, 7, textBlock, buttonBlock, buttonUnBlock,item);
							break;
						case 1:
							// bloquear 15dias
							bloquearClienteServico(item.numSocio, 15, textBlock, buttonBlock, buttonUnBlock,item);
							break;
						case 2:
							// bloquear 30dias
							bloquearClienteServico(item.numSocio, 30, textBlock, buttonBlock, buttonUnBlock,item);
							break;
						case 3:
							// cancel
							dialog.cancel();
							break;
						default:
							break;
						}
					}
				});
				// Create and show the AlertDialog
				Dialog dialog = builder.create();
				dialog.show();

			}
		});

		// Unblocking runs straight away with no confirmation, unlike blocking and removal.
		buttonUnBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				desBloquearClienteServico(item.numSocio, textBlock, buttonBlock, buttonUnBlock, item);
			}
		});

		txtName.setText(item.nome);

		// boldStart records the text length after the label, so only the appended value (here
		// numSocio) gets the bold span. The same pattern is used for the dates and the assigning
		// employee.
		SpannableStringBuilder clientInfo = new SpannableStringBuilder();
		clientInfo.append(context.getString(R.string.client_number)+" ");
		int boldStart = clientInfo.length();
		clientInfo.append(item.numSocio);
		clientInfo.setSpan(new StyleSpan(Typeface.BOLD), boldStart,
		    clientInfo.length(), 0);
		itemTextViewClientInfo.setText(clientInfo);
		SpannableStringBuilder regiDate = new SpannableStringBuilder();
		regiDate.append(context.getString(R.string.regi_date)+"\n");
		boldStart = regiDate.length();
		regiDate.append(item.data_registo);
		regiDate.setSpan(new StyleSpan(Typeface.BOLD), boldStart,
		    regiDate.length(), 0);
		textViewRegisterDate.setText(regiDate);

		// An empty entryDate hides its view. A null entryDate would throw here because equals is
		// called on it.
		if (item.entryDate.equals("")) {
			itemTextViewEntDate.setVisibility(View.GONE);
		} else {
			itemTextViewEntDate.setVisibility(View.VISIBLE);
			SpannableStringBuilder entDate = new SpannableStringBuilder();
			entDate.append(context.getString(R.string.ent_date)+"\n");
			boldStart = entDate.length();
			entDate.append(item.entryDate);
			entDate.setSpan(new StyleSpan(Typeface.BOLD), boldStart,
			    entDate.length(), 0);
			itemTextViewEntDate.setText(entDate);
		}

		// The confirmation dialog and the remove call depend on typereturn. "reservas" and
		// "reservas-live" both go through removerReserva. Any other value opens no dialog.
		buttonRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (item.typereturn.equals("reservas")||item.typereturn.equals("reservas-live")) {

					AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
					builder1.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_8),item.numSocio));
					builder1.setCancelable(true);

					builder1.setPositiveButton(context.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									removerReserva(item);
								}
							});

					builder1.setNegativeButton(context.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alert11 = builder1.create();
					alert11.show();

				} else if (item.typereturn.equals("pre-reservas")) {

					AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
					builder1.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_9),item.numSocio));
					builder1.setCancelable(true);

					builder1.setPositiveButton(context.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									removerPreReserva(item);
								}
							});

					builder1.setNegativeButton(context.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alert11 = builder1.create();
					alert11.show();
				} else if (item.typereturn.equals("lista-espera")) {

					AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
					builder1.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_10),item.numSocio));
					builder1.setCancelable(true);

					builder1.setPositiveButton(context.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									removerWaitList(item);
								}
							});

					builder1.setNegativeButton(context.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alert11 = builder1.create();
					alert11.show();
				}

			}
		});

		// The photo URL is the user-images base URL followed by numSocio and ".jpg". ImageLoader
		// fetches the image into imageUser.
		String imagem= Constants.AMAZON_USER_IMAGES_URL+item.numSocio+".jpg";
		imageLoader.DisplayImage(imagem, imageUser);
		
		boolean gruposAula = false;
		for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE.length; i++) {
			if (Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE[i].equals("PointFit")) {
				gruposAula = true;
				break;
			}
		}

		// Only "reservas" rows show the presence checkbox, and only "pre-reservas" rows show the
		// confirm button. The remove button label also changes with the type. Other typereturn
		// values keep the layout's defaults.
		if (item.typereturn.equals("reservas")) {
			buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_11);
			checkBoxGroupClasses.setVisibility(View.VISIBLE);
			buttonConfirm.setVisibility(View.GONE);
		} else if (item.typereturn.equals("pre-reservas")) {
			buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_12);
			checkBoxGroupClasses.setVisibility(View.GONE);
			buttonConfirm.setVisibility(View.VISIBLE);
		} else if (item.typereturn.equals("lista-espera")) {
			buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_13);
			checkBoxGroupClasses.setVisibility(View.GONE);
			buttonConfirm.setVisibility(View.GONE);
		} else if(item.typereturn.equals("reservas-live")){
			buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_14);
			checkBoxGroupClasses.setVisibility(View.GONE);
			buttonConfirm.setVisibility(View.GONE);
		}
		
		// The confirm listener is attached only when the button is visible. It passes numSocio and
		// obs to the activity, and a JSONException from that call is only printed.
		if(buttonConfirm.getVisibility()==View.VISIBLE){
			buttonConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						((VirtualGymDetailsGroupClasses_ClassesSector) context).confirmPreReservation(item.numSocio, item.obs);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else{
			buttonConfirm.setOnClickListener(null);
		}

		// The rise-from-bottom animation runs every time a row is built, including when the list
		// scrolls or refreshes.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
		vi.startAnimation(animation);
		lastPosition = position;

		// Mostrar icone de notificacao ou não
		int opcoesNotificacao = 0;
		if (item.hasApp.equals("1")) {
			opcoesNotificacao++;
		}
		if (!item.email.equals("")) {
			opcoesNotificacao++;
		}
		if (!item.numeroTelemovel.equals("")) {
			opcoesNotificacao++;
		}

		imageViewSendNotification.setImageResource(R.drawable.notifications);

		if (opcoesNotificacao == 0) {
			imageViewSendNotification.setVisibility(View.INVISIBLE);
			imageViewSendNotification.setOnClickListener(null);
		} else {
			imageViewSendNotification.setVisibility(View.VISIBLE);

			imageViewSendNotification.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// numSocio is parsed as an int here, so a non-numeric value throws
					// NumberFormatException when the icon is tapped.
					NotificationsUtilites.chooseNotificationToSend(context, item.email,
							item.numeroTelemovel, item.hasApp, Integer.parseInt(item.numSocio));
				}
			});
		}
		
		TextView textViewOriginLabel = (TextView) vi.findViewById(R.id.textViewOriginLabel);
		TextView textViewOrigin = (TextView) vi.findViewById(R.id.textViewOrigin);
		CheckBox checkboxSelectToSendNotificatio = (CheckBox) vi.findViewById(R.id.checkboxSelectToSendNotificatio);
		
		// A null origin hides both the label and the value. Any non-null text, even empty, shows
		// them.
		if(item.origin!=null){
			textViewOriginLabel.setVisibility(View.VISIBLE);
			textViewOrigin.setVisibility(View.VISIBLE);
			textViewOrigin.setText(item.origin);
		}else{
			textViewOriginLabel.setVisibility(View.GONE);
			textViewOrigin.setVisibility(View.GONE);
			textViewOrigin.setText("");
		}
		
		// The "by" line for the employee who assigned the booking shows only when
		// funcionarioAtribuidor is non-null.
		if(item.funcionarioAtribuidor!=null){
			itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
			SpannableStringBuilder atribuidor = new SpannableStringBuilder();
			atribuidor.append(context.getString(R.string.by_label)+"\n");
			boldStart = atribuidor.length();
			atribuidor.append(item.funcionarioAtribuidor);
			atribuidor.setSpan(new StyleSpan(Typeface.BOLD), boldStart,
					atribuidor.length(), 0);
			itemTextViewFuncionarioAtribuidor.setText(atribuidor);
		}else{
			itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
			itemTextViewFuncionarioAtribuidor.setText("");
		}
		
		// The old listener is removed before setChecked restores the stored state, so restoring
		// does not write back into the item. The new listener then stores each user toggle in
		// item.sendNotification, where it survives the row being rebuilt.
		checkboxSelectToSendNotificatio.setOnCheckedChangeListener(null);
		
		checkboxSelectToSendNotificatio.setChecked(item.sendNotification);
		
		checkboxSelectToSendNotificatio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.sendNotification = isChecked;
			}
		});
		return vi;
	}

	/**
	 * Posts a request to block numSocio from making pre-reservations for numDias days. On success,
	 * it computes the new end date, writes it into the item in "yyyy-MM-dd" form and switches the
	 * row's views to the blocked state. The views are passed in so the response can update the row
	 * that started the request.
	 */
	private void bloquearClienteServico(String numSocio, final int numDias, final TextView textBlock,
			final Button buttonBlock, final Button buttonUnBlock,final ClassReserveItem item) {

		// The first check creates the dialog when none exists. The second replaces it when it has
		// been dismissed, so a dialog that is still showing is reused instead of stacking a second
		// one.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		if (progressDialog.isShowing() == false) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		// The body is {"periodInDays": numDias, "fk_numSocio": numSocio}. If building it throws,
		// myEntity stays null and is posted that way.
		JSONObject params = new JSONObject();
		StringEntity myEntity = null;
		try {
			params.put("periodInDays", numDias);
			params.put("fk_numSocio", numSocio);
			myEntity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The token is read from shared preferences on every call and placed in RestClient's
		// static currentToken before posting. A missing key yields the default text "accessToken".
		SharedPreferences prefsAux = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken  = prefsAux.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL,
				"apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", myEntity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						// The raw response is decoded as UTF-8. If decoding fails, iso stays
						// empty, the JSON parses below fail, and the generic error is shown.
						String iso = "";
						try {
							iso = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// An auth failure appears as a "status" field outside 200–299. The method
						// then saves its arguments under code 1, subscribes for the token result
						// and returns without dismissing the dialog, which is handed to
						// generateAccessToken. A reply without "status" skips this check.
						try {
							JSONObject resultado = new JSONObject(iso);
							if (resultado.has("status")) {
								if (resultado.getInt("status")<200
										|| resultado.getInt("status")>299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities
											.registerObserver(CustomListViewUserReserveAdapter.this);
									requestToReload = 1;
									numSocioToReload = numSocio;
									numDiasToReload = numDias;
									tToReload = textBlock;
									bToReload = buttonBlock;
									b2ToReload = buttonUnBlock;
									itemToReload= item;
									
									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
											(VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							// The success flag arrives as a string that must parse to an integer,
							// and only 1 counts as success. A missing key or a non-numeric value
							// lands in the catch below.
							JSONObject result = new JSONObject(iso);
							int resultado = Integer
									.parseInt(result
											.getString("successBlockClientMakePreReservationsToGroupClasses"));
							if (resultado == 1) {
								// 1 successfully
								Calendar calendario = new GregorianCalendar();

								Date now = calendario.getTime();
								calendario.setTime(now);
								calendario.add(Calendar.DATE, numDias);
								
								Date date = calendario.getTime();

								SimpleDateFormat target_format = new SimpleDateFormat(
										"dd-MM-yyyy");

								String target = target_format.format(date);
								SimpleDateFormat target_anoMesDia_format = new SimpleDateFormat(
										"yyyy-MM-dd");

								String targetAnoMesDia = target_anoMesDia_format
										.format(date);
								textBlock
										.setText(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_16),
												target));
								item.setDataBloqueioPreReservasMobile(targetAnoMesDia);
								buttonBlock.setVisibility(View.GONE);
								textBlock.setVisibility(View.VISIBLE);

								buttonUnBlock.setVisibility(View.VISIBLE);
							} else {
								// 0 error
								showAlertDialogMessage(
										context.getString(R.string.no_comunication),
										context.getString(R.string.no_comunication_message));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showAlertDialogMessage(
									context.getString(R.string.no_comunication),
									context.getString(R.string.no_comunication_message));
						}
						// Reached after both success and error, so the dialog closes on every path
						// except the token-refresh return above.
						if (CustomListViewUserReserveAdapter.this.progressDialog != null) {
							CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						if (CustomListViewUserReserveAdapter.this.progressDialog != null) {
							CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
						}
						showAlertDialogMessage(
								context.getString(R.string.no_comunication),
								context.getString(R.string.no_comunication_message));
					}
				});

	}
	
	/**
	 * Lifts the block for numSocio. The body is an empty JSON object, and the member number goes
	 * in the query string. On success, the item's block date is set back to the "null" marker and
	 * the row's views return to the unblocked state.
	 */
	private void desBloquearClienteServico(String numSocio,final TextView textBlock,
			final Button buttonBlock, final Button buttonUnBlock, final ClassReserveItem item) {

		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		if (progressDialog.isShowing() == false) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		JSONObject params = new JSONObject();
		StringEntity myEntity = new StringEntity(params.toString(), "UTF-8");

		SharedPreferences prefsAux = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken  = prefsAux.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL,
				"apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses&fk_numSocio="+numSocio, myEntity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String iso = "";
						try {
							iso = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject resultado = new JSONObject(iso);
							if (resultado.has("status")) {
								if (resultado.getInt("status")<200
										|| resultado.getInt("status")>299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities
											.registerObserver(CustomListViewUserReserveAdapter.this);
									// Code 5 saves the same fields as blocking apart from
									// numDiasToReload, which unblocking does not use.
									requestToReload = 5;
									numSocioToReload = numSocio;
									tToReload = textBlock;
									bToReload = buttonBlock;
									b2ToReload = buttonUnBlock;
									itemToReload= item;
									
									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
											(VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							JSONObject result = new JSONObject(iso);
							int resultado = Integer
									.parseInt(result
											.getString("successRemoveBlockClientMakePreReservationsToGroupClasses"));
							if (resultado == 1) {
								// 1 successfully
								item.setDataBloqueioPreReservasMobile("null");
								buttonBlock.setVisibility(View.VISIBLE);
								textBlock.setVisibility(View.GONE);

								buttonUnBlock.setVisibility(View.GONE);
							} else {
								// 0 error
								showAlertDialogMessage(
										context.getString(R.string.no_comunication),
										context.getString(R.string.no_comunication_message));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showAlertDialogMessage(
									context.getString(R.string.no_comunication),
									context.getString(R.string.no_comunication_message));
						}
						if (CustomListViewUserReserveAdapter.this.progressDialog != null) {
							CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						if (CustomListViewUserReserveAdapter.this.progressDialog != null) {
							CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
						}
						showAlertDialogMessage(
								context.getString(R.string.no_comunication),
								context.getString(R.string.no_comunication_message));
					}
				});

	}

	/**
	 * Removes a pre-reservation by its fk_idPreReservasAtividadeGrupo. On success, the item leaves
	 * both lists, a refresh flag is stored, and the activity's counters are updated.
	 */
	private void removerPreReserva(final ClassReserveItem item) {

		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		if (progressDialog.isShowing() == false) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ovg_manager", Context.MODE_PRIVATE);

		JSONObject params = new JSONObject();
		StringEntity myEntity = null;
		try {
			params.put("idPreReservasAtividadesGrupo",
					item.fk_idPreReservasAtividadeGrupo);
			myEntity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SharedPreferences prefsAux = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken  = prefsAux.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses", myEntity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String iso = "";
						try {
							iso = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject resultado = new JSONObject(iso);
							if (resultado.has("status")) {
								if (resultado.getInt("status")<200
										|| resultado.getInt("status")>299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities
											.registerObserver(CustomListViewUserReserveAdapter.this);
									requestToReload = 2;
									itemToReload= item;
									
									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
											(VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							JSONObject result = new JSONObject(iso);
							int resultado = Integer
									.parseInt(result
											.getString("successRemovePreReservationOfClientToActivityGroupClasses"));
							// Removal from both lists keeps a later filter from bringing the item
							// back. The "UpdateView" = "SIM" preference is written synchronously
							// with commit before the list refreshes.
							if (resultado == 1) {
								// 1 successfully
								items.remove(item);
								arraylist.remove(item);
								prefs.edit().putString("UpdateView", "SIM")
										.commit();
								((VirtualGymDetailsGroupClasses_ClassesSector) context).updateReservationsNumber(false, false);
								notifyDataSetChanged();
								progressDialog.dismiss();
							} else {
								// 0 error
								progressDialog.dismiss();
								showAlertDialogMessage(
										context.getString(R.string.no_comunication),
										context.getString(R.string.no_comunication_message));
							}
						} catch (Exception e) {
							e.printStackTrace();
							progressDialog.dismiss();
							showAlertDialogMessage(
									context.getString(R.string.no_comunication),
									context.getString(R.string.no_comunication_message));
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						progressDialog.dismiss();
						showAlertDialogMessage(
								context.getString(R.string.no_comunication),
								context.getString(R.string.no_comunication_message));
					}
				});

	}

	/**
	 * Removes a confirmed reservation. The body sends the reservation id, member number,
	 * group-activity employee id and activity day taken from the item.
	 */
	private void removerReserva(final ClassReserveItem item) {

		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		if (progressDialog.isShowing() == false) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ovg_manager", Context.MODE_PRIVATE);

		JSONObject params = new JSONObject();
		StringEntity myEntity = null;
		try {
			params.put("idReservasAtividadesGrupo",
					item.fk_idReservasAtividadeGrupo);
			params.put("fk_numSocio", item.numSocio);
			params.put("fk_idFuncionariosAtividadesGrupo",
					item.fk_idFuncionariosAtividadesGrupo);
			params.put("dataAtividade", item.dia);
			myEntity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SharedPreferences prefsAux = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken  = prefsAux.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", myEntity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String iso = "";
						try {
							iso = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject resultado = new JSONObject(iso);
							if (resultado.has("status")) {
								if (resultado.getInt("status") < 200
										|| resultado.getInt("status") > 299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities
											.registerObserver(CustomListViewUserReserveAdapter.this);
									requestToReload = 3;
									itemToReload = item;

									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
											(VirtualGymDetailsGroupClasses_ClassesSector) context, context,
											progressDialog);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							JSONObject result = new JSONObject(iso);
							int resultado = Integer
									.parseInt(result
											.getString("successRemoveReservationOfClientToActivityGroupClasses"));
							if (resultado == 1) {
								// 1 successfully
								items.remove(item);
								arraylist.remove(item);
								prefs.edit().putString("UpdateView", "SIM")
										.commit();
								notifyDataSetChanged();
								// The counter update depends on the removed item's type: (true,
								// false) for "reservas" and (true, true) for "reservas-live".
								// Other types update no counter.
								if (item.typereturn.equals("reservas")) {
									((VirtualGymDetailsGroupClasses_ClassesSector) context).updateReservationsNumber(true, false);
								} else if(item.typereturn.equals("reservas-live")) {
									((VirtualGymDetailsGroupClasses_ClassesSector) context).updateReservationsNumber(true, true);
								}
								progressDialog.dismiss();
							} else {
								// 0 error
								progressDialog.dismiss();
								showAlertDialogMessage(
										context.getString(R.string.no_comunication),
										context.getString(R.string.no_comunication_message));
							}
						} catch (Exception e) {
							e.printStackTrace();
							progressDialog.dismiss();
							showAlertDialogMessage(
									context.getString(R.string.no_comunication),
									context.getString(R.string.no_comunication_message));
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						progressDialog.dismiss();
						showAlertDialogMessage(
								context.getString(R.string.no_comunication),
								context.getString(R.string.no_comunication_message));
					}
				});

	}

	/**
	 * Removes the client from the wait list. The body sends the item's fk_idReservasAtividadeGrupo
	 * under the key "idPreReservasListaEspera". On success, the activity reloads its wait list.
	 */
	private void removerWaitList(final ClassReserveItem item) {

		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		if (progressDialog.isShowing() == false) {
			progressDialog = ProgressDialog.show(context, "",
					context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ovg_manager", Context.MODE_PRIVATE);

		JSONObject params = new JSONObject();
		StringEntity myEntity = null;
		try {
			params.put("idPreReservasListaEspera",
					item.fk_idReservasAtividadeGrupo);
			myEntity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SharedPreferences prefsAux = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken  = prefsAux.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", myEntity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String iso = "";
						try {
							iso = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							JSONObject resultado = new JSONObject(iso);
							if (resultado.has("status")) {
								if (resultado.getInt("status") < 200
										|| resultado.getInt("status") > 299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities
											.registerObserver(CustomListViewUserReserveAdapter.this);
									requestToReload = 4;
									itemToReload = item;

									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
											(VirtualGymDetailsGroupClasses_ClassesSector) context, context,
											progressDialog);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							JSONObject result = new JSONObject(iso);
							int resultado = Integer
									.parseInt(result
											.getString("successRemoveClientFromWaitingListOfGroupClass"));
							if (resultado == 1) {
								// 1 successfully
								items.remove(item);
								arraylist.remove(item);
								prefs.edit().putString("UpdateView", "SIM")
										.commit();
								notifyDataSetChanged();

								((VirtualGymDetailsGroupClasses_ClassesSector) context)
										.updateWaitList();
								progressDialog.dismiss();
							} else {
								// 0 error
								progressDialog.dismiss();
								// Only this endpoint's error path shows the server's own "message"
								// text when one is present. Otherwise it falls back to the generic
								// message.
								if (result.has("message")) {
									showAlertDialogMessage(
											context.getString(R.string.no_comunication),
											result.getString("message"));
								} else {
									showAlertDialogMessage(
											context.getString(R.string.no_comunication),
											context.getString(R.string.no_comunication_message));
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
							progressDialog.dismiss();
							showAlertDialogMessage(
									context.getString(R.string.no_comunication),
									context.getString(R.string.no_comunication_message));
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						progressDialog.dismiss();
						showAlertDialogMessage(
								context.getString(R.string.no_comunication),
								context.getString(R.string.no_comunication_message));
					}
				});

	}

	/**
	 * Shared alert helper. The OK handler is empty because the button closes the dialog on its
	 * own.
	 */
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Filters by record type only: empty search text and all four flags true, so every item of
	 * that type is shown.
	 */
	public void filter(int registrosSelected) {
		filter(registrosSelected, "",Boolean.valueOf(true), Boolean.valueOf(true),Boolean.valueOf(true),Boolean.valueOf(true));
	}

	// ============================================================
	// ============================================================
	// Filtro de pesquisa
	public void filter(int registrosSelected, String text, Boolean presentes, Boolean ausentes,
			Boolean withEntries, Boolean wOutEntries) {
		
		// The search text is lowercased and stripped of accents, then split on single spaces. Each
		// word becomes a quoted lookahead, so a name matches only if it contains every word, in
		// any order. For "ana silva" the pattern is ^(?=.*\Qana\E)(?=.*\Qsilva\E).*$, which
		// matches "silva, ana maria".
		text = StringUtils.stripAccents(text.toLowerCase());
		String[] palavras = text.split(" ");
		StringBuilder regexBuilder = new StringBuilder();
		regexBuilder.append("^");
		for (String palavra : palavras) {
			regexBuilder.append("(?=.*" + Pattern.quote(palavra) + ")");

		}

		regexBuilder.append(".*$");
		int numSocioSearch = 0;
		// Numeric text also matches a member whose numSocio equals that number. For example, "123"
		// keeps numSocio "123" even if no name contains "123". Text "0" leaves numSocioSearch at
		// 0, which turns this match off.
		boolean isNum = VirtualGymCalendarActivity.isInteger(text);
		if (isNum) {
			numSocioSearch = Integer.parseInt(text);
		}

		// The visible list is cleared and rebuilt from the master copy. registrosSelected 1 keeps
		// pre-reservations, 2 reservations, 3 the wait list and 4 live reservations. Any other
		// value leaves the list empty.
		items.clear();
		if (registrosSelected == 1) {
			for (ClassReserveItem cri : arraylist) {
				if (cri.typereturn.equals("pre-reservas")) {
					Boolean add = false;
					Boolean addAux = false;
					// The entry flags work as an OR. An item passes when its hasEntry agrees with
					// a selected flag, so with both flags false nothing passes.
					if (withEntries && cri.hasEntry) {
						addAux = true;
					}
					if (wOutEntries && !cri.hasEntry) {
						addAux = true;
					}
					// With empty text only the entry filter applies. The name and number checks
					// are skipped.
					if (text.equals("")) {
						if (addAux) {
							items.add(cri);
						}
						continue;
					}
					// Names and the search text are both lowercased and accent-stripped.
					if (StringUtils.stripAccents(cri.nome.toLowerCase())
							.matches(regexBuilder.toString())) {
						add = true;
					} else if (numSocioSearch != 0
							&& Integer.parseInt(cri.numSocio) == numSocioSearch) {
						add = true;
					}

					if (add&&addAux) {
						items.add(cri);
					}

				}
			}
		} else if (registrosSelected == 2) {
		  for (ClassReserveItem cri : arraylist) {
			if (cri.typereturn.equals("reservas")) {
			  Boolean check = false;
			  // Reservations also pass through the presence flags: presentes keeps
			  // confirmadPorProf 1 and ausentes keeps 0. Any other value fails both, so such items
			  // are never shown.
			  if(presentes && cri.confirmadPorProf == 1) {
				check = true;
			  }
			  if(ausentes && cri.confirmadPorProf == 0) {
				check = true;
			  }
			  Boolean addAux = false;
			  if (withEntries && cri.hasEntry) {
				addAux = true;
			  }
			  if (wOutEntries && !cri.hasEntry) {
				addAux = true;
			  }
			  if (text.equals("")) {
				if (check && addAux) {
					items.add(cri);
				}
				continue;
			  }
			  Boolean add = false;
			  if (StringUtils.stripAccents(cri.nome.toLowerCase())
					.matches(regexBuilder.toString())) {
				add = true;
			  } else if (numSocioSearch != 0
					&& Integer.parseInt(cri.numSocio) == numSocioSearch) {
				add = true;
			  }

			  if (add && check && addAux) {
				items.add(cri);
			  }

			}
		  }	
		} else if (registrosSelected == 3) {
			for (ClassReserveItem cri : arraylist) {
				if (cri.typereturn.equals("lista-espera")) {
					
					Boolean add = false;
					Boolean addAux = false;
					if (withEntries && cri.hasEntry) {
						addAux = true;
					}
					if (wOutEntries && !cri.hasEntry) {
						addAux = true;
					}
					
					if (text.equals("")) {
						if (addAux) {
							items.add(cri);
						}
						continue;
					}

					if (StringUtils.stripAccents(cri.nome.toLowerCase())
							.matches(regexBuilder.toString())) {
						add = true;
					} else if (numSocioSearch != 0
							&& Integer.parseInt(cri.numSocio) == numSocioSearch) {
						add = true;
					}

					if (add&&addAux) {
						items.add(cri);
					}

				}
			}
		} else if (registrosSelected == 4) {
			for (ClassReserveItem cri : arraylist) {
				if (cri.typereturn.equals("reservas-live")) {
					Boolean add = false;
					Boolean addAux = false;
					if (withEntries && cri.hasEntry) {
						addAux = true;
					}
					if (wOutEntries && !cri.hasEntry) {
						addAux = true;
					}
					if (text.equals("")) {
						if (addAux) {
							items.add(cri);
						}
						continue;
					}
					if (StringUtils.stripAccents(cri.nome.toLowerCase())
							.matches(regexBuilder.toString())) {
						add = true;
					} else if (numSocioSearch != 0
							&& Integer.parseInt(cri.numSocio) == numSocioSearch) {
						add = true;
					}

					if (add&&addAux) {
						items.add(cri);
					}

				}
			}
		}

		// Called once after the rebuild so the ListView redraws from the new contents.
		notifyDataSetChanged();

	}

    @Override
    public void onTokenChange(Integer res) {
        if(res==1){
            //success
            if(requestToReload!=null){

                if(requestToReload==1){
                    //bloquear cliente
                    if(numSocioToReload != null && numDiasToReload !=null && tToReload!=null && bToReload!=null && itemToReload!=null){
                        bloquearClienteServico(numSocioToReload, numDiasToReload, tToReload, bToReload, b2ToReload, itemToReload);
                    }
                    numSocioToReload =null;
                    numDiasToReload = null;
                    tToReload=null;
                    bToReload=null;
                    itemToReload = null;
                }
                if(requestToReload==2){
                    //remover pre reserva
                    if(itemToReload != null){
                        removerPreReserva(itemToReload);
                    }
                    itemToReload = null;
                }
                if(requestToReload==3){
                    //remover reserva
                    if(itemToReload != null){
                        removerReserva(itemToReload);
                    }
                    itemToReload = null;
                }
                if(requestToReload==4){
                    //remover da lista de espera
                    if(itemToReload != null){
                        removerWaitList(itemToReload);
                    }
                    itemToReload = null;
                }
                if(requestToReload==5){
                    //desbloquear cliente
                    if(numSocioToReload != null && tToReload!=null && bToReload!=null && itemToReload!=null){
                        desBloquearClienteServico(numSocioToReload, tToReload, bToReload, b2ToReload, itemToReload);
                    }
                    numSocioToReload =null;
                    tToReload=null;
                    bToReload=null;
                    itemToReload = null;
                }

            }

            requestToReload = null;

        }else{
            // Any other res is treated as a failed refresh. The method clears the ListaPlanoTreino
            // singleton, removes the saved password, opens the login screen with CLEAR_TOP and
            // finishes the hosting activity.
            ListaPlanoTreino listaPlanosIns = ListaPlanoTreino.getSingletonInstance();
            listaPlanosIns.removeSingletonInstance();

            SharedPreferences prefsAux = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefsAux.edit();
            prefsEditor.remove("password");
            prefsEditor.commit();

            Intent intent = new Intent(context,VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((VirtualGymDetailsGroupClasses_ClassesSector) context).finish();
        }
    }
}
