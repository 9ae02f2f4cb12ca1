/*
 * Tests that settings reach the rest of the app. Turning off the B column and renaming the user
 * change the next instrument board and the name stored with a new recording. The demo volume
 * dialog stores its value as an int, and Cancel discards a change. Settings is gallery item 3, and
 * preferences are tapped through the preference screen's root adapter as a row tap would do.
 */
package com.dravoto.chinst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;

public class SettingsTest extends ScreenDriver {

    private SettingsActivity openSettings(ChineseInstrumentsActivity menu) {
        return this.<SettingsActivity>open(clickMenu(menu, 3)).get();
    }

    /** Clicks the preference with the key, as a tap on its row does. */
    @SuppressWarnings("deprecation")
    private static void clickPreference(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Every adapter item with the key is clicked, not only the first, and items that are not
        // preferences are skipped.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                // The position indexes the root adapter, so it lines up with i here.
                screen.onItemClick(null, null, i, i);
            }
        }
        idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theBColumnAndTheNameChangeTheNextBoardAndRecording() {
        ChineseInstrumentsActivity menu = startApp("Lin");
        SettingsActivity settings = openSettings(menu);
        assertEquals("Settings", settings.getTitle().toString());

        // One click turns the B column off.
        clickPreference(settings, Constant.PREF_BENABLE);
        assertFalse(((CheckBoxPreference) settings.findPreference(Constant.PREF_BENABLE)).isChecked());
        clickPreference(settings, Constant.PREF_USERNAME);
        EditTextPreference username = (EditTextPreference) settings.findPreference(Constant.PREF_USERNAME);
        // The edit dialog starts with the name that startApp stored.
        assertEquals("Lin", username.getEditText().getText().toString());
        username.getEditText().setText("Yun");
        clickDialogButton(OK);

        InstActivity board = this.<InstActivity>open(clickMenu(menu, 0)).get();
        // The board opened next reads the setting and shows no B column.
        assertEquals(View.GONE, board.findViewById(R.id.kbB).getVisibility());
        tap(board, R.id.ImageView24);
        // With the B column gone, the right-most key ImageView24 plays a5.
        assertEquals("the keys take the full width", true, sounds(board).wasResourcePlayed(R.raw.a5));
        tap(board, R.id.recordimage);
        tap(board, R.id.ImageView00);
        tap(board, R.id.recordimage);
        // Saving the take stores the new name in column 8.
        clickDialogButton(OK);
        Cursor row = new RecordingDB(board).select();
        row.moveToFirst();
        assertEquals("Yun", row.getString(8));
    }

    @Test
    public void theDemoVolumeIsStoredAsTheIntThatTheBoardsRead() {
        SettingsActivity settings = openSettings(startApp("Lin"));
        clickPreference(settings, Constant.PREF_DEMO_VOLUME);
        SeekBar volume = (SeekBar) latestDialog().findViewById(R.id.seekbar_demo_volume);
        TextView value = (TextView) latestDialog().findViewById(R.id.view_demo_volume);
        // The dialog opens at the stored default of 40.
        assertEquals(40, volume.getProgress());
        assertEquals("40", value.getText().toString());
        // Plus, plus, minus moves the shown value by one to 41, and Cancel then discards it.
        latestDialog().findViewById(R.id.view_plus).performClick();
        latestDialog().findViewById(R.id.view_plus).performClick();
        latestDialog().findViewById(R.id.view_minus).performClick();
        assertEquals("41", value.getText().toString());
        clickDialogButton(CANCEL);
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(settings).getInt(Constant.PREF_DEMO_VOLUME, 0));

        clickPreference(settings, Constant.PREF_DEMO_VOLUME);
        ((SeekBar) latestDialog().findViewById(R.id.seekbar_demo_volume)).setProgress(75);
        // OK after setting the bar to 75 stores it; getInt would throw ClassCastException if the
        // value had been stored as another type.
        clickDialogButton(OK);
        assertEquals(75, PreferenceManager.getDefaultSharedPreferences(settings).getInt(Constant.PREF_DEMO_VOLUME, 0));
    }
}
