/*
 * Robolectric tests of the phrase list, its edit and expand screens, speech playback and the
 * Favorites screen. Most start from openHello, which opens the first sub category and taps its
 * first phrase so that the translation box and its buttons are laid out; they then check what the
 * database stores as a favorite and what the rows show. Speech tests register the engine package
 * and fire its init by hand. The rotation test checks that each engine instance is shut down,
 * whether or not it had become ready.
 */
package com.velvonia.app.phrasebooklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.view.ViewGroup;

import com.velvonia.app.phrasebooklib.data.PhraseBookDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhraseDetailTest {

    /** Opens Greetings and taps its first phrase, "Hello". */
    private static ListView openHello() throws Exception {
        // Group 0, child 0 is the first sub category. Clicking the content of row 0 opens the box
        // holding the favorite, edit and listen buttons that the tests press.
        ListView list = App.list(App.openPhraseList(App.start(), 0, 0));
        App.click(list, 0, R.id.content);
        return list;
    }

    @Test
    public void theStarSavesTheTranslationAsFavoriteAndASecondTapRemovesIt() throws Exception {
        ListView list = openHello();
        PhraseBookDbHelper db = App.db();

        App.click(list, 0, R.id.btn_phrase_favorite);
        // Phrase id 1 was just starred, and its stored user phrase is the translation shown, since
        // nothing was edited.
        assertEquals("안녕하세요", db.getFavorite(1).userPhrase);
        assertTrue(App.row(list, 0).findViewById(R.id.btn_phrase_favorite).isSelected());

        App.click(list, 0, R.id.btn_phrase_favorite);
        assertNull(db.getFavorite(1));
        assertFalse(App.row(list, 0).findViewById(R.id.btn_phrase_favorite).isSelected());
    }

    @Test
    public void editSavesTheEditedTextAsFavoriteAndExpandShowsItFullScreen() throws Exception {
        ListView list = openHello();

        App.click(list, 0, R.id.phrase_edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText field = (EditText) edit.findViewById(R.id.edit_text);
        assertEquals("안녕하세요", field.getText().toString());
        field.setText("안녕하세요, 반가워요");
        edit.findViewById(R.id.positiveButton).performClick();
        assertFalse(edit.isShowing());
        // Save stores the edited text, not the original translation, as the favorite's user
        // phrase, and the row shows it too.
        assertEquals("안녕하세요, 반가워요", App.db().getFavorite(1).userPhrase);
        assertEquals("안녕하세요, 반가워요", App.text(App.row(list, 0), R.id.phrase_book_detail_phrase));

        App.click(list, 0, R.id.phrase_edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_expand).performClick();
        // Expand starts ExpandPhraseActivity with the field's text in the text extra, so the
        // expanded screen shows the edited wording.
        assertEquals("안녕하세요, 반가워요", App.next(ExpandPhraseActivity.class).getStringExtra("text"));
    }

    @Test
    public void expandShowsTheTextAndClosesOnItsButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpandPhraseActivity.class).putExtra("text", "좋은 아침입니다");
        ExpandPhraseActivity expand = Robolectric.buildActivity(ExpandPhraseActivity.class, intent).setup().get();

        assertEquals("좋은 아침입니다", App.text(expand.getWindow().getDecorView(), R.id.expand_text));
        assertFalse(expand.isFinishing());
        // Its button finishes the activity, returning to whatever opened it.
        expand.findViewById(R.id.negativeButton).performClick();
        assertTrue(expand.isFinishing());
    }

    @Test
    public void listenSpeaksTheTranslationAtOnceAndItsButtonTogglesPlayAndStop() throws Exception {
        App.installTtsEngine();
        ListView list = openHello();
        App.initTts();

        App.click(list, 0, R.id.phrase_listen);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("안녕하세요", tts.getLastSpokenText());
        // The engine's language is set to a locale built from the target language code before it
        // speaks.
        assertEquals(new Locale("ko"), tts.getCurrentLanguage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView play = (TextView) dialog.findViewById(R.id.positiveButton);
        assertEquals("안녕하세요", App.text(dialog.getWindow().getDecorView(), R.id.text_content));
        assertEquals("Play", play.getText().toString());

        play.performClick();
        // Play speaks the phrase a second time, so the list holds the automatic first utterance
        // plus this one.
        assertEquals(2, tts.getSpokenTextList().size());
        assertEquals("Stop", play.getText().toString());
        play.performClick();
        assertTrue(tts.isStopped());
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void rotatingBeforeTheEngineIsReadyOrWhileSpeakingCrashesNothingAndShutsTheEngineDown() throws Exception {
        App.installTtsEngine();
        MainActivity main = App.start();
        PhraseDetailActivity detail = App.openPhraseList(main, 0, 0);
        TextToSpeech waiting = ShadowTextToSpeech.getLastTextToSpeechInstance();
        detail.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The init callback arrives after recreate; by then the old instance must already be shut
        // down.
        shadowOf(waiting).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(waiting).isShutdown());

        detail = App.openPhraseList(main, 0, 0);
        App.initTts();
        TextToSpeech speaking = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The row is opened first so that its listen button exists.
        App.click(App.list(detail), 0, R.id.content);
        App.row(App.list(detail), 0).findViewById(R.id.phrase_listen).performClick();
        detail.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(speaking).isShutdown());
    }

    @Test
    public void withoutGoogleSpeechTheUserIsAskedToInstallIt() throws Exception {
        // No engine package is registered here, so the engine becoming ready leads to the install
        // prompt.
        App.openPhraseList(App.start(), 0, 0);
        App.initTts();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.android.tts", store.getDataString());
    }

    @Test
    public void favoritesListsSavedPhrasesSortsThemAndUnstarringAsksAndRemovesTheRowOnlyOnYes() throws Exception {
        MainActivity main = App.start();
        PhraseBookDbHelper db = App.db();
        db.setFavorite(6, "역이 어디예요?", true);
        Thread.sleep(5);
        db.setFavorite(2, "좋은 아침", true);
        App.menu(main, R.id.menu_favorite);
        ListView list = App.list(main);

        assertEquals("Favorites", main.getSupportActionBar().getTitle());
        assertEquals("Good morning", App.text(App.row(list, 0), R.id.content));
        App.click(list, 0, R.id.content);
        // Once the row is opened, the favorite shows its saved wording, not the default
        // translation.
        assertEquals("좋은 아침", App.text(App.row(list, 0), R.id.phrase_book_detail_phrase));

        TextView order = (TextView) main.findViewById(R.id.favor_order);
        order.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(2).performClick();
        assertFalse(popup.isShowing());
        assertEquals("Descending", order.getText().toString());
        assertEquals("Where is the station?", App.text(App.row(list, 0), R.id.content));

        App.click(list, 1, R.id.btn_phrase_favorite);
        // After the sort, row 1 is Good morning, and declining the confirmation leaves both rows
        // in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertEquals(2, list.getCount());
        App.click(list, 1, R.id.btn_phrase_favorite);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(1, list.getCount());
        // With phrase 2 removed, the remaining favorite stays at row 0.
        assertEquals("Where is the station?", App.text(App.row(list, 0), R.id.content));
        assertNull(db.getFavorite(2));
    }
}
