/*
 * Tests the recordings list. Opened from main menu position 2, it shows every saved take; opened
 * from a board's play button, it shows only takes of that board's kind and hands the chosen one
 * back as a result. Each test seeds two takes through saveTwoTakes, opens the list, and taps a row
 * to get the Options dialog, whose items play, rename, delete and share. Sharing writes a take as
 * a text file under Constant.chinese_band_directory, and importing reads such files back through
 * the FileDialog picker, where duplicates, other text, empty files and missing paths add no row.
 */
package com.dravoto.chinst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RecordingListTest extends ScreenDriver {

    /**
     * A fixed creation time, so the formatted date in the list can be compared; the drum take uses
     * one millisecond more.
     */
    private static final long GUITAR_TIME = 1700000000000L;

    /** A guitar take of c1 then e1, 300 ms apart, and a percussion take of one ban stroke. */
    private static void saveTwoTakes() {
        RecordingDB db = new RecordingDB(RuntimeEnvironment.getApplication());
        // The argument order follows the export checked in the share test: title, time, row, a
        // column the export leaves out, is_pressed, created_time, inst_kind and username; the
        // guitar's presses, flagged 1, fall at 1000 and 1300.
        db.insert("Guitar take", "1000-1100-1300-1400", "0-0-0-0", "0-0-2-2", "1-0-1-0", GUITAR_TIME, 1, "Lin");
        db.insert("Drum take", "5000-5100", "8-8", "", "1-0", GUITAR_TIME + 1, 2, "Bo");
        db.close();
    }

    private RecordingListActivity openList(ChineseInstrumentsActivity menu) {
        return this.<RecordingListActivity>open(clickMenu(menu, 2)).get();
    }

    private static ListView rows(Activity list) {
        return list.findViewById(R.id.listview);
    }

    private static String cell(Activity list, int position, int id) {
        ListView rows = rows(list);
        // Builds a row view straight from the adapter with no recycled view, so cells can be read
        // for any position.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row and picks an option: 0 play, 1 rename, 2 delete, 3 share. */
    private static void chooseOption(Activity list, int position, int option) {
        // A row click opens the Options dialog; idle lets it show before its title is checked.
        rows(list).performItemClick(null, position, position);
        idle();
        assertEquals("Options", shadowOf(latestDialog()).getTitle().toString());
        clickDialogItem(option);
    }

    @Test
    public void theMenuListsEveryRecordingAndPlayReplaysItOnItsBoard() {
        saveTwoTakes();
        RecordingListActivity list = openList(startApp("Lin"));
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals("Guitar take", cell(list, 0, R.id.view_title));
        // The cell must show exactly what Utils.getTime formats for the stored milliseconds.
        assertEquals(new Utils(list).getTime(GUITAR_TIME), cell(list, 0, R.id.view_created_time));
        assertEquals("Round-moon guitar", cell(list, 0, R.id.view_inst_kind));
        assertEquals("Lin", cell(list, 0, R.id.view_username));
        assertEquals("Percussion", cell(list, 1, R.id.view_inst_kind));

        // Option 0 plays; from the menu's list it starts the board for the take's kind.
        chooseOption(list, 0, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(InstActivity.class.getName(), started.getComponent().getClassName());
        InstActivity board = this.<InstActivity>open(started).get();
        // The presses are at 1000 and 1300, so after 360 ms the first note has sounded and the
        // second, 300 ms later, has not.
        idleFor(360);
        assertEquals(1, sounds(board).getResourcePlaybacks(R.raw.c1).size());
        assertFalse("e1 comes 300 ms later", sounds(board).wasResourcePlayed(R.raw.e1));
        idleFor(300);
        assertTrue(sounds(board).wasResourcePlayed(R.raw.e1));

        // The drum take in row 1 opens the percussion board instead.
        chooseOption(list, 1, 0);
        assertEquals(PercuActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBoardListsOnlyItsKindAndReplaysTheChosenRecording() {
        saveTwoTakes();
        ActivityController<InstActivity> controller = open(clickMenu(startApp("Lin"), 0));
        InstActivity board = controller.get();
        // The B column shows before any take is loaded.
        assertEquals(View.VISIBLE, board.findViewById(R.id.kbB).getVisibility());
        // The board asks for a recording with a result request, and the list opened from that
        // intent holds only the board's own kind.
        tap(board, R.id.playimage);
        ShadowActivity.IntentForResult request = shadowOf(board).getNextStartedActivityForResult();
        RecordingListActivity list = this.<RecordingListActivity>open(request.intent).get();
        assertEquals(1, rows(list).getAdapter().getCount());
        assertEquals("Guitar take", cell(list, 0, R.id.view_title));

        chooseOption(list, 0, 0);
        // Here play finishes the list and hands the chosen take back with
        // RESULT_CODE_SELECT_RECORDING instead of starting a board.
        assertTrue(list.isFinishing());
        assertEquals(Constant.RESULT_CODE_SELECT_RECORDING, shadowOf(list).getResultCode());
        // receiveResult feeds the list's result code and intent to the board, as the system would
        // on return.
        shadowOf(board).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idleFor(1000);
        assertTrue(sounds(board).wasResourcePlayed(R.raw.e1));

        // a take without B notes hides the B column, and the keys take the whole width again
        assertEquals(View.GONE, board.findViewById(R.id.kbB).getVisibility());
        // Window focus is given again before the tap, as open does for a fresh board.
        controller.windowFocusChanged(true);
        tap(board, R.id.ImageView24);
        assertTrue(sounds(board).wasResourcePlayed(R.raw.a5));
    }

    @Test
    public void renameDeleteAndDeleteAllChangeTheList() {
        saveTwoTakes();
        RecordingListActivity list = openList(startApp("Lin"));
        chooseOption(list, 1, 1);
        // Rename fills the dialog field with the current title.
        assertEquals("Drum take", dialogField().getText().toString());
        dialogField().setText("Festival");
        clickDialogButton(OK);
        // The list updates at once, and the rows keep their order.
        assertEquals("Festival", cell(list, 1, R.id.view_title));

        chooseOption(list, 0, 2);
        assertEquals("Delete this recording?", shadowOf(latestDialog()).getMessage().toString());
        // Cancel keeps both rows.
        clickDialogButton(CANCEL);
        assertEquals(2, rows(list).getAdapter().getCount());
        chooseOption(list, 0, 2);
        clickDialogButton(OK);
        // Row 0, the guitar take, is deleted, so the renamed drum take moves up to position 0.
        assertEquals(1, rows(list).getAdapter().getCount());
        assertEquals("Festival", cell(list, 0, R.id.view_title));

        // Delete all from the options menu, once confirmed, empties the list and shows the empty
        // view.
        shadowOf(list).clickMenuItem(R.id.menu_delete_all);
        clickDialogButton(OK);
        assertEquals(0, rows(list).getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void shareWritesTheRecordingToAFileAndSendsIt() throws Exception {
        saveTwoTakes();
        RecordingListActivity list = openList(startApp("Lin"));
        chooseOption(list, 1, 3);
        // Until storage is reported as mounted, share writes nothing and only shows a toast.
        assertEquals("No SD card", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseOption(list, 1, 3);
        // Share starts a chooser for a result, and the ACTION_SEND intent itself rides in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Constant.chinese_band_directory), file.getParentFile());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A chineseband header, then a label line and a value line per field; the fourth insert
        // column, empty for this take, is not written.
        assertEquals("chineseband\ntitle\nDrum take\ntime\n5000-5100\nrow\n8-8\nis_pressed\n1-0\n"
                + "created_time\n" + (GUITAR_TIME + 1) + "\ninst_kind\n2\nusername\nBo\n", text);

        shadowOf(list).clickMenuItem(R.id.menu_delete_all);
        clickDialogButton(OK);
        // Delete all also removes exported files from the folder.
        assertFalse("delete all removes the exported files", file.exists());
    }

    @Test
    public void anExportedFileImportsBackOnceAndOtherFilesAreSkipped() throws Exception {
        saveTwoTakes();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordingListActivity list = openList(startApp("Lin"));
        chooseOption(list, 0, 3);
        // Exporting row 0, the guitar take, gives the file that is imported later.
        String exported = ((Uri) shadowOf(list).getNextStartedActivityForResult().intent
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        // A text file without the chineseband header, used to show that import skips it.
        Files.write(new File(Constant.chinese_band_directory, "notes.txt").toPath(), "shopping list\n".getBytes());
        chooseOption(list, 0, 2);
        clickDialogButton(OK);
        assertEquals(1, rows(list).getAdapter().getCount());

        // The imported take is appended, so it lands in row 1 after the drum take.
        importFile(list, new File(exported).getName());
        assertEquals("Recording imported", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals("Guitar take", cell(list, 1, R.id.view_title));

        importFile(list, new File(exported).getName());
        // Importing the same file again is refused as a duplicate.
        assertEquals("This recording is already in the list", ShadowToast.getTextOfLatestToast());
        importFile(list, "notes.txt");
        assertEquals(2, rows(list).getAdapter().getCount());
        Files.write(new File(Constant.chinese_band_directory, "empty.txt").toPath(), new byte[0]);
        // An empty file is skipped too, leaving two rows.
        importFile(list, "empty.txt");
        assertEquals(2, rows(list).getAdapter().getCount());

        // the picked file is gone by the time it is read
        shadowOf(list).clickMenuItem(R.id.menu_import);
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        String gone = new File(Constant.chinese_band_directory, "gone.txt").getPath();
        // The path names no existing file; the import must add nothing and must not fail.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, gone));
        assertEquals(2, rows(list).getAdapter().getCount());
    }

    /** Menu, Import, then in the file picker up a folder, back into it and a tap on the named file. */
    private void importFile(RecordingListActivity list, String name) {
        // The picker opens in the export folder; going up and back in checks its navigation before
        // the named file is picked.
        shadowOf(list).clickMenuItem(R.id.menu_import);
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        FileDialog picker = this.<FileDialog>open(request.intent).get();
        File folder = new File(Constant.chinese_band_directory);
        assertEquals("Location: " + folder.getAbsolutePath(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
        tapRow(picker, "../");
        assertEquals("Location: " + folder.getParent(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
        tapRow(picker, folder.getName() + "/");
        tapRow(picker, name);
        // Picking a file finishes the picker with RESULT_OK and the path, which is then handed to
        // the list.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    private static void tapRow(FileDialog picker, String name) {
        ListView files = picker.getListView();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Matches on an item's string form holding key= followed by the name; the first match
            // is clicked, and no match fails the test.
            if (files.getAdapter().getItem(i).toString().contains("key=" + name)) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
