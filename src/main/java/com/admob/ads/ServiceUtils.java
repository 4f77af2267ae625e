/*
 * Starts CmdService and binds the given activity to it, using the parent activity when the
 * activity is embedded in one. bindToService returns a token holding the wrapper and connection,
 * and unbindFromService uses the token to undo that same binding.
 */
package com.admob.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds an activity to CmdService, the service that runs the ffmpeg jobs.
 */
public class ServiceUtils {

    public static class ServiceToken {
        final ContextWrapper wrapper;
        final ServiceConnection connection;

        ServiceToken(ContextWrapper wrapper, ServiceConnection connection) {
            this.wrapper = wrapper;
            this.connection = connection;
        }
    }

    public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
        try {
            // An embedded child activity has a parent, and the binding is made on the parent.
            Activity realActivity = context.getParent();
            if (realActivity == null)
                realActivity = context;
            ContextWrapper contextWrapper = new ContextWrapper(realActivity);
            // Starting the service as well as binding it lets it run on after the last unbind
            // until it is stopped.
            contextWrapper.startService(new Intent(contextWrapper, CmdService.class));
            if (contextWrapper.bindService(new Intent(contextWrapper, CmdService.class), callback, Context.BIND_AUTO_CREATE)) {
                return new ServiceToken(contextWrapper, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when bindService returns false or anything throws; unbindFromService accepts null
        // and does nothing.
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.wrapper.unbindService(token.connection);
        }
    }
}
