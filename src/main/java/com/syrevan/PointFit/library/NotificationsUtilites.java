/*
 * Shows a dialog of contact actions for one member and runs the one the user picks: open the
 * notification screen, send or copy an email, or call or copy a phone number.
 * chooseNotificationToSend counts and fills the options, then maps the picked label back to its
 * action by text. Calls go through startWithCallPermission. When CALL_PHONE is not granted, it
 * keeps the intent in a static field until the hosting activity forwards its permission result to
 * onRequestPermissionsResult.
 */
package com.syrevan.PointFit.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymNotificationSendNew;

public class NotificationsUtilites {

    public static void chooseNotificationToSend(final Context context, final String email, final String tel, String hasApp,final int numSocio) {

        // This first pass only sizes the array: 1 for the app option and 2 each for email and
        // phone. For example, hasApp "1" with an email and an empty phone gives n = 3. hasApp,
        // email and tel must be non-null, or equals throws a NullPointerException.
        int n = 0;
        if(hasApp.equals("1"))
            n ++;
        if(!email.equals(""))
            n+=2;

        if(!tel.equals(""))
            n+=2;

        final CharSequence options[] = new CharSequence[n];
        String notificationString = context.getString(R.string.NotificationsUtilites_1);
        // All five labels are built even when a contact is empty, so the click handler always has
        // a label to compare against.
        String sendEmailString = String.format(context.getString(R.string.NotificationsUtilites_2),email);
        String copyEmailString = String.format(context.getString(R.string.NotificationsUtilites_3),email);

        String callString = String.format(context.getString(R.string.NotificationsUtilites_4),tel);
        String copyNumberString = String.format(context.getString(R.string.NotificationsUtilites_5),tel);


        // n is reset to 0, and this second pass fills the slots in the same order the first pass
        // counted them.
        n = 0;
        if(hasApp.equals("1"))
        {
            options[n] = notificationString;
            n++;
        }

        if(!email.equals("")) {
            options[n] = sendEmailString;
            n++;
            options[n] = copyEmailString;
            n++;
        }

        if(!tel.equals("")) {
            options[n] = callString;
            n++;
            options[n] = copyNumberString;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle("Tipo de notificação");
        final CharSequence finalsendEmailString = sendEmailString;
        final CharSequence finalcopyEmailString = copyEmailString;
        final CharSequence finalCallString = callString;
        final CharSequence finalNotificationString = notificationString;
        final CharSequence finalcopyNumberString = copyNumberString;
        // The picked item is matched by its text, not by its index. If two labels render the same
        // text, the first matching branch runs.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(options[item].equals(finalNotificationString)) {
                    // Stores the request type and a one-element JSON array of the member number
                    // (numSocio 42 gives "[42]") in a private preferences file, then starts
                    // VirtualGymNotificationSendNew.
                    SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                    prefs.edit().putString("TypeOfRequest", "CLIENT").apply();
                    String jsonText = "["+numSocio+"]";
                    prefs.edit().putString("arrayOfClientOrEmployee", jsonText).apply();
                    Intent secondActivity =  new Intent(context,VirtualGymNotificationSendNew.class);
                    context.startActivity(secondActivity);
                }
                 else if (options[item].equals(finalsendEmailString)) {
                    try {

                        // Builds a mailto URI for the address and lets the user pick an app
                        // through the chooser. Any exception shows the error toast instead.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", email, null));
                        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    } catch (Exception e) {
                        Toast.makeText(context,R.string.NotificationsUtilites_6,Toast.LENGTH_LONG).show();
                    }
                } else if (options[item].equals(finalCallString)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                        // The cast needs the context to be an Activity. If it is not, the
                        // ClassCastException is caught here and the error toast is shown.
                        startWithCallPermission((Activity) context, intent);
                    } catch (Exception e) {
                        Toast.makeText(context,R.string.NotificationsUtilites_7,Toast.LENGTH_LONG).show();
                    }
                } else if (options[item].equals(finalcopyEmailString)) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the bare address with an empty label and echoes it in a short toast.
                    ClipData clip = ClipData.newPlainText("", email);
                    assert clipboard != null;
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context,email,Toast.LENGTH_SHORT).show();
                } else if (options[item].equals(finalcopyNumberString)) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", tel);
                    assert clipboard != null;
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context,tel,Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    /**
     * Request code that links the permission result back to this helper. The activity must pass it
     * through unchanged.
     */
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 301;
    // Chamada ou SMS à espera da permissão CALL_PHONE
    private static Intent waitingForPermission;

    /**
     * Starts the intent when CALL_PHONE is granted; otherwise asks for it and keeps the intent,
     * which the activity's onRequestPermissionsResult starts through onRequestPermissionsResult here.
     */
    public static void startWithCallPermission(Activity activity, Intent intent) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(intent);
        } else {
            // Only one pending intent is kept, so a second request made before the result arrives
            // replaces the first.
            waitingForPermission = intent;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // Starts the saved intent only when the code matches, the first result is a grant and an
        // intent is waiting. The intent is then cleared so a later grant does not repeat it. On
        // denial the intent stays stored until it is replaced.
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && waitingForPermission != null) {
            activity.startActivity(waitingForPermission);
            waitingForPermission = null;
        }
    }
}
