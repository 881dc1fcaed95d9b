/*
 * Chooses a cache size level on first run, saves it, and reports on or empties the file cache. The
 * constructor loads the level before it registers a change listener on the default preferences.
 * getCacheUsage sums the Size column of the FileCache table, and clear empties that table and the
 * cache directory.
 */
package com.evravex.spconnect3;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;

public class CacheManager {
	private Context context;
	SharedPreferences prefs;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	private File cacheDir;
	int cacheSizeLevel;
	
	public CacheManager(Context context) {
		this.context = context;
		cacheDir = context.getCacheDir();
		loadCacheSizeLevel();
		prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
        prefsListener = new CacheSizePreferenceListener(this);
     	prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	/**
	 * Only the first run computes a level, from free internal space. The level is stored as a
	 * string, so later runs parse it back.
	 */
	private void loadCacheSizeLevel() {
		SharedPreferences dataPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
	    if (!dataPrefs.contains("SET_CACHE_SIZE")) {
	    	long totalBytes = DocumentUtils.getExternalTotalBytes();
			if (totalBytes > 0) {
				long totalMB = totalBytes/(1024*1024);
				long availableMB = DocumentUtils.getExternalAvailableBytes()/(1024*1024);
			}
			long totalInternal = DocumentUtils.getDataTotalBytes()/(1024*1024);
			double internalMB= DocumentUtils.getDataAvailableBytes()/(1024*1024);
	    	
			// 20% of the available internal space, in KB
	    	double cacheSance = internalMB*0.2*1024;
	    	// 51200 KB is 50 MB and 10240 KB is 10 MB. For example, 300 MB free gives 300*0.2*1024
	    	// = 61440 KB, so level 50; 40 MB free gives 8192 KB, so level 1.
	    	if (cacheSance > 51200) { 
	    		cacheSizeLevel = 50;
	    	} else if (cacheSance>10240) {
	    		cacheSizeLevel = 10;
	    	} else {
	    		cacheSizeLevel = 1;
	    	}    
	    	SharedPreferences.Editor editor = dataPrefs.edit();
	    	editor.putString("SET_CACHE_SIZE", Integer.toString(cacheSizeLevel));
			editor.commit();
	    } else {
	    	String cacheSizePref = dataPrefs.getString("SET_CACHE_SIZE", "1");
	    	cacheSizeLevel = Integer.parseInt(cacheSizePref);
	    }
	}

	public int getCacheUsage() {
		// On an empty table SUM yields NULL, which getLong reads as 0. A query error is printed
		// and 0 is returned.
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		long bytes = 0;
		try {
			Cursor cursor = db.rawQuery("select Sum(Size) as FileCacheSize from FileCache ", null);
			if (cursor.moveToNext()) {
				bytes = cursor.getLong(0);
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (int) bytes;
	}

	public void clear() {
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try {
			// Rows go before files, and both share one try, so if the delete throws the directory
			// stays.
			db.delete("FileCache", null, null);
			FileUtils.deleteRecursively(this.cacheDir);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
