/*
 * Holds message codes for client and service exchanges, plus an external-storage folder and the
 * user cache file path inside it.
 */
package cn.allezo.camera.carshare.loader;

import android.os.Environment;

public class MyConstants {

	public static final int MSG_FROM_CLIENT = 0;
	public static final int MSG_FROM_SERVICE = 1;
	
	public static final String CHAPTER_2_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/demouser/chapter_2/";
	
	public static final String CACHE_FILE_PATH = CHAPTER_2_PATH + "usercache";
}
