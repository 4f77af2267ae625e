/*
 * Shows a FilePickerFragment starting at the path from the "subtle.intent.init_path" extra, or at
 * external storage when there is none. The result is set to 0 (canceled) at start. When a file is
 * chosen, its Uri is returned with result -1 (OK) and the activity finishes.
 */
package com.mp.videoplayer.video.activity.filepick;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.FragmentManager;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.LanguageActivity;

import app.player.base.video.activity.filepick.FilePickerFragment;

public class ActivityPicker extends LanguageActivity implements FilePickerFragment.OnFileSelectedListener {
    public String initialPath = null;

    @Override
    public void onFileSelected(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(-1, intent);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acy_filepick);
        Intent intent = getIntent();
        if (intent != null) {
            this.initialPath = intent.getStringExtra("subtle.intent.init_path");
        }
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment found by tag is reused, keeping its state, and it is not
        // configured again.
        FilePickerFragment pickerFragment = (FilePickerFragment) fm.findFragmentByTag("filepick");
        if (pickerFragment == null) {
            String path = this.initialPath;
            pickerFragment = new FilePickerFragment();
            pickerFragment.configure(path != null ? path : Environment.getExternalStorageDirectory().getPath(), 0, false, false);
        }
        fm.beginTransaction().replace(R.id.fragment, pickerFragment, "filepick").commit();
        // Until a file is selected, leaving the activity returns this canceled result.
        setResult(0);
    }
}
