/*
 * Tests the percussion board, opened from gallery item 1, by touching window points through
 * ScreenDriver's touch and tap helpers and checking which sound resources the board's SoundPool
 * played. Where a drum is hit decides its sound, and the struck image is lit to full alpha while
 * the one hit before dims. The recording, replay and demo tests follow the record, play and demo
 * buttons through their label texts, the saved database row and the timing and volume of played
 * sounds.
 */
package com.dravoto.chinst;

import static android.view.MotionEvent.ACTION_DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

public class PercussionBoardTest extends ScreenDriver {

    private PercuActivity openBoard() {
        // clickMenu returns the started intent, and open builds the board, runs its queued
        // background work so the sounds load, and gives it window focus.
        return this.<PercuActivity>open(clickMenu(startApp("Lin"), 1)).get();
    }

    /** The window point at the given fractions of the board's width and height. */
    private static float[] at(PercuActivity board, double x, double y) {
        View pb = board.findViewById(R.id.pb);
        // The fractions are scaled only by the pb view's size, with no window offset added; 0.02
        // and 0.65 give a point near its left edge, about two thirds of the way down.
        return new float[] { (float) (x * pb.getWidth()), (float) (y * pb.getHeight()) };
    }

    private static String text(PercuActivity board, int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    @Test
    public void drumCentreAndRimSoundDifferentlyAndTheSevenInstrumentsPlay() {
        PercuActivity board = openBoard();
        touch(board, ACTION_DOWN, centre(board.findViewById(R.id.drum0)));
        assertTrue(sounds(board).wasResourcePlayed(R.raw.lowwar));
        assertEquals(255, ((ImageView) board.findViewById(R.id.drum0)).getImageAlpha());
        // A touch near the drum's edge rather than its centre plays the rim sound.
        touch(board, ACTION_DOWN, at(board, 0.02, 0.65));
        assertTrue(sounds(board).wasResourcePlayed(R.raw.lowwarrim));
        touch(board, ACTION_DOWN, centre(board.findViewById(R.id.drum3)));
        assertTrue(sounds(board).wasResourcePlayed(R.raw.whiteopera25));
        // Hitting drum3 dims drum0 from 255 to 170, so only the latest drum stays highlighted.
        assertEquals(170, ((ImageView) board.findViewById(R.id.drum0)).getImageAlpha());

        int[] views = { R.id.ImageView00, R.id.ImageView01, R.id.ImageView02, R.id.ImageView03,
                R.id.ImageView04, R.id.ImageView05, R.id.ImageView06 };
        // The order matches views, so index i of each array belongs together; for example,
        // ImageView03 plays luo.
        int[] sounds = { R.raw.ban, R.raw.chao, R.raw.kouzi, R.raw.luo, R.raw.tonggu, R.raw.xiangzhan, R.raw.xiaogu };
        for (int i = 0; i < views.length; i++) {
            touch(board, ACTION_DOWN, board.findViewById(views[i]));
            assertTrue("instrument " + i, sounds(board).wasResourcePlayed(sounds[i]));
            assertEquals(255, ((ImageView) board.findViewById(views[i])).getImageAlpha());
        }
        // The right-most pixel column at the height of ImageView06 still counts as that
        // instrument, which gives xiaogu a second playback after the one from the loop.
        touch(board, ACTION_DOWN, new float[] { board.findViewById(R.id.pb).getWidth() - 1, centre(board.findViewById(R.id.ImageView06))[1] });
        assertEquals("the last pixel column of the row is xiaogu", 2, sounds(board).getResourcePlaybacks(R.raw.xiaogu).size());
    }

    @Test
    public void theSeekBarCellOfTheBarStartsNothing() {
        PercuActivity board = openBoard();
        // A tap on the seek bar neither starts an activity nor begins recording.
        tap(board, R.id.seekbar_time);
        assertNull(shadowOf(board).getNextStartedActivity());
        assertEquals("Record", text(board, R.id.recordtext_percu));
    }

    @Test
    public void aTakeIsSavedAndReplayed() {
        PercuActivity board = openBoard();
        tap(board, R.id.recordimage_percu);
        tap(board, R.id.ImageView03);
        tap(board, R.id.recordimage_percu);
        // Stopping a recording opens a save dialog, and OK inserts the take.
        clickDialogButton(OK);

        Cursor row = new RecordingDB(board).select();
        row.moveToFirst();
        // One tap gives two entries per column, one for the press and one for the lift; column 4
        // stays empty for a percussion take, and column 7 holds kind 2, which the recording list
        // shows as Percussion.
        assertEquals("11-11", row.getString(3));
        assertEquals("", row.getString(4));
        assertEquals("1-0", row.getString(5));
        assertEquals(2, row.getInt(7));

        tap(board, R.id.playimage_percu);
        // Item 0 of the play dialog replays the saved take, and the label reads Stop while it
        // runs.
        clickDialogItem(0);
        assertEquals("Stop", text(board, R.id.playtext_percu));
        idleFor(400);
        // Two luo playbacks: the recorded tap and its replay within 400 ms, after which the label
        // is back to Play.
        assertEquals(2, sounds(board).getResourcePlaybacks(R.raw.luo).size());
        assertEquals("Play", text(board, R.id.playtext_percu));
    }

    @Test
    public void anAbortedTakeIsCancelled() {
        PercuActivity board = openBoard();
        tap(board, R.id.recordimage_percu);
        tap(board, R.id.drum1);
        // Tapping play while recording drops the take, with a toast and no saved row.
        tap(board, R.id.playimage_percu);
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new RecordingDB(board).select().getCount());
    }

