package com.dravoto.chinst;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GuitarBoardTest extends ScreenDriver {

    private InstActivity openBoard() {
        return this.<InstActivity>open(clickMenu(startApp("Lin"), 0)).get();
    }

    private static ImageView key(InstActivity board, int id) {
        return board.findViewById(id);
    }

    private static String text(InstActivity board, int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    @Test
    public void keysPlayTheirNotesAndLightWhileTouched() {
        InstActivity board = openBoard();
        assertFalse("the sounds have loaded", latestDialog().isShowing());
        assertEquals(View.VISIBLE, board.findViewById(R.id.kbB).getVisibility());

        float[] e3 = centre(key(board, R.id.ImageView12));
        float[] c1 = centre(key(board, R.id.ImageView00));
        touch(board, ACTION_DOWN, e3);
        assertTrue(sounds(board).wasResourcePlayed(R.raw.e3));
        assertEquals(255, key(board, R.id.ImageView12).getImageAlpha());
        assertEquals(170, key(board, R.id.ImageView13).getImageAlpha());

        touch(board, ACTION_POINTER_DOWN, e3, c1);
        assertTrue("a second finger plays too", sounds(board).wasResourcePlayed(R.raw.c1));
        assertEquals(255, key(board, R.id.ImageView00).getImageAlpha());

        touch(board, ACTION_MOVE, centre(key(board, R.id.ImageView13)), c1);
        assertTrue("sliding to another key plays it", sounds(board).wasResourcePlayed(R.raw.g3));
        assertEquals(1, sounds(board).getResourcePlaybacks(R.raw.c1).size());
        MotionEvent liftFirst = event(ACTION_POINTER_UP, centre(key(board, R.id.ImageView13)), c1);
        liftFirst.setAction(ACTION_POINTER_UP);
        board.dispatchTouchEvent(liftFirst);
        idle();
        assertEquals("the lifted key goes dark", 170, key(board, R.id.ImageView13).getImageAlpha());
        assertEquals("the held key stays lit", 255, key(board, R.id.ImageView00).getImageAlpha());

        touch(board, ACTION_DOWN, centre(key(board, R.id.ImageViewB5)));
        assertTrue(sounds(board).wasResourcePlayed(R.raw.b5));
        touch(board, ACTION_DOWN, centre(key(board, R.id.ImageView24)));
        assertTrue(sounds(board).wasResourcePlayed(R.raw.a5));
        touch(board, ACTION_UP, centre(key(board, R.id.ImageView24)));
        assertEquals(170, key(board, R.id.ImageView24).getImageAlpha());

        int[] e3Bottom = new int[2];
        key(board, R.id.ImageView12).getLocationInWindow(e3Bottom);
        touch(board, ACTION_DOWN, new float[] { e3[0], e3Bottom[1] + key(board, R.id.ImageView12).getHeight() - 1 });
        assertEquals("a tap just above a key's bottom edge plays that key", 2, sounds(board).getResourcePlaybacks(R.raw.e3).size());
    }

    @Test
    public void theSeekBarCellOfTheBarStartsNothing() {
        InstActivity board = openBoard();
        tap(board, R.id.seekbar_time);
        assertNull(shadowOf(board).getNextStartedActivity());
        assertEquals("Demo", text(board, R.id.demotext));
    }

    @Test
    public void cancellingTheLoadingClosesTheBoard() {
        Intent intent = clickMenu(startApp("Lin"), 0);
        InstActivity board = Robolectric.buildActivity(InstActivity.class, intent).setup().get();
        latestDialog().findViewById(R.id.btn_cancel).performClick();
        background.runAll();
        idle();
        assertTrue(board.isFinishing());
    }

    @Test
    public void aTakeIsSavedUnderTheTimeWithTheUserName() {
        InstActivity board = openBoard();
        tap(board, R.id.recordimage);
        assertEquals("Save", text(board, R.id.recordtext));
        tap(board, R.id.ImageView00);
        tap(board, R.id.ImageViewB1);
        tap(board, R.id.recordimage);

        String time = dialogField().getText().toString();
        assertTrue(time, time.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        dialogField().setText("");
        clickDialogButton(OK);

        Cursor row = new RecordingDB(board).select();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("an empty title falls back to the time", time, row.getString(1));
        assertEquals("0-0-0-0", row.getString(3));
        assertEquals("0-0-5-5", row.getString(4));
        assertEquals("1-0-1-0", row.getString(5));
        assertEquals(1, row.getInt(7));
        assertEquals("Lin", row.getString(8));

        HandleRecordingDB take = new HandleRecordingDB(row.getString(2), row.getString(3), row.getString(4), row.getString(5));
        take.parseStringToList();
        assertEquals(4, take.getRecordTime().size());
        assertEquals(Integer.valueOf(5), take.getRecordCol().get(2));
        assertEquals(Boolean.FALSE, take.getIsPressed().get(3));
    }

    @Test
    public void theDoneKeySavesTheTypedTitle() {
        InstActivity board = openBoard();
        tap(board, R.id.recordimage);
        tap(board, R.id.ImageView00);
        tap(board, R.id.recordimage);
        dialogField().setText("Morning");
        board.onEditorAction(dialogField(), EditorInfo.IME_ACTION_DONE, null);
        idle();
        Cursor row = new RecordingDB(board).select();
        row.moveToFirst();
        assertEquals("Morning", row.getString(1));
    }

    @Test
    public void anAbortedOrEmptyTakeIsCancelled() {
        InstActivity board = openBoard();
        tap(board, R.id.recordimage);
        tap(board, R.id.ImageView00);
        tap(board, R.id.playimage);
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Record", text(board, R.id.recordtext));

        ShadowToast.reset();
        tap(board, R.id.recordimage);
        tap(board, R.id.recordimage);
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new RecordingDB(board).select().getCount());
    }

    @Test
    public void theTakeReplaysPausesSeeksAndStops() {
        InstActivity board = openBoard();
        tap(board, R.id.recordimage);
        View c1 = board.findViewById(R.id.ImageView00);
        touch(board, ACTION_DOWN, c1);
        idleFor(100);
        touch(board, ACTION_UP, c1);
        idleFor(100);
        tap(board, R.id.ImageView01);
        tap(board, R.id.recordimage);
        clickDialogButton(OK);

        tap(board, R.id.playimage);
        clickDialogItem(0);
        assertEquals("Stop", text(board, R.id.playtext));
        idleFor(360);
        assertEquals("the first press sounds again", 2, sounds(board).getResourcePlaybacks(R.raw.c1).size());
        assertEquals(255, key(board, R.id.ImageView00).getImageAlpha());

        tap(board, R.id.recordimage);
        assertEquals("Resume", text(board, R.id.recordtext));
        idleFor(500);
        assertEquals("paused", 1, sounds(board).getResourcePlaybacks(R.raw.d1).size());
        tap(board, R.id.recordimage);
        assertEquals("Pause", text(board, R.id.recordtext));

        SeekBar seekbar = board.findViewById(R.id.seekbar_time);
        assertEquals(4, seekbar.getMax());
        board.onStartTrackingTouch(seekbar);
        board.onProgressChanged(seekbar, 3, true);
        board.onStopTrackingTouch(seekbar);
        idleFor(500);
        assertEquals("the seek skipped the second press", 1, sounds(board).getResourcePlaybacks(R.raw.d1).size());
        assertEquals("Play", text(board, R.id.playtext));

        tap(board, R.id.playimage);
        clickDialogItem(0);
        tap(board, R.id.playimage);
        assertEquals("Play", text(board, R.id.playtext));
        assertFalse(seekbar.isEnabled());
    }

    @Test
    public void aChosenDemoSongPlaysAndLightsItsKeysPausesAndStops() throws Exception {
        InstActivity board = openBoard();
        DemoListActivity demoList = chooseDemo(board, R.id.demoimage, 0);
        assertTrue(demoList.isFinishing());
        ListView songs = songs(demoList);
        assertEquals(2, songs.getAdapter().getCount());
        View first = songs.getAdapter().getView(0, null, songs);
        assertEquals("Pentatonic steps", ((TextView) first.findViewById(R.id.view_title)).getText().toString());
        assertEquals("Round-moon guitar", ((TextView) first.findViewById(R.id.view_kind)).getText().toString());
        awaitFirstBeat(board, R.raw.c3);
        assertTrue(sounds(board).wasResourcePlayed(R.raw.c3));
        assertEquals(255, key(board, R.id.ImageView10).getImageAlpha());
        assertEquals("Pause", text(board, R.id.playtext));

        tap(board, R.id.playimage);
        assertEquals("Resume", text(board, R.id.playtext));
        tap(board, R.id.playimage);
        assertEquals("Pause", text(board, R.id.playtext));
        tap(board, R.id.demoimage);
        assertEquals("Demo", text(board, R.id.demotext));
        assertEquals("Play", text(board, R.id.playtext));

        chooseDemo(board, R.id.demoimage, 0);
        SeekBar seekbar = board.findViewById(R.id.seekbar_time);
        board.onStartTrackingTouch(seekbar);
        board.onProgressChanged(seekbar, seekbar.getMax(), true);
        board.onStopTrackingTouch(seekbar);
        awaitDemoEnd(seekbar);
        assertFalse("dragged to the end of the bar, the demo ends", seekbar.isEnabled());
        assertEquals("Demo", text(board, R.id.demotext));
    }
}
