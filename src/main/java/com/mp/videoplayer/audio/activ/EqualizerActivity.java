/*
 * Provides the audio effects screen, where the user switches the equalizer on and off, chooses or
 * creates presets, moves one vertical slider per band, and turns four knobs for bass boost,
 * virtualizer, channel balance and stream volume. onCreate builds the views and binds to the
 * playback service. onServiceConnected keeps the IPlaybackService proxy in equalizerService and
 * posts EqualizerInitTask. From then on every effect change goes through that proxy, and the
 * toggle listener reloads presets, sliders and knob positions whenever the switch changes. User
 * presets are kept in the default SharedPreferences: a JSON array of names under "preset_names",
 * and each preset as Gson JSON under its own name. The flags bandsChanged and presetChanged decide
 * whether leaving the screen first saves the current bands.
 */
package com.mp.videoplayer.audio.activ;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.AdActivity;
import com.mp.videoplayer.audio.equalizer.LineChartView;
import com.mp.videoplayer.widgets.VerticalSeekBar;
import com.mp.videoplayer.widgets.roundbtn;

import app.util.MediaUtils;
import d.app.core.ui.equalizer.EqualizerInitTask;
import app.util2.AppUtils;
import com.google.gson.Gson;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import playback.aidl.IPlaybackService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the knob listener for all four knobs, as the service connection for the binding made
 * in onCreate, and as an item-selection listener that maps a list position to a reverb setting.
 * Nearly every call to the service is wrapped in a try block that only logs, so a failing effect
 * call leaves the screen as it was instead of crashing it.
 */
