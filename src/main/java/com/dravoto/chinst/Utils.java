/*
 * Utils wraps an Android Context to format timestamps, turn instrument kind codes into localized
 * labels, and convert flags to and from "1"/"0" strings. It also shows toasts, checks that
 * external storage is mounted, maps grid positions to sound ids, and shows or hides the soft
 * keyboard. All instance methods use the context given to the constructor, while getKindString
 * takes its own.
 */
package com.dravoto.chinst;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	private Context context = null;

	public Utils(Context context) {
		this.context = context;
	}
	
	/**
	 * Builds a new formatter on each call, giving a 24-hour time in the default locale.
	 */
	public String getTime(long mills) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(new Date(mills));
	}
	
	/**
	 * Returns null for any kind other than the two known ones, whereas getKindString returns an
	 * empty string.
	 */
	public String getInstKind(int kindInt) {
		String result = null;
		switch (kindInt) {
		case Constant.KIND_ROUND_MOON_GUITAR:
			result = context.getString(R.string.round_moon_guitar_text);
			break;
		case Constant.KIND_PERCUSSIONS:
			result = context.getString(R.string.percussion_text);
			break;
		}
		return result;
	}
	
	/**
	 * Unboxing a null sel throws a NullPointerException.
	 */
	public String convertBooleanToInt(Boolean sel) {
		if (sel) {
			return "1";
		}
		else {
			return "0";
		}
	}
	
	/**
	 * Gives null for any string other than "0" or "1", and throws on a null argument.
	 */
	public Boolean convertStringToBoolean(String sel) {
		Boolean result = null;
		if (sel.equals("0")) {
			result = false;
		}
		else if (sel.equals("1")) {
			result = true;
		}
		return result;
	}
	
	public void showRecordBeforePlayToast() {
		Toast.makeText(context, context.getString(R.string.record_before_play), Toast.LENGTH_LONG).show();
	}
	
	public boolean isSDCardExist() {
		if (! Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) ) {
			// The toast appears whenever storage is not mounted, so callers need not warn again.
			Toast.makeText(context, context.getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * A negative row or column gives -1, and an unknown kind gives 0. For example, guitar row 2,
	 * column 3 gives 2*5+3 = 13. Any column of 5 or more gives the first guitar array's length
	 * plus row, whatever the column. Percussion ids start after both guitar arrays.
	 */
	public int getSoundId(int instKind,int row, int col) {
		int soundId = 0;
		if (row < 0 || col < 0) {
			soundId = -1;
		}
		else {
			// Sounds are laid out as: guitar grid (5 per row), guitar extra column, then percussion
			if (instKind == Constant.KIND_ROUND_MOON_GUITAR) {
				if (col < 5) {
					soundId = row * 5 + col;
				}
				else {
					soundId = Constant.round_moon_guitar_soundData.length + row;
				}
			}
			else if (instKind == Constant.KIND_PERCUSSIONS) {
				soundId = Constant.round_moon_guitar_soundData.length + Constant.round_moon_guitar_soundDataB.length + row;
			}
		}
		return soundId;
	}
	
	public static String getKindString(Context context, int kind) {
		String result = "";
		
		if (kind == Constant.KIND_ROUND_MOON_GUITAR) {
			result = context.getString(R.string.round_moon_guitar_text);
		}
		else if (kind == Constant.KIND_PERCUSSIONS) {
			result = context.getString(R.string.percussion_text);
		}
		return result;
	}
	
	/**
	 * 控制软键盘显示与否
	 * @param isShow 是否显示键盘
	 * @param v view对象
	 */
	public void toggleSoftKeyboard(boolean isShow, View v) {
		// Showing ignores v, but hiding needs a non-null v for its window token.
		if (isShow) {
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		else {
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				v.getWindowToken(), 0);
		}
	}
}
