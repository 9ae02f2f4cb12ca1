/*
 * Runs a percussion board screen: touches on a drawn board are mapped to pad ids that play
 * SoundPool samples and light the matching images, while a top bar switches between free play,
 * recording, record playback and demo playback. Startup inflates the views, decodes the drum
 * bitmaps and then loads every sound on a background task before any playback may start. Recording
 * appends each pad press and release with its event time to three parallel lists; playback replays
 * those lists on a Handler, keeping the original gaps, and saving joins them into strings for the
 * database. Demos run on a Timer that advances a shared beat index guarded by the task's lock, and
 * the seekbar moves either the record position or the demo beat.
 */
package com.dravoto.chinst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PercuActivity is responsible for processing Percussion Activity events.
 */
public class PercuActivity extends Activity implements View.OnFocusChangeListener, TextView.OnEditorActionListener,
                                                       SeekBar.OnSeekBarChangeListener {
    /**
     * Drum samples come in centre/rim pairs, so the length 8 is also the first pad id of the small
     * instruments in the upper strip.
     */
    private int[] drumSoundData = { R.raw.lowwar, R.raw.lowwarrim, R.raw.redflower30, R.raw.redflowerrim30,
                                    R.raw.redflower20, R.raw.redflowerrim20, R.raw.whiteopera25, R.raw.whiteoperarim25 };
    /**
     * Seven small instruments laid out left to right in the upper strip; their count sets the
     * strip's column width in getPercuId.
     */
    private int[] otherSoundData = { R.raw.ban, R.raw.chao, R.raw.kouzi, R.raw.luo, R.raw.tonggu, R.raw.xiangzhan,
                                     R.raw.xiaogu };
    /**
     * Samples actually loaded into the SoundPool; the index in this array becomes the spMap key.
     */
    private int[] soundData = Constant.soundData;
    /**
     * Board images: the first four are the drums (drum id / 2), the other seven match pad ids
     * 8..14 at index id - 4.
     */
    private int[] imageData =  {
            R.id.drum0, R.id.drum1, R.id.drum2, R.id.drum3,
            R.id.ImageView00, R.id.ImageView01,
            R.id.ImageView02, R.id.ImageView03,
            R.id.ImageView04, R.id.ImageView05,
            R.id.ImageView06
    };
    /**
     * Plain, centre-hit and rim-hit drum images, one of each per drum, decoded once into the
     * bitmap arrays below.
     */
    private int[] drumImageData = {
            R.drawable.bgpercu_08, R.drawable.bgpercu_09,
            R.drawable.bgpercu_10, R.drawable.bgpercu_11
    };
    private int[] drumCenterData = {
            R.drawable.bgpercu_08c, R.drawable.bgpercu_09c,
            R.drawable.bgpercu_10c, R.drawable.bgpercu_11c
    };
    private int[] drumRimData = {
            R.drawable.bgpercu_08r, R.drawable.bgpercu_09r,
            R.drawable.bgpercu_10r, R.drawable.bgpercu_11r
    };
    /**
     * Bar views by index: 0 time layout, 1/2 demo image and text, 3/4 play image and text, 5/6
     * record image and text.
     */
    private int[] BarData = {
            R.id.layout_time, R.id.demoimage_percu, R.id.demotext_percu,
            R.id.playimage_percu, R.id.playtext_percu,
            R.id.recordimage_percu, R.id.recordtext_percu
    };
    /**
     * Only indices 1, 3 and 5 (the bar images) are read from these drawable tables; the zero slots
     * keep them aligned with BarData.
     */
    private int[] BarDrawablesData = {
            0, R.drawable.bgbar_02, 0, R.drawable.bgbar_04, 0, R.drawable.bgbar_06
    };
    private int[] BarHDrawablesData = {
            0, R.drawable.bgbarh_02, 0, R.drawable.bgbarh_04, 0, R.drawable.bgbarh_06
    };
    private int[] BarNDrawablesData = {
            0, R.drawable.bgbarn_02, 0, R.drawable.bgbarn_04, 0, R.drawable.bgbarn_06
    };
    private int[] BarMDrawablesData = {
            0, R.drawable.bgbarn_02, 0, R.drawable.bgbarm_04, 0, R.drawable.bgbarm_06
    };
    private int[] BarODrawablesData = {
            0, R.drawable.bgbarn_02, 0, R.drawable.bgbaro_04, 0, R.drawable.bgbaro_06
    };
    /**
     * Views are typed View so that touchView/releaseView pick the background-alpha overloads
     * unless an entry is cast to ImageView.
     */
    private View[] imageBarData;
    private ImageView[] imageViewData;
    private Bitmap[] bitmapDrumImageData;
    private Bitmap[] bitmapDrumCenterData;
    private Bitmap[] bitmapDrumRimData;
    /**
     * Size of the board view, read in onWindowFocusChanged; every touch position is scaled against
     * it.
     */
    private int width, height;
    private String username;
    private String notes;
    private SoundPool sp;
    private HashMap<Integer,Integer> spMap;
    /**
     * Parallel recording lists: entry i of each holds the event time, pad id and pressed flag of
     * one touch, so all three must stay the same length.
     */
    private List<Long> list_record_time;
    private List<Integer> list_record_row;
    private List<Boolean> list_is_pressed;
    /**
     * Index of the next recorded event to replay; also the seekbar position during record
     * playback.
     */
    private int record_counter = 0;
    /**
     * Uptime base for scheduling the next recorded event, reset each time an event is dispatched.
     */
    private long startTime = 0;
    /**
     * Current demo step; read by the timer thread and written by the UI thread, so writes go
     * through the playDemoTask lock.
     */
    private int beat = 0;
    /**
     * Scale applied to sounds of a kind other than this screen's own kind, i.e. the demo
     * instrument.
     */
    private float demo_volume = 0;
    private int interval;
    private int kind = Constant.KIND_PERCUSSIONS;
    private boolean isDemoPlaying = false;
    private boolean isDemoPausing = false;
    private boolean isRecordPlaying = false;
    private boolean isRecordPausing = false;
    private boolean isRecording = false;
    /**
     * Set only when a seekbar drag paused playback, so releasing the drag resumes only what the
     * drag itself paused.
     */
    private boolean isSeekbarChanging = false;
    private String recording_created_time;
    private AlertDialog dialog_save_recording;
    private EditText field_recording_title;
    private DemoHandler demoHandler;
    private TimerTask playDemoTask;
    private Timer timer;
    private HandleRecordingDB handle_recording;
    /**
     * Demo timer messages are handled on the main thread: RELEASE_ALL_VIEWS clears highlights,
     * RESTORE_BAR ends the demo. Each message also syncs the seekbar to beat.
     */
    private Handler playDemoHandler = new Handler() {
        // The seekbar is updated first on every message, so it tracks the beat even on the final
        // RESTORE_BAR message.
        public void handleMessage(Message msg) {
            seekbar_time.setProgress(beat);
            switch (msg.what) {
            case Constant.RESTORE_BAR:
                stopPlayDemo();
                break;
            case Constant.RELEASE_ALL_VIEWS:
                releaseAllViews();
                break;
            }
        };
    };
    private Runnable playRecordRunnable = new Runnable() {
        // Runs on the main thread at the scheduled time and turns the current event into a press
        // or release message; when paused or past the end the message has neither code, so the
        // handler only advances the counter.
        public void run() {
            Message m = playRecordHandler.obtainMessage();
            // The base is taken at dispatch time so the next delay is measured from this event,
            // not from the start of playback.
            startTime = SystemClock.uptimeMillis();
            if (record_counter < list_record_time.size()) {
                if (!isRecordPausing) {
                    if (list_is_pressed.get(record_counter)) {
                        m.what = Constant.PRESS_VIEW;
                    } else {
                        m.what = Constant.RELEASE_VIEW;
                    }
                }
            }
            playRecordHandler.sendMessage(m);
        }
    };
    private Handler playRecordHandler = new Handler() {
        // Applies the event at record_counter, then advances and schedules the next one, so replay
        // is a chain of one posted runnable at a time.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == Constant.PRESS_VIEW) {
                // Only presses make sound; a release just dims the pad again.
                int playId = list_record_row.get(record_counter);
                if (playId >= 0) {
                    play(kind, playId, 0);
                    displayFingerEffects(list_record_row.get(record_counter),
                            true);
                }
            } else if (msg.what == Constant.RELEASE_VIEW) {
                displayFingerEffects(list_record_row.get(record_counter), false);
            }
            record_counter++;
            seekbar_time.setProgress(record_counter);
            if(!isRecordPausing) {
                if (record_counter < list_record_time.size()) {
                    // The next event fires after the recorded gap between the two events, e.g.
                    // times 1000 and 1250 put the next one 250 ms after this one.
                    playRecordHandler.postAtTime(
                            playRecordRunnable,
                            startTime
                                    + (list_record_time.get(record_counter) - list_record_time
                                            .get(record_counter - 1)));          
                } else {
                    // Reaching the end of the list returns the bar, seekbar and board to the idle
                    // state.
                    isRecordPlaying = false;
                    releaseAllViews();
                    setBar(Constant.BAR_PLAY, false);
                    seekbar_time.setProgress(0);
                    seekbar_time.setEnabled(false);
                }
            }
        }
    };
    private RecordingDB db;
    private Utils utils;
    private SeekBar seekbar_time;

    /**
     * Loads the samples off the main thread behind a modal progress dialog whose button cancels
     * the load and closes the screen.
     */
    class LoadingSound extends AsyncTask<Void, Integer, Void> {
        private AlertDialog progressdialog;
        private TextView view_progress;
        private ProgressBar progressbar_progress;
        private Button btn_cancel;
        private int max;

        @Override
        protected Void doInBackground(Void... params) {
            // Up to ten streams at once, so several pads and four demo rows can sound together.
            sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            spMap = new HashMap<Integer, Integer>();
            for (int i = 0; i < soundData.length; i++) {
                if (isCancelled())
                    return null;
                // The sample id returned by load is stored under the array index, which is the id
                // play later looks up.
                spMap.put(i, sp.load(PercuActivity.this, soundData[i], 1));
                this.publishProgress(i);
            }
            if (isCancelled())
                return null;
            // Fills the record lists from the launching intent here, so an incoming recording is
            // ready before onPostExecute tries to play it.
            getBundle(getIntent());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View view = getLayoutInflater().inflate(
                    R.layout.progress_dialog_layout, null);
            view_progress = (TextView) view.findViewById(R.id.view_progress);
            progressbar_progress = (ProgressBar) view
                    .findViewById(R.id.progressbar_progress);
            btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            max = soundData.length;
            progressbar_progress.setMax(max);
            view_progress.setText(String.format(
                    getString(R.string.loading),
                    Utils.getKindString(PercuActivity.this, kind)));
            // Not cancelable, so the dialog can only close through the load finishing or the
            // cancel button.
            progressdialog = new AlertDialog.Builder(PercuActivity.this)
                    .setTitle(getString(R.string.wait)).setView(view)
                    .setCancelable(false).show();
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressdialog.dismiss();
            // A screen opened with a recording starts replaying it as soon as the sounds are
            // ready; otherwise it waits for touches.
            if (getIntent().getBooleanExtra(Constant.WITH_BUNDLE, false)) {
                if (!list_record_time.isEmpty())
                    startPlayRecord();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled load leaves the pool partly filled, so the screen is finished instead of
            // being used.
            super.onCancelled();
            progressdialog.dismiss();
            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressbar_progress.setProgress(values[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: findViews creates the record lists and views that the loading task and
        // the touch code use, so it must run before the task starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.percuboard);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        loadSettings();
        findViews();
        setListeners();
        new LoadingSound().execute();
    }

    /*
     * Find views
     */
    private void findViews() {
        // Lists are created here, not at declaration, and are cleared and refilled later instead
        // of replaced.
        list_record_time = new ArrayList<Long>();
        list_record_row = new ArrayList<Integer>();
        list_is_pressed = new ArrayList<Boolean>();
        seekbar_time = (SeekBar) findViewById(R.id.seekbar_time);
        seekbar_time.setEnabled(false);
        db = new RecordingDB(this);
        utils = new Utils(this);
        demoHandler = new DemoHandler(this);
        Memory memory = new Memory(this);
        username = memory.getString(Constant.PREF_USERNAME);
        initDrumBitmap();
        initImageViewData();
        releaseAllViews();
    }

    private void loadSettings() {
        // The stored preference is a percentage, e.g. 50 becomes 0.5.
        demo_volume = (PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(Constant.PREF_DEMO_VOLUME, Constant.default_demo_volume) / 100f);
    }

    private void setListeners() {
        seekbar_time.setOnSeekBarChangeListener(this);
    }

    /**
     * Called when the current window focus changes. This compute the width and
     * height of the drums board
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Layout sizes are only known once the window is drawn, so width and height stay 0 until
        // this runs and touch mapping depends on it.
        super.onWindowFocusChanged(hasFocus);
        View pb = findViewById(R.id.pb);
        height = pb.getHeight();
        width = pb.getWidth();
    }

    /**
     * Called when a touch screen event was dispatched to this activity. Analyze
     * the first switch statement to know the action. Second, depending on the
     * action and based on its type(bottom,etc..) play a sound, start recording,
     * etc..
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch redraws the highlights from all current pointers before any sound or bar
        // action is handled.
        displayFingerEffects(event, false);
        // Masking the action makes a second finger's POINTER_DOWN behave like a first finger's
        // DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_DOWN:
            // The press is stored before the sound plays, with the event's own time, so replay
            // spacing matches the touch timing.
            if (isRecording)
                recordSound(event, true);
            int percuId = getPercuId(event);
            if (percuId >= 0) {
                play(kind, percuId, 0);
            } else
                switch (percuId) {
                // The record button starts or saves a recording when idle, and doubles as
                // pause/resume during record playback.
                case Constant.BAR_RECORD:
                    if (!isDemoPlaying && !isRecordPlaying) {
                        if (!isRecording)
                            startRecording();
                        else
                            stopRecording(false);
                    } else if (isRecordPlaying) {
                        if (!isRecordPausing)
                            pausePlayRecord();
                        else
                            resumePlayRecord();
                    }
                    break;
                // The play button opens a choice or the list when idle, stops record playback,
                // aborts a recording, and pauses or resumes a demo.
                case Constant.BAR_PLAY:
                    if (!isDemoPlaying && !isRecording) {
                        if (!list_record_time.isEmpty()) {
                            if (!isRecordPlaying)
                                openPlayOrRecordingListDialog();
                            else
                                stopPlayRecord();
                        } else
                            gotoRecordingList();
                    } else if (isRecording)
                        stopRecording(true);
                    else if (isDemoPlaying) {
                        if (!isDemoPausing)
                            pausePlayDemo();
                        else
                            resumePlayDemo();
                    }
                    break;
                // The demo button only acts when neither recording nor record playback is active.
                case Constant.BAR_DEMO:
                    if (!isRecordPlaying && !isRecording)
                        if (!isDemoPlaying)
                            openDemoList();
                        else
                            stopPlayDemo();
                    break;
                }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            if (isRecording)
                recordSound(event, false);
            // On lift, the effects are redrawn without the lifting pointer so the leaving
            // finger no longer lights anything.
            displayFingerEffects(event, true);
            break;
        }
        // Returning false leaves the event unconsumed, which the activity does not rely on since
        // it handles every action itself.
        return false;
    }

    /**
     * Opens the saved list filtered to this screen's kind; the chosen recording comes back through
     * onActivityResult.
     */
    private void gotoRecordingList() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(Constant.WITH_BUNDLE, true);
        bundle.putInt(Constant.BUNDLE_KIND, kind);
        startActivityForResult(new Intent(PercuActivity.this,
                RecordingListActivity.class).putExtras(bundle), 1001);
    }

    private void openPlayOrRecordingListDialog() {
        final String[] menu_options = getResources().getStringArray(
                R.array.play_or_recordinglist_options);
        new AlertDialog.Builder(PercuActivity.this)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(getString(R.string.select_an_action))
                .setItems(menu_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 replays the recording in memory, option 1 opens the saved list.
                        switch (which) {
                        case 0:
                            startPlayRecord();
                            break;
                        case 1:
                            gotoRecordingList();
                            break;

                        }
                    }
                }).setNegativeButton(getString(R.string.cancel_button_text), null)
                .show();
    }

    /**
     * enable picks one of three bar layouts: BAR_PLAY for record playback, BAR_RECORD while
     * recording, BAR_DEMO for the demo. Disabling always restores the idle layout.
     */
    private void setBar(int col, boolean enable) {
        // Only the bar images 1, 3, 5 and texts 2, 4, 6 change; the time layout at index 0 is
        // never touched.
        if (enable) {
            switch (col) {
            // During record playback the play button reads stop and the record button reads pause,
            // matching the handling in onTouchEvent.
            case Constant.BAR_PLAY:
                ((ImageView) imageBarData[1])
                        .setImageResource(BarNDrawablesData[1]);
                ((ImageView) imageBarData[3])
                        .setImageResource(BarODrawablesData[3]);
                ((ImageView) imageBarData[5])
                        .setImageResource(BarMDrawablesData[5]);
                ((TextView) imageBarData[2]).setText("");
                ((TextView) imageBarData[4]).setText(R.string.stop);
                ((TextView) imageBarData[6]).setText(R.string.pause);

                break;
            // While recording, the play button becomes abort and the record button becomes save.
            case Constant.BAR_RECORD:
                ((ImageView) imageBarData[1])
                        .setImageResource(BarNDrawablesData[1]);
                ((ImageView) imageBarData[3])
                        .setImageResource(BarMDrawablesData[3]);
                ((ImageView) imageBarData[5])
                        .setImageResource(BarHDrawablesData[5]);
                ((TextView) imageBarData[2]).setText("");
                ((TextView) imageBarData[4]).setText(R.string.abort);
                ((TextView) imageBarData[6]).setText(R.string.save);
                break;
            // During a demo the demo button stops and the play button pauses; the record button
            // goes blank.
            case Constant.BAR_DEMO:
                ((ImageView) imageBarData[1])
                        .setImageResource(BarHDrawablesData[1]);
                ((ImageView) imageBarData[3])
                        .setImageResource(BarHDrawablesData[3]);
                ((ImageView) imageBarData[5])
                        .setImageResource(BarNDrawablesData[5]);
                ((TextView) imageBarData[2]).setText(R.string.stop);
                ((TextView) imageBarData[4]).setText(R.string.pause);
                ((TextView) imageBarData[6]).setText("");
                break;
            }
        } else {
            // Every mode shares one idle layout, so col is ignored when disabling.
            restoreBar();
        }
    }

    /**
     * Progress restarts at 0 and the bar becomes draggable only while some playback runs.
     */
    private void setSeekbarMax(int max) {
        seekbar_time.setMax(max);
        seekbar_time.setProgress(0);
        seekbar_time.setEnabled(true);       
    }
    
    private void disableSeekbar() {
        seekbar_time.setProgress(0);
        seekbar_time.setEnabled(false);
    }

    /**
     * The chosen demo comes back through onActivityResult with its notes and interval.
     */
    private void openDemoList() {
        isDemoPausing = false;
        startActivityForResult(
                new Intent(PercuActivity.this, DemoListActivity.class), 100);
    }

    private void startPlayDemo(String notes, int interval) {
        setBar(Constant.BAR_DEMO, true);
        // The seekbar range is the length of the first row minus one, so the last beat sits at the
        // bar's end.
        setSeekbarMax(demoHandler.getDemoArray(notes)[0].length - 1);
        playDemo(demoHandler.getDemoArray(notes), interval);
    }

    /**
     * Cancelling the timer keeps beat, so a resume continues from the same step.
     */
    private void pausePlayDemo() {
        isDemoPausing = true;
        // cancel the playing playDemo progress
        playDemoTask.cancel();
        timer.cancel();
        ((ImageView) imageBarData[3]).setImageResource(BarDrawablesData[3]);
        ((TextView) imageBarData[4]).setText(R.string.resume);
    }

    /**
     * Resuming builds a new Timer and task from the stored notes and interval, since a cancelled
     * Timer cannot be rescheduled.
     */
    private void resumePlayDemo() {
        if (notes != null) {
            isDemoPausing = false;
            // play music again
            playDemo(demoHandler.getDemoArray(notes), interval);
            ((ImageView) imageBarData[3])
                    .setImageResource(BarHDrawablesData[3]);
            ((TextView) imageBarData[4]).setText(R.string.pause);
        }
    }

    /**
     * Also reached from the timer's own RESTORE_BAR message once the last beat has played.
     */
    private void stopPlayDemo() {
        setBar(Constant.BAR_DEMO, false);
        disableSeekbar();
        // cancel the playing demo progress
        playDemoTask.cancel();
        timer.cancel();
        isDemoPlaying = false;
        // Resetting under the task's lock waits for a tick in progress to finish first.
        synchronized (playDemoTask) {
            beat = 0;
        }
    }

    /**
     * Schedules a new task that plays one beat per interval, from the current beat onward; the
     * first tick runs at once.
     */
    private void playDemo(final String[][] musicData, final int interval) {
        isDemoPlaying = true;
        timer = new Timer();
        playDemoTask = new TimerTask() {
            // A tick holds the task's lock, so a stop or seek waits for it and its beat is not
            // overwritten.
            public synchronized void run() {
                // release the views and update the seekbar
                Message m = playDemoHandler.obtainMessage();
                m.what = Constant.RELEASE_ALL_VIEWS;
                playDemoHandler.sendMessage(m);
                // play the current beat of all four rows
                for (int i = 0; i < 4; i++) {
                    // Each row's note at this beat becomes a row and column of the demo
                    // instrument; invalid notes yield -1, which play is left to handle through
                    // getSoundId.
                    play(Constant.KIND_ROUND_MOON_GUITAR, getDemoRow(musicData[i][beat]),
                            getDemoColumn(musicData[i][beat]));
                }
                // stop once any of the four rows is finished
                beat++;
                // Rows can differ in length, so the shortest row decides when the demo ends.
                if ((beat >= musicData[0].length)
                        || (beat >= musicData[1].length)
                        || (beat >= musicData[2].length)
                        || (beat >= musicData[3].length)) {
                    // release the views
                    m = playDemoHandler.obtainMessage();
                    m.what = Constant.RELEASE_ALL_VIEWS;
                    playDemoHandler.sendMessage(m);
                    // demo playing stop
                    m = playDemoHandler.obtainMessage();
                    m.what = Constant.RESTORE_BAR;
                    playDemoHandler.sendMessage(m);
                    // The task cancels itself; the Timer thread is cancelled later by stopPlayDemo
                    // on the main thread.
                    this.cancel();
                }
            }
        };
        // The interval is the period in milliseconds, 350 when the result carries none.
        timer.schedule(playDemoTask, 0, interval);
    }

    /**
     * The second character is a 1-based digit, e.g. "c2" gives row 1; a short, null or non-digit
     * note gives -1.
     */
    private int getDemoRow(String note) {
        try {
            return Integer.valueOf(String.valueOf(note.charAt(1))) - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The first letter picks the column, e.g. 'c' gives 0 and 'a' gives 4; an unlisted letter or
     * an empty or null note gives -1.
     */
    private int getDemoColumn(String note) {
        try {
	        switch (note.charAt(0)) {
	        case 'a':
	            return 4;
	        case 'b':
	            return 5;
	        case 'c':
	            return 0;
	        case 'd':
	            return 1;
	        case 'e':
	            return 2;
	        case 'g':
	            return 3;
	        }
        } catch (Exception e) {
        	return -1;
        }
        return -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code, not the request code, decides which list answered.
        if (resultCode == Constant.RESULT_CODE_SELECT_DEMO) {
            // A demo chosen while one is already playing is ignored.
            if (!isDemoPlaying) {
                notes = data.getStringExtra(Constant.demo_notes);
                interval = data.getIntExtra(Constant.demo_interval, 350);
                startPlayDemo(notes, interval);
            }
        } else if (resultCode == Constant.RESULT_CODE_SELECT_RECORDING) {
            // The old recording is cleared first because getBundle appends to the lists.
            clearList();
            getBundle(data);
            if (!list_record_time.isEmpty())
                startPlayRecord();
        }
    }

    /**
     * Puts the idle images and the Demo, Play and Record labels back on the bar.
     */
    private void restoreBar() {
        ((ImageView) imageBarData[1]).setImageResource(BarDrawablesData[1]);
        ((ImageView) imageBarData[3]).setImageResource(BarDrawablesData[3]);
        ((ImageView) imageBarData[5]).setImageResource(BarDrawablesData[5]);
        ((TextView) imageBarData[2]).setText(R.string.demo);
        ((TextView) imageBarData[4]).setText(R.string.play);
        ((TextView) imageBarData[6]).setText(R.string.record);
    }

    private boolean isListEmpty() {
        return list_record_row.isEmpty();
    }

    /**
     * All three lists are cleared together to keep their lengths equal.
     */
    private void clearList() {
        list_record_time.clear();
        list_record_row.clear();
        list_is_pressed.clear();
    }
    
    private void startRecording() {
        setBar(Constant.BAR_RECORD, true);
        clearList();
        isRecording = true;
    }
    /**
     * isAbort comes from the play button (abort); the record button passes false to save.
     */
    private void stopRecording(boolean isAbort) {
        setBar(Constant.BAR_RECORD, false);
        isRecording = false;
        // An empty recording is treated like an abort, so no empty entry is written.
        if (isAbort || isListEmpty()) {
            Toast.makeText(PercuActivity.this, getString(R.string.file_save_cancelled), Toast.LENGTH_SHORT).show();
            clearList();
        }
        // save recording
        else {
            // The creation time becomes the default title and the fallback for an empty one.
            recording_created_time = utils.getTime(System.currentTimeMillis());
            openSureSaveRecordingDialog();
        }
    }
    
    /**
     * Only touches whose acting pointer lands on a pad are stored; bar touches are never recorded.
     */
    private void recordSound(MotionEvent event, boolean isPressed) {
        if (getPercuId(event) >= 0) {
            // record actionIndex number
            int actionIndex = event.getActionIndex();
            // Event time is in uptime milliseconds, so only differences between entries matter on
            // replay.
            list_record_time.add(event.getEventTime());
            list_record_row.add(getPercuId(event, actionIndex));
            list_is_pressed.add(isPressed);
        }
    }

    /**
     * Looks up the sample for a kind, row and column and plays it at the current media volume,
     * scaled further for other kinds.
     */
    public void play(int kind, int row, int col) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float audioCurrentVolume = am
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // E.g. volume 7 of 15 gives about 0.47, and a demo with demo_volume 0.5 then plays at
        // about 0.23.
        float volumeRatio = audioCurrentVolume / audioMaxVolume;
        if (kind != this.kind)
            volumeRatio *= demo_volume;
        // A -1 from getSoundId means no sample, and nothing plays.
        int soundId = utils.getSoundId(kind, row, col);
        if (soundId != -1) {
            sp.play(spMap.get(soundId), volumeRatio, volumeRatio, 1, 0, 1f);
        }
    }

    /**
     * Redraws the board from scratch for the pointers of one touch event; when whileUp is true the
     * lifting pointer is left out.
     */
    private void displayFingerEffects(MotionEvent event, boolean whileUp) {
        int pCount = event.getPointerCount();
        releaseAllViews();
        for (int i = 0; i < pCount; i++) {
            if (whileUp && i == event.getActionIndex())
                continue;
            int percuId = getPercuId(event, i);
            if (percuId < 0)
                switch (percuId) {
                case Constant.BAR_RECORD:
                    if (!isDemoPlaying) {
                        touchView((ImageView) imageBarData[5]);
                        // imageBarData is typed View, so this call dims or lights the text's
                        // background rather than the view itself.
                        touchView(imageBarData[6]);
                    }
                    break;
                case Constant.BAR_PLAY:
                    if (!isRecordPlaying) {
                        touchView((ImageView) imageBarData[3]);
                        touchView(imageBarData[4]);
                    }
                    break;
                case Constant.BAR_DEMO:
                    if (!isRecordPlaying && !isRecording) {
                        touchView((ImageView) imageBarData[1]);
                        touchView(imageBarData[2]);
                    }
                    break;
                }
            else if (percuId < drumSoundData.length) {
                touchDrumView(percuId);
            } else if (percuId < (drumSoundData.length + otherSoundData.length)) {
                touchView(imageViewData[percuId - 4]);
            } else {
                Log.e("WOW", "\u00dfA\u222bN\u00ae\u00cf\u00d8\u00b4\u00a9_\u2122\u222b\u221a\u2030\u221a\u2030\u00a7F");
                touchView(imageViewData[percuId - 5]);
            }
        }
    }

    /**
     * Playback variant: lights or dims the single pad of a recorded event instead of reading
     * pointers.
     */
    private void displayFingerEffects(int percuId, boolean isPressed) {
        if (isPressed) {
            if (percuId < drumSoundData.length) {
                touchDrumView(percuId);
            } else if (percuId < (drumSoundData.length + otherSoundData.length)) {
                touchView(imageViewData[percuId - 4]);
            } else {
                Log.e("WOW", "\u00dfA\u222bN\u00ae\u00cf\u00d8\u00b4\u00a9_\u2122\u222b\u221a\u2030\u221a\u2030\u00a7F");
                touchView(imageViewData[percuId - 5]);
            }
        } else {
            if (percuId < drumSoundData.length) {
                releaseDrumView(percuId);
            } else if (percuId < (drumSoundData.length + otherSoundData.length)) {
                releaseView(imageViewData[percuId - 4]);
            } else {
                Log.e("WOW", "\u00dfA\u222bN\u00ae\u00cf\u00d8\u00b4\u00a9_\u2122\u222b\u221a\u2030\u221a\u2030\u00a7F");
                releaseView(imageViewData[percuId - 5]);
            }
        }
    }

    /**
     * Uses the pointer that caused the event, not pointer 0, so a second finger is mapped
     * correctly.
     */
    private int getPercuId(MotionEvent event) {
        return getPercuId(event, event.getActionIndex());
    }

    /**
     * Maps one pointer to a pad id from its position on the board: bar ids in the top tenth,
     * instruments in the next half, drums below.
     */
    private int getPercuId(MotionEvent event, int pointerIndex) {
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        int i;
        // The top 10% of the height is the bar; only its columns 3 to 5 are buttons, and any other
        // column gives -100.
        if (y < (0.1 * height)) {
            switch (getBarCol(event, pointerIndex)) {
            case 3:
                i = Constant.BAR_DEMO;
                break;
            case 4:
                i = Constant.BAR_PLAY;
                break;
            case 5:
                i = Constant.BAR_RECORD;
                break;
            default:
                i = -100;
                break;
            }
        }
        else {
            // After the shift y is measured from the bar's bottom; up to half the height is the
            // instrument strip, split into seven equal columns starting at id 8.
            y -= 0.1 * height;
            // The drum area is split into quarters; a hit in the middle half of a quarter's width
            // and between 0.625 and 0.875 of the height is the centre (even id), anything else is
            // the rim (odd id).
            if (y > 0.5 * height) {
                if (x < 0.25 * width) {
                    // E.g. width 800, height 1000, touch x 100, y 800: y becomes 700, x is between
                    // 50 and 150 and y between 625 and 875, so id 0.
                    if (x > 0.0625 * width && x < 0.1875 * width
                            && y > 0.625 * height && y < 0.875 * height)
                        i = 0;
                    else
                        i = 1;
                } else if (x < 0.5 * width) {
                    if (x > 0.3125 * width && x < 0.4375 * width
                            && y > 0.625 * height && y < 0.875 * height)
                        i = 2;
                    else
                        i = 3;
                } else if (x < 0.75 * width) {
                    if (x > 0.5625 * width && x < 0.6875 * width
                            && y > 0.625 * height && y < 0.875 * height)
                        i = 4;
                    else
                        i = 5;
                } else {
                    if (x > 0.8125 * width && x < 0.9375 * width
                            && y > 0.625 * height && y < 0.875 * height)
                        i = 6;
                    else
                        i = 7;
                }
            } else
                i = (int) (8f + x / ((float) width / otherSoundData.length));
        }
        return i;
    }

    private int getBarCol(MotionEvent event, int pointerIndex) {
        // The bar is split into six equal columns by the x of the given pointer; getPercuId relies
        // on columns 3, 4 and 5 only.
        return (int) (event.getX(pointerIndex) / (width / 6.0));
    }

    /**
     * Views are looked up once in the order of the id arrays, so array index equals the mapping
     * used elsewhere.
     */
    private void initImageViewData() {
        imageViewData = new ImageView[imageData.length];
        imageBarData = new View[BarData.length];
        int i;
        for (i = 0; i < imageViewData.length; i++) {
            imageViewData[i] = (ImageView) findViewById(imageData[i]);
        }
        for (i = 0; i < BarData.length; i++) {
            imageBarData[i] = findViewById(BarData[i]);
        }
    }

    /**
     * The drum image is id / 2; even ids show the centre bitmap and odd ids the rim bitmap at full
     * opacity.
     */
    private void touchDrumView(int PercuId) {
        imageViewData[PercuId / 2].setAlpha(255);
        if (PercuId % 2 == 0) {
            imageViewData[PercuId / 2]
                    .setImageBitmap(bitmapDrumCenterData[PercuId / 2]);
        } else {
            imageViewData[PercuId / 2]
                    .setImageBitmap(bitmapDrumRimData[PercuId / 2]);
        }
    }

    /**
     * Restores the plain drum bitmap at the dimmed alpha of 170 used for every idle view.
     */
    private void releaseDrumView(int PercuId) {
        if (PercuId >= 0) {
            imageViewData[PercuId / 2].setAlpha(170);
            imageViewData[PercuId / 2]
                    .setImageBitmap(bitmapDrumImageData[PercuId / 2]);
        }
    }

    /**
     * The ImageView overload dims the view itself; the View overload below dims its background
     * drawable.
     */
    private void touchView(ImageView imageView) {
        imageView.setAlpha(255);
    }
    private void touchView(View imageView) {
        imageView.getBackground().setAlpha(255);
    }

    private void releaseView(ImageView imageView) {
        imageView.setAlpha(170);
    }
    private void releaseView(View imageView) {
        imageView.getBackground().setAlpha(170);
    }

    /**
     * Dims all board images and puts the plain bitmap back on the four drum images (j = 0, 2, 4, 6
     * map to drums 0..3).
     */
    private void releaseAllViews() {
        int j;
        for (j = 0; j < imageViewData.length; j++) {
            releaseView(imageViewData[j]);
            if (j < 8 && j % 2 == 0) {
                imageViewData[j / 2].setImageBitmap(bitmapDrumImageData[j / 2]);
            }
        }
        // Odd indices are cast so the bar images use the view-alpha overload; the texts and the
        // layout use their backgrounds.
        for (int i = 0; i < BarData.length; i++) {
            if (i == 1 || i == 3 || i == 5 || i == 7)
                releaseView((ImageView) imageBarData[i]);
            else
                releaseView(imageBarData[i]);
        }
    }

    /**
     * All drum bitmaps are decoded once at startup so touches only swap bitmaps.
     */
    private void initDrumBitmap() {
        bitmapDrumImageData = new Bitmap[drumImageData.length];
        bitmapDrumCenterData = new Bitmap[drumCenterData.length];
        bitmapDrumRimData = new Bitmap[drumRimData.length];
        for (int i = 0; i < drumImageData.length; i++) {
            bitmapDrumImageData[i] = BitmapFactory.decodeResource(
                    getResources(), drumImageData[i]);
            bitmapDrumCenterData[i] = BitmapFactory.decodeResource(
                    getResources(), drumCenterData[i]);
            bitmapDrumRimData[i] = BitmapFactory.decodeResource(getResources(),
                    drumRimData[i]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded samples together with the screen.
        sp.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops whichever playback runs; an active recording is left as it is.
        if (isDemoPlaying) {
            stopPlayDemo();
        } else if (isRecordPlaying) {
            stopPlayRecord();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The pool is released on the first back press only, before the default handling closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            sp.release();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the bar, seekbar and counter, then schedules the first event 350 ms ahead.
     */
    private void startPlayRecord() {
        setBar(Constant.BAR_PLAY, true);
        setSeekbarMax(list_record_time.size());
        isRecordPlaying = true;
        isRecordPausing = false;
        record_counter = 0;
        // The 350 ms lead gives the bar a moment to update before the first sound.
        startTime = SystemClock.uptimeMillis() + 350;
        playRecordHandler.postAtTime(playRecordRunnable, startTime);
    }

    /**
     * Removing the pending runnable stops the chain; record_counter keeps the position for resume
     * or a seek.
     */
    private void pausePlayRecord() {
        isRecordPausing = true;
        playRecordHandler.removeCallbacks(playRecordRunnable);
        ((ImageView) imageBarData[5]).setImageResource(BarODrawablesData[5]);
        ((TextView) imageBarData[6]).setText(R.string.resume);
    }
    
    /**
     * Resumes at once from record_counter, which a seekbar drag may have moved; the gap before the
     * next event is measured from then.
     */
    private void resumePlayRecord() {
        isRecordPausing = false;

        startTime = SystemClock.uptimeMillis();
        playRecordHandler.postAtTime(playRecordRunnable, startTime);

        ((ImageView) imageBarData[5]).setImageResource(BarMDrawablesData[5]);
        ((TextView) imageBarData[6]).setText(R.string.pause);        
    }

    /**
     * Removing the pending runnable is enough to stop, since each event schedules the next.
     */
    private void stopPlayRecord() {
        setBar(Constant.BAR_PLAY, false);
        disableSeekbar();
        isRecordPlaying = false;
        playRecordHandler.removeCallbacks(playRecordRunnable);
    }

    /**
     * Asks for a title, filled with the creation time and fully selected so typing replaces it;
     * the dialog can't be dismissed by outside touches or back.
     */
    private void openSureSaveRecordingDialog() {
        field_recording_title = new EditText(PercuActivity.this);
        field_recording_title.setText(recording_created_time);
        field_recording_title.setSingleLine();
        field_recording_title.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field_recording_title.setSelection(0, recording_created_time.length());
        field_recording_title.setOnFocusChangeListener(this);
        field_recording_title.setOnEditorActionListener(this);

        dialog_save_recording = new AlertDialog.Builder(PercuActivity.this)
                .setView(field_recording_title)
                .setIcon(android.R.drawable.ic_menu_save)
                .setTitle(getString(R.string.save))
                .setPositiveButton(getString(R.string.ok_button_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                saveRecordingToDb();
                                utils.toggleSoftKeyboard(false,
                                        field_recording_title);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel_button_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Toast.makeText(
                                        PercuActivity.this,
                                        getString(R.string.file_save_cancelled),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }).show();
        dialog_save_recording.setCanceledOnTouchOutside(false);
        dialog_save_recording.setCancelable(false);
    }

    private void saveRecordingToDb() {
        saveRecordingToDb(field_recording_title.getText().toString());
    }

    /**
     * Joins the three lists with "-", e.g. times 1000 and 1250 give "1000-1250", and stores them
     * with the kind and user.
     */
    private void saveRecordingToDb(String title) {
        // An empty title falls back to the recording's creation time.
        if (title.equals(""))
            title = recording_created_time;
        StringBuilder sb_time = new StringBuilder(), sb_row = new StringBuilder(), sb_is_pressed = new StringBuilder();
        for (int i = 0; i < list_record_row.size(); i++) {
            sb_time.append(list_record_time.get(i));
            sb_row.append(list_record_row.get(i));
            sb_is_pressed.append(utils.convertBooleanToInt(list_is_pressed
                    .get(i)));
            if (i < list_record_row.size() - 1) {
                sb_time.append("-");
                sb_row.append("-");
                sb_is_pressed.append("-");
            }
        }
        // The column field is stored empty since this screen records pad ids only.
        db.insert(title, sb_time.toString(), sb_row.toString(), "",
                sb_is_pressed.toString(), System.currentTimeMillis(), kind,
                username);
        db.close();
        Toast.makeText(PercuActivity.this, getString(R.string.save_successfully),
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Appends a recording from an intent's extras to the lists when the WITH_BUNDLE flag is set;
     * otherwise the lists stay unchanged.
     */
    private void getBundle(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle.getBoolean(Constant.WITH_BUNDLE)) {
            handle_recording = new HandleRecordingDB(
                    bundle.getString(Constant.BUNDLE_TIME),
                    bundle.getString(Constant.BUNDLE_ROW),
                    bundle.getString(Constant.BUNDLE_COL),
                    bundle.getString(Constant.BUNDLE_IS_PRESSED));
            // The stored strings are parsed into lists here, which are then appended to the record
            // lists.
            handle_recording.parseStringToListId();
            list_record_time.addAll(handle_recording.getRecordTime());
            list_record_row.addAll(handle_recording.getRecordRow());
            list_is_pressed.addAll(handle_recording.getIsPressed());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done key saves and closes the dialog just like the OK button.
        if (v == field_recording_title && actionId == EditorInfo.IME_ACTION_DONE) {
            saveRecordingToDb();
            utils.toggleSoftKeyboard(false, v);
            dialog_save_recording.dismiss();
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Opening the keyboard when the title field gains focus spares the user a tap.
        if (v == field_recording_title) {
            if (hasFocus) {
                utils.toggleSoftKeyboard(true, v);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user drags move the position; the progress the code sets during playback is ignored
        // here.
        if (fromUser) {
            if (isRecordPlaying) {
                record_counter = progress;
            } else if(isDemoPlaying) {
                // The lock keeps a running tick from using a half-changed beat.
                synchronized (playDemoTask) {
                    beat = progress;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A drag pauses running playback first so the position can change without events firing.
        if (isRecordPlaying) {
            if (!isRecordPausing) {
                isSeekbarChanging = true;
                pausePlayRecord();
            }
        } else if (isDemoPlaying) {
            if (!isDemoPausing) {
                isSeekbarChanging = true;
                pausePlayDemo();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Playback resumes only if the drag itself paused it, so a paused playback stays paused
        // after seeking.
        if (isRecordPlaying) {
            if (isSeekbarChanging) {
                isSeekbarChanging = false;
                releaseAllViews();
                resumePlayRecord();
            }
        } else if (isDemoPlaying) {
            if (isSeekbarChanging) {
                isSeekbarChanging = false;
                releaseAllViews();
                resumePlayDemo();
            }
        }
    }
}
