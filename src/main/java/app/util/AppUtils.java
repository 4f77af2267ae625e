/*
 * Static helpers for a video player: path and subtitle lookup, dp to pixel conversion, size and
 * time formatting, preference and resource reads, and small view tweaks. The static block runs
 * once at class load. It fixes the external storage root that isLocalPath compares against, plus
 * the colors and the three Universal Image Loader option sets that callers pass to display calls.
 * The methods share no mutable state. Several of them catch exceptions and return a fallback (an
 * empty string, null or the unchanged input) instead of throwing.
 */
package app.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.video.player.common.StringHelper;
import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * Read once at class load, so isLocalPath always compares against the storage root that
     * existed then.
     */
    public static final String externalStoragePath;
    public static String hiddenPrefix = "vidhid";
    public static String httpScheme = "http";
    public static final int primaryColor;
    public static final int whiteColor;
    public static final DisplayImageOptions defaultImageOptions;
    public static final DisplayImageOptions fadeImageOptions;
    public static final DisplayImageOptions cachedImageOptions;

    /**
     * Only a path is built here; no file or folder is created on disk.
     */
    public static File tempAudioFile;

    static {
        tempAudioFile = new File(StoragePaths.audioDir + "/.temp/Trimmed.mp3");

        externalStoragePath = Environment.getExternalStorageDirectory().getPath();

        whiteColor = Color.parseColor("#FFFFFF");
        // result is not used
        Color.parseColor("#50CCCCCC");
        primaryColor = Color.parseColor("#42A5F5");

        httpScheme = "http";

        // Neither memory nor disk caching is used, so every display decodes the image again from
        // its source.
        DisplayImageOptions.Builder imageLoaderOptions = new DisplayImageOptions.Builder();
        imageLoaderOptions.resetViewBeforeLoading(true);
        imageLoaderOptions.delayBeforeLoading(0);
        imageLoaderOptions.cacheInMemory(false);
        imageLoaderOptions.cacheOnDisk(false);
        imageLoaderOptions.considerExifParams(false);
        imageLoaderOptions.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 takes 2 bytes per pixel and has no alpha, half the memory of ARGB_8888; all
        // three option sets use it.
        imageLoaderOptions.bitmapConfig(Bitmap.Config.RGB_565);
        // Load callbacks are posted to the main thread, where views may be touched.
        imageLoaderOptions.handler(new Handler(Looper.getMainLooper())); // default
        defaultImageOptions = imageLoaderOptions.build();

        // Same as the default set but with memory caching. No displayer is set, so the library's
        // default displayer shows the image.
        DisplayImageOptions.Builder imageLoaderOptions2 = new DisplayImageOptions.Builder();
        imageLoaderOptions2.resetViewBeforeLoading(true);
        imageLoaderOptions2.cacheInMemory(true);
        imageLoaderOptions2.cacheOnDisk(false);
        imageLoaderOptions2.considerExifParams(false);
        imageLoaderOptions2.imageScaleType(ImageScaleType.EXACTLY);
        imageLoaderOptions2.bitmapConfig(Bitmap.Config.RGB_565);
        imageLoaderOptions2.handler(new Handler(Looper.getMainLooper())); // default
        fadeImageOptions = imageLoaderOptions2.build();

        DisplayImageOptions.Builder imageLoaderOptions3 = new DisplayImageOptions.Builder();
        // Images fade in over 1000 ms after a 100 ms start delay and are kept in the memory cache.
        imageLoaderOptions3.displayer(new FadeInBitmapDisplayer(1000));
        imageLoaderOptions3.resetViewBeforeLoading(true);
        imageLoaderOptions3.delayBeforeLoading(100);
        imageLoaderOptions3.cacheInMemory(true);
        imageLoaderOptions3.cacheOnDisk(false);
        imageLoaderOptions3.considerExifParams(false);
        imageLoaderOptions3.imageScaleType(ImageScaleType.EXACTLY);
        imageLoaderOptions3.bitmapConfig(Bitmap.Config.RGB_565);
        imageLoaderOptions3.handler(new Handler(Looper.getMainLooper())); // default
        cachedImageOptions = imageLoaderOptions3.build();
    }

    public static boolean isLocalPath(String itemPath) {
        if (itemPath == null)
            return false;

        if (itemPath.startsWith("file://"))
            itemPath = itemPath.substring(7, itemPath.length());

        if (!itemPath.startsWith("/"))
            return false;

        if (itemPath.startsWith(externalStoragePath))
            return true;

        return false;
    }

    public static String safeResult(String originalString) {
        // The result stays the empty string when decoding throws, so a failure never reaches the
        // caller as an exception.
        String convertedString = "";
        try {
            convertedString = app.util2.AppUtils.decodeBase64Url(originalString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertedString;
    }

    public static int dpToPx(float dp) {
        if (dp == 0)
            return 0;
        // Scales by the system display density and truncates toward zero: 10 dp at density 2.625
        // gives 26.25, and 26 is returned.
        dp = (dp * Resources.getSystem().getDisplayMetrics().density);
        return (int) dp;
    }

    public static int dpToPxInt(int dp) {
        if (dp == 0)
            return 0;
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float dipToPxFloat(Context context, int i) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP. Unlike the two methods above, this one uses the
        // given context's metrics and keeps the fraction.
        return TypedValue.applyDimension(1, (float) i,
                context.getResources().getDisplayMetrics());
    }

    public static String urlEncodeBase64(String url) {
        String encodedURL = url;
        try {
            // Flag 0 is Base64.DEFAULT, which wraps long output and ends it with a newline. URL
            // encoding then percent-escapes those newlines and every '+', '/' and '='. If either
            // step throws, the input is returned unencoded.
            String base64Encoded = Base64.encodeToString(url
                    .getBytes("UTF-8"), 0);
            encodedURL = URLEncoder.encode(base64Encoded, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedURL;
    }

    public static String findSubtitleFile(String path) {
        try {
            // Order matters: "_dwn.srt" is tried before ".srt". The shared <external
            // storage>/subtitle/ folder is searched before the video's own folder. The first
            // existing file wins, and null means no match.
            String[] supportedSubtitleFileExtensionArray = {"_dwn.srt",
                    ".srt", ".ssa", ".ass", ".scc", ".stl", ".ttml", ".txt",
                    ".smi"};
            String finalPath = "";
            try {
                // Drops the last extension, so /movies/a.mp4 becomes /movies/a and the second loop
                // tries /movies/a_dwn.srt, /movies/a.srt and so on. finalPath stays empty when the
                // path lacks a slash or a dot.
                if (path != null && path.contains("/") && path.contains(".")) {
                    finalPath = path.substring(0,
                            path.lastIndexOf("."));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            for (String ext : supportedSubtitleFileExtensionArray) {
                File file = new File(Environment.getExternalStorageDirectory()
                        + "/subtitle/" + StringHelper.getBaseName(path) + ""
                        + ext);

                if (file.exists()) {
                    file.getAbsolutePath();
                    return file.getAbsolutePath();
                }
            }
            for (String ext : supportedSubtitleFileExtensionArray) {
                File file = new File(finalPath + ext);
                if (file.exists()) {
                    file.getAbsolutePath();
                    return file.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats in UTC so the epoch offset is a pure duration; a result starting with "00:" loses
     * its hour field, so 65000 ms gives "01:05.000".
     */
    public static String formatTimecode(long ms) {
        try {
            Date date = new Date(ms);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String result = sdf.format(date);
            // HH is the hour of day, so durations of 24 hours or more wrap: 25 hours formats as
            // "01:00:00.000".
            if (result.length() > 7 && result.startsWith("00:")) {
                result = result.substring(3, result.length());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String formatFileSize(double _size) {
        // Input is in KB. 512 gives "512 KB", 1536 gives "1.50 MB", and 1048576 or more gives GB.
        // %.0f rounds, so 0.6 gives "1 KB".
        if (_size >= 1024.0 * 1024.0) { // size is in KB
            return String.format(Locale.US, "%2.02f GB", (_size / 1024.0) / 1024.0);
        } else if (_size >= 1024.0) {
            return String.format(Locale.US, "%2.02f MB", (_size / 1024.0));
        } else {
            return String.format(Locale.US, "%.0f KB", _size);
        }
    }

    public static String getDefaultFavorite(Context context) {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        String db = context.getResources().getString(R.string.fav);
        // The saved "key_def_prefs" value wins; the R.string.fav resource is used only when
        // nothing has been stored.
        db = settings.getString("key_def_prefs", db);
        return db;
    }

    public static boolean isTaskFinished(AsyncTask asyncTask) {
        // Null, PENDING and RUNNING all give false.
        if (asyncTask != null
                && asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            return true;
        }
        return false;
    }

    public static boolean canDrawOverlay(Context context) {
        boolean flag = true;
        // Overlay permission became a runtime setting only at API 23; below that, true is returned
        // without any check.
        if (Build.VERSION.SDK_INT >= 23) {
            flag = Settings.canDrawOverlays(context);
        }
        return flag;
    }

    public static boolean isLandscapeEnabled(Context context) {
        // Comes from resources, so the value can differ by configuration qualifiers.
        return context.getResources().getBoolean(R.bool.islandscape);
    }

    public static void reportError(String mycrashes) {
        try {
            // Posts the raw string on the default bus, where it reaches subscribers that take a
            // String. A failure while posting is only printed.
            EventBus.getDefault().post(mycrashes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static double roundTo(double value, int places) {
        // Rounds half up through Math.round: roundTo(3.14159, 2) scales to 314.159, rounds to 314
        // and returns 3.14. Negative places throw.
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public static void setActionModeBackground(Activity activity) {
        try {
            // The action mode bar exists in the decor view only after an action mode has been
            // shown, so the call does nothing until then.
            View actionBarView = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_mode_bar);
            if (actionBarView != null) {
                actionBarView.setBackgroundColor(MyApplication.primaryStatusAlphaColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener goes on every direct child but not on view itself. Recursion enters only
     * LinearLayout and RelativeLayout children, so children of other ViewGroups are left alone. A
     * non-ViewGroup argument does nothing.
     */
    public static void setClickListenerRecursive(View view, View.OnClickListener listener) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; ++i) {
                View child = group.getChildAt(i);
                if (child instanceof LinearLayout || child instanceof RelativeLayout) {
                    setClickListenerRecursive(child, listener);
                }

                // Made non-focusable so that a tap goes to the click listener instead of first
                // taking focus.
                if (child instanceof TextView) {
                    ((TextView) child).setFocusable(false);
                }

                child.setOnClickListener(listener);
            }
        }
    }

}
