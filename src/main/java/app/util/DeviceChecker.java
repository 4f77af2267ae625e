/*
 * Works out once, at class load, whether the device model is outside a fixed blocklist of four HTC
 * models.
 */
package app.util;

import android.content.pm.PackageManager;
import android.os.Build;

import com.mp.videoplayer.MyApplication;

import java.util.HashSet;
import java.util.Set;

public class DeviceChecker {

    public final static boolean isNotBlockedModel;
    static {

        Set<String> BLOCKED_MODEL_SET = new HashSet<>();
        BLOCKED_MODEL_SET.add("HTC One V");
        BLOCKED_MODEL_SET.add("HTC One S");
        BLOCKED_MODEL_SET.add("HTC One X");
        BLOCKED_MODEL_SET.add("HTC One XL");

        // Exact, case-sensitive match on Build.MODEL; any other model string, including a variant
        // spelling, counts as not blocked.
        isNotBlockedModel = !BLOCKED_MODEL_SET.contains(Build.MODEL);

        // TV (leanback) check; the result is not kept
        MyApplication.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

}
