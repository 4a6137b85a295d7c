/*
 * Lets a user attach a frontal and a profile body photo, plus notes and an evaluation date and
 * time, to the member whose number arrives in the starting intent, and upload them. The add
 * buttons set the slot field update to 1 or 2, then offer gallery or camera; permission prompts
 * re-enter that flow through onRequestPermissionsResult. onActivityResult downsamples and rotates
 * the chosen picture, stores the result as a new media store image, shows it, and records the
 * temporary entries in listToDelete. Saving runs update(), which posts the record and, on success,
 * uploads the frontal then the profile file in sequence. A non-2xx status in the reply triggers a
 * token refresh, after which onTokenChange re-runs update(); temporary images are deleted on up
 * navigation or after the success dialog.
 */
package com.syrevan.PointFit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.FileEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the shared token utility can call onTokenChange once a refresh
 * requested from update() finishes.
 */
public class VirtualGymAddImages extends AppCompatActivity implements TokenObserver {

    //Token
    private Subject mAccessTokenUtilities;
    /**
     * Holds 1 while a refresh started by update() is pending, so onTokenChange knows to repeat the
     * save; reset to null after every successful token change.
     */
    private Integer requestToReload = null;

    //Dialog progress
    private ProgressDialog progressDialog;

    private TextView textViewDataAval;

    private ImageButton buttonAddFrontalPic;
    private ImageButton buttonAddProfilePic;
    private ImageButton buttonZoomFrontalPic;
    private ImageButton buttonZoomProfilePic;
    private Button buttonSave;
    private ImageButton buttonPicker;

    private ImageView imageFrontal, imageProfile;
    private EditText editTextObservacoes;

    private LinearLayout linearLayoutPicker;

    /**
     * Read from the intent extras and embedded in the request query and in both image ids, so the
     * server record and the uploaded files refer to the same member.
     */
    private int numSocio;
    /**
     * Always kept in the "dd-MM-yyyy HH:mm:ss" pattern: showDateTimePicker splits it on space,
     * dash and colon, and update() parses it with that exact pattern.
     */
    private String dataAvalicao;

    /**
     * Slot selector: 1 means frontal, 2 means profile. It must be set before editPhotoUser runs,
     * because updateNewPhotoFromCamera and onActivityResult read it to decide which fields to
     * fill; any other value makes both of them fill nothing.
     */
    public int update;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they are
     * separate from the permission request codes below.
     */
    private int CAMERA_PIC_REQUEST = 1;
    private int GALLERY_PIC_REQUEST = 2;

    /**
     * Media store URIs created while picking images: the camera target entry and each re-encoded
     * copy. Gallery originals are never added. Every entry is turned into a file path and deleted
     * on up navigation or after a successful save.
     */
    ArrayList<Uri> listToDelete = new ArrayList<>();

    /**
     * The Temp URIs hold the camera target before capture or the gallery pick being processed;
     * imageUriFrontal and imageUriProfile hold the image actually shown, and save refuses to run
     * while either is null.
     */
    private Uri imageUriFrontalCamera, imageUriFrontalTemp, imageUriProfileCamera, imageUriProfileTemp, imageUriFrontal = null, imageUriProfile = null;
    /**
     * Title and description for the empty media store row the camera writes into.
     */
    private ContentValues values;

