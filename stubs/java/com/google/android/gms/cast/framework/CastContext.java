// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Reads the app's options provider from the manifest meta-data, as the framework does. */
public class CastContext {
    public static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;
    public final SessionManager sessionManager = new SessionManager();
    public CastOptions castOptions;

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String name = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER);
                if (name != null) {
                    OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                    instance.castOptions = provider.getCastOptions(context.getApplicationContext());
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
