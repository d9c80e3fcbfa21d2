/*
 * Drives the search screen under Robolectric, opening it through the main activity's search menu
 * item. It then types keywords and checks the result count, the first row's text and the coloured
 * span over the matched part. It also checks that an empty query keeps the previous results and
 * that the clear button empties the box.
 */
package com.velvonia.app.phrasebooklib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void aKeywordListsTheNativePhrasesThatContainItWithTheMatchColoured() throws Exception {
        MainActivity main = App.start();
        shadowOf(main).clickMenuItem(R.id.action_search);
        PhraseBookSearchActivity search = Robolectric.buildActivity(PhraseBookSearchActivity.class,
                App.next(PhraseBookSearchActivity.class)).setup().get();
        ListView list = App.list(search);
        EditText box = (EditText) search.findViewById(R.id.edit_search);
        // Nothing is listed until a search runs.
        assertEquals(0, list.getCount());

        // Upper-case "GOOD" still finds "Good morning", so matching ignores case. The span from 0
        // to 4 covers exactly the four letters "Good".
        box.setText("GOOD");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(3, list.getCount());
        assertEquals("Good morning", App.text(App.row(list, 0), R.id.content));
        Spanned shown = (Spanned) ((TextView) App.row(list, 0).findViewById(R.id.content)).getText();
        ForegroundColorSpan match = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, shown.getSpanStart(match));
        assertEquals(4, shown.getSpanEnd(match));

        box.setText("tea");
        // An Enter key release starts a search just as the IME search action does.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, list.getCount());
        assertEquals("Good tea here", App.text(App.row(list, 0), R.id.content));

        box.setText("");
        // An empty query leaves the earlier single "tea" result in place rather than clearing or
        // widening the list.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, list.getCount());

        box.setText("bill");
        search.findViewById(R.id.btn_clear).performClick();
        assertEquals("", box.getText().toString());
    }
}
