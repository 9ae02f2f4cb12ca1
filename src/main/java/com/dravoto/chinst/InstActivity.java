/*
 * An on-screen plucked-string instrument: touches on a grid of five rows by five columns, plus an
 * optional sixth column of five extra keys, play samples from a SoundPool that LoadingSound fills
 * off the UI thread, while touches on the control bar above the grid start and stop demo playback,
 * recording and replay. A recording is four parallel lists of event time, row, column and pressed
 * flag; saving joins each list into a dash-separated string for RecordingDB, and replay is a
 * Runnable and Handler pair that reschedule each other by the recorded time gaps. A demo runs as a
 * TimerTask on a timer thread and posts key indices to a UI Handler. The seek bar serves both
 * kinds of playback, and the demo's beat is guarded by the task's own lock. Touch mapping needs
 * width and height, which are known only once the window has focus.
 */
package com.dravoto.chinst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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
 * Besides the seek bar, the activity listens for focus and editor actions, but only on the title
 * field of the save dialog.
 */
public class InstActivity extends Activity implements View.OnFocusChangeListener,
		TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener {
	private Utils utils;
	/**
	 * Keyboard size in pixels, zero until onWindowFocusChanged first runs; every row, column and
	 * bar lookup divides these.
	 */
	private int width;
	private int height;
	private SoundPool sp;
	/**
	 * Maps a position in soundData to the sample id SoundPool returned for it; play looks up the
	 * result of utils.getSoundId here.
	 */
	private HashMap<Integer, Integer> spMap;
	private Memory mem;
	private RecordingDB recordingDb;
	/**
	 * The bar handlers in onTouchEvent start each of demo playing, replay and recording only while
	 * the other two are off.
	 */
	private boolean isDemoPlaying = false;
	private boolean isDemoPausing = false;
	private boolean isRecordPlaying = false;
	private boolean isRecordPausing = false;
	private boolean isRecording = false;
	/**
	 * Set only when a seek-bar drag paused a running playback, so ending the drag resumes it but
	 * leaves a pause the user chose untouched.
	 */
	private boolean isSeekbarChanging = false;
	private boolean bEnabled;
	private AlertDialog dialog_save_recording;
	private EditText field_recording_title;
	private DemoHandler demoHandler;
	private TimerTask playDemoTask;
	private Timer demoTimer;
	private SeekBar seekbar_time;

	private int[] soundData = Constant.soundData;
	/**
	 * Main keys in row-major order, looked up as row * 5 + col; for example row 2, column 3 is
	 * index 13.
	 */
	private int[] imageData = { R.id.ImageView00, R.id.ImageView01,
			R.id.ImageView02, R.id.ImageView03, R.id.ImageView04,
			R.id.ImageView05, R.id.ImageView06, R.id.ImageView07,
			R.id.ImageView08, R.id.ImageView09, R.id.ImageView10,
			R.id.ImageView11, R.id.ImageView12, R.id.ImageView13,
			R.id.ImageView14, R.id.ImageView15, R.id.ImageView16,
			R.id.ImageView17, R.id.ImageView18, R.id.ImageView19,
			R.id.ImageView20, R.id.ImageView21, R.id.ImageView22,
			R.id.ImageView23, R.id.ImageView24 };
	/**
	 * Extra sixth-column keys, looked up by row alone.
	 */
	private int[] imageDataB = { R.id.ImageViewB1, R.id.ImageViewB2,
			R.id.ImageViewB3, R.id.ImageViewB4, R.id.ImageViewB5 };
	/**
	 * Slot 0 is the time layout; slots 1, 3 and 5 are the demo, play and record images, and the
	 * even slots after them hold their labels.
	 */
	private int[] BarData = { R.id.layout_time, R.id.demoimage, R.id.demotext,
			R.id.playimage, R.id.playtext, R.id.recordimage, R.id.recordtext };
	/**
	 * These five drawable tables are indexed like BarData and only slots 1, 3 and 5 are read;
	 * setBar picks a table for each button per mode.
	 */
	private int[] BarDrawablesData = { 0, R.drawable.bgbar_02, 0,
			R.drawable.bgbar_04, 0, R.drawable.bgbar_06 };
	private int[] BarHDrawablesData = { 0, R.drawable.bgbarh_02, 0,
			R.drawable.bgbarh_04, 0, R.drawable.bgbarh_06 };
	private int[] BarNDrawablesData = { 0, R.drawable.bgbarn_02, 0,
			R.drawable.bgbarn_04, 0, R.drawable.bgbarn_06 };
	private int[] BarMDrawablesData = { 0, R.drawable.bgbarn_02, 0,
			R.drawable.bgbarm_04, 0, R.drawable.bgbarm_06 };
	private int[] BarODrawablesData = { 0, R.drawable.bgbarn_02, 0,
			R.drawable.bgbaro_04, 0, R.drawable.bgbaro_06 };
	private ImageView[] imageViewData;
	private ImageView[] imageViewDataB;
	private View[] imageBarData;
	/**
	 * One slot per pointer for at most ten pointers, with -10 marking an empty slot; the last_
	 * arrays keep the previous snapshot for recording slides.
	 */
	private int[] array_row = new int[10];
	private int[] array_col = new int[10];
	private int[] array_last_row = new int[10];
	private int[] array_last_col = new int[10];
	/**
	 * Index of the next demo beat; the timer thread advances it, and the UI thread writes it only
	 * while holding the task's lock.
	 */
	private int beat = 0;
	/**
	 * Pointer count at the last fill of array_row, so checkPositionToPlay compares only the slots
	 * that are filled.
	 */
	private int last_count = 0;
	/**
	 * Index of the next recorded event to replay; a seek-bar drag can overwrite it.
	 */
	private int record_counter = 0;
	/**
	 * Each recorded event adds one entry at the same index to all four lists.
	 */
	private List<Long> list_record_time;
	private List<Integer> list_record_col;
	private List<Integer> list_record_row;
	private List<Boolean> list_is_pressed;
	private String username;
	private String recording_created_time;
	private HandleRecordingDB handle_recording;
	/**
	 * Uptime base that the next replay event is scheduled from.
	 */
	private long startTime = 0;
	/**
	 * The last chosen demo, kept so that resume can rebuild its note array.
	 */
	private String notes;
	private int interval;
	/**
	 * Fraction applied by play only when the kind passed differs from this activity's kind.
	 */
	private float demo_volume = 0;
	private int demoRow;
	private int demoCol;
	private int kind = Constant.KIND_ROUND_MOON_GUITAR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Reads bEnabled and demo volume before anything uses them.
		loadSettings();

		// execute runs onPreExecute at once, so the loading dialog shows before the views are
		// found; findViews creates the lists that getBundle fills in the background step.
		new LoadingSound().execute();

		findViews();

		setListeners();
	}

	/**
	 * The demo volume is stored as a percentage; for example 80 becomes 0.8.
	 */
	private void loadSettings() {
		mem = new Memory(getApplicationContext());
		bEnabled = mem.getBool(Constant.PREF_BENABLE);
		demo_volume = mem.getInt(Constant.PREF_DEMO_VOLUME) / 100f;
	}

	/**
	 * Besides looking up views, this creates the record lists and helpers, and ends by dimming
	 * every key and bar view to alpha 170 so that touches can raise them to 255.
	 */
	private void findViews() {
		list_record_time = new ArrayList<Long>();
		list_record_col = new ArrayList<Integer>();
		list_record_row = new ArrayList<Integer>();
		list_is_pressed = new ArrayList<Boolean>();
		recordingDb = new RecordingDB(this);
		utils = new Utils(this);
		demoHandler = new DemoHandler(this);

		seekbar_time = (SeekBar) findViewById(R.id.seekbar_time);
		seekbar_time.setEnabled(false);

		username = new Memory(this).getString(Constant.PREF_USERNAME);

		initImageViewData();
		releaseAllViews();
	}

	private void setListeners() {
		seekbar_time.setOnSeekBarChangeListener(this);
	}

	private void initImageViewData() {
		imageViewData = new ImageView[imageData.length];
		imageViewDataB = new ImageView[imageDataB.length];
		imageBarData = new View[BarData.length];
		for (int i = 0; i < imageViewData.length; i++) {
			imageViewData[i] = (ImageView) findViewById(imageData[i]);
		}
		for (int i = 0; i < imageViewDataB.length; i++) {
			imageViewDataB[i] = (ImageView) findViewById(imageDataB[i]);
		}
		for (int i = 0; i < BarData.length; i++) {
			imageBarData[i] = findViewById(BarData[i]);
		}
	}

	/**
	 * Releases the sound pool on the first back-key event only, ignoring auto-repeats.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			sp.release();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops a running demo or replay so that no timer or handler callback keeps playing while the
	 * activity is paused; recording is not stopped here.
	 */
	public void onPause() {
		super.onPause();
		if (isDemoPlaying)
			stopPlayDemo();
		else if (isRecordPlaying)
			stopPlayRecord();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sp.release();
	}

	/**
	 * The keyboard view's size is taken each time focus changes, because the touch mapping needs
	 * its laid-out size.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		View kb = findViewById(R.id.kb);
		height = kb.getHeight();
		width = kb.getWidth();
	}

	private void setUpViews() {
		// A replayed take sets bEnabled from its own notes, so the column follows it both ways.
		findViewById(R.id.kbB).setVisibility(bEnabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * The gain is the music stream's current volume over its maximum; for example 6 of 15 gives
	 * 0.4, scaled further by demo_volume for another kind. A soundId of -1 plays nothing; each
	 * sample plays once at normal rate.
	 */
	public void play(int kind, int row, int col) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumeRatio = audioCurrentVolume / audioMaxVolume;
		if (kind != this.kind) {
			volumeRatio *= demo_volume;
		}
		int soundId = utils.getSoundId(kind, row, col);
		if (soundId != -1) {
			sp.play(spMap.get(soundId), volumeRatio, volumeRatio, 1, 0, 1.0f);
		}
	}

	/**
	 * Lights keys for all pointers first, then acts on the pointer that caused the event: a
	 * non-negative row is a key, and -1 means the bar. Always returns false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		displayFingerEffects(event, false);
		int row = getPositionRow(event);
		int col = getPositionCol(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (row >= 0) {
				if (isRecording) {
					recordSound(event, true, false);
				}
				putPositionToArray(event);
				play(kind, row, col);
			} else {
				int barCol = getBarCol(event);
				switch (barCol) {
				case Constant.BAR_DEMO:
					if (!isRecordPlaying && !isRecording) {
						if (!isDemoPlaying)
							openDemoList();
						else
							stopPlayDemo();
					}
					break;
				case Constant.BAR_PLAY:
					if (!isDemoPlaying && !isRecording) {
						// With no take loaded or recorded, the play button goes straight to the
						// recording list.
						if (!list_record_time.isEmpty()) {
							if (!isRecordPlaying) {
								openPlayOrRecordingListDialog();
							} else
								stopPlayRecord();
						} else {
							gotoRecordingList();
						}
					} else if (isRecording)
						stopRecording(true);
					else if (isDemoPlaying) {
						if (!isDemoPausing) {
							pausePlayDemo();
						} else {
							resumePlayDemo();
						}
					}
					break;
				case Constant.BAR_RECORD:
					if (!isDemoPlaying && !isRecordPlaying) {
						if (!isRecording) {
							startRecording();
						} else {
							// A second record tap offers to save, matching the save label.
							stopRecording(false);
						}
					} else if (isRecordPlaying) {
						if (!isRecordPausing) {
							pausePlayRecord();
						} else {
							resumePlayRecord();
						}
					}
					break;
				default:
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (row >= 0)
				checkPositionToPlay(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (isRecording) {
				recordSound(event, false, false);
			}
			// Redraws with the lifted pointer skipped, so its key goes dark.
			displayFingerEffects(event, true);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Request code 1001 is not checked; onActivityResult branches on the result code alone.
	 */
	private void gotoRecordingList() {
		Bundle bundle = new Bundle();
		bundle.putBoolean(Constant.WITH_BUNDLE, true);
		bundle.putInt(Constant.BUNDLE_KIND, kind);
		startActivityForResult(
				new Intent(this, RecordingListActivity.class)
						.putExtras(bundle), 1001
						);
	}

	/**
	 * Option 0 replays the lists now in memory, and option 1 opens the saved recordings.
	 */
	private void openPlayOrRecordingListDialog() {
		final String[] menu_options = getResources().getStringArray(
				R.array.play_or_recordinglist_options);
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setTitle(getString(R.string.select_an_action))
				.setItems(menu_options, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							startPlayRecord();
							break;
						case 1:
							gotoRecordingList();
							break;
						default:
							break;
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel_button_text), null)
				.show();
	}

	/**
	 * A demo result plays only if no demo is running, with 350 ms per beat when no interval is
	 * given. A recording result replaces the current lists, updates the extra column for the
	 * loaded take, and replays it if it has events.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Constant.RESULT_CODE_SELECT_DEMO) {
			if (!isDemoPlaying) {
				notes = data.getStringExtra(Constant.demo_notes);
				interval = data.getIntExtra(Constant.demo_interval, 350);
				startPlayDemo(notes, interval);
			}
		} else if (resultCode == Constant.RESULT_CODE_SELECT_RECORDING) {
			clearList();
			getBundle(data);
			setUpViews();
			if (!list_record_time.isEmpty())
				startPlayRecord();
		}
	}

	/**
	 * Only the row and column lists are checked.
	 */
	private boolean isListEmpty() {
		return (list_record_row.isEmpty() || list_record_col.isEmpty());
	}

	private void clearList() {
		list_record_time.clear();
		list_record_col.clear();
		list_record_row.clear();
		list_is_pressed.clear();
	}

	/**
	 * Clearing here drops any take that was loaded or recorded before.
	 */
	private void startRecording() {
		setBar(Constant.BAR_RECORD, true);
		clearList();
		isRecording = true;
	}

	/**
	 * An abort or an empty take shows the cancelled toast and clears the lists; otherwise the
	 * creation time is stamped, and it becomes the default title in the save dialog.
	 */
	private void stopRecording(boolean isAbort) {
		setBar(Constant.BAR_RECORD, false);
		isRecording = false;
		if (!isAbort && !isListEmpty()) {
			recording_created_time = utils.getTime(System.currentTimeMillis());
			openSureSaveRecordingDialog();
		} else {
			Toast.makeText(this, getString(R.string.file_save_cancelled),
					Toast.LENGTH_SHORT).show();
			clearList();
		}
	}

	/**
	 * Only touches whose action pointer falls on the keyboard are recorded. The non-move path
	 * stores that pointer's key with the event time and the given pressed flag.
	 */
	private void recordSound(MotionEvent event, boolean isPressed,
			boolean isMove) {
		if (getPositionRow(event) >= 0) {
			int actionIndex = event.getActionIndex();
			if (isMove) {
				// A slide to another key is stored as a release of the old key followed by a press of the new one
				int i = 0;
				// Scans the filled slots up to the -10 marker and records only the first pointer
				// whose key changed; both entries share one time, so replay plays them with no
				// gap.
				while (array_last_row[i] != -10) {
					if (array_col[i] != array_last_col[i]
							|| array_row[i] != array_last_row[i]) {
						list_record_time.add(event.getEventTime());
						list_record_col.add(array_last_col[i]);
						list_record_row.add(array_last_row[i]);
						list_is_pressed.add(false);

						list_record_time.add(event.getEventTime());
						list_record_col.add(array_col[i]);
						list_record_row.add(array_row[i]);
						list_is_pressed.add(true);
						break;
					}
					i++;
				}
			} else {
				if (getPositionRow(event, actionIndex) != -10) {
					list_record_time.add(event.getEventTime());
					list_record_col.add(getPositionCol(event, actionIndex));
					list_record_row.add(getPositionRow(event, actionIndex));
					list_is_pressed.add(isPressed);
				}
			}
		}
	}

	/**
	 * All ten slots are reset before filling; for example two pointers fill slots 0 and 1 and
	 * leave 2 to 9 at -10.
	 */
	private void putPositionToArray(MotionEvent event) {
		int pCount = event.getPointerCount();
		last_count = pCount;
		for (int i = 0; i < 10; i++) {
			array_row[i] = -10;
			array_col[i] = -10;
		}
		for (int i = 0; i < pCount; i++) {
			array_row[i] = getPositionRow(event, i);
			array_col[i] = getPositionCol(event, i);
		}
	}

	/**
	 * Snapshots only when at least one slot is filled; otherwise the last arrays keep their
	 * earlier values.
	 */
	private void putLastPositionToArray() {
		if (array_row[0] != -10) {
			for (int i = 0; i < 10; i++) {
				array_last_row[i] = array_row[i];
				array_last_col[i] = array_col[i];
			}
		} else
			return;
	}

	/**
	 * For each pointer whose key is not in the stored set, plays it, shifts the stored set into
	 * the last arrays and refills it. For example, a finger sliding from (2,1) to (2,2) plays
	 * (2,2), leaves last as (2,1) and current as (2,2), and records a release and a press.
	 */
	private void checkPositionToPlay(MotionEvent event) {
		int pCount = event.getPointerCount();
		for (int i = 0; i < pCount; i++) {
			int row = getPositionRow(event, i);
			int col = getPositionCol(event, i);
			boolean isSameNote = false;
			for (int j = 0; j < last_count; j++) {
				if (row == array_row[j] && col == array_col[j]) {
					isSameNote = true;
					break;
				}
			}
			if (!isSameNote) {
				play(kind, row, col);
				putLastPositionToArray();
				putPositionToArray(event);

				if (isRecording) {
					recordSound(event, true, true);
				}
			}
		}
	}

	/**
	 * Dims everything, then lights each pointer's key or bar button; a bar button lights only
	 * under the state shown in its case.
	 */
	private void displayFingerEffects(MotionEvent event, boolean whileUp) {
		int pCount = event.getPointerCount();
		releaseAllViews();
		for (int i = 0; i < pCount; i++) {
			if (whileUp && i == event.getActionIndex())
				continue;
			int row = getPositionRow(event, i);
			int col = getPositionCol(event, i);
			if (row == -1) {
				switch (getBarCol(event, i)) {
				case Constant.BAR_DEMO:
					if (!isRecordPlaying && !isRecording) {
						touchView((ImageView) imageBarData[1]);
						touchView(imageBarData[2]);
					}
					break;
				case Constant.BAR_PLAY:
					if (!isRecordPlaying) {
						touchView((ImageView) imageBarData[3]);
						touchView(imageBarData[4]);
					}
					break;
				case Constant.BAR_RECORD:
					if (!isDemoPlaying) {
						touchView((ImageView) imageBarData[5]);
						touchView(imageBarData[6]);
					}
					break;
				default:
					break;
				}
			} else if (!bEnabled)
				touchView(imageViewData[row * 5 + col]);
			else if (col < 5)
				touchView(imageViewData[row * 5 + col]);
			else
				touchView(imageViewDataB[row]);
		}
	}

	/**
	 * Single-key form used by replay; negative rows are ignored, and a release dims just that key
	 * instead of all of them.
	 */
	private void displayFingerEffects(int row, int col, boolean isPressed) {
		if (row >= 0) {
			if (isPressed) {
				if (!bEnabled)
					touchView(imageViewData[row * 5 + col]);
				else if (col < 5)
					touchView(imageViewData[row * 5 + col]);
				else
					touchView(imageViewDataB[row]);
			} else {
				if (!bEnabled)
					releaseView(imageViewData[row * 5 + col]);
				else if (col < 5)
					releaseView(imageViewData[row * 5 + col]);
				else
					releaseView(imageViewDataB[row]);
			}
		}
	}

	/**
	 * Overloads are chosen by static type: a View dims its background, an ImageView its image,
	 * which is why callers cast the bar images. 255 is fully opaque.
	 */
	private void touchView(View imageView) {
		imageView.getBackground().setAlpha(255);
	}

	private void touchView(ImageView imageView) {
		imageView.setAlpha(255);
	}

	/**
	 * 170 is the dimmed level that every key returns to.
	 */
	private void releaseView(View imageView) {
		imageView.getBackground().setAlpha(170);
	}

	private void releaseView(ImageView imageView) {
		imageView.setAlpha(170);
	}

	/**
	 * Bar slots 1, 3 and 5 are images and dim their image alpha; the others dim their background.
	 */
	private void releaseAllViews() {
		for (int i = 0; i < imageViewData.length; i++) {
			releaseView(imageViewData[i]);
		}
		for (int i = 0; i < imageViewDataB.length; i++) {
			releaseView(imageViewDataB[i]);
		}
		for (int i = 0; i < BarData.length; i++) {
			if (i == 1 || i == 3 || i == 5 || i == 7)
				releaseView((ImageView) imageBarData[i]);
			else
				releaseView(imageBarData[i]);
		}
	}

	/**
	 * These three forms read the pointer that triggered the event.
	 */
	private int getPositionRow(MotionEvent event) {
		return getPositionRow(event, event.getActionIndex());
	}

	private int getBarCol(MotionEvent event) {
		return getBarCol(event, event.getActionIndex());
	}

	private int getPositionCol(MotionEvent event) {
		return getPositionCol(event, event.getActionIndex());
	}

	// Touches above the keyboard area fall on the control bar and give -1
	private int getPositionRow(MotionEvent event, int pointerIndex) {
		// The top eleventh of the height is the bar, and the rest is cut at fifths of the full
		// height. For example, with height 1100 the cuts are 220, 440, 660 and 880 after a 100
		// offset, so a raw y of 250 gives 150 and row 4, and a raw y of 1000 gives 900 and row 0.
		float y = event.getY(pointerIndex) - height / 11;
		float height_B = height * 4 / 5;
		float height_E = height * 3 / 5;
		float height_Eb = height * 2 / 5;
		float height_D = height / 5;
		if (y > 0) {
			if (y < height_D)
				return 4;
			else if (y < height_Eb)
				return 3;
			else if (y < height_E)
				return 2;
			else if (y < height_B)
				return 1;
			else
				return 0;
		} else
			return -1;
	}

	/**
	 * Columns are fifths of the width, and x at or past the width gives 5. For example, with width
	 * 500, x 320 falls under 400 and gives column 3.
	 */
	private int getPositionCol(MotionEvent event, int pointerIndex) {
		int col;
		if (event.getX(pointerIndex) < width / 5)
			col = 0;
		else if (event.getX(pointerIndex) < width * 2 / 5)
			col = 1;
		else if (event.getX(pointerIndex) < width * 3 / 5)
			col = 2;
		else if (event.getX(pointerIndex) < width * 4 / 5)
			col = 3;
		else if (event.getX(pointerIndex) < width * 5 / 5)
			col = 4;
		else
			col = 5;
		return col;
	}

	/**
	 * With the extra column the bar spans six fifths of the width. It is cut into sixths: the
	 * first three return 0, 1 and 2, and the last three are demo, play and record. For example,
	 * with width 500 and bEnabled, the span is 600, so x 450 gives BAR_PLAY; without bEnabled the
	 * cut is at 416, so x 450 gives BAR_RECORD.
	 */
	private int getBarCol(MotionEvent event, int pointerIndex) {
		int col;
		int imageBarWidth = bEnabled ? (width * 6) / 5 : width;
		if (event.getX(pointerIndex) < imageBarWidth / 6)
			col = 0;
		else if (event.getX(pointerIndex) < imageBarWidth * 2 / 6)
			col = 1;
		else if (event.getX(pointerIndex) < imageBarWidth * 3 / 6)
			col = 2;
		else if (event.getX(pointerIndex) < imageBarWidth * 4 / 6)
			col = Constant.BAR_DEMO;
		else if (event.getX(pointerIndex) < imageBarWidth * 5 / 6)
			col = Constant.BAR_PLAY;
		else
			col = Constant.BAR_RECORD;
		return col;
	}

	/**
	 * Rewinds the thumb and enables dragging for the new playback.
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

	private void openDemoList() {
		isDemoPausing = false;
		startActivityForResult(new Intent(this, DemoListActivity.class),
				100);
	}

	/**
	 * The maximum is track 0's length minus one, so the far end of the bar is the last beat index.
	 */
	private void startPlayDemo(String notes, int interval) {
		setBar(Constant.BAR_DEMO, true);
		setSeekbarMax(demoHandler.getDemoArray(notes)[0].length - 1);
		playDemo(demoHandler.getDemoArray(notes), interval);
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so resume builds a new one through playDemo;
	 * beat is kept, so playback continues from it.
	 */
	private void pausePlayDemo() {
		isDemoPausing = true;
		playDemoTask.cancel();
		demoTimer.cancel();
		((ImageView) imageBarData[3])
				.setImageResource(BarDrawablesData[3]);
		((TextView) imageBarData[4]).setText(R.string.resume);
	}

	/**
	 * Restarts from the current beat, which a seek-bar drag may have moved.
	 */
	private void resumePlayDemo() {
		if (notes != null) {
			isDemoPausing = false;
			playDemo(demoHandler.getDemoArray(notes), interval);
			((ImageView) imageBarData[3])
					.setImageResource(BarHDrawablesData[3]);
			((TextView) imageBarData[4]).setText(R.string.pause);
		}
	}

	/**
	 * beat is reset under the task's lock, so a tick already running finishes before the reset.
	 */
	private void stopPlayDemo() {
		setBar(Constant.BAR_DEMO, false);
		disableSeekbar();
		playDemoTask.cancel();
		demoTimer.cancel();
		isDemoPlaying = false;
		synchronized (playDemoTask) {
			beat = 0;
		}
	}

	// what: RESTORE_BAR stops the demo, RELEASE_ALL_VIEWS releases all keys, otherwise the index
	// of the key to light up
	private Handler playDemoHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The bar follows beat on every message, including the key-lighting ones.
			seekbar_time.setProgress(beat);
			int noteValue = msg.what;
			if (noteValue == Constant.RESTORE_BAR) {
				stopPlayDemo();
			} else if (noteValue == Constant.RELEASE_ALL_VIEWS) {
				releaseAllViews();
			} else if (noteValue < imageViewData.length)
				touchView(imageViewData[noteValue]);
			else
				touchView(imageViewDataB[noteValue - imageViewData.length]);
		};
	};

	/**
	 * The first tick runs at once and then repeats every interval milliseconds.
	 */
	private void playDemo(final String[][] musicData, int interval) {
		isDemoPlaying = true;
		demoTimer = new Timer();
		playDemoTask = new TimerTask() {
			// This runs on the timer thread, so key lighting goes through playDemoHandler to reach
			// the UI thread. Each tick first clears every key, then sounds one note from
			// each of the four tracks at the current beat. A tick holds the task's lock, so a stop
			// or seek waits for it and its beat is not overwritten.
			public synchronized void run() {
				Message msg = playDemoHandler.obtainMessage();
				msg.what = Constant.RELEASE_ALL_VIEWS;
				playDemoHandler.sendMessage(msg);
				for (int i = 0; i < 4; i++) {
					// musicData is indexed by track, then beat. For example, "e3" gives column 2
					// and row 2, and an unreadable note gives -1 and lights nothing.
					demoCol = getDemoColumn(musicData[i][beat]);
					demoRow = getDemoRow(musicData[i][beat]);

					play(kind, demoRow, demoCol);

					if (demoCol > -1 && demoRow > -1) {
						msg = playDemoHandler.obtainMessage();
						if (demoCol < 5)
							msg.what = (demoRow * 5) + demoCol;
						else
							msg.what = (imageViewData.length + demoRow);
						playDemoHandler.sendMessage(msg);
					}
				}
				beat++;
				// The demo ends at the shortest of the four tracks. All keys are released before
				// RESTORE_BAR stops the demo, and the task cancels itself so no further beat reads
				// past the end.
				if ((beat >= musicData[0].length || beat >= musicData[1].length
						|| beat >= musicData[2].length || beat >= musicData[3].length)) {
					msg = playDemoHandler.obtainMessage();
					msg.what = Constant.RELEASE_ALL_VIEWS;
					playDemoHandler.sendMessage(msg);
					msg = playDemoHandler.obtainMessage();
					msg.what = Constant.RESTORE_BAR;
					playDemoHandler.sendMessage(msg);
					cancel();
				}
			}
		};

		demoTimer.schedule(playDemoTask, 0, interval);

	}

	/**
	 * Row is the second character's digit minus one; a short, null or non-digit note leaves -1.
	 */
	private int getDemoRow(String note) {
		int row = -1;
		try {
			row = Integer.valueOf(String.valueOf(note.charAt(1))) - 1;
		} catch (Exception e) {

		}
		return row;
	}

	/**
	 * The letters c, d, e, g, a and b map to columns 0 to 5, with b in the extra column; any other
	 * letter or failure gives -1.
	 */
	private int getDemoColumn(String note) {
		try {
			switch (note.charAt(0)) {
			case 'c':
				return 0;
			case 'd':
				return 1;
			case 'e':
				return 2;
			case 'g':
				return 3;
			case 'a':
				return 4;
			case 'b':
				return 5;
			}
		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * Appends to the lists without clearing them, so callers that load a new take clear first. The
	 * extra column is switched on from the loaded data; this runs from the background loader for
	 * the launch intent and from onActivityResult.
	 */
	private void getBundle(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle.getBoolean(Constant.WITH_BUNDLE)) {
			handle_recording = new HandleRecordingDB(
					bundle.getString(Constant.BUNDLE_TIME), 
					bundle.getString(Constant.BUNDLE_ROW),
					bundle.getString(Constant.BUNDLE_COL),
					bundle.getString(Constant.BUNDLE_IS_PRESSED));
			handle_recording.parseStringToList();
			list_record_time.addAll(handle_recording.getRecordTime());
			list_record_row.addAll(handle_recording.getRecordRow());
			list_record_col.addAll(handle_recording.getRecordCol());
			list_is_pressed.addAll(handle_recording.getIsPressed());
			bEnabled = checkIsBNotes();
		}
	}

	/**
	 * For example, one event in column 5 makes the take need the extra column.
	 */
	private boolean checkIsBNotes() {
		for (int i = 0; i < list_record_row.size(); i++) {
			if (list_record_row.get(i) >= 5 || list_record_col.get(i) >= 5)
				return true;
		}
		return false;
	}

	/**
	 * Lights the active button and relabels the others to match what onTouchEvent does in that
	 * mode: during a demo, play pauses; during replay, record pauses; during recording, play
	 * aborts and record saves.
	 */
	private void setBar(int col, boolean enable) {
		if (enable) {
			switch (col) {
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
			}
		} else
			restoreBar();
	}

	private void restoreBar() {
		((ImageView) imageBarData[1]).setImageResource(BarDrawablesData[1]);
		((ImageView) imageBarData[3]).setImageResource(BarDrawablesData[3]);
		((ImageView) imageBarData[5]).setImageResource(BarDrawablesData[5]);
		((TextView) imageBarData[2]).setText(R.string.demo);
		((TextView) imageBarData[4]).setText(R.string.play);
		((TextView) imageBarData[6]).setText(R.string.record);
	}

	/**
	 * The first event fires 350 ms from now, and the bar's maximum is the event count.
	 */
	private void startPlayRecord() {
		setBar(Constant.BAR_PLAY, true);
		setSeekbarMax(list_record_time.size());
		isRecordPlaying = true;
		isRecordPausing = false;
		record_counter = 0;
		startTime = SystemClock.uptimeMillis() + 350;
		playRecordHandler.postAtTime(playRecordRunnable, startTime);
	}

	/**
	 * Removes the pending runnable and keeps record_counter, so resume continues from the same
	 * event.
	 */
	private void pausePlayRecord() {
		isRecordPausing = true;
		playRecordHandler.removeCallbacks(playRecordRunnable);
		((ImageView) imageBarData[5])
				.setImageResource(BarODrawablesData[5]);
		((TextView) imageBarData[6]).setText(R.string.resume);
	}

	/**
	 * The next event fires at once, and the rest of its recorded gap is skipped.
	 */
	private void resumePlayRecord() {
		isRecordPausing = false;
		startTime = SystemClock.uptimeMillis();
		playRecordHandler.postAtTime(playRecordRunnable, startTime);
		((ImageView) imageBarData[5])
				.setImageResource(BarMDrawablesData[5]);
		((TextView) imageBarData[6]).setText(R.string.pause);
	}

	private void stopPlayRecord() {
		setBar(Constant.BAR_PLAY, false);
		disableSeekbar();
		isRecordPlaying = false;
		playRecordHandler.removeCallbacks(playRecordRunnable);
	}

	/**
	 * Resets startTime to now, so the next gap is measured from this event. Only while playback is
	 * not paused and events remain is the message marked press or release.
	 */
	private Runnable playRecordRunnable = new Runnable() {
		public void run() {
			Message m = playRecordHandler.obtainMessage();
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

	// Replays one recorded event and schedules the next one after the recorded time gap
	private Handler playRecordHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constant.PRESS_VIEW) {
				play(kind,
						list_record_row.get(record_counter),
						list_record_col.get(record_counter));
				displayFingerEffects(list_record_row.get(record_counter),
						list_record_col.get(record_counter), true);
			} else if (msg.what == Constant.RELEASE_VIEW) {
				displayFingerEffects(list_record_row.get(record_counter),
						list_record_col.get(record_counter), false);
			}
			// The counter advances once per message, even when neither branch above matched.
			record_counter += 1;

			seekbar_time.setProgress(record_counter);

			if (!isRecordPausing) {
				if (record_counter < list_record_time.size()) {
					// The next event is scheduled by the recorded gap; for example, times 1000 and
					// 1250 put it 250 ms after this run.
					playRecordHandler.postAtTime(
							playRecordRunnable,
							startTime
									+ (list_record_time.get(record_counter) - list_record_time
											.get(record_counter - 1)));
				} else {
					// At the end the flags, keys, bar and seek bar are reset as in stopPlayRecord.
					isRecordPlaying = false;
					releaseAllViews();
					setBar(Constant.BAR_PLAY, false);
					seekbar_time.setProgress(0);
					seekbar_time.setEnabled(false);
				}
			}
		}
	};

	/**
	 * The title field is prefilled with the creation time and fully selected, so typing replaces
	 * it. The dialog cannot be cancelled by back or an outside touch, and Cancel only shows a
	 * toast and keeps the lists.
	 */
	private void openSureSaveRecordingDialog() {
		field_recording_title = new EditText(this);
		field_recording_title.setText(recording_created_time);
		field_recording_title.setSingleLine(true);
		field_recording_title.setImeOptions(EditorInfo.IME_ACTION_DONE);
		field_recording_title.setSelection(0, recording_created_time.length());
		field_recording_title.setOnFocusChangeListener(this);
		field_recording_title.setOnEditorActionListener(this);
		dialog_save_recording = new AlertDialog.Builder(this)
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
								Toast.makeText(InstActivity.this,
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
	 * An empty title falls back to the creation time. Each list is joined with dashes between
	 * entries; for example, times 1000 and 1250 give "1000-1250". The database is closed after the
	 * insert.
	 */
	private void saveRecordingToDb(String title) {
		if (title.equals(""))
			title = recording_created_time;
		StringBuilder sb_time = new StringBuilder();
		StringBuilder sb_row = new StringBuilder();
		StringBuilder sb_col = new StringBuilder();
		StringBuilder sb_is_pressed = new StringBuilder();
		for (int i = 0; i < list_record_row.size(); i++) {
			sb_time.append(list_record_time.get(i));
			sb_row.append(list_record_row.get(i));
			sb_col.append(list_record_col.get(i));
			sb_is_pressed.append(utils.convertBooleanToInt(list_is_pressed
					.get(i)));
			if (i < list_record_row.size() - 1) {
				sb_time.append("-");
				sb_row.append("-");
				sb_col.append("-");
				sb_is_pressed.append("-");
			}
		}
		recordingDb.insert(title, sb_time.toString(), sb_row.toString(),
				sb_col.toString(), sb_is_pressed.toString(),
				System.currentTimeMillis(), kind, username);
		recordingDb.close();
		Toast.makeText(InstActivity.this,
				getString(R.string.save_successfully), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * The keyboard's Done action saves as OK would, then also dismisses the dialog itself. Returns
	 * false.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == field_recording_title) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				saveRecordingToDb();
				utils.toggleSoftKeyboard(false, v);
				dialog_save_recording.dismiss();
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == field_recording_title) {
			if (hasFocus) {
				utils.toggleSoftKeyboard(true, v);
			}
		}
	}

	/**
	 * Only drags move the position. For replay the counter is set directly, and for a demo beat is
	 * set under the task's lock so that it never changes in the middle of a tick.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			if (isRecordPlaying) {
				record_counter = progress;
			} else if (isDemoPlaying) {
				synchronized (playDemoTask) {
					beat = progress;
				}
			}
		}
	}

	/**
	 * Pauses only a playback that is running, and records that the drag did it.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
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

	/**
	 * Dims keys lit at the old position before resuming from the new one.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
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

	/**
	 * Loads every sample off the UI thread while a dialog shows progress. Cancel stops the loading
	 * and finishes the activity; completion starts replay if the launch intent carried a take.
	 */
	class LoadingSound extends AsyncTask<Void, Integer, Void> {
		private AlertDialog progressdialog;
		private TextView view_progress;
		private ProgressBar progressbar_progress;
		private Button btn_cancel;
		private int max;

		@Override
		protected Void doInBackground(Void... params) {
			// At most ten samples sound at once.
			sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			spMap = new HashMap<Integer, Integer>();
			for (int i = 0; i < soundData.length; i++) {
				// Checked before each sample so that Cancel stops the loading early.
				if(isCancelled()){
					return null;
				}
				spMap.put(i, sp.load(InstActivity.this, soundData[i], 1));
				publishProgress(i);
			}
			if(!isCancelled()){
				// Loads any take from the launch intent here, before onPostExecute checks whether
				// to replay it.
				getBundle(getIntent());
			}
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
					Utils.getKindString(InstActivity.this, kind)));

			progressdialog = new AlertDialog.Builder(InstActivity.this)
					.setTitle(getString(R.string.wait)).setView(view)
					.setCancelable(false).show();

			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With cancel, onCancelled runs instead of onPostExecute.
					cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressdialog.dismiss();
			if (getIntent().getBooleanExtra(Constant.WITH_BUNDLE, false)) {
				if (!list_record_time.isEmpty()) {
					startPlayRecord();
				}
			}
			// Runs after any take is loaded, because getBundle may have changed bEnabled.
			setUpViews();
		}
		
		@Override
		protected void onCancelled() {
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

}
