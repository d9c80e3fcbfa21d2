/*
 * Robolectric tests of the audio mode screen. After registering the speech package and firing the
 * engine's init, they choose categories or favorites, open the player dialog, and check which
 * phrase it shows and which texts the shadow engine records as spoken. Other tests recreate the
 * activity at several stages to check that each engine instance ends up shut down, and that
 * choosing nothing opens no player.
 */
package com.velvonia.app.phrasebooklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioModeTest {

    /**
     * Four rows means the category list has loaded. Clicking listen-all from its default state is
     * what leaves nothing chosen in nothingChosenOpensNoPlayer, while the landscape test, which
     * skips it, plays every category.
     */
    private static MainActivity openAudioMode() throws Exception {
        App.installTtsEngine();
        MainActivity main = App.start();
        App.menu(main, R.id.menu_audio);
        App.initTts();
        ListView list = App.list(main);
        App.waitFor(() -> list.getCount() == 4);
        main.findViewById(R.id.checkbox_listen_all).performClick();
        return main;
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playSpeaksFavoritesThenTheChosenCategoryMovingOnByItselfAndRewindsAtTheEnd() throws Exception {
        MainActivity main = openAudioMode();
        // Phrase 4 is starred directly in the database before the favorites box is ticked, so the
        // favorites part of the playlist holds one phrase.
        App.db().setFavorite(4, "정말 감사합니다", true);
        main.findViewById(R.id.checkbox_favorite).performClick();
        // Row 2's content view picks one category, so the player starts on the starred phrase and
        // then goes through that category's four phrases.
        App.row(App.list(main), 2).findViewById(R.id.content_layout).performClick();
        main.findViewById(R.id.btn_play).performClick();
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog player = ShadowDialog.getLatestDialog();

        assertEquals("정말 감사합니다", App.text(player.getWindow().getDecorView(), R.id.text_content));
        click(player, R.id.btn_next);
        assertEquals("역이 어디예요?", App.text(player.getWindow().getDecorView(), R.id.text_content));
        click(player, R.id.btn_prev);
        assertEquals(0, spoken().size());

        click(player, R.id.btn_play);
        // Five idles of 500 ms each let the player speak the five queued phrases in turn.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(Arrays.asList("정말 감사합니다", "역이 어디예요?", "표 한 장 주세요", "예약했습니다", "체크아웃은 몇 시예요?"), spoken());
        assertEquals("정말 감사합니다", App.text(player.getWindow().getDecorView(), R.id.text_content));

        click(player, R.id.btn_play);
        // Next, pressed while playing, speaks the following phrase at once; it becomes the seventh
        // spoken entry, after the first five and the replayed first phrase.
        player.findViewById(R.id.btn_next).performClick();
        assertEquals("역이 어디예요?", spoken().get(6));
        click(player, R.id.negativeButton);
        assertEquals(false, player.isShowing());
    }

    /** A phone held sideways shows only the first rows of the category list. */
    @Test @Config(qualifiers = "w640dp-h360dp-land")
    public void playingWithTheDefaultsTakesEveryCategoryEvenOnesNotYetShownAsRows() throws Exception {
        App.installTtsEngine();
        MainActivity main = App.start();
        App.menu(main, R.id.menu_audio);
        App.initTts();
        App.waitFor(() -> App.list(main).getCount() == 4);
        main.findViewById(R.id.btn_play).performClick();
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog player = ShadowDialog.getLatestDialog();

        assertEquals("안녕하세요", App.text(player.getWindow().getDecorView(), R.id.text_content));
        // Twelve steps from the first phrase reach the thirteenth, which belongs to a category
        // whose row is off screen in landscape.
        for (int i = 0; i < 12; i++) {
            click(player, R.id.btn_next);
        }
        assertEquals("여기 차가 좋아요", App.text(player.getWindow().getDecorView(), R.id.text_content));
    }

    @Test
    public void rotatingBeforeTheEngineIsReadyOrWhileLoadingOrPlayingCrashesNothingAndShutsTheEngineDown() throws Exception {
        App.installTtsEngine();
        ActivityController<MainActivity> main = App.launch();
        App.menu(main.get(), R.id.menu_audio);
        // The instance is kept before recreate so that its late init callback can be fired after
        // the activity that created it is gone.
        TextToSpeech waiting = ShadowTextToSpeech.getLastTextToSpeechInstance();
        main.recreate();
        shadowOf(waiting).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(waiting).isShutdown());

        App.menu(main.get(), R.id.menu_audio);
        App.initTts();
        App.waitFor(() -> App.list(main.get()).getCount() == 4);
        main.get().findViewById(R.id.btn_play).performClick();
        // The sleep lets the background load start, so that recreate interrupts it partway
        // through.
        Thread.sleep(300);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        App.menu(main.get(), R.id.menu_audio);
        App.initTts();
        TextToSpeech playing = ShadowTextToSpeech.getLastTextToSpeechInstance();
        App.waitFor(() -> App.list(main.get()).getCount() == 4);
        main.get().findViewById(R.id.btn_play).performClick();
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(ShadowDialog.getLatestDialog(), R.id.btn_play);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(playing).isShutdown());
    }

    @Test
    public void nothingChosenOpensNoPlayer() throws Exception {
        MainActivity main = openAudioMode();
        main.findViewById(R.id.btn_play).performClick();
        // The sleep and idle give any background work time to post a player, so a null latest
        // dialog means none was opened.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
    }
}
