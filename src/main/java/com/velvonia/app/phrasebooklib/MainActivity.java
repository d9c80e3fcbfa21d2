/*
 * Hosts the phrasebook screens in a navigation drawer and swaps the fragment shown in the content
 * container when a drawer item is picked. The target language comes from the launching intent's
 * "language" extra and the native language from the device locale; both sit in static fields that
 * the phrasebook screens read, and PhraseBookFragment may overwrite the native one. changeFragment
 * records the current drawer item id, which drives the ad bar, the options menu and the saved
 * state. Back first closes an open drawer, then needs a second press within two seconds to exit.
 */
package com.velvonia.app.phrasebooklib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velvonia.app.phrasebooklib.util.AdContainer;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements MenuFragment.MenuFragmentCallback {

    public MenuFragment mMenuFragment;

    private Fragment mCurrentFragment;
    private AdContainer mAdContainer;
    /**
     * Current drawer item; saved under "currentNaviItemId" and read by onCreateOptionsMenu to
     * decide whether the phrasebook menu is inflated.
     */
    private int mCurrentNaviItemId = R.id.menu_home;
    private int mPreviousNaviItemId = mCurrentNaviItemId;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final long BACK_PRESS_CHECK_TIME = 2000;
    private long mBackPressedTime = 0;

    /**
     * Defaults only; onCreate replaces both, and the fragments and search screen read them
     * directly.
     */
    public static String gNativeLang = "en";
    public static String gTargetLang = "ko";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // getStringExtra yields null when the launching intent carries no "language" extra.
        gTargetLang = getIntent().getStringExtra("language");
        // Two-letter ISO code such as "en"; PhraseBookFragment falls back to "en" when the
        // database has no phrasebook for it.
        gNativeLang = Locale.getDefault().getLanguage();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        /*********** Navigation Menu, Drawer ****************/
        mMenuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.main_menu_fragment);

        // Set up the drawer.
        mMenuFragment.setUp(R.id.main_menu_fragment, (DrawerLayout) findViewById(R.id.drawer_layout));

        // ad container.
        mAdContainer = (AdContainer) findViewById(R.id.ad_container);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // Home is shown on first launch; changeFragment also marks the matching drawer item as
        // selected. A recreated activity keeps the screen that the fragment manager restored, and
        // only the drawer item and the ad bar that changeFragment set for it are set again.
        if (savedInstanceState == null) {
            changeFragment(R.id.menu_home);
        } else {
            mCurrentNaviItemId = savedInstanceState.getInt("currentNaviItemId");
            mMenuFragment.setMenuSelected(mCurrentNaviItemId);
            mAdContainer.setVisibility(mCurrentNaviItemId == R.id.menu_anygram ? View.GONE : View.VISIBLE);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity highlights the same drawer item and sets
        // the ad bar to match.
        outState.putInt("currentNaviItemId", mCurrentNaviItemId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad view along with the activity.
        if (mAdContainer != null)
            mAdContainer.destroy();

        if (mCurrentFragment != null) {
            mCurrentFragment = null;
        }
        if (mMenuFragment != null) {
            mMenuFragment = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdContainer != null)
            mAdContainer.handleResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdContainer != null)
            mAdContainer.handlePause();
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press, so exiting always needs the drawer closed first.
        if (mMenuFragment.isDrawerOpen()) {
            mMenuFragment.closeDrawer();
        } else {
            // Example: a press at t=10000 shows the toast and records 10000; a press at 11500
            // (1500 < 2000) exits, one at 12500 shows the toast again and restarts the window.
            // Because mBackPressedTime starts at 0, the first press always shows the toast.
            if (System.currentTimeMillis() - mBackPressedTime < BACK_PRESS_CHECK_TIME) {
                super.onBackPressed();

            } else {
                Toast.makeText(this, R.string.press_back_for_exit, Toast.LENGTH_LONG).show();
                mBackPressedTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        // Only the home screen gets the phrasebook menu; MenuFragment calls
        // supportInvalidateOptionsMenu when the drawer opens or closes, which rebuilds this menu.
        if (mCurrentNaviItemId == R.id.menu_home) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getMenuInflater().inflate(R.menu.phrase_book, menu);
        }
        // Set on every screen, unlike the home-only settings above.
        actionBar.setHomeAsUpIndicator(R.drawable.selector_btn_home);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        final int id = item.getItemId();
        // Search opens PhraseBookSearchActivity with isSearch true, isFavorite false and both
        // language codes, sliding in from the right.
        if (id == R.id.action_search) {
            Intent intent = new Intent(this, PhraseBookSearchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFavorite", false);
            bundle.putBoolean("isSearch", true);
            bundle.putString("languageCd", gNativeLang);
            bundle.putString("targetLanguageCd", gTargetLang);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        } else {
            // Other items, including the home button, go to the default handling so MenuFragment's
            // drawer toggle can consume them.
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    public void onMenuFragmentItemSelected(View view) {
        // MenuFragment passes the clicked view, whose id is the drawer item id compared in
        // changeFragment.
        changeFragment(view.getId());
    }

    /**
     * Maps a drawer item id to a new fragment: favorite, anygram and audio have their own screens,
     * and any other id, menu_home included, shows PhraseBookFragment.
     */
    public void changeFragment(int id) {
        // change Fragment.
        mPreviousNaviItemId = mCurrentNaviItemId;
        mCurrentNaviItemId = id;
        // Null until onCreate has found the menu fragment.
        if (mMenuFragment != null)
            mMenuFragment.setMenuSelected(mCurrentNaviItemId);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any open keyboard so it does not stay over the new screen.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        Fragment frag = null;
        Bundle frgBundle = null;
        // Shown by default on each switch; only the anygram branch hides it again.
        mAdContainer.setVisibility(View.VISIBLE);

        if (id == R.id.menu_favorite) {
            frag = new PhraseDetailFragment();
            frgBundle = new Bundle();
            // Favorites reuse PhraseDetailFragment, told by isFavorite true to list saved phrases
            // for the current language pair.
            frgBundle.putBoolean("isFavorite", true);
            frgBundle.putString("languageCd", gNativeLang);
            frgBundle.putString("targetLanguageCd", gTargetLang);
        } else if (id == R.id.menu_anygram) {
            frag = new AnyGramFragment();
            mAdContainer.setVisibility(View.GONE);
        } else if (id == R.id.menu_audio) {
            frag = new AudioModeFragment();
        } else { // default
            frag = new PhraseBookFragment();
        }

        if (frag != null) {
            fragmentTransaction(frag, frgBundle);
        }
    }

    /**
     * Merges the given bundle into the fragment's arguments, then replaces whatever is in
     * R.id.container. commitAllowingStateLoss lets the swap run even after state has been saved,
     * though such a change may not be restored.
     */
    private void fragmentTransaction(Fragment frag, Bundle bundle) {
        FragmentManager manager = getSupportFragmentManager();
        if (frag != null) {
            mCurrentFragment = frag;
            if (bundle != null) {
                // Fragments created in changeFragment start without arguments, so the setArguments
                // branch is the usual one.
                if (frag.getArguments() != null) {
                    frag.getArguments().putAll(bundle);
                } else {
                    frag.setArguments(bundle);
                }
            }
            manager.beginTransaction().replace(R.id.container, frag).commitAllowingStateLoss();
        }
    }
}
