/*
 * Adds two UI helpers to the asiapay utilities: opening a file in the package installer, and
 * showing a confirm dialog with an optional cancel button.
 */
package com.velbeza.unitykpay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class Util extends com.velbeza.asiapay.Util {

    public static void installApp(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed when the context is not an activity, since starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-archive type routes the file URI to the installer, as DownloadHelperTest
        // checks.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void alertDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(helpGetResourceString(context, R.string.confirm, "confirm"), okListener);
        // With no cancel listener, the dialog has only the confirm button.
        if (cancelListener != null)
            dialog.setNegativeButton(helpGetResourceString(context, R.string.cancel, "cancel"), cancelListener);
        dialog.show();
    }
}
