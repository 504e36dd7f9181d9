/*
 * Shared settings: the folder layout under external storage, the log tag, time spans in
 * milliseconds and the server base addresses.
 */
package de.peldalor.fluxcards;

import android.os.Environment;

import java.io.File;

public class Constants {
	public static final String FLUX_CARD_DIR = "FluxCards";
	
	/**
	 * Computed once when the class loads; every path ends in a separator so a file name can be
	 * appended, for example <root>/FluxCards/export/ for EXPORT_PATH.
	 */
	public static final String BASE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + FLUX_CARD_DIR + File.separator;
	public static final String EXPORT_PATH = BASE_PATH + "export"
			+ File.separator;
	public static final String IMPORT_PATH = BASE_PATH + "import"
			+ File.separator;
	public static final String CACHE_PATH = BASE_PATH + "cache"
			+ File.separator;
	public static final String CACHE_PATH_SMALL = CACHE_PATH + "small"
			+ File.separator;
	public static final String CACHE_PATH_TMP = CACHE_PATH + "tmp"
			+ File.separator;
	public static final String TAG = "FluxCards"; 
	public static final boolean DEBUG = true;
	
	public static final int ACTIVE_CARD_COUNT = 7;
	/**
	 * 86,400,000 fits in an int, but MILLIS_PER_DAY is a long, so the month and year products,
	 * 2,592,000,000 and 31,536,000,000, are computed in long and do not overflow.
	 */
	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Half a day, 43,200,000 ms.
	 */
	public static final long MIN_DUE_TIME_MILLIS = MILLIS_PER_DAY / 2;
	public static final long MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;
	public static final long MILLIS_PER_MONTH = 30 * MILLIS_PER_DAY;
	public static final long MILLIS_PER_YEAR = 365 * MILLIS_PER_DAY;
	
	public static final String QUIZLET_CLIENT_ID = "YOUR_QUIZLET_CLIENT_ID";

	/**
	 * Base addresses of the servers the app calls. The Java system property fluxcards.<method name>,
	 * if set, points the app at another server; it is read on every call.
	 */
	public static String teaserServer() {
		return System.getProperty("fluxcards.teaserServer", "http://alpha.cardserver.example/androidTeaser/");
	}

	public static String feedbackServer() {
		return System.getProperty("fluxcards.feedbackServer", "http://cards-server.example/");
	}

	public static String setApi() {
		return System.getProperty("fluxcards.setApi", "https://api.quizlet.com/2.0/");
	}
}
