/*
 * Uploads one message attachment to the server in the background and reports the outcome in a
 * notification. Each intent carries a message id, a media type, a local file path and a
 * nextRequest value. The first two go into the query string, and the file and nextRequest go into
 * a multipart body. During the upload the service runs in the foreground with a progress
 * notification. That notification is then replaced by a normal one with the same id, whose text
 * holds the result and whose tap opens the login activity with the message id.
 */
package com.syrevan.PointFit.library;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymLoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploudMessageMediaToServer extends IntentService {

    /**
     * The foreground notification and the result notification share this id, so the result
     * replaces the progress notification instead of adding a second one.
     */
    private static int UPLOUD_NOTIFICATION_ID = 100000;

    File file;


    public UploudMessageMediaToServer() {
        super("UploudMessageMediaToServer");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        //variaveis iniciais
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "Carregamento de Ficheiros";
        // Channels exist only from Android O. On those versions, notifications built with
        // CHANNEL_ID need this channel, which is created with low importance and no lights,
        // vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Carregamento de ficheiros";
            String Description = "Carregamento de ficheiros";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name,importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(null);
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);

        }

        Bitmap icon1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_gym);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
        mBuilder.setVibrate(null);
        mBuilder.setLargeIcon(icon1);
        mBuilder.setContentTitle("Anexo");
        mBuilder.setContentText("O anexo começou a ser carregado");
        // Going foreground before the network call keeps the service running while the upload
        // takes time.
        startForeground(UPLOUD_NOTIFICATION_ID, mBuilder.build());


        // Default result text, kept when the intent has no extras or when JSON parsing fails.
        String resposta = "O anexo não foi carregado";
        // Ler os dados do anexo a carregar
        Bundle b = intent.getExtras();
        // Without extras nothing is uploaded and no tap action is set; the notification just shows
        // the default text.
        if (b != null) {
            String fk_idFuncionarioMensagens  = b.getString("fk_idFuncionarioMensagens");
            String mediaType = b.getString("mediaType");
            String uri = b.getString("uri");
            String nextRequest = b.getString("nextRequest");

            StringBuilder url = new StringBuilder(Constants.BASE_URL + "aws_sdk/aws-php-sample/addImageToNotification.php");
            url.append("?fk_id_funcionarios_mensagens=").append(fk_idFuncionarioMensagens);
            url.append("&mediaType=").append(mediaType);

            //Declaração de variaves a passar por http
            String charset = "UTF-8";
            file = new File(uri);
            // permitir operações de rede nesta thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            MultipartUtility multipart = null;
            try {
                multipart = new MultipartUtility(url.toString(), charset);

                multipart.addFilePart("anexo", file);
                multipart.addFormField("nextRequest", nextRequest);

                List<String> response = multipart.finish();

                String responseString = "";
                // Joins the returned lines with a space after each. For example, ["{",
                // "\"successAddImageToNotification\":1}"] becomes "{
                // \"successAddImageToNotification\":1} ", which still parses as one JSON object.
                for (String line : response)responseString += line + " ";

                JSONObject respostaJson = new JSONObject(responseString);
                int res = respostaJson.getInt("successAddImageToNotification");
                // Any non-zero value counts as success; a missing key throws JSONException and
                // leaves the default text.
                if (res == 0){
                    resposta = "O anexo não foi carregado!";
                } else {
                    resposta = "O anexo foi carregado!";
                }
            } catch (IOException e) {
                resposta = "O anexo não foi carregado, porque o ficheiro não existe!";
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //intent criada de modo a que quando o utilizador clicar na notificação fique redirecionado para o local indicado
            Intent pendingIntent;
            pendingIntent = new Intent(this, VirtualGymLoginActivity.class);
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent.putExtra("carregamento_anexo", "1");
            pendingIntent.putExtra("fk_idFuncionarioMensagens", fk_idFuncionarioMensagens);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the new
            // extras, carrying this message id, are the ones delivered.
            PendingIntent contentIntentAbrir = PendingIntent.getActivity(this, 0, pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            //adicionar intent à notificação
            mBuilder.setContentIntent(contentIntentAbrir);
        }

        mBuilder.setContentText(resposta);

        if (mNotificationManager != null) {
            // stopForeground(true) removes the progress notification and ends the foreground
            // state. The notify with the same id then posts the result as an ordinary notification
            // that stays after the service stops.
            stopForeground(true);
            mNotificationManager.notify(UPLOUD_NOTIFICATION_ID, mBuilder.build());
        }
    }
}