    @Test
    public void aDemoSongIsAccompanimentAtTheDemoVolume() throws Exception {
        PercuActivity board = openBoard();
        AudioManager am = (AudioManager) board.getSystemService(Context.AUDIO_SERVICE);
        // Half the maximum by integer division, so the expected ratio is read back from the stream
        // rather than assumed.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        chooseDemo(board, R.id.demoimage_percu, 1);
        // The demo plays on its own timer thread, so the helper sleeps until a2 has sounded and
        // then idles the main looper.
        awaitFirstBeat(board, R.raw.a2);

        float ratio = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ShadowSoundPool.Playback first = sounds(board).getResourcePlaybacks(R.raw.a2).get(0);
        // Demo notes are scaled by the stream ratio times 0.4, the default demo volume of 40; with
        // a maximum of 15, for example, this gives 7/15 × 0.4 ≈ 0.187.
        assertEquals(ratio * 0.4f, first.leftVolume, 0.001f);
        assertEquals("Stop", text(board, R.id.demotext_percu));

        // Play during a demo pauses it and offers Resume; a tap on Demo then stops it.
        tap(board, R.id.playimage_percu);
        assertEquals("Resume", text(board, R.id.playtext_percu));
        tap(board, R.id.demoimage_percu);
        assertEquals("Demo", text(board, R.id.demotext_percu));

        // Choosing a new demo while the player is paused leaves it paused.
        chooseDemo(board, R.id.demoimage_percu, 1);
        tap(board, R.id.playimage_percu);
        assertEquals("a demo after a paused one pauses", "Resume", text(board, R.id.playtext_percu));
        SeekBar seekbar = board.findViewById(R.id.seekbar_time);
        // Moving the bar to its maximum as a user drag would, with fromUser true, puts the resume
        // point at the song's end.
        board.onProgressChanged(seekbar, seekbar.getMax(), true);
        tap(board, R.id.playimage_percu);
        // The timer thread finds the end and disables the seek bar; the helper idles after each
        // sleep so the posted updates run.
        awaitDemoEnd(seekbar);
        assertFalse("resumed at the end of the bar, the demo ends", seekbar.isEnabled());
        assertEquals("Demo", text(board, R.id.demotext_percu));
    }
}
