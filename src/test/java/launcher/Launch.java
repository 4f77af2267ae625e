package launcher;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: starts one activity of the app through its manifest under Robolectric,
 * clicks what it is told to, writes a PNG of the window and prints the texts on screen (an open dialog's too).
 * It holds no app logic.
 * System properties: launch.activity (class, default MainActivity), launch.action, launch.data (URI),
 * launch.extras (k=v,k=v; android.intent.extra.STREAM as a Uri), launch.storage (folder that stands as the device's storage),
 * launch.clicks (view id names or menu:id names, in order), launch.png (output, default target/launch.png),
 * launch.grant (true: the user grants the permissions asked for), launch.wait (ms to let background work end).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    static String prop(String name, String def) {
        String v = System.getProperty("launch." + name);
        return v == null || v.isEmpty() ? def : v;
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String storage = prop("storage", null);
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            HostMedia.register(new File(storage));
        }
        // The device's media provider, which indexes that storage (stubs/java).
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The system's part in binding: each service of the manifest answers bindService.
        PackageInfo declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo info : declared.services == null ? new ServiceInfo[0] : declared.services) {
            try {
                Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
                Service service = Robolectric.buildService(cls).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
            } catch (Throwable e) {
                System.out.println("service not bound: " + info.name + " " + e);
            }
        }
        if (Boolean.parseBoolean(prop("grant", "true"))) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // launch.action=none starts the activity with no action, as an in-app start does.
        String action = prop("action", Intent.ACTION_MAIN);
        Intent intent = "none".equals(action) ? new Intent() : new Intent(action);
        intent.setClassName(app, prop("activity", "com.mp.videoplayer.activity.MainActivity"));
        String data = prop("data", null);
        if (data != null) intent.setData(Uri.parse(data));
        for (String kv : prop("extras", "").split(",")) {
            int eq = kv.indexOf('=');
            // a shared stream (android.intent.extra.STREAM) is a Uri, as SEND carries it
            if (eq > 0 && kv.substring(0, eq).equals(Intent.EXTRA_STREAM)) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(kv.substring(eq + 1)));
            else if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        for (String click : prop("clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            Activity top = current(activity);
            if (click.startsWith("menu:")) {
                shadowOf(top).clickMenuItem(id(click.substring(5)));
            } else {
                View v = top.findViewById(id(click));
                if (v == null) throw new IllegalArgumentException("no view " + click + " in " + top);
                v.performClick();
            }
            settle();
            activity = current(top);
        }
        activity = current(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(prop("png", "target/launch.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("activity: " + activity.getClass().getName());
        printTexts(root);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) printTexts(dialog.getWindow().getDecorView());
        System.out.println("png: " + png.getAbsolutePath());
    }

    /** The activity that the last step started, if it started one, else the one given. */
    static Activity current(Activity activity) throws InterruptedException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return activity;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(cls, next).setup().get();
            settle();
            return current(started);
        } catch (ClassNotFoundException e) {
            return activity;
        }
    }

    static int id(String name) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    static void settle() throws InterruptedException {
        Host.settle(Long.parseLong(prop("wait", "1500")));
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("text: " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