public class EqualizerActivity extends AdActivity implements roundbtn.KnobChangeListener, ServiceConnection, AdapterView.OnItemSelectedListener {
    public static final int DEFAULT_INDEX = 0;
    /**
     * bandsChanged and presetChanged are both set by any band slider movement and are both cleared
     * by saveIfChanged. presetChanged is also cleared when the switch changes and when the
     * add-preset dialog opens.
     */
    public boolean bandsChanged = false;
    public SystemBarTintManager systemBarHelper;
    /**
     * This is the number of built-in presets reported by the service. In presetNames, indexes
     * below it are built-in presets and indexes at or above it are user presets.
     */
    public int presetCount = 0;
    /**
     * This is the band level span, maximum minus minimum, from getBandLevelRange. Slider positions
     * and band levels are converted through it in both directions.
     */
    public float levelRange;
    public boolean presetChanged = false;
    public View maskView;
    public AudioManager audioManager = null;
    public TextView presetLabel = null;
    public boolean enabled = false;
    public SwitchCompat serviceToggle;
    public roundbtn bassKnob;
    public int bassLevel;
    public roundbtn virtualizerKnob;
    public int virtualizerLevel;
    public roundbtn balanceKnob;
    public roundbtn volumeKnob;
    public AlertDialog presetDialog = null;
    public LineChartView lineChart;
    public ImageView addPresetButton;
    public LinearLayout seekBarLayout;
    /**
     * Holds the chart values, one per band plus a fixed end point on each side. Each value is on
     * the same 0 to 100 scale as the sliders.
     */
    public float[] bandPoints;
    public Vibrator vibrator;
    /**
     * Holds the elapsed-realtime stamp of the last vibration, used by vibrate to throttle repeats.
     */
    public long lastVibrateTime = 0L;
    public MediaUtils.AdHandle adHandle;
    public SharedPreferences prefs;
    /**
     * Holds the names shown in the preset dialog, in the order the dialog lists them. The list
     * index doubles as the view id of each row.
     */
    public ArrayList<String> presetNames;
    /**
     * One params object is shared by every band column and slider, so each of them gets weight 1
     * and the same margins.
     */
    public LinearLayout.LayoutParams bandLayoutParams;
    /**
     * Stays null until onServiceConnected and is set back to null in onDestroy. The toggle
     * listener does nothing while it is null.
     */
    public IPlaybackService equalizerService = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the inherited adsManager to load the native ad again after a configuration change.
        adsManager.loadNativeAd(false, true, true, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // audioManager must be set before the toggle listener and the volume knob use it to read
        // and set the stream volume.
        this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        this.setContentView(R.layout.acy_equalizer);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Toolbar toolbar = null;

        ActionBar.LayoutParams mTextParams;
        // Any failure while setting up the toolbar is logged and ignored, so the screen still
        // opens without the custom action bar view.
        try {
            toolbar = this.findViewById(R.id.toolbar);
            this.setSupportActionBar(toolbar);
            ActionBar actionbar = this.getSupportActionBar();
            actionbar.setElevation(0.0f);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            mTextParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 21);
            // The inflated switch layout becomes the custom action bar view, and the
            // actionbar_service_toggle looked up below is expected to come from it.
            View switchLayout = LayoutInflater.from(this).inflate(R.layout.layout_eq_switch, null);
            actionbar.setCustomView(switchLayout, mTextParams);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionbar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Weight 1 with WRAP_CONTENT width makes every band column take an equal share of the row,
        // however many bands the service reports.
        this.bandLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.bandLayoutParams.weight = 1.0F;
        this.bandLayoutParams.topMargin = 5;
        this.bandLayoutParams.bottomMargin = 5;
        this.bandLayoutParams.gravity = 17;
        this.serviceToggle = findViewById(R.id.actionbar_service_toggle);
        this.vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        this.maskView = this.findViewById(R.id.mask);

        // The handler for the switch changes the service state and then reloads everything from
        // the service and from preferences. The reload covers preset names, the selected preset,
        // the sliders and the four knob positions.
        this.serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presetChanged = false;
                // Before the service binds, a toggle change has no effect at all: no preference is
                // written, enabled keeps its value, and no view is rebuilt.
                if (EqualizerActivity.this.equalizerService != null) {
                    if (EqualizerActivity.this.prefs != null) {
                        // "eqkey" stores the switch state. When the switch is turned off, the knob
                        // levels are also saved first through savePrefs.
                        EqualizerActivity.this.prefs.edit().putBoolean("eqkey", isChecked).apply();

                        if (!isChecked) {
                            EqualizerActivity.this.savePrefs();
                        }
                    }

                    EqualizerActivity.this.enabled = isChecked;

                    try {
                        if (EqualizerActivity.this.equalizerService != null) {
                            // Turning on calls initEqualizer before setEqualizerEnabled. Turning
                            // off disables the equalizer before releaseEqualizer, the reverse
                            // order.
                            if (isChecked) {
                                EqualizerActivity.this.equalizerService.initEqualizer();
                                EqualizerActivity.this.equalizerService.setEqualizerEnabled(isChecked);
                            } else {
                                EqualizerActivity.this.equalizerService.setEqualizerEnabled(isChecked);
                                EqualizerActivity.this.equalizerService.releaseEqualizer();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // presetNames is rebuilt so that the built-in presets come first, at indexes 0
                    // to presetCount-1, and the user presets follow. The delete icons and the
                    // usePreset calls rely on this order.
                    EqualizerActivity.this.presetNames.clear();

                    try {
                        EqualizerActivity.this.presetCount = EqualizerActivity.this.equalizerService.getPresetCount();

                        for (int i = 0; i < EqualizerActivity.this.presetCount; ++i) {
                            EqualizerActivity.this.presetNames.add(EqualizerActivity.this.equalizerService.getPresetName(i));
                        }

                        ArrayList<String> userPresets = EqualizerActivity.this.loadPresetNames("preset_names");
                        // The literal string "null" marks that no preset is selected. This same
                        // value is written when the selected user preset is deleted.
                        String selectedPresetName = EqualizerActivity.this.prefs.getString("preset_selected", "null");
                        EqualizerActivity.this.presetLabel.setText(selectedPresetName);
                        // A built-in name is applied by its list index, and only built-ins are in
                        // presetNames at this point. A user preset name is loaded from preferences
                        // and its band values are applied. With no usable selection and more than
                        // one built-in preset, preset 0 is used and shown.
                        if (!selectedPresetName.equals("null") && EqualizerActivity.this.presetNames.contains(selectedPresetName)) {
                            EqualizerActivity.this.equalizerService.usePreset((short) EqualizerActivity.this.presetNames.indexOf(selectedPresetName));
                        } else if (!selectedPresetName.equals("null") && userPresets.contains(selectedPresetName)) {
                            EqualizerActivity.this.applyPreset(AppUtils.loadEqualizerSettings(EqualizerActivity.this.prefs, selectedPresetName));
                        } else if (EqualizerActivity.this.presetCount > 1) {
                            EqualizerActivity.this.equalizerService.usePreset(0);
                            EqualizerActivity.this.presetLabel.setText(EqualizerActivity.this.presetNames.get(0));
                        }

                        // User names are appended only after the selection is resolved, so the
                        // indexOf above can only return a built-in index.
                        EqualizerActivity.this.presetNames.addAll(userPresets);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // rebuildBandViews reads the band levels back from the service, so the sliders
                    // show whichever preset was just applied.
                    EqualizerActivity.this.rebuildBandViews();
                    // Each knob's listener is cleared while the knob is set from stored values and
                    // restored afterwards. This keeps a callback from setValue from reaching
                    // onKnobChanged and sending the value back to the service.
                    EqualizerActivity.this.bassKnob.listener = null;
                    EqualizerActivity.this.bassLevel = EqualizerActivity.this.prefs.getInt("bass_pref", 0);
                    if (EqualizerActivity.this.bassLevel > 0) {
                        EqualizerActivity.this.bassKnob.setValue(EqualizerActivity.this.bassLevel);
                        try {
                            // A stored level is sent to the service multiplied by 10, so a knob
                            // value of 40 becomes a strength of 400. A stored 0 is neither applied
                            // nor shown.
                            EqualizerActivity.this.equalizerService.setBassBoostStrength((short) (EqualizerActivity.this.bassLevel * 10));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    EqualizerActivity.this.bassKnob.listener = EqualizerActivity.this;
                    EqualizerActivity.this.virtualizerKnob.listener = null;
                    EqualizerActivity.this.virtualizerLevel = EqualizerActivity.this.prefs.getInt("virtu_pref", 0);
                    if (EqualizerActivity.this.virtualizerLevel > 0) {
                        try {
                            EqualizerActivity.this.equalizerService.setVirtualizerStrength((short) (EqualizerActivity.this.virtualizerLevel * 10));
                            EqualizerActivity.this.virtualizerKnob.setValue(EqualizerActivity.this.virtualizerLevel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    EqualizerActivity.this.virtualizerKnob.listener = EqualizerActivity.this;
                    EqualizerActivity.this.balanceKnob.listener = null;
                    float[] values;
                    if (EqualizerActivity.this.equalizerService != null) {
                        try {
                            // The balance is read back as two channel factors and turned into a
                            // knob position that mirrors onKnobChanged. Equal factors give 50,
                            // (0.5, 1.0) gives 100 - 25 = 75, and (1.0, 0.5) gives 25.
                            values = EqualizerActivity.this.equalizerService.getBalance();
                            if (values[0] == values[1]) {
                                EqualizerActivity.this.balanceKnob.setValue(50);
                            } else if (values[0] < values[1]) {
                                EqualizerActivity.this.balanceKnob.setValue(100 - (int) (values[0] * 50.0F));
                            } else {
                                EqualizerActivity.this.balanceKnob.setValue((int) (values[1] * 50.0F));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    EqualizerActivity.this.balanceKnob.listener = EqualizerActivity.this;
                    EqualizerActivity.this.volumeKnob.listener = null;

                    try {
                        // The knob shows the volume as a percentage of the maximum, truncated. For
                        // example, 5 of 15 gives 33.
                        float val1 = (float) EqualizerActivity.this.audioManager.getStreamVolume(3);
                        float val2 = (float) EqualizerActivity.this.audioManager.getStreamMaxVolume(3);
                        EqualizerActivity.this.volumeKnob.setValue((int) (val1 / val2 * 100.0F));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    EqualizerActivity.this.volumeKnob.listener = EqualizerActivity.this;
                }

            }
        });

        this.seekBarLayout = this.findViewById(R.id.layout_seekbar);
        this.lineChart = this.findViewById(R.id.linechart);
        this.bassKnob = this.findViewById(R.id.bass_knob);
        this.virtualizerKnob = this.findViewById(R.id.virtualizer_knob);
        this.balanceKnob = this.findViewById(R.id.balance_knob);
        this.volumeKnob = this.findViewById(R.id.volume_knob);
        // These knobs start hidden; EqualizerInitTask shows them once the service is bound.
        if (this.bassKnob != null) {
            this.bassKnob.setVisibility(View.INVISIBLE);
            this.virtualizerKnob.setVisibility(View.INVISIBLE);
        }

        this.presetNames = new ArrayList<>();
        this.presetLabel = this.findViewById(R.id.txt_preset);
        // Tapping the preset label opens a dialog with one row per entry in presetNames. Tapping a
        // row applies that preset, and the delete icon removes a user preset.
        this.presetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutInflater inflater = EqualizerActivity.this.getLayoutInflater();
                Handler handler1 = new Handler();
                // The dialog is built in a Runnable posted to a new Handler, so it is created on a
                // later pass of the looper, after the click returns.
                handler1.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout dialogLayout = new LinearLayout(EqualizerActivity.this);
                        dialogLayout.setOrientation(LinearLayout.VERTICAL);

                        for (int i = 0; i < EqualizerActivity.this.presetNames.size(); ++i) {
                            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_eq_spinner, null);
                            TextView label = (TextView) layout.findViewById(R.id.txt_title);
                            label.setText((CharSequence) EqualizerActivity.this.presetNames.get(i));
                            label.setClickable(true);
                            // The row index is stored as the view id, and the click handlers read
                            // it back through v.getId() to find the name in presetNames.
                            label.setId(i);
                            label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int index = v.getId();
                                    EqualizerActivity.this.presetLabel.setText((CharSequence) EqualizerActivity.this.presetNames.get(index));
                                    // The decision is made by the stored user-name list, not by
                                    // the index. Names found there are loaded from preferences and
                                    // applied band by band, and any other index is passed to
                                    // usePreset as a built-in preset number.
                                    if (EqualizerActivity.this.loadPresetNames("preset_names").contains(EqualizerActivity.this.presetNames.get(index))) {
                                        Preset createdPreset = AppUtils.loadEqualizerSettings(EqualizerActivity.this.prefs, (String) EqualizerActivity.this.presetNames.get(index));
                                        EqualizerActivity.this.applyPreset(createdPreset);
                                    } else {
                                        try {
                                            EqualizerActivity.this.equalizerService.usePreset((short) index);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The chosen name is saved as the selection, and the sliders
                                    // are rebuilt so that they show the levels just applied.
                                    EqualizerActivity.this.prefs.edit().putString("preset_selected", (String) EqualizerActivity.this.presetNames.get(index)).apply();
                                    EqualizerActivity.this.rebuildBandViews();
                                    EqualizerActivity.this.presetDialog.dismiss();
                                }
                            });
                            ImageView delIcon = (ImageView) layout.findViewById(R.id.img_delete);
                            delIcon.setId(i);
                            // only user presets, listed after the built-in ones, can be deleted
                            if (i >= EqualizerActivity.this.presetCount) {
                                delIcon.setVisibility(View.VISIBLE);
                            } else {
                                delIcon.setVisibility(View.INVISIBLE);
                            }

                            delIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int index = v.getId();
                                    // Removes the name from the stored list and, if it was the
                                    // selected preset, resets the selection to "null". The stored
                                    // Gson entry for that preset is left in preferences.
                                    ArrayList<String> presetNames = EqualizerActivity.this.loadPresetNames("preset_names");
                                    presetNames.remove(EqualizerActivity.this.presetNames.get(index));
                                    EqualizerActivity.this.savePresetNames("preset_names", presetNames);
                                    String currentSelected = EqualizerActivity.this.prefs.getString("preset_selected", "null");
                                    if (currentSelected.equals(EqualizerActivity.this.presetNames.get(index))) {
                                        EqualizerActivity.this.prefs.edit().putString("preset_selected", "null").apply();
                                    }

                                    // The in-memory list is changed only after the stored list,
                                    // and the dialog is dismissed, so the next open builds rows
                                    // with fresh indexes.
                                    EqualizerActivity.this.presetNames.remove(EqualizerActivity.this.presetNames.get(index));
                                    EqualizerActivity.this.presetDialog.dismiss();
                                }
                            });
                            dialogLayout.addView(layout);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(EqualizerActivity.this);
                        builder.setTitle("");
                        builder.setCancelable(true);
                        ScrollView scrollView = new ScrollView(EqualizerActivity.this);
                        scrollView.addView(dialogLayout);
                        builder.setView(scrollView);
                        builder.setNegativeButton(EqualizerActivity.this.getResources().getString(17039360), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        EqualizerActivity.this.presetDialog = builder.create();
                        EqualizerActivity.this.presetDialog.show();
                    }
                });
            }
        });
        this.addPresetButton = this.findViewById(R.id.add_prest);
        // The add-preset dialog asks for a name and saves the current band levels under it.
        // saveIfChanged also opens this dialog through performClick when the current label has no
        // saved preset.
        this.addPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EqualizerActivity.this.presetChanged = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(EqualizerActivity.this);
                builder.setTitle(EqualizerActivity.this.getString(R.string.preset_name));
                builder.setCancelable(true);

                LayoutInflater inflater = EqualizerActivity.this.getLayoutInflater();
                View rootView = inflater.inflate(R.layout.layout_edittext, null);
                builder.setView(rootView);
                final EditText editText = rootView.findViewById(R.id.playlist_name);
                editText.setTextColor(-1);
                builder.setNegativeButton(EqualizerActivity.this.getResources().getString(17039360), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(EqualizerActivity.this.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newPresetName = editText.getText().toString();
                        // A name already in presetNames, built-in or user, or equal to one of this
                        // screen's preference keys, is refused with a toast. On a refusal nothing
                        // is saved and the dialog just closes.
                        if (EqualizerActivity.this.presetNames.contains(newPresetName) || EqualizerActivity.this.isOwnPrefKey(newPresetName)) {
                            Toast.makeText(EqualizerActivity.this, EqualizerActivity.this.getString(R.string.already_avail), 1).show();
                        } else {
                            ArrayList<String> userPressets = EqualizerActivity.this.loadPresetNames("preset_names");
                            // The name goes into both the stored JSON list and the in-memory list,
                            // so the next preset dialog shows it without a reload.
                            userPressets.add(newPresetName);
                            EqualizerActivity.this.savePresetNames("preset_names", userPressets);
                            EqualizerActivity.this.presetNames.add(newPresetName);
                            // createPreset returns null when the service reports isEqualizerMissing.
                            // savePreset then stores nothing, but the name has already been added
                            // to the list.
                            EqualizerActivity.this.savePreset(EqualizerActivity.this.createPreset(newPresetName));
                            EqualizerActivity.this.prefs.edit().putString("preset_selected", newPresetName).apply();
                            EqualizerActivity.this.presetLabel.setText(newPresetName);
                        }

                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        try {
            Window window = this.getWindow();
            // Sets a window flag and turns on tinting of both system bars. Any failure is logged,
            // and systemBarHelper may then stay null, which the null check further down allows
            // for.
            window.setFlags(67108864, 67108864);
            this.systemBarHelper = new SystemBarTintManager(this);
            this.systemBarHelper.setStatusBarTintEnabled(true);
            this.systemBarHelper.setNavigationBarTintEnabled(true);
            SystemBarTintManager.SystemBarConfig systemBarConfig = this.systemBarHelper.getConfig();
            View contentView = this.findViewById(16908290);
            // Pads the content view by the system bar insets that SystemBarTintManager reports, so
            // the layout does not sit under the tinted bars.
            contentView.setPadding(0, systemBarConfig.getPixelInsetTop(false), systemBarConfig.getPixelInsetRight(), systemBarConfig.getPixelInsetBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The action bar takes the primary color stored under key_primarycolor, falling back to
        // colortheme. The system bars get that color darkened by a factor of 0.2.
        int newColor = settings.getInt(this.getString(R.string.key_primarycolor), ContextCompat.getColor(this, R.color.colortheme));
        ColorDrawable colorDrawable = new ColorDrawable(newColor);

        try {
            this.getSupportActionBar().setBackgroundDrawable(colorDrawable);
            this.getSupportActionBar().setElevation(0.0F);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.systemBarHelper != null) {
            this.systemBarHelper.setTintColor(AppUtils.darkenColor(newColor, 0.2D));
        }

        // Binds to the playback service with this activity as the connection. The returned handle
        // must be kept so that onDestroy can unbind it.
        this.adHandle = MediaUtils.bindToService(this, this);
        adsManager.loadNativeAd(false, true, true, null);
    }

    @Override
    public void onDestroy() {
        // Unbinds first and then drops the proxy, so a late callback that checks for null sees no
        // service.
        MediaUtils.unbindFromService(adHandle);
        this.equalizerService = null;
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Spinner positions are remapped before reaching setReverb: 1 to 5, 2 to 3, 3 to 4, 4 to
        // 2, 5 to 6, 6 to 1, and 0 or any other position to 0. Nothing happens before the service
        // binds.
        if (this.equalizerService != null) {
            int save_index;
            switch (position) {
                case 1:
                    save_index = 5;
                    break;
                case 2:
                    save_index = 3;
                    break;
                case 3:
                    save_index = 4;
                    break;
                case 4:
                    save_index = 2;
                    break;
                case 5:
                    save_index = 6;
                    break;
                case 6:
                    save_index = 1;
                    break;
                default:
                    save_index = 0;
            }

            try {
                this.equalizerService.setReverb(save_index);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onKnobChanged(roundbtn knob, int value) {
        // Each knob is told apart by its view id. Bass and virtualizer values are sent multiplied
        // by 10 and also stored in fields, so savePrefs can persist them later.
        switch (knob.getId()) {
            case R.id.bass_knob:
                try {
                    this.bassLevel = value;
                    this.equalizerService.setBassBoostStrength((short) (value * 10));
                    // A short vibration marks the ends of the travel, values below 2 or above 97.
                    // The balance knob also vibrates at its centre, 50.
                    if (value < 2 || value > 97) {
                        this.vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;
            case R.id.balance_knob:
                try {
                    if (value < 2 || value > 97 || value == 50) {
                        this.vibrate();
                    }

                    // the channel away from the knob's side is attenuated
                    if (value < 50) {
                        // For example, a value of 25 gives setBalance(1.0, 0.5) and a value of 75
                        // gives setBalance(0.5, 1.0). Only exactly 50 restores both channels to
                        // full.
                        this.equalizerService.setBalance(1.0F, (float) value / 50.0F * 1.0F);
                    } else if (value > 50) {
                        this.equalizerService.setBalance((float) (100 - value) / 50.0F * 1.0F, 1.0F);
                    } else {
                        this.equalizerService.setBalance(1.0F, 1.0F);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;
            case R.id.virtualizer_knob:
                try {
                    this.virtualizerLevel = value;
                    if (this.equalizerService != null) {
                        this.equalizerService.setVirtualizerStrength(value * 10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.volume_knob:
                try {
                    // The percentage is scaled to the stream's maximum index and truncated. For
                    // example, a value of 33 with a maximum of 15 gives 4.95, so index 4 is set
                    // with flags 0.
                    float e = (float) value / 100.0F * (float) this.audioManager.getStreamMaxVolume(3);
                    if (this.audioManager != null) {
                        this.audioManager.setStreamVolume(3, (int) e, 0);
                    }

                    if (value < 2 || value > 97) {
                        this.vibrate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when saveIfChanged opens the name dialog. Otherwise it goes to the
        // default key handling.
        return keyCode == KeyEvent.KEYCODE_BACK && this.saveIfChanged() ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For this menu item id, the screen closes unless saveIfChanged has opened the name
        // dialog. The event is reported as handled either way.
        if (item.getItemId() == 16908332) {
            if (!this.saveIfChanged()) {
                this.finish();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPause() {
        // The knob levels are persisted every time the screen leaves the foreground, not only when
        // the switch is turned off.
        this.savePrefs();
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Setting the switch to false here happens before equalizerService is assigned. If that
        // fires the toggle listener, the listener's null check makes it do nothing.
        try {
            if (this.serviceToggle != null) {
                this.serviceToggle.setChecked(false);
            }

            this.equalizerService = IPlaybackService.Stub.asInterface(service);
            Handler handler1 = new Handler();
            // EqualizerInitTask runs 200 ms later on this thread's looper, with equalizerService
            // already set.
            handler1.postDelayed(new EqualizerInitTask(this), 200L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service connection closes the screen, because every control depends on
        // equalizerService.
        this.finish();
    }

    /**
     * Band values are written only when isEqualizerMissing reports false, the same condition under
     * which createPreset reads them. The value at index i goes to band i.
     */
    public final void applyPreset(Preset p) {
        // Every failure in this method, including a null service or preset, is only logged, so a
        // partly applied preset can remain in effect.
        try {
            if (!this.equalizerService.isEqualizerMissing()) {
                short[] values = p.values;
                for (short i = 0; i < values.length; ++i) {
                    this.equalizerService.setBandLevel(i, values[i]);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final EqualizerActivity.Preset createPreset(String name) {
        try {
            // This returns null rather than a preset when isEqualizerMissing is true; callers pass the
            // result straight to savePreset, which ignores null.
            if (this.equalizerService.isEqualizerMissing()) {
                return null;
            } else {
                // The array is sized to the current band count, and getBandLevel(i) fills index i.
                // This gives the same band-to-index order that applyPreset expects.
                short[] bands = new short[this.equalizerService.getBandCount()];

                for (int i = 0; i < this.equalizerService.getBandCount(); ++i) {
                    bands[i] = (short) this.equalizerService.getBandLevel(i);
                }

                return new EqualizerActivity.Preset(name, bands);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void savePreset(EqualizerActivity.Preset p) {
        if (p == null) {
            return;
        }
        // The preset is stored as JSON under its own name as the preference key. The save dialog
        // refuses names equal to this screen's own preference keys.
        String json = new Gson().toJson(p);
        // Because the preference key is the preset name itself, saving again under the same name
        // replaces the earlier JSON.
        Editor editor = this.prefs.edit();
        editor.putString(p.name, json);
        editor.apply();
    }

    /**
     * Compares the name against the keys this screen writes into the same default preferences. A
     * preset saved under one of those names would overwrite that setting.
     */
    private boolean isOwnPrefKey(String name) {
        return name.equals("preset_names") || name.equals("preset_selected") || name.equals("eqkey")
                || name.equals("bass_pref") || name.equals("virtu_pref")
                || name.equals(this.getString(R.string.key_primarycolor));
    }

    public final ArrayList<String> loadPresetNames(String key) {
        // Returns a new, empty list when the key is absent or the stored text is not a JSON array,
        // so callers may add to the result without checks.
        String jString = this.prefs.getString(key, null);
        ArrayList<String> arrayList = new ArrayList<>();
        if (jString != null) {
            try {
                JSONArray json = new JSONArray(jString);
                for (int i = 0; i < json.length(); ++i) {
                    arrayList.add(json.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arrayList;
    }

    public final void savePresetNames(String paramString, ArrayList<String> paramArrayList) {
        // An empty list is stored as null rather than "[]". loadPresetNames reads both back as an
        // empty list.
        Editor editor = prefs.edit();
        JSONArray localJSONArray = new JSONArray();
        for (int i = 0; i < paramArrayList.size(); i++) {
            localJSONArray.put(paramArrayList.get(i));
        }
        if (!paramArrayList.isEmpty()) {
            editor.putString(paramString, localJSONArray.toString());
        } else {
            editor.putString(paramString, null);
        }
        editor.apply();
    }

    public final void savePrefs() {
        // Uses commit, which writes synchronously, because this runs from onPause and from the
        // toggle handler. Each level is written only when its knob view was found.
        if (this.prefs != null) {
            Editor editor = this.prefs.edit();
            if (this.bassKnob != null) {
                editor.putInt("bass_pref", this.bassLevel);
            }

            if (this.virtualizerKnob != null) {
                editor.putInt("virtu_pref", this.virtualizerLevel);
            }

            editor.commit();
        }

    }

    public final boolean saveIfChanged() {
        // Does nothing unless a slider has moved since the last save. If so, it saves the current
        // bands under the preset label's text.
        try {
            if (this.bandsChanged || this.presetChanged) {
                this.bandsChanged = false;
                this.presetChanged = false;
                String e = this.presetLabel.getText().toString();
                // When the label names nothing saved in preferences, for example a built-in preset
                // or "null", the add-preset dialog is opened instead. Returning true then tells
                // the caller not to close the screen.
                if (AppUtils.loadEqualizerSettings(this.prefs, e) == null) {
                    this.addPresetButton.performClick();
                    return true;
                }

                // An existing user preset is overwritten with the current band levels, and false
                // lets the caller go on closing.
                this.savePreset(this.createPreset(e));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final void rebuildBandViews() {
        // When the equalizer is off, the mask is shown and made clickable so it takes touches over
        // the controls. When it is on, one slider column is built per band from the service's
        // current levels, and the chart is redrawn.
        try {
            if (!this.enabled) {
                this.maskView.setVisibility(View.VISIBLE);
                this.maskView.setClickable(true);
            } else {
                this.maskView.setVisibility(View.INVISIBLE);
                this.maskView.setClickable(false);
                // Old columns are removed first, because this runs again on every toggle change
                // and preset choice.
                this.seekBarLayout.removeAllViews();

                short qsize = (short) this.equalizerService.getBandCount();
                if (this.bandPoints != null) {
                    this.bandPoints = null;
                }

                // one point per band plus a fixed centre point at each end of the chart
                this.bandPoints = new float[qsize + 2];
                short minRange = (short) this.equalizerService.getBandLevelRange()[0];
                short maxRange = (short) this.equalizerService.getBandLevelRange()[1];
                this.levelRange = (float) (maxRange - minRange);
                // Both end points are fixed at 50, the flat level, so the chart line starts and
                // ends at the middle.
                this.bandPoints[0] = 50.0F;
                this.bandPoints[qsize + 1] = 50.0F;

                for (short i = 0; i < qsize; ++i) {
                    LinearLayout bandLayout = new LinearLayout(this);
                    bandLayout.setGravity(17);
                    bandLayout.setLayoutParams(this.bandLayoutParams);
                    bandLayout.setOrientation(LinearLayout.VERTICAL);
                    VerticalSeekBar bandSeekBar = new VerticalSeekBar(this);
                    bandSeekBar.setBackgroundColor(ContextCompat.getColor(this, 17170445));
                    bandSeekBar.setSplitTrack(false);
                    bandSeekBar.setLayoutParams(this.bandLayoutParams);
                    bandSeekBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.sel_progress_eq));
                    bandSeekBar.setId(i);
                    bandSeekBar.setThumb(ContextCompat.getDrawable(this, R.drawable.vert_thumb_sml));
                    bandSeekBar.setThumbOffset(0);
                    bandSeekBar.setMax(100);
                    // The level is mapped to a 0 to 100 position with 50 as flat. With a range of
                    // -1500 to 1500, levelRange is 3000, and a level of 600 gives 600/3000*100 =
                    // 20, so the position is 70.
                    bandSeekBar.setProgress((int) (((float) this.equalizerService.getBandLevel(i) / this.levelRange * 100.0F)) + 50);
                    this.bandPoints[i + 1] = (float) ((int) ((float) this.equalizerService.getBandLevel(i) / this.levelRange * 100.0F)) + 50.0F;
                    final short band = i;
                    // Any movement, including a programmatic one, marks both change flags and
                    // sends the new level straight to the service.
                    bandSeekBar.changeListener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                            EqualizerActivity.this.presetChanged = true;
                            EqualizerActivity.this.bandsChanged = true;

                            try {
                                // This is the inverse of the mapping above. A position of 70 gives
                                // (70-50)*3000/100 = 600, and that value is also converted back to
                                // 70 for the chart point.
                                EqualizerActivity.this.equalizerService.setBandLevel(band, (short) ((int) ((float) (progress - 50) * EqualizerActivity.this.levelRange / 100.0F)));
                                EqualizerActivity.this.bandPoints[band + 1] = (float) ((int) ((float) (progress - 50) * EqualizerActivity.this.levelRange / 100.0F / EqualizerActivity.this.levelRange * 100.0F)) + 50.0F;
                                // The chart gets a copy of the array, so later writes to
                                // bandPoints only show after the next copy and invalidate.
                                EqualizerActivity.this.lineChart.points = EqualizerActivity.this.bandPoints.clone();
                                EqualizerActivity.this.lineChart.invalidate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    };
                    bandLayout.addView(bandSeekBar);
                    TextView bandLabel = new TextView(this);
                    bandLabel.setTextColor(Color.parseColor("#ffffff"));
                    bandLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    bandLabel.setGravity(1);
                    bandLabel.setMinimumWidth(60);
                    bandLabel.setShadowLayer(2.0F, 0.0F, 0.0F, Color.parseColor("#69ecff"));
                    // the centre frequency comes in milliHertz
                    if (this.equalizerService.getCenterFreq(i) / 1000 > 1000) {
                        // For example, 3600000 gives 3600, which is above 1000, so the label is "3
                        // K" with integer division. A value of 230000 gives the label "230".
                        bandLabel.setText(this.equalizerService.getCenterFreq(i) / 1000000 + " K");
                        bandLayout.addView(bandLabel);
                    } else {
                        bandLabel.setText(this.equalizerService.getCenterFreq(i) / 1000 + "");
                        bandLayout.addView(bandLabel);
                    }

                    this.seekBarLayout.addView(bandLayout);
                }

                // The chart is given its points only after every band has been read, so it draws
                // the whole set at once.
                this.lineChart.points = this.bandPoints.clone();
                this.lineChart.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void vibrate() {
        // Vibrations are throttled to at most one every 300 ms. Each one lasts 10 ms, so a knob
        // held at its end does not buzz on every callback.
        if (SystemClock.elapsedRealtime() - this.lastVibrateTime >= 300L) {
            this.lastVibrateTime = SystemClock.elapsedRealtime();
            if (this.vibrator != null) {
                try {
                    this.vibrator.vibrate(10L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onTouchEnd() {
    }

    /**
     * A named set of band levels, with index i holding band i's level. The name is also the
     * preference key under which savePreset stores the Gson JSON.
     */
    public static class Preset {
        public final String name;
        public final short[] values;

        public Preset(String name, short[] values) {
            this.name = name;
            this.values = values;
        }
    }
}
