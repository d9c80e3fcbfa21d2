/*
 * Shows a PhraseDetailFragment built from the launching intent's extras, under a toolbar installed
 * as the action bar. Resume, pause and destroy are forwarded to the AdContainer found in the
 * layout, and both Up and Back finish the activity with a left slide.
 */
package com.velvonia.app.phrasebooklib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velvonia.app.phrasebooklib.util.AdContainer;

public class PhraseDetailActivity extends AppCompatActivity {

    /**
     * Null when onCreate returns early for missing extras, which is why each lifecycle method
     * checks it before use.
     */
    public AdContainer mAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phrase_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // No extras means no fragment arguments, so the activity finishes; finish() here leads
        // directly to onDestroy.
        Intent intent = getIntent();
        if (intent == null) {
            finish(); return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish(); return;
        }

        mAdContainer = (AdContainer) findViewById(R.id.ad_container);

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = new PhraseDetailFragment();

        fragment.setArguments(extras);


        // replace swaps out any fragment restored into R.id.container on recreation, and
        // commitAllowingStateLoss avoids an exception if state was already saved.
        fm.beginTransaction()
        .replace(R.id.container, fragment)
        .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mAdContainer != null) {
            mAdContainer.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdContainer != null) {
            mAdContainer.handleResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mAdContainer != null) {
            mAdContainer.handlePause();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_nor);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                backKeyPress();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        backKeyPress();
        super.onBackPressed();
    }

    private void backKeyPress() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }
}
