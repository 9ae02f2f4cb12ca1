package com.dravoto.chinst;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Gallery;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app's screens as a user would: starts it from its launcher intent, clicks the main
 * menu, loads a board's sounds, touches views at their centres and answers dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenDriver {

    /** Runs the boards' AsyncTask work when a test says so, as a device's worker thread would. */
    protected final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void overrideAsyncTaskExecutor() {
        // AsyncTask work, such as loading a board's sounds, then runs only when a test calls
        // background.runAll().
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the launcher activity of the manifest with a user name already given. */
    protected ChineseInstrumentsActivity startApp(String username) {
        // Null leaves any stored name as it is, so the first-run dialog shows only if no name was
        // ever stored.
        if (username != null) {
            new Memory(RuntimeEnvironment.getApplication()).setString(Constant.PREF_USERNAME, username);
        }
        // Starts from the manifest's launcher intent, so the launcher entry itself is exercised.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<ChineseInstrumentsActivity> menu = Robolectric
                .buildActivity(ChineseInstrumentsActivity.class, launch).setup().windowFocusChanged(true);
        idle();
        return menu.get();
    }

    /** Clicks item position of the main menu's gallery and returns the activity it starts. */
    protected static Intent clickMenu(ChineseInstrumentsActivity menu, int position) {
        Gallery gallery = menu.findViewById(R.id.gallery);
        // The view is built on the spot; the position is also passed as the item id.
        gallery.performItemClick(gallery.getAdapter().getView(position, null, gallery), position, position);
        // Returns null when the click started nothing, as position 7 does.
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Opens the screen of an intent that the app started, its sounds loaded if it is a board. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> open(Intent intent) {
        assertNotNull("nothing was started", intent);
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            // Runs the queued background work first, so that idle() can then run what it posts
            // back.
            background.runAll();
            idle();
            // Focus comes after loading, like a user seeing the finished screen.
            return controller.windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static ShadowSoundPool sounds(Activity board) {
        // Reads the board's SoundPool from its field named "sp"; renaming that field breaks every
        // sound check.
        return shadowOf((SoundPool) ReflectionHelpers.getField(board, "sp"));
    }

    /** The window point at the centre of a view. */
    protected static float[] centre(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A view at (100, 200) that is 80 by 40 gives (140, 220).
        return new float[] { location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f };
    }

    /** Taps the board's Demo button, picks a song in the demo list and hands it back to the board. */
    protected DemoListActivity chooseDemo(Activity board, int demoButton, int position) {
        tap(board, demoButton);
        ShadowActivity.IntentForResult request = shadowOf(board).getNextStartedActivityForResult();
        DemoListActivity demoList = this.<DemoListActivity>open(request.intent).get();
        songs(demoList).performItemClick(null, position, position);
        // The picked result is handed back by hand, since nothing delivers it to the board
        // automatically.
        shadowOf(board).receiveResult(request.intent, shadowOf(demoList).getResultCode(), shadowOf(demoList).getResultIntent());
        return demoList;
    }

    protected static ListView songs(DemoListActivity demoList) {
        // The demo list has no id of its own; it is the first child of the content root.
        return (ListView) ((ViewGroup) demoList.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for a demo's timer thread to play its first beat, then runs what it posted. */
    protected static void awaitFirstBeat(Activity board, int sound) throws InterruptedException {
        // The timer runs on a real thread, so this polls for at most 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !sounds(board).wasResourcePlayed(sound); i++) {
            Thread.sleep(20);
        }
        idle();
    }

    /** Waits for a demo's timer thread to reach the song's end, running what it posts. */
    protected static void awaitDemoEnd(SeekBar seekbar) throws InterruptedException {
        // Each turn also runs what the timer posted, since the disabling of the bar arrives
        // through the looper.
        for (int i = 0; i < 100 && seekbar.isEnabled(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** A touch event with one pointer at each window point, the acting pointer last. */
    protected static MotionEvent event(int action, float[]... points) {
        int count = points.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, 0 to count − 1.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // Points the action at the last pointer: with two points, ACTION_POINTER_DOWN (5)
            // becomes 5 | 1 << 8 = 261.
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        long now = SystemClock.uptimeMillis();
        // Pointer count is the number of points; x and y precision are 1 and all other fields are
        // 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    protected static void touch(Activity activity, int action, float[]... points) {
        activity.dispatchTouchEvent(event(action, points));
        // Runs the handlers the touch posted before the test checks anything.
        idle();
    }

    protected static void touch(Activity activity, int action, View view) {
        touch(activity, action, centre(view));
    }

    /** A finger put down on the view and lifted again. */
    protected static void tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        touch(activity, MotionEvent.ACTION_DOWN, view);
        touch(activity, MotionEvent.ACTION_UP, view);
    }

    protected static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** The text field that a dialog holds as its custom view. */
    protected static EditText dialogField() {
        // The field is the only child of the dialog's custom view.
        return (EditText) ((ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    protected static void clickDialogButton(int which) {
        // Idle afterwards, because the button's handler may post further work.
        latestDialog().getButton(which).performClick();
        idle();
    }

    protected static void clickDialogItem(int position) {
        shadowOf(latestDialog()).clickOnItem(position);
        idle();
    }

    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
    protected static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
