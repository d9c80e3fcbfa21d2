/*
 * Static helpers that check whether a package is installed and offer to install a speech engine
 * from the store.
 */
package com.velvonia.app.phrasebooklib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import com.velvonia.app.phrasebooklib.R;

public class Common {

    /**
     * Looks the package up with flags 0. Only a NameNotFoundException makes this return false; any
     * other exception propagates to the caller.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the user to install Google's speech engine; yes opens its store page, no closes the
     * dialog and leaves the engine in hand as it is.
     */
    public static void confirmTextSpeechDialog(final Activity activity, TextToSpeech textToSpeech) {
        // The dialog is shown at once and owned by activity. The yes handler starts the store
        // activity from it, so that activity must still be alive when the user taps.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.tts_install_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
