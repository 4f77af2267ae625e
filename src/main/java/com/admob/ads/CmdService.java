/*
 * Runs one ffmpeg job at a time as a foreground service. processCmd builds a command through
 * FfCmd's builder and hands it to AsyncCmdExecutor, then starts a main-thread Handler loop that
 * rebuilds the progress notification. Progress is native processed time divided by total duration,
 * blended with a slowly rising simulated value. The static isServiceRunning flag is shared by
 * processCmd, the static FFCMD_Finished callback, the close action and stop. Completion arrives as
 * an EventBus string event, which triggers a media scan of the output and stops the service.
 */
package com.admob.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;

import app.util2.AppUtils;
import app.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CmdService extends Service {


    /**
     * Set in onCreate, so createNotificationChannel and updateNotification depend on onCreate
     * having run first.
     */
    private NotificationManager nManager;

    /**
     * For main thread message processing
     */
    private final static int REFRESH = 9;

    /**
     * Input video path
     */
    private String inputFilePath = "";

    /**
     * Output video path, set when start process video
     */
    private String outputFilePath = "";

    /**
     * Total video duration in second of current process
     */
    private int totalDurationInSec = 0;
    /**
     * Progress simulation
     */
    private double fakeProgress = 1.0;
    /**
     * Progress simulation
     */
    private long lastProgressShownTime = 0;

    /**
     * Progress simulation
     */
    private int minTimeMillsToIncreaseProgress = 4000;

    /**
     * Progress simulation
     */
    private static int returnProgress = 1;


    /**
     * Owned by this service; its native getProcessedTime feeds getProgress, and its stopffmpeg is
     * called from both stop and onDestroy.
     */
    private FfCmd videoKit = new FfCmd();

    /**
     * Static, so it stays set across service instances until setListener replaces it. It is only
     * called from updateNotification on the main thread, and only when totalDurationInSec is
     * positive.
     */
    public static EventListener mEventListener;

    /**
     * Id of the ongoing foreground notification
     */
    public static final int ONGOING_NOTIFICATION_ID = 133;

    private boolean forceStopCalled = false;

    /**
     * The same binder is returned from every onBind.
     */
    private final IBinder mBinder = new LocalBinder();
    private static final String TAG = "CmdService";

    /**
     * Service close action
     */
    public static final String CLOSE_SERVICE = "video.player.music.action_closeservice";

    /**
     * Service cancel action button click from notification
     */
    public static final String CLOSE_ACTION = "video.player.music.action_close";

    /**
     * Service state
     */
    public static boolean isServiceRunning = false;

    /**
     * Check if a process is running
     *
     * @return true if a process is running, false otherwise.
     */
    public boolean getIsProcessRunning() {
        // Reads the static flag, which is true from processCmd until failure, the finished event,
        // the close action or stop clears it.
        return isServiceRunning;
    }

    /**
     * Class to bind service with activity
     */
    public class LocalBinder extends Binder {

        public CmdService getService() {

            return CmdService.this; // Return this instance so clients can call public methods of the service
        }
    }

    /**
     * Start ffmpeg process for current command
     *
     * @param cmdInputPaths input paths, the first one is shown in the notification
     * @param outputPath path of the output file
     * @param cmd extra ffmpeg command
     * @param totalDurationInSec total duration used to calculate progress
     */
    public void processCmd(
            ArrayList<String> cmdInputPaths,
            String outputPath,
            String cmd,
            int totalDurationInSec) {

        // Only one job may run: a second call while the flag is set only shows a toast, and the
        // current paths and duration stay as they are.
        if (isServiceRunning) {
            Toast.makeText(this, R.string.operation_progrs, Toast.LENGTH_LONG).show();
            return;
        }
        outputFilePath = outputPath;
        this.totalDurationInSec = totalDurationInSec;

        isServiceRunning = true;
        // Precondition: cmdInputPaths holds at least one path; the first one is the file name
        // shown in the notification.
        inputFilePath = cmdInputPaths.get(0);

        String[] inputs =
                cmdInputPaths.toArray(
                        new String[cmdInputPaths.size()]);


        // Inputs, overwrite, the extra command and the output path are chained on the builder from
        // FfCmd.createCommand, and build yields the cmd object handed to the executor.
        cmd aCmd =
                videoKit.createCommand()
                        .inputPaths(inputs)
                        .overwrite()
                        .extraCommand(cmd)
                        .outputPath(outputPath)
                        .build();
        // onSuccess is left empty; the finished path is the "ffmpeg_excte" event handled in
        // onMessageEvent.
        new AsyncCmdExecutor(aCmd, new cmdProcessListener() {
            @Override
            public void onSuccess(String output) {

            }

            @Override
            public void onFailure(int errCode) {
                // Clears the flag and the pending refresh before stop, so no redraw is queued
                // after the service leaves the foreground.
                isServiceRunning = false;
                mHandler.removeMessages(REFRESH);
                stop();
            }
        })
                .execute();
        // The first refresh comes after 200 ms, and each refresh then reschedules itself every
        // 1000 ms. updateNotification is also called right away so the service enters the
        // foreground immediately.
        queueNextRefresh(200);
        updateNotification();
    }


    /**
     * Call back when ffmpeg process finished
     * @param err
     */
    @Keep
    public static void FFCMD_Finished(String err) {

        // @Keep keeps this static method and its name through code shrinking. It only touches the
        // static flag and posts the event, and the instance work happens in onMessageEvent on the
        // main thread.
        try {
            isServiceRunning = false;

            // This string must match the case label in onMessageEvent.
            EventBus.getDefault().post("ffmpeg_excte");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unregister in onDestroy; without registration, neither the close event nor
        // the finished event reaches onMessageEvent.
        EventBus.getDefault().register(this);
        nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);



    }

    @Override
    public void onDestroy() {
        // Ends the refresh loop and the native job before unregistering from EventBus.
        mHandler.removeMessages(REFRESH);
        if (videoKit != null) {
            videoKit.stopffmpeg();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Create notification channel if required
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {

        // The channel is created only on the first call; later calls just return the same id. Low
        // importance with no sound or vibration keeps the once-a-second updates silent.
        NotificationChannel chan1 = nManager.getNotificationChannel("my_service");
        if (chan1 == null) {
            CharSequence name = getString(R.string.app_name);
            String channelId = "my_service";
            chan1 = new NotificationChannel(channelId, name,  NotificationManager.IMPORTANCE_LOW);
            chan1.setLightColor(Color.BLUE);
            chan1.enableLights(false);
            chan1.setSound(null,null);
            chan1.enableVibration(false);
            chan1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nManager.createNotificationChannel(chan1);
        }
        return "my_service";
    }


    /**
     * Queue Next Handler
     */
    private void queueNextRefresh(long delay) {
        // The message is obtained before removeMessages, and it is not queued yet, so it survives
        // the removal. At most one REFRESH is ever pending.
        Message msg = mHandler.obtainMessage(REFRESH);
        mHandler.removeMessages(REFRESH);
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Run Handler
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was built without a Looper, so it uses the creating thread's looper, the
            // service's main thread. Each REFRESH redraws and queues the next one, and the loop
            // ends only when removeMessages(REFRESH) is called.
            switch (msg.what) {
                case REFRESH:
                    updateNotification();
                    queueNextRefresh(1000);
                    break;
            }
        }
    };

    /**
     * Build and show the foreground progress notification
     */
    private void updateNotification() {


        try {
            // A new RemoteViews is built on every refresh, and every field is set again each time.
            final RemoteViews views =
                    new RemoteViews(
                            getPackageName(),
                            R.layout.lin_notifi_ffmpeg);


            int resId = R.drawable.car_icn;
            views.setImageViewResource(R.id.albumArt, resId);

            views.setTextViewText(R.id.trackname, AppUtils.getFileName(inputFilePath));

            // With a zero duration, no percentage is computed, which keeps getProgress from
            // dividing by zero, and the listener is not called.
            if (totalDurationInSec > 0) {
                int progress = getProgress();
                if (mEventListener != null) {
                    mEventListener.onProgress(progress);
                }
                views.setTextViewText(R.id.artistalbum, progress + "% " + getString(R.string.operation_progrs));
            }


            ComponentName thisComponentName = new ComponentName(this, CmdService.class);
            // The explicit component sends the close click to this service, where it arrives
            // through onStartCommand and handleCommand as CLOSE_ACTION.
            Intent closebtnIntent = new Intent(CLOSE_ACTION);
            closebtnIntent.setComponent(thisComponentName);
            PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closebtnIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.close, closePendingIntent);


            Notification.Builder builder = null;
            // From Android O a notification needs a channel id.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = createNotificationChannel();
                builder = new Notification.Builder(this, channelId);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setSmallIcon(R.drawable.widget_music_play)
                    .setAutoCancel(false)
                    .setOngoing(true);


            Intent contentIntent = new Intent(this, MainActivity.class);
            PendingIntent piContent = PendingIntent.getActivity(this, 0,
                    contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.content, piContent);

            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            Notification notification = builder.build();

            // The custom layout is put on the built notification directly, replacing the builder's
            // default content.
            notification.contentView = views;

            // Calling startForeground again with the same id replaces the shown notification
            // instead of adding a new one.
            startForeground(ONGOING_NOTIFICATION_ID, notification);

        } catch (NoSuchMethodError e) {
            // Errors are only printed; the handler still queues the next refresh.
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribe to service close and ffmpeg finished events
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // Strings that match neither label are ignored.
        if (event != null) {
            switch (event) {
                case CLOSE_SERVICE:
                    stop();
                    break;
                case "ffmpeg_excte":
                    isServiceRunning = false;
                    mHandler.removeMessages(REFRESH);
                    // The output path here is the one saved by the last processCmd.
                    MediaUtils.scanMediaFile(getApplicationContext(), new File(outputFilePath), false);
                    stop();
                    break;
            }
        }
    }

    public int getProcessedTime() {

        // Returns 0 once the flag is cleared, so the native time is not read after the job has
        // ended.
        if (videoKit != null && isServiceRunning) {
            return videoKit.getProcessedTime();
        } else
            return 0;
    }

    /**
     * Calculate progress
     * Progress= processedTime/totalDurationInSec
     *
     * @return progress in percentage
     */
    public int getProgress() {
        int processedTime = getProcessedTime();
        // Example: 30 s processed of 120 s gives 30/120*100 = 25.
        int result = (int) ((float) processedTime / totalDurationInSec * 100f);

        // Real progress wins once it passes the simulated value. Above 1000 it drops to 1, and
        // above 100 it is capped. Example: 150 s of 120 s gives 125, which becomes 100.
        if (result > fakeProgress) {
            if (result > 1000) {
                result = 1;
            } else if (result > 100) {
                result = 100;
            }
            return result;
        }

        // Otherwise the simulated value steps at most once every 4000 ms. The step shrinks as it
        // grows: 1.0 up to 10, then 0.9, 0.7, 0.5, 0.3, and 0.1 above 50. Example: fakeProgress
        // 12.0 becomes 12.9, and with a real result of 6 it returns (12+6)/2 = 9, capped at 99.
        if (System.currentTimeMillis() - minTimeMillsToIncreaseProgress > lastProgressShownTime) {
            lastProgressShownTime = System.currentTimeMillis();
            double incrementValue = 1.0;
            if (fakeProgress > 50) {
                incrementValue = 0.1;
            } else if (fakeProgress > 40) {
                incrementValue = 0.3;
            } else if (fakeProgress > 30) {
                incrementValue = 0.5;
            } else if (fakeProgress > 20) {
                incrementValue = 0.7;
            } else if (fakeProgress > 10) {
                incrementValue = 0.9;
            }

            fakeProgress += incrementValue;

            returnProgress = ((int) fakeProgress + result) / 2;
            if (returnProgress > 99) {
                returnProgress = 99;
            }
            result = returnProgress;

        } else {
            // Between steps, the last returned value is reused.
            result = returnProgress;
        }

        return result;
    }


    /**
     * Stays -1 until the first onStartCommand; stop passes it to stopSelf.
     */
    private int mServiceStartId = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        // Intents without an action are ignored, and handleCommand acts only on CLOSE_ACTION.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                handleCommand(action);
            }
        }
        // If the process is killed, the system does not recreate the service for this start.
        return START_NOT_STICKY;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // While a job runs, unbinding leaves the service alive. Returning true asks the system to
        // call onRebind on a later bind.
        if(isServiceRunning){
            return true;
        }
        stop();
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }


    public interface EventListener {
        /**
         * Receives the percentage computed by getProgress on each notification refresh.
         */
        void onProgress(int progress);

    }

    /**
     * Set state listener for service to update UI element
     *
     * @param listener to set
     */
    public void setListener(EventListener listener) {
        mEventListener = listener;
    }


    /**
     * Handle different actions based on command
     *
     * @param aCommand received from notification
     */
    public void handleCommand(String aCommand) {
        switch (aCommand) {
            case CLOSE_ACTION: {
                // Same order as the failure path: clear the flag, drop the pending refresh, then
                // stop.
                isServiceRunning = false;
                mHandler.removeMessages(REFRESH);
                stop();
                break;
            }
            default:
                break;
        }
    }


    public void stop() {
        synchronized (this) {
            // It stops only if mServiceStartId is still the latest start id, so a newer start
            // request keeps the service alive. A running ffmpeg job is stopped with it, and its
            // notification goes even while a screen is still bound.
            videoKit.stopffmpeg();
            stopForeground(true);
            stopSelf(mServiceStartId);
            isServiceRunning = false;
        }
    }
}
