/*
 * Backs a list of training plans for one numSocio, building one row per TrainingPlanInfo with a
 * shaded background, the plan's fields and edit, delete and open buttons. The constructor finds
 * the plan with the highest numEsquema and writes it and its id_planoTreino into the history
 * activity. Starting and deleting a plan go through RestClient with the access token kept in the
 * "com.ovg_manager" preferences. When a reply carries a status outside 200–299, the adapter
 * registers itself as a TokenObserver, records in requestToReload which request to replay, and
 * asks AccessTokenUtilities for a new token. onTokenChange then either replays that request or
 * sends the user back to the login screen.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymEditTrainPlanActivity;
import com.syrevan.PointFit.VirtualGymListUsersActivity;
import com.syrevan.PointFit.VirtualGymMainLoginActivity;
import com.syrevan.PointFit.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewTrainingPlanAdapter extends BaseAdapter implements TokenObserver {

	private List<TrainingPlanInfo> items;
	Activity activity;
	Context context;
	private ProgressDialog progressDialog;
	LayoutInflater inflater;
	Integer numSocio;

	VirtualGymTrainingPlanHistoryActivity historyActivity;

	/**
	 * Null when no replay is pending; 1 means replay deletePlan with infoToReload, and 2 means
	 * replay startTrainingPlanRequest. onTokenChange reads and clears it.
	 */
	private Integer requestToReload = null;

	private Subject mAccessTokenUtilities;

	/**
	 * Starts at 0, so an empty list, or one where no numEsquema is above 0, leaves both this and
	 * idUltimoPlanoTreino at 0.
	 */
	Integer mostRecentPlan = Integer.valueOf(0);
	Integer idUltimoPlanoTreino = Integer.valueOf(0);

	/**
	 * A value of 0 or null means no plan is open, and getView then hides every row's open button.
	 */
	Integer idPlanoTreinoOpen = Integer.valueOf(0);

	/**
	 * The shade is shared state that advances each time a row is coloured for the first time. It
	 * moves by sumValueColor between startValueColor and endValueColor, so rows first drawn in
	 * order get 90, 70, 50, 70, 90, 70 and so on.
	 */
	int endValueColor = 50;
	private boolean isUp = true;
	int startValueColor = 90;
	int valueColor = startValueColor;
	int sumValueColor = 20;

	/**
	 * Maps a 1-based row position to the colour string it was first given, so a row drawn again
	 * keeps its shade instead of advancing valueColor.
	 */
	private HashMap<Integer, String> arrayOfColor;

	private TrainingPlanInfo infoToReload;

	public CustomListViewTrainingPlanAdapter(Activity activity,
			Context context, List<TrainingPlanInfo> items, Integer numSocio,
			VirtualGymTrainingPlanHistoryActivity historyActivity) {
		this.context = context;
		this.items = items;
		this.activity = activity;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.numSocio = numSocio;
		this.historyActivity = historyActivity;

		// Finds the largest numEsquema. Because the comparison is strict, a tie keeps the first
		// plan found.
		Iterator<TrainingPlanInfo> iterator = this.items.iterator();
		while (iterator.hasNext()) {
			TrainingPlanInfo tpi = iterator.next();
			if (tpi.numEsquema.intValue() > mostRecentPlan.intValue()) {
				mostRecentPlan = tpi.numEsquema;
				idUltimoPlanoTreino = tpi.id_planoTreino;
			}
		}

		// Both values are pushed into fields of the history activity rather than returned.
		historyActivity.ultimoEsquema = mostRecentPlan;
		historyActivity.idUltimoPlanoTreino = idUltimoPlanoTreino;

		arrayOfColor = new HashMap<Integer, String>();
	}

	public void setIdPlanoTreinoOpen(Integer idPlanoTreinoOpen) {
		this.idPlanoTreinoOpen = idPlanoTreinoOpen;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TrainingPlanInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final TrainingPlanInfo item = items.get(position);

		// A new row is inflated on every call and convertView is ignored, so listeners, visibility
		// and colour are all set afresh for each row.
		View vi = inflater.inflate(R.layout.training_plan_row, null);

		int positionValue = position + 1;

		// Row shading swings between startValueColor and endValueColor; colours are cached per row
		if (!arrayOfColor.containsKey(Integer.valueOf(positionValue))) {
			// Direction flips only when valueColor sits exactly on a bound. For this to happen,
			// the steps of 20 from 90 must land on 50 exactly.
			if (valueColor == startValueColor) {
				isUp = false;
			} else if (valueColor == endValueColor) {
				isUp = true;
			}

			// The first row keeps the starting shade, and later rows step up or down.
			if (isUp && positionValue != 1) {
				valueColor = valueColor + sumValueColor;
			} else if (!isUp && positionValue != 1) {
				valueColor = valueColor - sumValueColor;
			}

			// The percentage becomes a 0–255 value: 90 gives 229.5, which rounds to 230 and
			// becomes "e6"; 70 gives "b3"; 50 gives "80". Every value from 50 to 90 yields two hex
			// digits, which go in front of the gymColor string.
			float floatColor = (float) (((double) valueColor / 100) * 255);
			int decimalColor = Math.round(floatColor);
			String hexaColor = Integer.toHexString(decimalColor);
			String colorStr = context.getResources().getString(
					R.string.gymColor);
			String hexaColorParse = ("#" + hexaColor + colorStr).toUpperCase();

			vi.setBackgroundColor(Color.parseColor(hexaColorParse));
			arrayOfColor.put(Integer.valueOf(positionValue), hexaColorParse);
		} else {
			vi.setBackgroundColor(Color.parseColor(arrayOfColor.get(Integer.valueOf(positionValue))));
		}

		Integer numEsquema = getCount() - position;

		TextView textViewNAvaliacao = (TextView) vi.findViewById(R.id.textViewNAvaliacao);
		TextView textViewObj = (TextView) vi.findViewById(R.id.textViewObj);
		TextView textViewInicio = (TextView) vi.findViewById(R.id.textViewInicio);
		TextView textViewFim = (TextView) vi.findViewById(R.id.textViewFim);
		TextView textViewProf = (TextView) vi.findViewById(R.id.textViewProf);
		
		TextView textViewPointDescription = (TextView) vi.findViewById(R.id.textViewPointDescription);
		ImageView imageViewOpen = (ImageView) vi.findViewById(R.id.imageViewOpen);

		ImageButton openPlan = (ImageButton) vi.findViewById(R.id.openPlan);
		
		// Concatenating with "" makes this the CharSequence overload of setText; an int argument
		// would be read as a resource id.
		textViewNAvaliacao.setText("" + item.numEsquema);
		textViewObj.setText(item.objectivo);
		textViewInicio.setText(item.inicio);
		textViewFim.setText(item.fim);
		textViewProf.setText(item.professor);
		
		// Marks the row whose plan is the open one. The equals call returns false when
		// idPlanoTreinoOpen is null.
		if (item.id_planoTreino.equals(idPlanoTreinoOpen)) {
			imageViewOpen.setVisibility(View.VISIBLE);
			textViewPointDescription.setVisibility(View.VISIBLE);
			textViewPointDescription.setText(R.string.CustomListViewTrainingPlanAdapter_1);
		} else {
			imageViewOpen.setVisibility(View.GONE);
			textViewPointDescription.setVisibility(View.GONE);
			// The text is cleared so a hidden label never keeps text from an earlier bind.
			textViewPointDescription.setText("");
		}

		ImageButton buttonEdit = (ImageButton) vi.findViewById(R.id.buttonEdit);
		buttonEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares the plan's fim, read as yyyy-MM-dd, with the date one month before now.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

				Date today = new Date();
				// Date is lenient, so stepping back from January rolls over to December of the
				// year before.
				today.setMonth(today.getMonth() - 1);
				Date date = null;
				try {
					// If fim cannot be parsed, date stays null and the plan goes straight to
					// editing.
					date = dateFormat.parse((item.fim));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// For a plan that ended more than a month ago, the user chooses between creating a
				// new plan, editing this one or cancelling.
				if (date != null && date.before(today)) {
					showAlertDialogMessageError(context.getString(R.string.warning),
							context.getString(R.string.CustomListViewTrainingPlanAdapter_2),
							parent, item);
				} else {
					editTrainingPlan(Boolean.valueOf(true), item);
				}
			}
		});

		ImageButton buttonDelete = (ImageButton) vi.findViewById(R.id.buttonDelete);
		buttonDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePlan(item);
			}
		});

		// The open button is wired only while some plan is open; otherwise it is hidden on every
		// row.
		if (idPlanoTreinoOpen != null && idPlanoTreinoOpen.intValue() != 0) {
			openPlan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the plan that is already open resumes it; tapping another one asks
					// for confirmation, and only a "yes" marks it open and starts it.
					if (item.id_planoTreino.equals(idPlanoTreinoOpen)) {
						((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
					} else {
						startTrainingPlanRequestAux(vi, item);
					}
				}
			});
		} else {
			openPlan.setVisibility(View.GONE);
		}

		return vi;
	}

	public void startTrainingPlanRequestAux(View v, final TrainingPlanInfo item) {
		// The builder uses the root view's context, which a dialog needs, rather than the
		// adapter's stored context.
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());

		builder.setTitle(R.string.CustomListViewTrainingPlanAdapter_3);
		builder.setMessage(R.string.CustomListViewTrainingPlanAdapter_4);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// This static flag tells the users list to reload when it resumes, since the open
				// plan is about to change.
				VirtualGymListUsersActivity.reloadOnResume = true;
				// This must be set before startTrainingPlanRequest, which sends idPlanoTreinoOpen
				// as id_planoTreino. It also moves the open marker when the list refreshes.
				idPlanoTreinoOpen = item.id_planoTreino;
				((VirtualGymTrainingPlanHistoryActivity) activity).changePlantOpen(item.id_planoTreino, item.numEsquema);
				startTrainingPlanRequest();
				return;
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * This can be called when no dialog exists. Nulling the field makes repeated calls do nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void startTrainingPlanRequest() {
		try {
			// If the dialog cannot be shown, progressDialog stays null and every later
			// dismissProgressDialog call skips it.
			progressDialog = ProgressDialog.show(activity, "",
					activity.getString(R.string.start_trian_progress_message));
		} catch (Exception ex) {
			progressDialog = null;
		}

		JSONObject jsonInput = new JSONObject();

		try {
			jsonInput.put("numSocio", numSocio);
			jsonInput.put("id_planoTreino", idPlanoTreinoOpen);
			// numFuncionario is sent as an empty string when the preference is missing.
			jsonInput.put(
					"numFuncionario",
					activity.getSharedPreferences("com.ovg_manager",
							Context.MODE_PRIVATE).getString("numFuncionario",
							""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity;
		entity = new StringEntity(jsonInput.toString(), "UTF-8");

		// The token is read fresh on every request; when none is stored, the literal "accessToken"
		// is sent.
		RestClient.currentToken = activity.getSharedPreferences("com.ovg_manager",
				Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.postJson(activity, Constants.BASE_URL,
				"api.php?method=startTrainningPlan", entity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String stringResponse = "";
						try {
							stringResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						try {
							try {
								JSONObject jsonResponse = new JSONObject(stringResponse);

								// A status outside 2xx is treated as a token problem. The request
								// is stored as replay code 2 and a new token is asked for, and
								// onTokenChange decides what happens next.
								if (jsonResponse.has("status")) {
									if (jsonResponse.getInt("status") < 200
											|| jsonResponse.getInt("status") > 299) {
										dismissProgressDialog();
										mAccessTokenUtilities = AccessTokenUtilities.getInstance();
										mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
										requestToReload = Integer.valueOf(2);
										((AccessTokenUtilities) mAccessTokenUtilities)
												.generateAccessToken(
														activity,
														context, null);
										return;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							JSONObject json_data = new JSONObject(stringResponse);
							// The flag arrives as a string and is parsed to int. A missing key or
							// a non-numeric value ends in the outer catch.
							int res = Integer.parseInt(json_data.getString("successStartTrainningPlan"));

							if (res == 1) {
								((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
								// Redrawing the rows moves the open marker to the plan that has
								// just been started.
								notifyDataSetChanged();
								dismissProgressDialog();
							} else {
								dismissProgressDialog();

								Toast.makeText(activity,R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();

								// Every outcome other than 1 shows the error toast and closes the
								// history activity.
								activity.finish();
							}
						} catch (Exception e) {
							e.printStackTrace();

							dismissProgressDialog();

							Toast.makeText(activity, R.string.error_starting_train_data_toast_message,Toast.LENGTH_LONG).show();

							activity.finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] bytes, Throwable throwable) {
						// A transport failure ends the same way as a rejected start: the progress
						// dialog is dismissed, a toast is shown and the activity closes.
						dismissProgressDialog();

						Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
						
						activity.finish();
					}
				});
	}

	public void editTrainingPlan(Boolean edit, TrainingPlanInfo item) {
		Intent editTrainPlanActivity = new Intent(context, VirtualGymEditTrainPlanActivity.class);
		// The new-task flag is needed because context may not be an Activity, and starting an
		// activity from a non-Activity context requires it.
		editTrainPlanActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		editTrainPlanActivity.putExtra("numSocio", numSocio);
		editTrainPlanActivity.putExtra("numEsquema", item.numEsquema);
		editTrainPlanActivity.putExtra("id_planoTreino", item.id_planoTreino);
		editTrainPlanActivity.putExtra("edit", edit);
		editTrainPlanActivity.putExtra("prevData", true);
		editTrainPlanActivity.putExtra("inicio", item.inicio);
		editTrainPlanActivity.putExtra("fim", item.fim);
		editTrainPlanActivity.putExtra("intensidade", item.intensidade);
		editTrainPlanActivity.putExtra("metodoTreino", item.metodoTreino);
		editTrainPlanActivity.putExtra("tipoTrabalhoMuscular", item.tipoTrabalhoMuscular);
		editTrainPlanActivity.putExtra("modoAplicacao", item.modoAplicacao);
		editTrainPlanActivity.putExtra("objetivo", item.objectivo);
		editTrainPlanActivity.putExtra("observacoes", item.observacoes);
		// The edit screen also receives the highest numEsquema found by the constructor, whichever
		// plan is being edited.
		editTrainPlanActivity.putExtra("ultimoEsquema", mostRecentPlan);
		
		// edit must not be null, because this comparison unboxes it. When edit is false, the
		// plan's data is still sent as prevData, but without fk_idPlanoTreino.
		if (edit == true) {
			editTrainPlanActivity.putExtra("fk_idPlanoTreino", item.id_planoTreino);
		}
		
		context.startActivity(editTrainPlanActivity);
	}

	private void showAlertDialogMessageError(String title, String message, View v,
			final TrainingPlanInfo item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);

		// "Create new" opens the edit screen with edit false, so the old plan's data seeds a new
		// plan. "Edit" opens it with edit true.
		builder.setPositiveButton(R.string.create_new, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				editTrainingPlan(false, item);
				return;
			}
		});

		builder.setNegativeButton(R.string.edit_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editTrainingPlan(true, item);
			}
		});

		builder.setNeutralButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Asks the server to delete a plan. Every answer, including failures, ends in a dialog whose
	 * Ok button reloads all plans through historyActivity.
	 */
	private void deletePlan(final TrainingPlanInfo info) {
		RequestParams params = new RequestParams();
		params.put("numSocio", numSocio);
		params.put("fk_idPlanoTreino", info.id_planoTreino);

		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager",
				Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.get("api.php?method=deleteTrainingPlan", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String stringResponse = "";
						try {
							stringResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						try {
							JSONObject jsonResponse = new JSONObject(stringResponse);

							// A status outside 2xx stores replay code 1 together with the plan, so
							// onTokenChange can run the same deletion again.
							if (jsonResponse.has("status")) {
								if (jsonResponse.getInt("status") < 200
										|| jsonResponse.getInt("status") > 299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
									requestToReload = Integer.valueOf(1);
									infoToReload = info;
									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
											activity,context, null);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							JSONObject json_data = new JSONObject(stringResponse);
							// 1 means the plan was deleted, 2 gets its own message, and any other
							// value gets the generic error message.
							Integer res = json_data.getInt("successDeleteTrainingPlan");

							if (res == 1) {
								// The row is removed from the list given to the constructor, which
								// the adapter holds by reference, and the list view is redrawn at
								// once.
								items.remove(info);
								notifyDataSetChanged();

								showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
										context.getString(R.string.CustomListViewTrainingPlanAdapter_6));
							} else if (res.intValue() == 2) {
								showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
										context.getString(R.string.CustomListViewTrainingPlanAdapter_7));
							} else {
								showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
										context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
							}
						} catch (JSONException e) {
							e.printStackTrace();

							showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
									context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable throwable) {
						showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
								context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
					}
				});
	}

	private void showAlertDialogMessage(String title, String message) {
		// The dialog is built on historyActivity so that it can be shown from the network
		// callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(historyActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Pressing Ok reloads the whole plan list from the server.
						historyActivity.getAllTrainingPlanInfo();
						return;
					}

				});

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onTokenChange(Integer res) {
		// Only 1 counts as a renewed token, and it replays whatever request is pending. Any other
		// value logs the user out.
		if (res.intValue() == 1) {
			if (requestToReload != null) {
				if (requestToReload.intValue() == 1) {
					if (infoToReload != null) {
						deletePlan(infoToReload);
					}

					// The stored plan is cleared as soon as its deletion is replayed.
					infoToReload = null;
				}

				if (requestToReload.intValue() == 2) {
					startTrainingPlanRequest();
				}
			}
			
			// The pending request is cleared after the replay is started; a failing replay then
			// sets it again in its own callback.
			requestToReload = null;
		} else {
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			// The cached plan list is dropped so the next user does not see it.
			planoTreino.removeSingletonInstance();

			SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			// commit writes the removal of the stored password synchronously, before the login
			// screen starts.
			prefs.edit().remove("password").commit();

			Intent loginScreen = new Intent(this.context, VirtualGymMainLoginActivity.class);
			// CLEAR_TOP removes any activities above an existing login screen before it comes to
			// the front.
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(loginScreen);

			activity.finish();
		}
	}
}
