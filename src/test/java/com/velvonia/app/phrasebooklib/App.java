/*
 * Test helpers that drive the app under Robolectric. launch starts SplashActivity, polls until its
 * background copy finishes, then builds MainActivity from the intent that Splash started and waits
 * for its list to fill. The other helpers open screens, lay lists out so that rows exist as child
 * views, click inside rows, register the speech engine package and fire its init callback. Most
 * helpers idle the main looper after acting, because posted messages and handler callbacks run
 * only when it is idled.
 */
package com.velvonia.app.phrasebooklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.phrasebooklib.data.PhraseBookDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.Callable;

/** Starts the app the way the launcher does, walks its screens and waits for its worker threads. */
final class App {

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so that messages posted by
     * worker threads are delivered, then checks the condition, and fails once the deadline has
     * passed. A condition that turns true after about 40 ms passes around the fifth round.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Launches SplashActivity, lets the copy finish and follows its intent into MainActivity. */
    static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> splash.get().isFinishing());
        // The intent that SplashActivity started carries the language extra, so MainActivity is
        // built from it rather than from a bare intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
        waitFor(() -> list(main.get()).getCount() > 0);
        return main;
    }

    static MainActivity start() throws Exception {
        return launch().get();
    }

    static Intent next(Class<?> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Picks a drawer item as the user does. */
    static void menu(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the phrase list of a sub category from Home. */
    static PhraseDetailActivity openPhraseList(MainActivity main, int group, int child) throws Exception {
        ExpandableListView home = (ExpandableListView) list(main);
        home.expandGroup(group);
        // performItemClick takes a flat position, so the packed group/child pair is converted
        // after expanding. For example, child 1 of group 0 is flat position 2.
        int flat = home.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        home.performItemClick(row(home, flat), flat, 0);
        PhraseDetailActivity detail = Robolectric.buildActivity(PhraseDetailActivity.class, next(PhraseDetailActivity.class)).setup().get();
        waitFor(() -> list(detail).getCount() > 0);
        return detail;
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.phrase_list);
    }

    /** Lays the view out on a phone-sized screen. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Lays out the list so that the row at position is a child view. */
    static View row(ListView list, int position) {
        layout(list);
        // getChildAt counts from the first visible row, so the adapter position is offset. A row
        // outside the laid-out screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void click(ListView list, int position, int id) {
        row(list, position).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void installTtsEngine() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.tts";
        // With the package registered, getPackageInfo for this name succeeds instead of throwing
        // NameNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The engine reports that it is ready, as a device's does after binding. */
    static void initTts() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PhraseBookDbHelper db() {
        PhraseBookDbHelper db = new PhraseBookDbHelper(RuntimeEnvironment.getApplication());
        db.openDatabase();
        return db;
    }
}
