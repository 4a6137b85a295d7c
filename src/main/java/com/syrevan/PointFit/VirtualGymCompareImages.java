/*
 * Fetches every dated body-image record of one client and lets the user pick two of them, showing
 * each record's frontal and profile photos side by side along with its observations. onCreate
 * binds the views and their listeners through importarAssets and reads numSocio from the intent
 * extras. Each onResume calls getAllImages, which fills dates and data from the server and then
 * calls configSpinners to wire the two selection buttons. If the server's JSON reports a status
 * outside 200–299, the activity registers as a token observer, sets requestToReload and asks for a
 * new token; onTokenChange then either reloads the records or sends the user to the login screen.
 */
package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen to compare clients images 
 */
public class VirtualGymCompareImages extends AppCompatActivity implements TokenObserver {

    private ProgressDialog progressDialog; //Progress dialog
    /**
     * Keys are the labels built in getAllImages; each value holds three strings in fixed order:
     * frontal image path, profile image path and observations.
     */
    private HashMap<String, String[]> data; //Structure with all body images
    private Button buttonSelectImage1, buttonSelectImage2; //Buttons to select dates
    private ImageView imageViewFrontal1, imageViewProfile1, imageViewFrontal2, imageViewProfile2; //ImageViews
    private LinearLayout linearLayoutObs1, linearLayoutObs2;
    private int numSocio; //client identification number
    /**
     * Set to 1 only when getAllImages starts a token renewal; onTokenChange reloads only in that
     * case and then clears it back to null.
     */
    private Integer requestToReload = null; // request to reload and request id
    /**
     * obs1 belongs to the left selection and obs2 to the right one; each stays null until a record
     * is picked on that side.
     */
    private String obs1, obs2; //observations
    /**
     * currentUrl1 and currentUrl2 are the left frontal and profile URLs, and currentUrl3 and
     * currentUrl4 the right ones; they stay null until a record is picked, which makes zoomPic
     * show nothing.
     */
    private String currentUrl1 = null, currentUrl2 = null, currentUrl3 = null, currentUrl4 = null; //currentUrl
    /**
     * Labels in server order; they are the same strings used as keys in data, so a dialog item
     * index maps to a label and from there to its record.
     */
    private ArrayList<String> dates;

    /**
     * Assigned only when a token renewal is needed.
     */
    private Subject mAccessTokenUtilities; //Class observer to access token

    // Host of the body-image pictures; the setting pointfit.images_url points it elsewhere
    private static final String IMAGES_URL = System.getProperty("pointfit.images_url", "https://images.example/gym/users/body_images/");

    /**
     * Initializations of this screen.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Super onCreate
        super.onCreate(savedInstanceState);

        //Set the xml layout file
        setContentView(R.layout.compare_images);

        //Import assets
        importarAssets();

        //Set orientation of activity
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // After masking, the size bits compare in the order small, normal, large, xlarge, so
            // large and xlarge screens get landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //get numSocio // id client
        numSocio = getIntent().getExtras().getInt("numSocio");

        //Config actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Stop actions.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Destroy actions.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Resume actions.
     */
    @Override
    protected void onResume() {


        super.onResume();
        // Runs on every resume, so records added in VirtualGymAddImages appear when the user
        // returns; it needs importarAssets to have created progressDialog first.
        getAllImages();
    }

