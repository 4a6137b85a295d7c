/*
 * Shows a blocking update prompt whose single button opens the app's store listing for the current
 * package. It tries the store app URI first and falls back to the web page if launching that
 * throws.
 */
package com.syrevan.PointFit.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syrevan.PointFit.R;

public class UpdateUtilities {
    Context context;

    public UpdateUtilities(Context context) {
        this.context = context;
    }

    /**
     * The dialog cannot be cancelled and has only a positive button, so back presses and outside
     * taps do not close it; the only way out is going to the store.
     */
    public void showUpdateMessage () {
        AlertDialog.Builder builder = new  AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.warning));
        builder.setMessage(R.string.UpdateUtilities_1);
        builder.setPositiveButton(R.string.UpdateUtilities_2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openStore();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    public void openStore () {
        try {
            //if the store app is not available on the device an exception will be caught
            String url = "market://details?id=" + context.getPackageName();
            Intent storeintent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            // NEW_TASK lets startActivity work when the context is not an Activity, such as an
            // application context.
            storeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(storeintent);

        } catch ( Exception e) {
            String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            Intent storeintent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            storeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(storeintent);
        }
    }
}
