/*
 * Runs static setup when the class is first used. It builds folder paths under the external
 * storage root and keeps four of them (compressor, audio merger, audio and video) in public
 * fields. The rest of the block parses colors and builds three image loader option sets, for a
 * full picture, a popup and grid items. These sets differ in load delay, memory caching and
 * fade-in.
 */
package app.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class StoragePaths {
	
	public static String compressorDir;
    public static String audioMergerDir;
    public static String audioDir;
    public static String videoDir;




	static {

        // Paths are built by joining strings onto the storage root: with root /storage/emulated/0,
        // audioDir becomes /storage/emulated/0/VD Player/Audio.
        String screenshotDir = Environment.getExternalStorageDirectory()+"/VD Player/Screenshot";
        compressorDir = Environment.getExternalStorageDirectory()+"/VD Player/Video Compressor";
        String videoCropDir = Environment.getExternalStorageDirectory()+"/VD Player/Video Crop";
		String videoToMp3Dir = Environment.getExternalStorageDirectory()+"/VD Player/Video to MP3";
		audioMergerDir = Environment.getExternalStorageDirectory()+"/VD Player/Audio Merger";
		audioDir = Environment.getExternalStorageDirectory()+"/VD Player/Audio";
		videoDir = Environment.getExternalStorageDirectory()+"/VD Player/Video";
		// Creating a File object does not create the folder on disk.
		File file = new File(audioMergerDir);
		File file1 = new File(audioDir);


		// parseColor throws IllegalArgumentException for a malformed string, which would make this
		// class fail to initialize.
		Color.parseColor("#30FFFFFF");
        Color.parseColor("#42A5F5");

		// Options for loading a single full picture
		DisplayImageOptions.Builder ONE_PICTURE_FULL_OPTIONS = new DisplayImageOptions.Builder();
		ONE_PICTURE_FULL_OPTIONS.resetViewBeforeLoading(true);
		// The full picture loads with no delay, against 100 ms for grid items.
		ONE_PICTURE_FULL_OPTIONS.delayBeforeLoading(0);
		ONE_PICTURE_FULL_OPTIONS.cacheInMemory(true);
		// None of the three option sets caches on disk, and the grid set skips the memory cache
		// too.
		ONE_PICTURE_FULL_OPTIONS.cacheOnDisk(false);
		ONE_PICTURE_FULL_OPTIONS.considerExifParams(false);
		ONE_PICTURE_FULL_OPTIONS.imageScaleType(ImageScaleType.EXACTLY);
		// RGB_565 uses 2 bytes per pixel with no alpha, so a 1000 by 1000 bitmap takes 2,000,000
		// bytes instead of 4,000,000 in ARGB_8888.
		ONE_PICTURE_FULL_OPTIONS.bitmapConfig(Bitmap.Config.RGB_565);
		// The handlers run on the main looper, whichever thread loads this class first.
		ONE_PICTURE_FULL_OPTIONS.handler(new Handler(Looper.getMainLooper()));
		ONE_PICTURE_FULL_OPTIONS.build();
		
		// Options for pictures in a popup
		DisplayImageOptions.Builder POP_UP_PICTURE_OPTIONS = new DisplayImageOptions.Builder();
		// Same settings as the full-picture options, except that no load delay is set.
		POP_UP_PICTURE_OPTIONS.resetViewBeforeLoading(true);
		POP_UP_PICTURE_OPTIONS.cacheInMemory(true);
		POP_UP_PICTURE_OPTIONS.cacheOnDisk(false);
		POP_UP_PICTURE_OPTIONS.considerExifParams(false);
		POP_UP_PICTURE_OPTIONS.imageScaleType(ImageScaleType.EXACTLY);
		POP_UP_PICTURE_OPTIONS.bitmapConfig(Bitmap.Config.RGB_565);
		POP_UP_PICTURE_OPTIONS.handler(new Handler(Looper.getMainLooper()));
		POP_UP_PICTURE_OPTIONS.build();
		
		// Options for grid items
		DisplayImageOptions.Builder GRID_ITEM_PICTURE_OPTIONS = new DisplayImageOptions.Builder();
        // Only the grid options fade images in, over 1000 ms.
        GRID_ITEM_PICTURE_OPTIONS.displayer(new FadeInBitmapDisplayer(1000));
		GRID_ITEM_PICTURE_OPTIONS.resetViewBeforeLoading(true);
		// Waits 100 ms before each grid load.
		GRID_ITEM_PICTURE_OPTIONS.delayBeforeLoading(100);
		// Grid images are not kept in the memory cache, unlike the other two sets.
		GRID_ITEM_PICTURE_OPTIONS.cacheInMemory(false);
		GRID_ITEM_PICTURE_OPTIONS.cacheOnDisk(false);
		GRID_ITEM_PICTURE_OPTIONS.considerExifParams(false);
		GRID_ITEM_PICTURE_OPTIONS.imageScaleType(ImageScaleType.EXACTLY);
		GRID_ITEM_PICTURE_OPTIONS.bitmapConfig(Bitmap.Config.RGB_565);	
		GRID_ITEM_PICTURE_OPTIONS.handler(new Handler(Looper.getMainLooper()));
		GRID_ITEM_PICTURE_OPTIONS.build();
		
		
		Environment.getExternalStorageDirectory().getPath();


		Color.parseColor("#FFFFFF");

        
	}


}
