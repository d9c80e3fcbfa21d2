package com.velvonia.app.phrasebooklib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.velvonia.app.phrasebooklib.data.PhraseBookDbHelper;

/**
 * Launcher: copies the phrase book database out of the assets off the UI thread, then opens
 * MainActivity with the target language, or tells the user that the data could not be prepared.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 0) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("language", MainActivity.gTargetLang);
                    startActivity(intent);
                } else {
                    Toast.makeText(SplashActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
                }
                finish();
                return true;
            }
        });

        // checkDatabase copies into the folder where PhraseBookDbHelper opens the file.
        final String dbPath = getDatabasePath(PhraseBookDbHelper.DB_NAME + PhraseBookDbHelper.DB_EXT).getParent() + "/";
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhraseBookDbHelper.checkDatabase(SplashActivity.this, dbPath, handler, false);
            }
        }).start();
    }
}
