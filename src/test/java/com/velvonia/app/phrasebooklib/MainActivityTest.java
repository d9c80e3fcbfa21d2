/*
 * Robolectric tests of MainActivity. Launching copies the database and passes on the target
 * language. The drawer opens by itself until the user has opened it once. Back first closes the
 * drawer and then needs two presses within two seconds to exit. The store page screen hides the ad
 * bar, and rotation keeps the chosen screen.
 */
package com.velvonia.app.phrasebooklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the README's start command: it prints the Home rows that the copied data gives. */
    @Test
    public void launcherCopiesDataAndOpensHomeWithTargetLanguage() throws Exception {
        MainActivity main = App.start();

        assertEquals("ko", main.getIntent().getStringExtra("language"));
        assertEquals("ko", MainActivity.gTargetLang);
        assertTrue(main.getDatabasePath("phrasebook.db").exists());
        // Right after the first launch the drawer is open with no user action.
        assertTrue(drawer(main).isDrawerOpen(GravityCompat.START));
        ListView home = App.list(main);
        for (int i = 0; i < home.getCount(); i++) {
            // The printed lines are only output; the test asserts just the row count.
            System.out.println("Home: " + App.text(App.row(home, i), R.id.title) + "  " + App.text(App.row(home, i), R.id.sub_title));
        }
        assertEquals(3, home.getCount());
    }

    @Test
    public void drawerStopsOpeningByItselfOnceTheUserOpenedIt() throws Exception {
        MainActivity main = App.start();
        DrawerLayout drawer = drawer(main);
        // The drawer is laid out before openDrawer so that opening acts on a measured view. The
        // next launch is then expected to start with the drawer closed.
        drawer.closeDrawer(GravityCompat.START, false);
        App.layout(drawer);
        drawer.openDrawer(GravityCompat.START, false);

        assertFalse(drawer(App.start()).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void backClosesTheDrawerThenLeavesOnlyOnASecondPressWithinTwoSeconds() throws Exception {
        MainActivity main = App.start();

        main.onBackPressed();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Thirty frames of 20 ms, each idled and drawn, give the close animation about 600 ms to
        // finish before the drawer state is checked.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        assertEquals(0, ShadowToast.shownToastCount());

        main.onBackPressed();
        assertEquals(main.getString(R.string.press_back_for_exit), ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s puts the third press outside the two-second window, so it only shows the
        // toast again. The fourth press, made right after it, finishes the activity.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static DrawerLayout drawer(MainActivity main) {
        return (DrawerLayout) main.findViewById(R.id.drawer_layout);
    }

    @Test
    public void anyGramPageHidesTheAdBarAndAsksForItsStorePage() throws Exception {
        MainActivity main = App.start();
        App.menu(main, R.id.menu_anygram);

        assertEquals("AnyGram", main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.ad_container).getVisibility());
        main.findViewById(R.id.btn_anygram).performClick();
        // The click's intent is recorded rather than launched, so its action and data can be
        // compared.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velvonia.app.anygram", store.getDataString());

        App.menu(main, R.id.menu_home);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_container).getVisibility());
    }

    @Test
    public void rotatingKeepsTheOpenScreenItsDrawerItemAndItsHiddenAdBar() throws Exception {
        ActivityController<MainActivity> controller = App.launch();
        App.menu(controller.get(), R.id.menu_anygram);
        // recreate destroys the activity and rebuilds it from saved state. Idling lets the
        // restored fragment transaction run before anything is checked.
        MainActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AnyGramFragment);
        assertTrue(main.findViewById(R.id.menu_anygram).isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.ad_container).getVisibility());
    }
}
