/*
 * Tests the main menu and the first-run flow through the ScreenDriver helpers. startApp stores a
 * user name when given one and launches the menu, and clickMenu taps a gallery item and returns
 * the intent it started. A null name leaves no stored name, so the name dialog appears; a polling
 * thread reads its text field, which is why each check of the OK button comes after pollNameField.
 * Two tests call DemoHandler directly to pin when the demo songs are loaded and how a note string
 * is split into an array.
 */
package com.dravoto.chinst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends ScreenDriver {

    @Test
    public void eachIconOpensItsScreenAndTheCaptionFollowsTheSelection() {
        // Passing a name skips the first-run dialog, so the menu can be used at once.
        ChineseInstrumentsActivity menu = startApp("Lin");
        Gallery gallery = menu.findViewById(R.id.gallery);
        // Eight gallery items: the seven screens listed below plus an exit item at position 7.
        assertEquals(8, gallery.getAdapter().getCount());

        gallery.setSelection(3);
        // Selection changes reach the caption through the main looper, so the test idles before
        // reading it; position 3 is the settings screen, which matches index 3 of the list below.
        idle();
        assertEquals("Settings", ((TextView) menu.findViewById(R.id.menu_text)).getText().toString());

        // The order matches gallery positions 0 to 6, and the intent each click starts must name
        // that screen's class.
        List<Class<?>> screens = Arrays.asList(InstActivity.class, PercuActivity.class, RecordingListActivity.class,
                SettingsActivity.class, InstrumentInfoFragmentActivity.class, ManualActivity.class, AboutActivity.class);
        for (int i = 0; i < screens.size(); i++) {
            Intent started = clickMenu(menu, i);
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
        }
        // getBooleanExtra is given a default of true, so this passes only if the board's intent
        // carries WITH_BUNDLE set to false.
        assertFalse(clickMenu(menu, 0).getBooleanExtra(Constant.WITH_BUNDLE, true));

        assertFalse(menu.isFinishing());
        // Position 7 starts no screen; it finishes the menu activity instead.
        clickMenu(menu, 7);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void firstRunAsksForANameWritesTheDefaultsAndLoadsTheDemos() throws Exception {
        // With no stored name the dialog asks for one before the menu can be used.
        ChineseInstrumentsActivity menu = startApp(null);
        EditText field = dialogField();
        pollNameField();
        assertFalse("OK is disabled while the name is empty", latestDialog().getButton(OK).isEnabled());

        field.setText("Mei");
        pollNameField();
        assertTrue(latestDialog().getButton(OK).isEnabled());
        // Confirming stores the name and the defaults checked below, shows a greeting and loads
        // the demo table.
        clickDialogButton(OK);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(menu);
        assertEquals("Mei", pref.getString(Constant.PREF_USERNAME, ""));
        assertTrue(pref.getBoolean(Constant.PREF_BENABLE, false));
        // 40 is the default demo volume, the factor of 0.4 that the percussion demo test expects.
        assertEquals(40, pref.getInt(Constant.PREF_DEMO_VOLUME, 0));
        assertTrue("greeted by a toast", ShadowToast.getLatestToast() != null);
        // The first run loads two demo songs.
        assertEquals(2, new DemoDB(menu).select().getCount());

        // a later start greets at once and keeps what the user changed
        pref.edit().putInt(Constant.PREF_DEMO_VOLUME, 70).commit();
        ShadowToast.reset();
        startApp(null);
        assertTrue(ShadowToast.getLatestToast() != null);
        // 70 survives the second start, so the defaults are written only when no name is stored
        // yet.
        assertEquals(70, pref.getInt(Constant.PREF_DEMO_VOLUME, 0));
    }

    @Test
    public void theDoneKeySavesOnlyANameThatIsNotEmpty() throws Exception {
        ChineseInstrumentsActivity menu = startApp(null);
        EditText field = dialogField();
        pollNameField();
        // IME_ACTION_DONE with a null KeyEvent is the form the soft keyboard's Done key arrives
        // in; because the name is empty, the dialog stays open.
        menu.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null);
        assertTrue("an empty name is not saved", latestDialog().isShowing());

        field.setText("Bo");
        pollNameField();
        // The same action with an Enter key-down event and a non-empty name closes the dialog and
        // stores the name, which is read back through Memory.
        menu.onEditorAction(field, EditorInfo.IME_ACTION_DONE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(latestDialog().isShowing());
        assertEquals("Bo", new Memory(RuntimeEnvironment.getApplication()).getString(Constant.PREF_USERNAME));
    }

    @Test
    public void theBackKeyClosesTheNameDialogAndStopsItsPolling() throws Exception {
        startApp(null);
        pollNameField();
        // Back closes the dialog; the later 450 ms sleep gives a poller that is still running time
        // to post, so an idle looper shows that polling stopped.
        latestDialog().onBackPressed();
        pollNameField();
        Thread.sleep(450);
        assertTrue("the field is polled no more", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void demoSongsAreReloadedOnlyWhenTheFileVersionChanges() {
        DemoHandler handler = new DemoHandler(RuntimeEnvironment.getApplication());
        // The first call on a fresh database loads the demo songs and stores their file version in
        // preferences.
        handler.initDb();
        assertTrue("isNoData tells that rows exist", handler.isNoData());
        DemoDB db = new DemoDB(RuntimeEnvironment.getApplication());
        // A hand-made row makes a reload visible: it survives only if initDb leaves the table
        // alone.
        db.insert("mine", 1, "c1-c1-c1-c1-", 300);
        handler.initDb();
        // Two demo rows plus the inserted one.
        assertEquals("same version: nothing is reloaded", 3, db.select().getCount());

        // Setting the stored version to 0 makes it differ from the file's, so the next initDb
        // replaces the table and the extra row is lost.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Constant.PREF_DEMO_VERSION, 0).commit();
        handler.initDb();
        assertEquals("a new version replaces the table", 2, db.select().getCount());
    }

    @Test
    public void demoNotesSplitIntoTracksAndBeats() {
        // The assertions pin how the comma- and dash-separated string maps to rows and cells:
        // three rows, an empty string for a rest and null for a cell with no note.
        String[][] song = new DemoHandler(RuntimeEnvironment.getApplication()).getDemoArray("c3,e2-,b1-e1-");
        assertEquals(3, song.length);
        assertEquals(2, song[0].length);
        assertEquals("e2", song[0][1]);
        assertEquals("a rest", "", song[1][0]);
        assertEquals("b1", song[1][1]);
        assertEquals(null, song[2][1]);
    }

    /** Lets the name dialog's polling thread post the field's text at least once. */
    private static void pollNameField() throws InterruptedException {
        // A real sleep lets the background thread run, while idle runs what it posted to the
        // paused main looper.
        Thread.sleep(450);
        idle();
    }
}