    /**
     * On create options menu.
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        //Menu inflate
        getMenuInflater().inflate(R.menu.compare_images_menu, menu);
        return true;
    }

    /**
     * On options selected menu.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        //When selected an item of menu
        Integer id = item.getItemId(); //Get id of selected item
        boolean res = true;

        // The Up arrow closes this screen and returns true without passing the item to the
        // superclass.
        if(id == android.R.id.home) {
            finish();
        } else {
            // Opening the add screen still falls through to the superclass call, so the result for
            // this item and for any other item comes from super.
            if (id == R.id.itemAddImage) {
                //Go to add Body evaluation
                Intent editPhyEvalActivity = new Intent(getApplicationContext(), VirtualGymAddImages.class);
                // The activity is started from the application context rather than from this
                // activity, which is why the new-task flag is set.
                editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                editPhyEvalActivity.putExtra("numSocio", numSocio);
                startActivity(editPhyEvalActivity);
            }
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Shows the progress dialog, resets the record containers and requests all body-image records
     * for numSocio; the callbacks below fill the containers or report an error.
     */
    public void getAllImages() {
        progressDialog.setMessage(getString(R.string.VirtualGymCompareImages_1));
        progressDialog.show();
        // Fresh containers on every call keep a reload from adding the same records a second time.
        dates = new ArrayList<>();
        data = new HashMap<>();
        //Set params to server request
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        //RestClient.accessToken from storage
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllClientImagesOfBody", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //Close prograss dialog
                if (progressDialog.isShowing()) progressDialog.dismiss();

                //Get JSON response as string
                String str = "";
                // If decoding fails, str stays empty; new JSONObject on an empty string then
                // throws, so the second try block catches it and shows the communication error.
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //Test if token has sucessed
                try {
                    //Get json object
                    JSONObject json = new JSONObject(str);

                    // A body status such as 401 means the token was rejected, so the code renews
                    // it instead of reading data; a response with no status field goes straight on
                    // to parsing.
                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCompareImages.this);
                        // Marks the pending reload that onTokenChange will perform once the new
                        // token arrives.
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCompareImages.this, getApplicationContext(), progressDialog);
                        // Parsing is skipped here; the records are loaded again by onTokenChange.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //Read response data
                try {
                    // JSON Object
                    JSONObject json = new JSONObject(str);

                    //Test response from server
                    Integer res = json.getInt("successGetAllClientImagesOfBody");

                    // Any value other than 1 shows the communication error; if the key is missing,
                    // getInt throws and the catch block shows the same error.
                    if (res == 1) {

                        // A missing array is treated as empty, so the loop does nothing and
                        // configSpinners runs with an empty dates list.
                        JSONArray getAllClientImagesOfBody = new JSONArray();

                        if (json.has("getAllClientImagesOfBody")) {
                            getAllClientImagesOfBody = json.getJSONArray("getAllClientImagesOfBody");
                        }

                        for (int i = 0; i < getAllClientImagesOfBody.length(); i++) {

                            JSONObject obj = (JSONObject) getAllClientImagesOfBody.get(i);

                            // For example, the first record dated D gets the label "Registo 1\nD";
                            // the index prefix keeps labels unique even when two records share a
                            // date, so put never overwrites one.
                            String id = "Registo " + (i+1) + "\n" + obj.getString("data_registo");

                            dates.add(id);
                            // The array order here (frontal, profile, observations) is what
                            // configSpinners reads through r[0], r[1] and r[2].
                            data.put(id, new String[] {obj.getString("path_imagemFrontal"), obj.getString("path_imagemPerfil"), obj.getString("observacoes")});
                        }

                        // Listeners are set only after the data is ready; each reload replaces the
                        // previous ones.
                        configSpinners();
                    } else {
                        //Communication problem
                        showAlertDialogErrorMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //Communication problem
                    showAlertDialogErrorMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            // Network or HTTP failures close the progress dialog and show the same non-cancelable
            // error dialog, whose Ok button leaves the screen.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                //Close prograss dialog
                if (progressDialog.isShowing()) progressDialog.dismiss();
                //Communication problem
                showAlertDialogErrorMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Config the date selection buttons
     */
    public void configSpinners() {

        // The item list is built from dates at click time, so it always reflects the latest
        // completed load.
        buttonSelectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Set list dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCompareImages.this);
                builder.setTitle(R.string.VirtualGymCompareImages_2)
                        .setItems(dates.toArray(new CharSequence[dates.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position in the list built from dates, so it
                                // indexes dates directly.
                                String id = dates.get(which);
                                buttonSelectImage1.setText(id);

                                String[] r = data.get(id);

                                // The URL is IMAGES_URL + stored path + ".jpg"; for example, a
                                // path p becomes IMAGES_URL + "p.jpg".
                                currentUrl1 = IMAGES_URL + r[0] + ".jpg";
                                currentUrl2 = IMAGES_URL + r[1] + ".jpg";
                                // The placeholder shows while loading, and the body_evaluation
                                // drawable shows if the download fails.
                                Picasso.get().load(currentUrl1).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewFrontal1);
                                Picasso.get().load(currentUrl2).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewProfile1);

                                // Shown later when linearLayoutObs1 is tapped.
                                obs1 = r[2];
                            }
                        });
                builder.create().show();
            }
        });

        // Mirrors the first button but fills the right side: currentUrl3, currentUrl4, the second
        // pair of image views and obs2.
        buttonSelectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Set list dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCompareImages.this);
                builder.setTitle(R.string.VirtualGymCompareImages_2)
                        .setItems(dates.toArray(new CharSequence[dates.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String id = dates.get(which);
                                buttonSelectImage2.setText(id);

                                String[] r = data.get(id);

                                currentUrl3 = IMAGES_URL + r[0] + ".jpg";
                                currentUrl4 = IMAGES_URL + r[1] + ".jpg";
                                Picasso.get().load(currentUrl3).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewFrontal2);
                                Picasso.get().load(currentUrl4).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewProfile2);

                                obs2 = r[2];
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Import assets and set button listeners.
     */
    private void importarAssets() {

        //Assign views
        buttonSelectImage1 = (Button) findViewById(R.id.buttonSelectImage1);
        buttonSelectImage1.setText(R.string.VirtualGymCompareImages_3);
        buttonSelectImage2 = (Button) findViewById(R.id.buttonSelectImage2);
        buttonSelectImage2.setText(R.string.VirtualGymCompareImages_3);
        imageViewFrontal1 = (ImageView) findViewById(R.id.imageViewFrontal1);
        imageViewProfile1 = (ImageView) findViewById(R.id.imageViewProfile1);
        imageViewFrontal2 = (ImageView) findViewById(R.id.imageViewFrontal2);
        imageViewProfile2 = (ImageView) findViewById(R.id.imageViewProfile2);
        linearLayoutObs1 = (LinearLayout) findViewById(R.id.linearLayoutObs1);
        linearLayoutObs2 = (LinearLayout) findViewById(R.id.linearLayoutObs2);

        //Assign progress dialog
        progressDialog = new ProgressDialog(this);

        //Set on click listener
        linearLayoutObs1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before any record is picked, the dialog shows the same prompt string the buttons
                // start with.
                if (obs1 == null) {
                    showTextDialogNotes(getString(R.string.VirtualGymCompareImages_3));
                } else {
                    showTextDialogNotes(obs1);
                }
            }
        });

        linearLayoutObs2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (obs2 == null) {
                    showTextDialogNotes(getString(R.string.VirtualGymCompareImages_3));
                } else {
                    showTextDialogNotes(obs2);
                }
            }
        });

        // Each image view zooms the URL of the record last picked on its side; before a pick the
        // URL is null and nothing opens.
        imageViewFrontal1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl1);
            }
        });

        imageViewProfile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl2);
            }
        });

        imageViewFrontal2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl3);
            }
        });

        imageViewProfile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl4);
            }
        });
    }

    /**
     * Zoom images.
     * @param url
     */
    public void zoomPic(String url) {

        Dialog dialog = new Dialog(this);

        // Android requires window features to be requested before the content view is set, so this
        // order must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);

        ImageView imageViewZoom = (ImageView) dialog.findViewById(R.id.imageViewZoom);
        TextView textViewZoom = (TextView) dialog.findViewById(R.id.textViewZoom);
        imageViewZoom.setVisibility(View.VISIBLE);
        // The zoom layout also holds a text view; only the image is shown here.
        textViewZoom.setVisibility(View.GONE);

        //Set picture
        if (url != null) {
            // The dialog is shown only for a non-null URL, so tapping an empty image does nothing.
            Picasso.get().load(url).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewZoom);
            dialog.show();
        }
    }

    /**
     * Erro messages.
     * @param title
     * @param message
     */
    private void showAlertDialogErrorMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // With cancel disabled, the only way out is Ok, which calls onBackPressed and leaves this
        // screen.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onBackPressed();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Show a text dialog with notes.
     * @param obs
     */
    public void showTextDialogNotes (String obs) {
        Dialog dialog = new Dialog(this);

        //Set layout
        dialog.setContentView(R.layout.text_dialog);
        dialog.setTitle(getString(R.string.label_observacoes));

        //Set image
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        //Set text
        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(obs);
        text.setTextColor(Color.parseColor("#ffffff"));
        // Long observations scroll inside the text view instead of being cut off.
        text.setMovementMethod(new ScrollingMovementMethod());

        //Show dialog
        dialog.show();
    }

    /**
     * Called by AccessTokenUtilities after a renewal: a result of 1 means a new token was
     * obtained; any other value logs the user out.
     */
    @Override
    public void onTokenChange(Integer res) {
        //Get res for action
        if (res == 1) {
            //New token
            //Load images again after new token
            if (requestToReload != null && requestToReload == 1) {
                // Reloads only when the renewal was started by getAllImages, so a renewal
                // triggered elsewhere does not cause an extra request.
                getAllImages();
            }

            requestToReload = null;
        } else {
            //User can't access, go to login screen
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            // Clears the shared training plan before sending the user to the login screen.
            planoTreino.removeSingletonInstance();

            //Remove password from preferences
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // commit writes the removal synchronously, so the password is gone before the login
            // screen starts.
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes the activities above an existing login screen in the stack, and
            // finish closes this one.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
