package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

/**
 * Builds the app's output folder paths under external storage when the class loads.
 */
public class StoragePaths {
	
	public static String compressorDir;
    public static String audioMergerDir;
    public static String audioDir;
    public static String videoDir;




	static {

        // All paths share the "/VD Player" root on external storage; renaming it moves every
        // folder.
        String screenshotDir = Environment.getExternalStorageDirectory()+"/VD Player/Screenshot";
        compressorDir = Environment.getExternalStorageDirectory()+"/VD Player/Video Compressor";
        String videoCropDir = Environment.getExternalStorageDirectory()+"/VD Player/Video Crop";
		String videoToMp3Dir = Environment.getExternalStorageDirectory()+"/VD Player/Video to MP3";
		audioMergerDir = Environment.getExternalStorageDirectory()+"/VD Player/Audio Merger";
		audioDir = Environment.getExternalStorageDirectory()+"/VD Player/Audio";
		videoDir = Environment.getExternalStorageDirectory()+"/VD Player/Video";
		// These File objects are only constructed; no directory is created here.
		File file = new File(audioMergerDir);
		File file1 = new File(audioDir);


		Color.parseColor("#30FFFFFF");
        Color.parseColor("#42A5F5");

		// Options for loading a single full picture
		i.a.b.c_2.b_2 ONE_PICTURE_FULL_OPTIONS = new i.a.b.c_2.b_2();
		ONE_PICTURE_FULL_OPTIONS.g = true;
		ONE_PICTURE_FULL_OPTIONS.l = 0;
		ONE_PICTURE_FULL_OPTIONS.h = true;
		ONE_PICTURE_FULL_OPTIONS.i = false;
		ONE_PICTURE_FULL_OPTIONS.m = false;
		ONE_PICTURE_FULL_OPTIONS.j = 4;
		ONE_PICTURE_FULL_OPTIONS.a(Bitmap.Config.RGB_565);
		// new Handler() binds to the looper of the thread that loads this class, and throws if
		// that thread has none.
		ONE_PICTURE_FULL_OPTIONS.r = new Handler();
		ONE_PICTURE_FULL_OPTIONS.b();
		
		// Options for pictures in a popup
		i.a.b.c_2.b_2 POP_UP_PICTURE_OPTIONS = new i.a.b.c_2.b_2();
		POP_UP_PICTURE_OPTIONS.g = true;
		POP_UP_PICTURE_OPTIONS.h = true;
		POP_UP_PICTURE_OPTIONS.i = false;
		POP_UP_PICTURE_OPTIONS.m = false;
		POP_UP_PICTURE_OPTIONS.j = 4;
		POP_UP_PICTURE_OPTIONS.a(Bitmap.Config.RGB_565);
		POP_UP_PICTURE_OPTIONS.r = new Handler();
		POP_UP_PICTURE_OPTIONS.b();
		
		// Options for grid items
		i.a.b.c_2.b_2 GRID_ITEM_PICTURE_OPTIONS = new i.a.b.c_2.b_2();
        // Only the grid options set the q field, given a value of 1000.
        GRID_ITEM_PICTURE_OPTIONS.q = new i.a.b.o.b_2(1000);
		GRID_ITEM_PICTURE_OPTIONS.g = true;
		GRID_ITEM_PICTURE_OPTIONS.l = 100;
		GRID_ITEM_PICTURE_OPTIONS.h = false;
		GRID_ITEM_PICTURE_OPTIONS.i = false;
		GRID_ITEM_PICTURE_OPTIONS.m = false;
		GRID_ITEM_PICTURE_OPTIONS.j = 4;
		GRID_ITEM_PICTURE_OPTIONS.a(Bitmap.Config.RGB_565);	
		GRID_ITEM_PICTURE_OPTIONS.r = new Handler();
		GRID_ITEM_PICTURE_OPTIONS.b();
		
		
		Environment.getExternalStorageDirectory().getPath();


		Color.parseColor("#FFFFFF");

        
	}


}
