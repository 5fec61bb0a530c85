package com.veltario.solutions.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for dates, device id and images.
 */
public final class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/** Date and time usable in file names (no ':' or '/'). */
	private static final String TODAY_FORMAT = "yyyy-MM-dd_HH-mm-ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String FORMATTED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Utils() {

	}

	public static String getFormattedDate(Date date) {
		return new SimpleDateFormat(FORMATTED_DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * @return the current date and time as "yyyy-MM-dd_HH-mm-ss"
	 */
	public static String todayAsString() {
		return new SimpleDateFormat(TODAY_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Parses a date made by todayAsString.
	 * 
	 * @return the time in ms, 0 when the date is null or not in that format
	 */
	public static long dateAsLong(String date) {
		if (date == null)
			return 0;
		try {
			return new SimpleDateFormat(TODAY_FORMAT, Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			Log.e(TAG, "dateAsLong : " + e.getMessage());
			return 0;
		}
	}

	/**
	 * @return the current date as "yyyy-MM-dd"
	 */
	public static String onlyDateAsString() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * @return the device's ANDROID_ID
	 */
	public static String getUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return the bitmap as JPEG, Base64 encoded without line breaks
	 */
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}
}