    /**
     * Permission request codes; each tells onRequestPermissionsResult which picking flow to
     * resume.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_GALLERY = 100;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_CAMERA = 101;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 102;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // importarAssets looks views up with findViewById, so it has to run after the layout is
        // set.
        setContentView(R.layout.add_images);
        importarAssets();

        // Masks out the screen size bits; large and xlarge screens compare at or above
        // SCREENLAYOUT_SIZE_LARGE and are locked to landscape, normal and small ones to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras with an int numSocio; getInt yields 0 when that
        // key is absent.
        numSocio = extras.getInt("numSocio");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Resumes the flow that asked for the permission. An empty grantResults array, as when the
     * request is interrupted, is treated like a denial and shows the same error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_GALLERY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateNewPhotoFromGallery();
                } else {
                    showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_1), getString(R.string.VirtualGymAddImages_2));
                }
                return;
            }
            // Both the storage-for-camera and the camera code go back to updateNewPhotoFromCamera,
            // which checks storage first and camera second, so granting storage can lead straight
            // to a second prompt for the camera.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateNewPhotoFromCamera();
                } else {
                    showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_1), getString(R.string.VirtualGymAddImages_2));
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateNewPhotoFromCamera();
                } else {
                    showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_1), getString(R.string.VirtualGymAddImages_2));
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        // Up navigation discards this session's pictures: each URI is resolved to a file through
        // getPath, deleted, and announced to the media scanner so galleries stop listing it.
        if (id == android.R.id.home) {
            for (Uri uri: listToDelete){
                File fdelete = new File(getPath(uri));
                fdelete.delete();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(fdelete));
                sendBroadcast(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the camera, the image was already written to the Temp URI passed as EXTRA_OUTPUT, so
        // the returned intent data is not read here.
        if (requestCode == CAMERA_PIC_REQUEST && resultCode == Activity.RESULT_OK) {
            if (update == 1) {
                imageUriFrontalCamera = imageUriFrontalTemp;
                // The full-size camera file is queued for deletion before the re-encoded copy
                // replaces it as the shown image.
                listToDelete.add(imageUriFrontalCamera);
                try {
                    // Shrinks the picture to roughly 1024 pixels per side and applies its EXIF
                    // rotation; if that throws, the unprocessed camera URI is the one displayed
                    // and later uploaded.
                    Bitmap bmp = handleSamplingAndRotationBitmap(getApplicationContext(), imageUriFrontalCamera);
                    imageUriFrontalCamera = getImageUri(getApplicationContext(), bmp);
                    listToDelete.add(imageUriFrontalCamera);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Picasso.get().load(imageUriFrontalCamera).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageFrontal);
                buttonZoomFrontalPic.setVisibility(View.VISIBLE);
                // Assigned last, so the save button only sees an image once it is on screen.
                imageUriFrontal = imageUriFrontalCamera;

            }
            if (update == 2) {
                imageUriProfileCamera = imageUriProfileTemp;
                listToDelete.add(imageUriProfileCamera);
                try {
                    Bitmap bmp = handleSamplingAndRotationBitmap(getApplicationContext(), imageUriProfileCamera);
                    imageUriProfileCamera = getImageUri(getApplicationContext(), bmp);
                    listToDelete.add(imageUriProfileCamera);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Picasso.get().load(imageUriProfileCamera).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageProfile);
                buttonZoomProfilePic.setVisibility(View.VISIBLE);
                imageUriProfile = imageUriProfileCamera;
            }
        } else if (requestCode == GALLERY_PIC_REQUEST && resultCode == Activity.RESULT_OK && null != data) {
            if (update == 1) {
                // The picked original belongs to the user's gallery and is not added to
                // listToDelete; only the re-encoded copy below is.
                imageUriFrontalTemp = data.getData();

                try {
                    Bitmap bmp = handleSamplingAndRotationBitmap(getApplicationContext(), imageUriFrontalTemp);
                    imageUriFrontalTemp = getImageUri(getApplicationContext(), bmp);
                    listToDelete.add(imageUriFrontalTemp);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Picasso.get().load(imageUriFrontalTemp).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageFrontal);
                buttonZoomFrontalPic.setVisibility(View.VISIBLE);
                imageUriFrontal = imageUriFrontalTemp;
            }
            if (update == 2) {
                imageUriProfileTemp = data.getData();

                try {
                    Bitmap bmp = handleSamplingAndRotationBitmap(getApplicationContext(), imageUriProfileTemp);
                    imageUriProfileTemp = getImageUri(getApplicationContext(), bmp);
                    listToDelete.add(imageUriProfileTemp);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Picasso.get().load(imageUriProfileTemp).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageProfile);
                buttonZoomProfilePic.setVisibility(View.VISIBLE);
                imageUriProfile = imageUriProfileTemp;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == CAMERA_PIC_REQUEST) {
                listToDelete.add(update == 1 ? imageUriFrontalTemp : imageUriProfileTemp);
            }
            showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_3), getString(R.string.VirtualGymAddImages_4));
        } else {
            showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_3), getString(R.string.VirtualGymAddImages_5));
        }
    }

    /**
     * Stores the bitmap as a new image in the shared media store through insertImage, titled
     * "Title", and turns the returned string into a content URI; callers record that URI in
     * listToDelete.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    //Import das classes UI
    private void importarAssets() {

        textViewDataAval = (TextView) findViewById(R.id.textViewDataAval);
        buttonAddFrontalPic = (ImageButton) findViewById(R.id.buttonAddFrontalPic);
        buttonAddProfilePic = (ImageButton) findViewById(R.id.buttonAddProfilePic);
        buttonZoomFrontalPic = (ImageButton) findViewById(R.id.buttonZoomFrontalPic);
        // Zoom buttons stay hidden until onActivityResult shows an image for their slot.
        buttonZoomFrontalPic.setVisibility(View.GONE);
        buttonZoomProfilePic = (ImageButton) findViewById(R.id.buttonZoomProfilePic);
        buttonZoomProfilePic.setVisibility(View.GONE);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonPicker = (ImageButton) findViewById(R.id.buttonPicker);

        imageFrontal = (ImageView) findViewById(R.id.imageFrontal);
        imageProfile = (ImageView) findViewById(R.id.imageProfile);

        editTextObservacoes = (EditText) findViewById(R.id.editTextObservacoes);

        //Vai inicializar a Progress Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        linearLayoutPicker = (LinearLayout) findViewById(R.id.linearLayoutPicker);

        //Vai incializar a data/hora
        final Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dataAvalicao = sdf.format(date);
        textViewDataAval.setText(getString(R.string.add_images_data_aval_label)+ "\n" +dataAvalicao);

        buttonPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        // The whole date row opens the same picker as the button.
        linearLayoutPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        buttonAddFrontalPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 1 is set before the source chooser opens, so the result lands in the
                // frontal fields.
                update = 1;
                editPhotoUser();
            }
        });
        buttonAddProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update = 2;
                editPhotoUser();
            }
        });
        buttonZoomFrontalPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(1);
            }
        });
        buttonZoomProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(2);
            }
        });
        // Tapping an image behaves like its zoom button; zoomPic opens the source chooser instead
        // when the slot is still empty.
        imageFrontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(1);
            }
        });
        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(2);
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first to block double submission; every failure path re-enables it, and
                // on success it is re-enabled in updateProfile.
                buttonSave.setEnabled(false);
                // Frontal is checked before profile, so with both missing only the frontal message
                // appears.
                if (imageUriFrontal == null){
                    showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_6), getString(R.string.VirtualGymAddImages_7));
                    buttonSave.setEnabled(true);
                } else if (imageUriProfile == null) {
                    showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_6), getString(R.string.VirtualGymAddImages_8));
                    buttonSave.setEnabled(true);
                } else {
                    update();
                }
            }
        });
    }

    /**
     * Creates the server record, then starts the two file uploads. It is also re-run by
     * onTokenChange after a token refresh, which recomputes the timestamp.
     */
    public void update(){
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();

        final Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Taken from the current time rather than the evaluation date and used as the shared
        // suffix of both image ids, in the pattern year_month_day_hour_minute_second.
        final String dataToBase = sdf.format(date);
        String dataAvalicaoFormated = null;
        try {
            // Converts the displayed date into the "yyyy-MM-dd HH:mm:ss" form sent to the server;
            // on a parse failure the value stays null and org.json drops the key from the JSON.
            dataAvalicaoFormated = sdf2.format(sdf3.parse(dataAvalicao));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("data_registo", dataAvalicaoFormated);
            // For member 42 and stamp S this gives "frontal_42_S"; updateFrontal and updateProfile
            // build the same ids, which keeps the record and the stored files matched.
            jsonParams.put("path_imagemFrontal", "frontal_"+numSocio+"_"+dataToBase);
            jsonParams.put("path_imagemPerfil", "perfil_"+numSocio+"_"+dataToBase);
            jsonParams.put("observacoes", editTextObservacoes.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        // The token is read from the app preferences right before the call and placed in the
        // shared RestClient field; the literal "accessToken" is used when none is saved.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=addClientImagesOfBody&numSocio="+numSocio, entity, new AsyncHttpResponseHandler() {

            //When the response returned by REST has Http response code '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseStr = "";
                try {
                    responseStr = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObjectStatus = new JSONObject(responseStr);
                    // A body status outside 200–299, for example 401, is taken as an expired
                    // token: this screen registers for the token change, marks the save for
                    // replay, and asks for a new token; the return keeps the success parsing below
                    // from running.
                    if (jsonObjectStatus.has("status") && (jsonObjectStatus.getInt("status") < 200 || jsonObjectStatus.getInt("status"  ) > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymAddImages.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymAddImages.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResp = new JSONObject(responseStr);
                    // Anything other than 1 is a refusal; a missing key throws and takes the catch
                    // branch, which resets the UI the same way.
                    Integer res = jsonResp.getInt("successAddClientImagesOfBody");
                    if (res == 1) {
                        updateFrontal(dataToBase);
                    } else {
                        showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        buttonSave.setEnabled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    buttonSave.setEnabled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                buttonSave.setEnabled(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Uploads the raw bytes of the shown frontal image under id frontal_<numSocio>_<id> with tipo
     * corporais. The record already exists at this point, so a failure here leaves it without its
     * files.
     */
    public void updateFrontal(final String id){
        File file = new File(getPath(imageUriFrontal));
        HttpEntity httpEntity = new FileEntity(file);

        RestClient.postImage(getApplicationContext(),
                "aws_sdk/aws-php-sample/sample.php?&id=frontal_"+ numSocio +"_" + id + "&tipo=corporais",
                httpEntity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Only a successful frontal upload continues to the profile upload, with
                        // the same suffix.
                        updateProfile(id);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_9), getString(R.string.VirtualGymAddImages_10));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        buttonSave.setEnabled(true);
                    }
                });
    }

    /**
     * Final step of the save chain. On success it shows the non-cancelable confirmation dialog,
     * whose OK deletes the temporary images and leaves the screen.
     */
    public void updateProfile(final String id){
        File file = new File(getPath(imageUriProfile));
        HttpEntity httpEntity = new FileEntity(file);

        RestClient.postImage(getApplicationContext(),
                "aws_sdk/aws-php-sample/sample.php?&id=perfil_"+ numSocio +"_" + id + "&tipo=corporais",
                httpEntity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        showAlertDialogMessage(getString(R.string.VirtualGymAddImages_11), getString(R.string.VirtualGymAddImages_12));
                        buttonSave.setEnabled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showAlertDialogMessageError(getString(R.string.VirtualGymAddImages_13), getString(R.string.VirtualGymAddImages_14));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        buttonSave.setEnabled(true);
                    }
                });
    }

    /**
     * Resolves a content URI to a file path by reading the first row of the media DATA column;
     * returns null when the provider gives no cursor.
     */
    public String getPath(Uri uri){
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if(cursor != null){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
            cursor.close();
        }
        return res;
    }

    /**
     * Option 0 opens the gallery and any other choice the camera; both act on the slot currently
     * held in update.
     */
    public void editPhotoUser(){
        final ArrayList<String> metodos = new ArrayList<>();
        metodos.add(getString(R.string.VirtualGymAddImages_15));
        metodos.add(getString(R.string.VirtualGymAddImages_16));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymAddImages_17)
                .setItems(metodos.toArray(new CharSequence[metodos.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            updateNewPhotoFromGallery();
                        } else {
                            updateNewPhotoFromCamera();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Only READ_EXTERNAL_STORAGE is required for the gallery. With and without a rationale the
     * same request is made, and a grant resumes here through onRequestPermissionsResult.
     */
    public void updateNewPhotoFromGallery(){
        /*Verificar se o utilizador concede a permissao para o app aceder aos seus dados*/
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            /*Se não concedeu permissão*/
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_GALLERY);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_GALLERY);
            }
        } else {
            // The chooser result comes back to onActivityResult under GALLERY_PIC_REQUEST.
            Intent getPic = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getPic.setType("image/*");
            startActivityForResult(Intent.createChooser(getPic, "Select File"), GALLERY_PIC_REQUEST);
        }
    }

    /**
     * Needs storage and camera permission; only one is requested per call, and each grant calls
     * this method again until both are held.
     */
    public void updateNewPhotoFromCamera(){
        /*Verificar se o utilizador concede a permissao para o app aceder aos seus dados*/
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            /*Se não concedeu permissão*/
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_CAMERA);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_CAMERA);
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            /*Se não concedeu permissão*/
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            // An empty media store row is created first and passed as EXTRA_OUTPUT so the camera
            // saves the full-size picture there; onActivityResult then reads it from the Temp URI
            // of the current slot.
            values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (update == 1) {
                imageUriFrontalTemp = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFrontalTemp);
            }
            if (update == 2) {
                imageUriProfileTemp = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriProfileTemp);
            }
            startActivityForResult(intent, CAMERA_PIC_REQUEST);
        }
    }

    /**
     * Lists every external image newest first by date taken and deletes the first one whose file
     * exists and is readable, then notifies the media scanner; at most one file is removed.
     */
    public void deleteLastPic(){
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.MIME_TYPE};
        final Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            File fdelete = new File(absolutePathOfImage);
            if(fdelete.canRead() && fdelete.exists()){
                fdelete.delete();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(fdelete));
                sendBroadcast(intent);
                break;
            }
        }
    }

    /**
     * Shows the slot's image in a dialog without a title. When that slot has no image yet the
     * dialog is never shown; the slot is set and the source chooser opens instead.
     */
    public void zoomPic(Integer type){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);

        ImageView imageViewZoom = (ImageView) dialog.findViewById(R.id.imageViewZoom);
        TextView textViewZoom = (TextView) dialog.findViewById(R.id.textViewZoom);
        imageViewZoom.setVisibility(View.GONE);
        // The text view stays hidden in every branch; only the image view is made visible.
        textViewZoom.setVisibility(View.GONE);
        if (type == 1) {
            if (imageUriFrontal != null) {
                imageViewZoom.setVisibility(View.VISIBLE);
                Picasso.get().load(imageUriFrontal).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewZoom);
                dialog.show();
            } else {
                update = 1;
                editPhotoUser();
            }
        }
        if (type == 2) {
            if (imageUriProfile != null) {
                imageViewZoom.setVisibility(View.VISIBLE);
                Picasso.get().load(imageUriProfile).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewZoom);
                dialog.show();
            } else {
                update = 2;
                editPhotoUser();
            }
        }
    }

    /**
     * Opens a dialog with a date page and a time page, toggled by two buttons, prefilled from
     * dataAvalicao.
     */
    public void showDateTimePicker () {
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final Button buttonDate = dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = dialogView.findViewById(R.id.time_picker);
        // Splitting on the space yields the date and time parts, which relies on the fixed pattern
        // of dataAvalicao.
        final String cDate = dataAvalicao.split(" ")[0];
        final String cHour = dataAvalicao.split(" ")[1];
        // Prefilling is skipped when the label shows the VirtualGymAddImages_18 text.
        if (!textViewDataAval.getText().toString().equals(getString(R.string.VirtualGymAddImages_18))) {
            date_picker.init(Integer.parseInt(cDate.split("-")[2]), Integer.parseInt(cDate.split("-")[1]), Integer.parseInt(cDate.split("-")[0]), null);
            if (!textViewDataAval.getText().toString().equals(getString(R.string.VirtualGymAddImages_18))) {
                // DatePicker months are zero-based, so the stored month is lowered by one; for
                // example "07" becomes 6.
                date_picker.init(Integer.parseInt(cDate.split("-")[2]), Integer.parseInt(cDate.split("-")[1]) - 1, Integer.parseInt(cDate.split("-")[0]), null);
                // setHour and setMinute exist only from API 23; older devices keep the picker's
                // own initial time.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    time_picker.setHour(Integer.parseInt(cHour.split(":")[0]));
                    time_picker.setMinute(Integer.parseInt(cHour.split(":")[1]));
                }
            }
        }
        // The dialog opens on the date page with its button disabled as the active tab.
        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);
        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);
        // Twenty-four-hour mode matches the HH part of the stored pattern.
        time_picker.setIs24HourView(true);
        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDate.setEnabled(false);
                buttonHour.setEnabled(true);
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });

        buttonHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDate.setEnabled(true);
                buttonHour.setEnabled(false);
                date_picker.setVisibility(View.GONE);
                time_picker.setVisibility(View.VISIBLE);
            }
        });

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                TimePicker timePicker = dialogView.findViewById(R.id.time_picker);

                // The picker month is already zero-based, as GregorianCalendar expects; seconds
                // are 0, so the stored string always ends in ":00".
                Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                sdf.setTimeZone(calendar.getTimeZone());
                // Written back in the same pattern so update() and the next opening of this dialog
                // can parse it.
                dataAvalicao = sdf.format(calendar.getTime());
                textViewDataAval.setText(getString(R.string.add_images_data_aval_label)+"\n"+dataAvalicao);

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Plain cancelable message dialog; its OK button only closes it.
     */
    private void showAlertDialogMessageError(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Non-cancelable, so leaving it goes through OK, which deletes every temporary image in
     * listToDelete and then navigates back.
     */
    private void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (Uri uri: listToDelete){
                            File fdelete = new File(getPath(uri));
                            fdelete.delete();
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(fdelete));
                            sendBroadcast(intent);
                        }
                        onBackPressed();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with the computed
     * sample size. The stream is opened again because the first pass consumes it, and a third
     * stream is read in rotateImageIfRequired.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage) throws IOException {
        int MAX_HEIGHT = 1024;
        int MAX_WIDTH = 1024;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);
        options.inJustDecodeBounds = false;
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        img = rotateImageIfRequired(context, img, selectedImage);
        return img;
    }

    /**
     * Returns 1 when the image fits both limits, for example 800×600. Otherwise it starts from the
     * smaller rounded ratio and raises it until the pixel count is at most twice
     * reqWidth×reqHeight.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // For 4000×3000 with 1024 limits: heightRatio round(2.93)=3, widthRatio round(3.91)=4,
            // so 3 is taken.
            inSampleSize = (heightRatio < widthRatio ? heightRatio : widthRatio);
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Continuing the example: 12,000,000 / 9 ≈ 1,333,333 is below the cap of 2,097,152, so
            // the loop leaves 3 unchanged.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the EXIF orientation from a fresh stream; a missing tag counts as normal. Only 90, 180
     * and 270 degree rotations are applied, so flipped or transposed values return the bitmap
     * unchanged.
     */
    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;

        // The EXIF data is read from the content stream on every API level.
        try {
            ei = new ExifInterface(input);
        } finally {
            input.close();
        }

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                img = rotateImage(img, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                img = rotateImage(img, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                img = rotateImage(img, 270);
                break;
            default:
                break;
        }
        return img;
    }
    /**
     * Builds a filtered rotated copy and recycles the source, so callers must use only the
     * returned bitmap; at 90 or 270 degrees width and height swap.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Called by the token utility. A result of 1 repeats the save only when update() asked for the
     * refresh; any other result clears the training-plan singleton and the saved password, then
     * returns to the login screen with CLEAR_TOP and closes this one.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res == 1) {
            if (requestToReload != null && requestToReload == 1) {
                update();
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();
            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
}
