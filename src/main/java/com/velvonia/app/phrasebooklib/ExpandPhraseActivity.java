/*
 * Shows the "text" extra in a scrollable text view and closes when the close button is tapped.
 */
package com.velvonia.app.phrasebooklib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

public class ExpandPhraseActivity extends AppCompatActivity {

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expand_phrase);

        String str = getIntent().getStringExtra("text");

        // A missing extra closes the activity. finish() only schedules this, so the views below
        // are still set up.
        if( str == null ){
            finish();
        }

        TextView text = (TextView) findViewById(R.id.expand_text);
        // Lets long text scroll inside the TextView itself.
        text.setMovementMethod(ScrollingMovementMethod.getInstance());
        text.setText(str);

        findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
    }
}
