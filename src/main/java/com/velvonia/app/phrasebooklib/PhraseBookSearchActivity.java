/*
 * Runs a phrase search screen: a search field sits above a PhraseDetailFragment, and the fragment
 * gets this activity's intent extras as its arguments. Submitting the field hides the soft
 * keyboard and passes any non-empty text to the fragment's search method. Submitting works by the
 * keyboard's search action or by releasing Enter. Resume, pause and destroy are forwarded to the
 * AdContainer in the layout. Up and Back both close the screen with a left slide.
 */
package com.velvonia.app.phrasebooklib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonia.app.phrasebooklib.util.AdContainer;

public class PhraseBookSearchActivity extends AppCompatActivity {

    private EditText mEditText;

    private TextView mEditClear;
    private AdContainer mAdContainer;
    /**
     * Created near the end of onCreate, after the listeners are attached; the search callbacks
     * read it only when input arrives, which is after onCreate has returned.
     */
    PhraseDetailFragment mDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);



        // With no extras there is nothing to hand the fragment, so the screen closes before any
        // view is looked up. A finish() inside onCreate goes straight to onDestroy with
        // mAdContainer still null, which is why the lifecycle methods check it.
        Intent intent = getIntent();
        if (intent == null) {
            finish(); return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish(); return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mAdContainer = (AdContainer) findViewById(R.id.ad_container);

        mEditClear = (TextView) findViewById(R.id.btn_clear);
        mEditText = (EditText) findViewById(R.id.edit_search);

        // 확인버튼 클릭리스너
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the search action is handled; any other action id returns false so the
                // editor's default handling still runs. The action is consumed even when the text
                // is empty, in which case no search is made.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                        String keyword = mEditText.getText().toString();
                        if (!TextUtils.isEmpty(keyword)) {
                            mDetailFragment.search(keyword);
                        }
                        result = true;
                        break;
                }
                return result;
            }
        });

        // Enter 키 눌렸을 때
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
                // Reacting on key release only means one Enter press searches once; the down event
                // returns false and passes on. The keyboard is hidden through the decor view's
                // window token, which is the window the field lives in.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                        if (mDetailFragment != null) {
                            String keyword = mEditText.getText().toString();
                            if (!TextUtils.isEmpty(keyword)) {
                                mDetailFragment.search(keyword);
                            }
                        }
                        result = true;
                    }
                }
                return result;
            }
        });

        // 텍스트 변경 리스너
        mEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {

            }
        });

        // 포커스 변경 리스너
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean isFocused) {

            }
        });

        mEditClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only empties the field; no search call follows, so whatever the fragment shows
                // stays until the next search.
                mEditText.setText("");
            }
        });

        FragmentManager fm = getSupportFragmentManager();

        mDetailFragment = new PhraseDetailFragment();

        // The whole extras bundle becomes the fragment's arguments, so the keys the caller put in
        // the intent are the ones the fragment reads.
        mDetailFragment.setArguments(extras);

        // replace removes any fragment already in R.id.container, including one restored after
        // recreation, so the instance held in mDetailFragment is the one searches reach.
        // commitAllowingStateLoss does not throw if state was already saved, at the risk of this
        // transaction being lost.
        fm.beginTransaction()
        .replace(R.id.container, mDetailFragment)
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

        // No menu items are inflated; this callback only turns on the Up arrow with a custom back
        // icon, and returning true lets the menu be shown.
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
            // The Up arrow closes this screen with the same slide as Back rather than navigating
            // to a parent activity.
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
        // overridePendingTransition right after finish makes the slide replace the default exit
        // animation.
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }
}
