/*
 * Tests PhraseBookDbHelper against a Robolectric application context. checkDatabase copies the
 * bundled database into a folder and reports the outcome to a main-looper Handler; opened copies
 * are used for favourite ordering and phrase search. The handler stores each message's what code
 * in messages, so tests compare the exact sequence of reported results. After every call, check
 * idles the main looper, which delivers the posted messages before any assertion reads them.
 */
package com.velvonia.app.phrasebooklib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhraseBookDbHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            messages.add(message.what);
        }
    };
    /**
     * This is the folder holding phrasebook.db, with a trailing slash so that dbPath +
     * "phrasebook.db" names the file itself.
     */
    private final String dbPath = context.getDatabasePath("phrasebook.db").getParent() + "/";

    private void check(String path, boolean force) {
        PhraseBookDbHelper.checkDatabase(context, path, handler, force);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs an unforced check before opening so a copy exists, without replacing one already made
     * in the same test.
     */
    private PhraseBookDbHelper open() {
        check(dbPath, false);
        PhraseBookDbHelper db = new PhraseBookDbHelper(context);
        db.openDatabase();
        return db;
    }

    private static List<Integer> codes(List<PhraseBook> phrases) {
        List<Integer> codes = new ArrayList<>();
        for (PhraseBook phrase : phrases) codes.add(phrase.phraseBookCd);
        return codes;
    }

    @Test
    public void checkDatabaseKeepsAnExistingCopyUnlessForced() throws Exception {
        File file = new File(dbPath + "phrasebook.db");
        check(dbPath, false);
        // Records the fresh copy's size, which later shows that the forced check restored the
        // bundled database.
        long assetSize = file.length();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("old".getBytes());
        }

        // Without force, the 3-byte "old" file survives; with force, it is overwritten. All three
        // checks still report 0.
        check(dbPath, false);
        assertEquals(3, file.length());
        check(dbPath, true);
        assertEquals(assetSize, file.length());
        assertEquals(Arrays.asList(0, 0, 0), messages);
    }

    @Test
    public void aFailedCopyReportsMinusOneAndLeavesNoFile() {
        // The copy fails because this folder does not exist. The test expects a single -1 and no
        // partial file left behind.
        String path = context.getCacheDir() + "/missing/folder/";
        check(path, false);

        assertEquals(Arrays.asList(-1), messages);
        assertFalse(new File(path + "phrasebook.db").exists());
    }

    @Test
    public void favoritesSortByRecentlySavedAscendingAndDescendingAndSavingAgainReplaces() throws Exception {
        PhraseBookDbHelper db = open();
        for (int code : new int[]{3, 1, 13}) {
            db.setFavorite(code, "user " + code, true);
            // The 5 ms pause gives each save a distinct time, so the recency order is
            // deterministic.
            Thread.sleep(5);
        }

        // Saved in the order 3, 1, 13. Order 1 gives newest first (13, 1, 3), order 2 gives codes
        // descending and order 3 gives codes ascending.
        assertEquals(Arrays.asList(13, 1, 3), codes(db.getFavoritePhraseList(1)));
        assertEquals(Arrays.asList(13, 3, 1), codes(db.getFavoritePhraseList(2)));
        assertEquals(Arrays.asList(1, 3, 13), codes(db.getFavoritePhraseList(3)));

        // Saving code 3 again replaces its entry instead of adding a second one. The entry moves
        // to newest with its new user text, giving 3, 13, 1.
        db.setFavorite(3, "edited", true);
        List<PhraseBook> recent = db.getFavoritePhraseList(1);
        assertEquals(Arrays.asList(3, 13, 1), codes(recent));
        assertEquals("edited", recent.get(0).userPhrase);
    }

    @Test
    public void searchMatchesPartOfAPhraseInTheGivenLanguageOnly() {
        PhraseBookDbHelper db = open();

        // "MORN" matches part of one English phrase regardless of case. The same Korean keyword
        // searched under "en" finds nothing, so only the given language's phrases are searched.
        assertEquals(Arrays.asList(2), codes(db.getSearchList("en", "MORN")));
        assertEquals(Arrays.asList(102), codes(db.getSearchList("ko", "아침")));
        assertEquals(0, db.getSearchList("en", "아침").size());
    }
}
