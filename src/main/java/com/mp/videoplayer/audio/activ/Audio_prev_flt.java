/*
 * Invisible entry point that collects the audio URIs from a view, share or multi-share intent and
 * starts the fltser service with them, then closes. onCreate first makes sure the app can draw
 * over other apps, sending the user to the system settings page when it cannot. The result returns
 * through onActivityResult, which either continues or finishes. The storage check follows in
 * SDpermissionReq, which asks for permission when missing; EasyPermissions runs that method again
 * after a grant for request code 123.
 */
package com.mp.videoplayer.audio.activ;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.mp.videoplayer.activity.PermissionActivity;
import com.mp.videoplayer.audio.service.fltser;

import app.util.AppUtils;
import pub.devrel.easypermissions.AfterPermissionGranted;

import java.util.ArrayList;

public class Audio_prev_flt extends PermissionActivity {

    /**
     * Sent to the service as the text of the number in the "id" extra; this class never changes it
     * from -1.
     */
    public long queueId = -1;
    public ArrayList<String> uris;

    public String action;

    @AfterPermissionGranted(123)
    private void SDpermissionReq() {
        // Without storage permission nothing is read; the request below leads back here once it is
        // granted.
        if (hasStoragePermission()) {

            Intent data = getIntent();
            // With no intent there is nothing to play, so the screen just closes.
            if (data == null) {
                finish();
                return;
            }

            //initializing list.
             uris = new ArrayList<>();

            // The action decides where the URIs come from; a null or other action leaves the list
            // empty and the service is still started.
            action = data.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_VIEW:
                        // A viewed file arrives as the intent data; a missing URI closes the
                        // screen without starting the service.
                        final Uri fileuri = data.getData();

                        if (fileuri == null) {
                            finish();
                            return;
                        }

                        if (fileuri.getScheme() == null) ;

                        uris.add(fileuri.toString());

                        break;
                    case Intent.ACTION_SEND:

                        // A single shared file arrives in the EXTRA_STREAM extra.
                        final Uri sndfle = data.getParcelableExtra(Intent.EXTRA_STREAM);

                        if (sndfle == null) {
                            finish();
                            return;
                        }

                        if (sndfle.getScheme() == null) ;

                        uris.add(sndfle.toString());

                        break;
                    case Intent.ACTION_SEND_MULTIPLE:

                        // Multiple shared files are added in their given order; a null list still
                        // starts the service with an empty list.
                        final ArrayList<Uri> list = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                        if (list == null) break;

                        if (list != null && list.size() > 0) {
                            String scheme = list.get(0).getScheme();
                            Uri sample = list.get(0);

                            for (Uri uri : list) {

                                uris.add(uri.toString());

                            }
                        }

                        break;
                    default:
                        break;
                }
            }

            try {

                // The service gets the start action, the URI strings under "uri" and the queue id
                // under "id".
                Intent serIntent = new Intent(this, fltser.class);
                serIntent.setAction("video.activity_videoplayer.music.activity_videoplayer.ACTION_START");
                serIntent.putStringArrayListExtra("uri", uris);
                serIntent.putExtra("id", "" + queueId);
                startService(serIntent);

            } catch (Exception e) {

                e.printStackTrace();

            }

            // The screen closes whether or not the service started.
            finish();

        } else {

            requestStoragePermission();

        }

    }

    /**
     * Request code for the overlay settings screen, matched in onActivityResult.
     */
    static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are only passed to super.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {

            //Check if the permission is granted or not.
            if (AppUtils.canDrawOverlay(this)) {
                SDpermissionReq();
            } else { //Permission is not available
                // If overlay permission is still missing after returning from settings, nothing is
                // played and the screen closes.
                finish();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without overlay permission the settings page for this package opens and work resumes in
        // onActivityResult; the return stops the storage step from running first.
        if( !AppUtils.canDrawOverlay(this) ){

            Intent serv2 = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                    , Uri.parse("package:" + getPackageName()) );

            startActivityForResult( serv2, CODE_DRAW_OVER_OTHER_APP_PERMISSION );

            return;

        }

        SDpermissionReq();

    }
}
