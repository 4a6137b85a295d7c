/*
 * Shows a form for entering or editing a gym member and sends it to a server script as a multipart
 * POST. onCreate binds the views through importarAssets. When the launching intent's "OpenInMode"
 * extra is "update", it fills the views from the other extras and changes the header text, and
 * that header text later decides which server script receives the data. A photo from the camera or
 * a gallery comes back through onActivityResult, is shown as a circular preview and is saved as a
 * 512-pixel-wide PNG in fileSaved for upload. registUser copies and validates the fields before
 * makeHttpRequest posts them, and a success code from the server ends the activity with RESULT_OK.
 */
package com.syrevan.PointFit;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageNewUserActivity extends AppCompatActivity {

    /**
     * Bound once in importarAssets; the other methods assume these are non-null, so importarAssets
     * must run right after setContentView.
     */
    private TextView textViewCurrentDate, textViewPhotoPath, textViewManageUser;
    private ImageView imageViewPhoto;
    private RadioGroup radioGroupGenre;
    private EditText editTextNumSocio, editTextNome, editTextDataInscricao,
            editTextEmail, editTextDataNascimento;
    private ProgressBar progressBar;

    //Atributos para guardar os dados
    private String nome, numSocio, dataNascimento, dataInscricao, email, sexo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_user);

        // Lock Orientation:
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // Screens whose size bucket is large or larger are fixed to landscape, turning with
            // the sensor; smaller screens are fixed to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must come before the update branch below, which writes into the views this call looks
        // up.
        importarAssets();

        //Check if the activity is used to record new user ot update user
        Bundle params = getIntent().getExtras();

        // Any mode other than "update" leaves the form empty for a new member and keeps the header
        // text from the layout.
        if(params.getString("OpenInMode").equalsIgnoreCase("update")){
            Bitmap photoUser = params.getParcelable("photoUser");

            if(photoUser == null) imageViewPhoto.setImageResource(R.drawable.userphoto);
            else imageViewPhoto.setImageBitmap(photoUser);

            editTextNumSocio.setText(params.getString("numSocio"));
            editTextNome.setText(params.getString("nome"));
            editTextDataInscricao.setText(params.getString("dataInscricao"));
            editTextEmail.setText(params.getString("email"));
            editTextDataNascimento.setText(params.getString("dataNascimento"));
            // Any value other than "M" selects the female button.
            if(params.getString("sexo").equalsIgnoreCase("M"))
                radioGroupGenre.check(R.id.radioButtonMale);
            else radioGroupGenre.check(R.id.radioButtonFemale);

            // Replacing the header text here sends makeHttpRequest to the update script, because
            // that method compares this text to label_regist_user.
            textViewManageUser.setText(R.string.VirtualGymManageNewUserActivity_1);
        }

        // The up arrow enabled here is handled by onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void importarAssets (){

        textViewManageUser = (TextView)findViewById(R.id.textViewManageUser);
        textViewCurrentDate = (TextView)findViewById(R.id.textViewCurrentDate);
        imageViewPhoto = (ImageView)findViewById(R.id.imageViewPhotoOfUser);
        radioGroupGenre = (RadioGroup)findViewById(R.id.radioGroupGenre);
        editTextNumSocio = (EditText)findViewById(R.id.editTextNumSocio);
        editTextNome = (EditText)findViewById(R.id.editTextNameUser);
        editTextEmail = (EditText)findViewById(R.id.editTextEmailUser);
        editTextDataNascimento = (EditText)findViewById(R.id.editTextBirthDate);
        editTextDataInscricao = (EditText)findViewById(R.id.editTextEntryDate);
        textViewPhotoPath = (TextView)findViewById(R.id.textViewPhotoPath);

        Date date = new Date();

        // Puts today's date, as day-month-four-digit-year, after the label string.
        textViewCurrentDate.setText(getString(R.string.VirtualGymManageNewUserActivity_2) +
                DateFormat.format("dd-MM-yyyy", date.getTime()));
        progressBar	= (ProgressBar) findViewById(R.id.progressBarRegistUser);
        // Hidden until makeHttpRequest starts a request; each response path hides it again.
        progressBar.setVisibility(ProgressBar.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        // Closes without calling setResult, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, closes the screen the same way and is reported
        // as handled.
        finish();
        return true;
    }

    /**
     * *****************************Save Bitmap
     *
     * @param bmp *************************
     */
    private File savebitmap(Bitmap bmp) {
        // Writes the bitmap to temp.png at the root of external storage, first deleting any
        // earlier copy so the file holds only the latest photo. It returns null if writing fails,
        // which makes makeHttpRequest send no image.
        String extStorageDirectory = Environment.getExternalStorageDirectory()
                .toString();
        OutputStream outStream = null;

        File file = new File(extStorageDirectory, "temp.png");
        if (file.exists()) {
            file.delete();
            file = new File(extStorageDirectory, "temp.png");
        }

        try {
            outStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves the preview, the path label and fileSaved unchanged.
        if (resultCode == RESULT_OK) {

            // Request code 1 is the camera capture from addNewPhototoUser, which asked the camera
            // to write temp.jpg at the root of external storage.
            if (requestCode == 1) {
                File f = new File(Environment.getExternalStorageDirectory()
                        .toString());
                // If temp.jpg is missing, f stays the directory itself and decoding it yields
                // null. The exception that the resize then raises is caught below, so nothing on
                // screen changes.
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    Bitmap bmp;
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            btmapOptions);

                    // The full-size bitmap feeds the round preview, while only the resized copy is
                    // saved for upload; a 4000x2000 photo is uploaded as 512x256.
                    Bitmap thumbnail = getResizedBitmap(bmp, 512);
                    imageViewPhoto.setImageBitmap(getRoundedShape(bmp));
                    // fileSaved is set by both the camera and the gallery paths, so the last
                    // image chosen is the one added to the request.
                    fileSaved = savebitmap(thumbnail);
                    // If savebitmap returned null this call throws and the catch below leaves the
                    // label unchanged, although the preview has already been replaced.
                    textViewPhotoPath.setText(fileSaved.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {

                // Request code 2 carries a content Uri, and its MediaStore DATA column gives the
                // file path that is decoded directly.
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage,
                        filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();
                Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                // An undecodable file returns here, before the preview, the path label or
                // fileSaved changes.
                if (thumbnail == null) return;
                Bitmap thumbnail1 = getRoundedShape(thumbnail);
                Log.w("path of image from gallery......******************.........",
                        picturePath + "");
                imageViewPhoto.setImageBitmap(thumbnail1);
                fileSaved = savebitmap(getResizedBitmap(thumbnail, 512));
                // The label shows the gallery file's path, not the temp.png that is uploaded;
                // onSuccess only checks whether this label is empty.
                textViewPhotoPath.setText(picturePath);
            }
        }
    }

    /**
     * Null until a photo is processed, and null again when saving one fails; read by
     * makeHttpRequest.
     */
    private File 	 fileSaved;

    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        // Scales the image into a bitmap 220 pixels wide and clips it to a circle; for positive
        // sizes the ratio is above zero, so the first branch runs. For example, a 1000x500 image
        // has ratio 2.0 and gives 220x110, with a circle of radius 55 centred at (109.5, 54.5).
        // Pixels outside the circle stay transparent, because a new ARGB_8888 bitmap starts fully
        // transparent.
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        float newWH = 220;

        Bitmap targetBitmap = null;
        float aspectRatio = (float) targetWidth / (float) targetHeight;
        if (aspectRatio > 0) {
            targetWidth = (int) newWH;
            targetHeight = (int) (targetWidth / aspectRatio);
        } else {
            targetHeight = (int) newWH;
            targetWidth = (int) (targetHeight * aspectRatio);
        }

        targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
        canvas.clipPath(path);

        Bitmap sourceBitmap = scaleBitmapImage;
        // The whole source is stretched into the target rectangle, and the clip set above limits
        // drawing to the circle.
        canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);
        return targetBitmap;
    }

    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        // Width becomes maxSize and height follows the ratio, truncated to an int: a 2000x1000
        // image with maxSize 512 has ratio 2.0 and becomes 512x256. Smaller images are scaled up
        // in the same way, with filtering on.
        int width = image.getWidth();
        int height = image.getHeight();
        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 0) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return  Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Copies the form into the string fields that makeHttpRequest sends, so requests must go
     * through here or they carry stale or null values. With no radio button checked, the gender
     * becomes "F".
     */
    public void registUser(View v){

        //get variables
        nome = editTextNome.getText().toString();
        numSocio = editTextNumSocio.getText().toString();
        dataNascimento = editTextDataNascimento.getText().toString();
        dataInscricao = editTextDataInscricao.getText().toString();
        email = editTextEmail.getText().toString();
        if(radioGroupGenre.getCheckedRadioButtonId() == R.id.radioButtonMale)
            sexo = "M";
        else sexo = "F";

        //validate input data
        Boolean enc = false;

        // Each check runs regardless of the others, so every empty required field shows its error
        // at once; email and birth date may be left empty.
        if(TextUtils.isEmpty(numSocio)){
            editTextNumSocio.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
            enc = true;
        }
        if(TextUtils.isEmpty(nome)){
            editTextNome.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
            enc = true;
        }
        if(TextUtils.isEmpty(dataInscricao)){
            editTextDataInscricao.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
            enc = true;
        }

        // Sends only when all three required fields are filled.
        if(!enc) makeHttpRequest();
    }

    public void makeHttpRequest(){

        RequestParams params = new RequestParams();

        try {
            // "tipo" is fixed to "user"; the other values come from the fields that registUser
            // just filled.
            params.put("tipo","user");
            params.put("num",numSocio);
            params.put("nome", nome);
            params.put("email", email);
            params.put("data_inscricao", dataInscricao);
            params.put("data_nascimento", dataNascimento);
            params.put("sexo", sexo);
            // Without a photo the remaining fields must still be sent
            if (fileSaved != null) params.put("image_source", fileSaved);
        } catch (FileNotFoundException e) {
            // Only the file put can throw this, and since it comes last the text fields are
            // already in params and are still sent.
            e.printStackTrace();
        }

        progressBar.setVisibility(ProgressBar.VISIBLE);

        String serverUrl = "";
        // The register script is chosen only while the header still shows label_regist_user;
        // update mode in onCreate replaces that text, so the header alone sets the target.
        if(textViewManageUser.getText().toString().equalsIgnoreCase(getResources().getString(R.string.label_regist_user)))
            serverUrl = Constants.BASE_URL+"aws_sdk/aws-php-sample/sample_upload_mobile.php";
        else serverUrl = Constants.BASE_URL+"aws_sdk/aws-php-sample/sample_update_user_mobile.php";

        // A new client is made per call, so a second tap while a request is pending sends another
        // request.
        AsyncHttpClient clientHttp = new AsyncHttpClient();

        clientHttp.post(serverUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // If the body cannot be decoded the response stays empty and the JSON parse below
                // throws, which is caught below.
                String response="";

                try {
                    response = new String(responseBody,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    //VERIFY IF THE USER WAS SUCCESSFULLY REGISTERED
                    boolean clientUpdated = false;
                    JSONObject data = new JSONObject(response);
                    // The progress bar is hidden once the body parses as JSON; if parsing
                    // fails it is hidden in the catch below.
                    progressBar.setVisibility(ProgressBar.GONE);

                    Log.i("",textViewPhotoPath.getText().toString());

                    // The "success" value arrives as a string and is parsed to an int. Codes 1, 2,
                    // 5 and 6 count as saved, codes 0, 3 and 4 only show a message, and any other
                    // value shows nothing and leaves the form open.
                    switch(Integer.parseInt(data.getString("success"))){

                        case 0: Toast.makeText(VirtualGymManageNewUserActivity.this, R.string.VirtualGymManageNewUserActivity_4, Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            clientUpdated = true;
                            Toast.makeText(VirtualGymManageNewUserActivity.this, String.format(getString(R.string.VirtualGymManageNewUserActivity_5), editTextNumSocio.getText().toString()), Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            clientUpdated = true;
                            // Picks one of two messages depending on whether a photo was picked in
                            // this session, judged only by the path label being empty.
                            if(textViewPhotoPath.getText().toString().length() == 0)
                                Toast.makeText(VirtualGymManageNewUserActivity.this, String.format(getString(R.string.VirtualGymManageNewUserActivity_6), editTextNumSocio.getText().toString()), Toast.LENGTH_LONG).show();
                            else Toast.makeText(VirtualGymManageNewUserActivity.this, String.format(getString(R.string.VirtualGymManageNewUserActivity_7), editTextNumSocio.getText().toString()), Toast.LENGTH_LONG).show();
                            break;
                        case 3: Toast.makeText(VirtualGymManageNewUserActivity.this, String.format(getString(R.string.VirtualGymManageNewUserActivity_8), editTextNumSocio.getText().toString()), Toast.LENGTH_LONG).show();
                            break;
                        case 4: Toast.makeText(VirtualGymManageNewUserActivity.this, R.string.VirtualGymManageNewUserActivity_9, Toast.LENGTH_LONG).show();
                            break;
                        case 5: clientUpdated = true;
                            Toast.makeText(VirtualGymManageNewUserActivity.this, String.format(getString(R.string.VirtualGymManageNewUserActivity_12), editTextNumSocio.getText().toString()), Toast.LENGTH_LONG).show();
                            break;
                        case 6: clientUpdated = true;
                            if(textViewPhotoPath.getText().toString().length() == 0)
                                Toast.makeText(VirtualGymManageNewUserActivity.this, String.format(getString(R.string.VirtualGymManageNewUserActivity_10), editTextNumSocio.getText().toString()), Toast.LENGTH_LONG).show();
                            else Toast.makeText(VirtualGymManageNewUserActivity.this, String.format(getString(R.string.VirtualGymManageNewUserActivity_11), editTextNumSocio.getText().toString()), Toast.LENGTH_LONG).show();
                            break;
                    }

                    // The caller receives RESULT_OK with resultFromManageUser set to 1; every
                    // other outcome keeps the form open for correction.
                    if(clientUpdated){
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("resultFromManageUser",1);
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(ProgressBar.GONE);
                    Toast.makeText(VirtualGymManageNewUserActivity.this, "Ocorreu um erro.\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("Post Response Error", "");
                // Network and HTTP error responses land here, and the form keeps its contents so
                // the user can retry.
                progressBar.setVisibility(ProgressBar.GONE);
                Toast.makeText(VirtualGymManageNewUserActivity.this, "Ocorreu um erro.\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void addNewPhototoUser(View v){

        // Asks the camera to write the full-size photo to temp.jpg at the root of external
        // storage; onActivityResult looks it up by that name under request code 1.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(intent, 1);
    }
}
