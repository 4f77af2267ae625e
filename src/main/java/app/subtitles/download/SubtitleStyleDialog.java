/*
 * Lets the user pick a subtitle color from a horizontal list and a text size from a seek bar,
 * previewing both on sampleText. The choice is kept in a Dimensions object whose height holds the
 * color and whose width holds the size in sp. OK saves that object as JSON under substyle in
 * localpref, removes the dialog and asks the host VideoPlayActivity to reapply its text style;
 * Cancel only removes the dialog.
 */
package app.subtitles.download;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import app.clip.model.Dimensions;
import app.playlist.ui.SubtitleColorAdapter;
import app.ui.common.ItemClickSupport;
import app.video.library.VideoFileUtils;
import com.google.gson.Gson;

public class SubtitleStyleDialog extends DialogFragment {

    public TextView sizeValueText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same color array feeds the adapter and the click handler, so list positions index
        // colors directly.
        colors = getContext().getResources().getIntArray(R.array.subtitle_color);
        colorAdapter = new SubtitleColorAdapter(getContext(),colors);
        prefs = getContext().getSharedPreferences("localpref",Activity.MODE_PRIVATE);
        subtitleStyle = VideoFileUtils.getSubtitleStyle(prefs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A host that is not a VideoPlayActivity makes this cast throw.
        activity  = (VideoPlayActivity) getActivity();
        View rootView = inflater.inflate(R.layout.dia_customise_sub, container);
        sizeValueText = rootView.findViewById(R.id.playback_speed_value);
        sampleText = rootView.findViewById(R.id.txt_sample);
        sampleText.setTextColor(subtitleStyle.height);
        sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,subtitleStyle.width);
        sizeValueText.setText("" +subtitleStyle.width);
        sizeSeekBar = rootView.findViewById(R.id.playback_speed_seek);
        // Progress runs from 0 to 40 and maps onto sizes from 14 to 40 sp.
        sizeSeekBar.setMax((int) maxSize);
        // inverse of the size mapping used in seekBarListener
        sizeSeekBar.setProgress((int)((subtitleStyle.width-minSize)/((maxSize-minSize)/maxSize)));
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        RecyclerView recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL, false));
        ItemClickSupport itemClickSupport = ItemClickSupport.getItemClickSupport(recyclerView);
        // Tapping a color updates the preview and subtitleStyle in memory only; nothing is saved
        // until OK.
        itemClickSupport.onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                sampleText.setTextColor(colors[position]);
                subtitleStyle.height = colors[position];
            }
        };
        recyclerView.setAdapter(colorAdapter);
        Button okButton = rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() makes the new JSON readable from this SharedPreferences at once, while
                // the disk write finishes in the background.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("substyle", new Gson().toJson(subtitleStyle));
                editor.apply();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(SubtitleStyleDialog.this).commit();
                if(activity == null) return;
                activity.applyTextStyle();
            }
        });
        Button cancelButton = rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(SubtitleStyleDialog.this).commit();
            }
        });
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        Window window =getDialog().getWindow();
        window.setBackgroundDrawableResource(R.drawable.back_round_transparent_corner5);
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return rootView;
    }

    public int[] colors;
    public SubtitleColorAdapter colorAdapter;
    public SeekBar sizeSeekBar;
    /**
     * Size bounds in sp; maxSize also serves as the seek bar's max.
     */
    public float minSize = 14;
    public float maxSize = 40;
    public TextView sampleText;
    /**
     * Current choice: height is the text color and width the size in sp; changes stay in memory
     * until OK.
     */
    public Dimensions subtitleStyle;
    public SharedPreferences prefs;

    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Size edits are ignored when there is no host activity, and for programmatic progress
            // changes such as the one set in onCreateView.
            if(activity == null){
                return;
            }
            if(!fromUser){
                return;
            }
            // Maps progress p to 26/40 × p + 14 sp, cut to an int: 0 gives 14, and 10 gives 20.5,
            // which is stored and shown as 20.
            float pr = ((maxSize-minSize)/maxSize*progress)+minSize;
            subtitleStyle.width = (int) pr;
            sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,subtitleStyle.width);
            sizeValueText.setText("" + (int) pr);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Host player, set in onCreateView; when it is null, size edits are disabled and
     * applyTextStyle is skipped after OK.
     */
    public VideoPlayActivity activity;
}
