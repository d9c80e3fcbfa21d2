/*
 * Checks the Home list built from the copied data. Group rows show a category with its phrase
 * count and its sub categories, expanding a group inserts child rows, a device language without
 * phrases falls back to English, and a sub category opens a list in which tapping a row reveals
 * its translation and closes the one shown before.
 */
package com.velvonia.app.phrasebooklib;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The default locale is saved at construction and restored after each test, because
     * Locale.setDefault is global to the JVM and would leak into later tests.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void homeListsCategoriesAndExpandsToSubCategoriesWithPhraseCounts() throws Exception {
        Locale.setDefault(Locale.KOREA);
        ExpandableListView home = (ExpandableListView) App.list(App.start());

        assertEquals("기본(2)", App.text(App.row(home, 0), R.id.title));
        assertEquals("인사,감사", App.text(App.row(home, 0), R.id.sub_title));
        assertEquals("식사(2)", App.text(App.row(home, 2), R.id.title));
        home.expandGroup(0);
        // Expanding group 0 puts its two children at rows 1 and 2, which pushes the next group
        // down from row 1 to row 3.
        assertEquals("인사(3)", App.text(App.row(home, 1), R.id.content));
        assertEquals("감사(2)", App.text(App.row(home, 2), R.id.content));
        assertEquals("여행(2)", App.text(App.row(home, 3), R.id.title));
    }

    @Test
    public void aDeviceLanguageWithoutPhrasesFallsBackToEnglish() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        ListView home = App.list(App.start());

        assertEquals("en", MainActivity.gNativeLang);
        assertEquals("Basics(2)", App.text(App.row(home, 0), R.id.title));
    }

    @Test
    public void aSubCategoryOpensItsPhrasesAndATapShowsTheTranslation() throws Exception {
        PhraseDetailActivity detail = App.openPhraseList(App.start(), 0, 1);
        ListView list = App.list(detail);

        assertEquals("Thanks", detail.getSupportActionBar().getTitle());
        assertEquals(2, list.getCount());
        assertEquals("I am sorry", App.text(App.row(list, 1), R.id.content));
        App.click(list, 1, R.id.content);
        assertEquals("죄송합니다", App.text(App.row(list, 1), R.id.phrase_book_detail_phrase));
        assertEquals(android.view.View.VISIBLE, App.row(list, 1).findViewById(R.id.phrase_book_detail_box).getVisibility());

        App.click(list, 0, R.id.content);
        assertEquals("감사합니다", App.text(App.row(list, 0), R.id.phrase_book_detail_phrase));
        // Opening row 0 hides row 1's box, so only one translation is shown at a time.
        assertEquals(android.view.View.GONE, App.row(list, 1).findViewById(R.id.phrase_book_detail_box).getVisibility());
    }
}
