package com.velvonia.app.phrasebooklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Preference key stored once the user has opened the drawer by hand, which stops it opening on
     * its own at later launches.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private Context mContext;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private MenuFragmentCallback mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    /**
     * Saved and restored across recreation but never read to pick an item.
     */
    private int mCurrentSelectedPosition = 1;

    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    public MenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        readPreferenceData();

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // Marks a restored instance so setUp does not auto-open the drawer again after
            // rotation.
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        view.findViewById(R.id.menu_home).setOnClickListener(this);
        view.findViewById(R.id.menu_favorite).setOnClickListener(this);
        view.findViewById(R.id.menu_anygram).setOnClickListener(this);
        view.findViewById(R.id.menu_audio).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null)
            mCallbacks.onMenuFragmentItemSelected(v);
    }

    /**
     * False until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return (mDrawerLayout != null) && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must be called after onAttach, because it casts mContext to MainActivity and the toggle
        // needs that host.
        mFragmentContainerView = ((MainActivity) mContext).findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                (MainActivity) mContext,                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // The drawer can fire after this fragment is detached; the host casts below would
                // then act on a stale state.
                if (!isAdded()) {
                    return;
                }

                ((MainActivity) mContext).supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    // Saved at once with commit, so the flag persists even if the process dies
                    // soon after.
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                ((MainActivity) mContext).supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Highlights the child of root_list whose view id equals id and clears all others; this relies
     * on menu item view ids matching the navigation ids.
     */
    public void setMenuSelected(int id) {
        View view = getView();
        if (view != null) {
            ViewGroup layout = (ViewGroup) view.findViewById(R.id.root_list);
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                View menuItem = layout.getChildAt(i);
                if (menuItem != null) {
                    if (id == menuItem.getId()) {
                        menuItem.setSelected(true);
                    } else {
                        menuItem.setSelected(false);
                    }
                }
            }
        }
    }

    private void readPreferenceData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must implement MenuFragmentCallback; otherwise attaching fails straight away
        // with a clear message.
        try {
            mCallbacks = (MenuFragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MenuFragmentCallback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detach do not call into a gone activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires setUp to have run; otherwise mDrawerToggle is null here and below.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home/up tap that opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) mContext).getSupportActionBar();
    }

    /**
     * Callbacks interface that activities using this fragment must implement to receive event notifications.
     */
    public interface MenuFragmentCallback {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onMenuFragmentItemSelected(View v);
    }

}
