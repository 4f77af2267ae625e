/*
 * Shows the current folder in two switchable faces: child 0 is a scrolling row of one button per
 * path level, and child 1 is a text field with a go button for typing a path. setCurrentPath
 * changes the folder: it checks the path, rebuilds the buttons, fills the field and tells
 * listener. goToPath, setEnabled and long clicks on the button row move between the two children.
 * The click listeners built in the constructor receive this view to act on.
 */
package com.mp.videoplayer.video.widget;

import android.content.Context;
import android.os.Environment;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.mp.videoplayer.R;

import app.video.listeners.PathEditorActionListener;
import app.video.listeners.PathRefreshClickListener;
import app.video.listeners.RootFolderClickListener;
import app.clip.model.Placeholder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Path view: the first child shows the current folder as buttons,
 * the second one an editor to type a path.
 */
public class folderPath extends ViewFlipper {

    /** Current folder. */
    public File currentDir = null;
    /** Our TAG string */
    public String tag = this.getClass().getName();

    /** Data kept per path. */
    public Map<String, Placeholder> pathCache = new HashMap<>();

    /** Edit button, hidden. */
    public ImageButton editButton = null;
    /** Path buttons. */
    public folderPathBtn pathButtons = null;
    /** `folder path` buttons container. */
    public HorizontalScrollView scrollView = null;

    /** Path editor . */
    public EditText editText = null;
    /** `OK` button. */
    public ImageButton goButton = null;

    /** Path view listener. */
    public PathListener listener = new PathListener() {
    };
    /**
     * Check if path is accessible and set it as current path.
     *
     * @param path Path to be set as current
     * @param fromPath data for the path, replaced by the cached one if present
     * @return true if path is accessible, false otherwise
     */
    public boolean setCurrentPath(File path, Placeholder fromPath) {
        // A path must both exist and be a directory; otherwise the buttons, the field and
        // currentDir stay as they were and the listener is not called.
        boolean ok =  path.exists();
        ok &= path.isDirectory();
        if(ok){//路径存在时重建路径按钮，滚动到末尾放到post里执行
            currentDir = path;
            pathButtons.removeAllViews();
            StringBuilder pathBuffer = new StringBuilder();
            String fullPath = path.getAbsolutePath();
            // A button is added at each slash and at the last character, each for the path up to
            // that point: /storage/emulated/0 gives /, /storage, /storage/emulated and
            // /storage/emulated/0, and the root uses the home icon from iconMap.
            for(int pos = 0; pos < fullPath.length(); ++pos){
                char c = fullPath.charAt(pos);
                pathBuffer.append(c);
                if(c == '/' || pos == fullPath.length() -1){
                    pathButtons.addButton(new File(pathBuffer.toString()));
                }
            }
            pathButtons.invalidate();
            // Scrolling is posted so it runs after the new buttons are laid out and pathButtons
            // has its new width, bringing the deepest folder into view.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(pathButtons.getWidth(), scrollView.getTop());
                }
            });
            editText.setText(path.getAbsolutePath());
        }

        if(pathCache.get(path.getAbsolutePath()) != null){
            fromPath = pathCache.get(path.getAbsolutePath());
        }
        // A null listener throws here, even when the path was rejected.
        Objects.requireNonNull(listener);
        if (ok)
            listener.onPathChanged(path);
        return ok;
    }

    /** Go to the given path.
     * @return true if directory exists, false otherwise
     */
    public boolean goToPath(String stringBuffer) {
        File path = new File(stringBuffer);
        // On success the keyboard is hidden and the button row shown; on failure the editor stays
        // up with the typed text.
        if (setCurrentPath(path, null)) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // hide soft input
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            setDisplayedChild(0);
            return true;
        }
        return false;
    }


    /** Enable/disable navigating folder path.
     * @param enable true if is enabled, false otherwise
     */
    @Override
    public void setEnabled(boolean enable) {
        // Enabled shows the button row with a working editor; disabled shows the editor face
        // itself, with the field disabled and the go button gone, so the path is shown but cannot
        // be changed.
        if(enable) {
            setDisplayedChild(0);
        } else {
            setDisplayedChild(1);
        }
        editText.setEnabled(enable);
        goButton.setVisibility(enable ? VISIBLE : GONE);
        super.setEnabled(enable);
}


    /** Path view listener. */
    public interface PathListener {
        /** A new current folder is shown. */
        default void onPathChanged(File path) {
        }
    }

    /**
     *
     * @param context Context.
     * @param attrs Layout attributes.
     */
    public folderPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts at external storage, but no buttons exist until setCurrentPath is called.
        currentDir = Environment.getExternalStorageDirectory();
        File fromPath = Environment.getExternalStorageDirectory();
        int att_normal = R.anim.animation_fadein;
        int att_noraml = R.anim.animation_fade_out;

        setInAnimation(getContext(), att_normal);
        setOutAnimation(getContext(), att_noraml);
/*
 *Path Button
 */
        RelativeLayout navPane = new RelativeLayout(getContext());
        FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        navPane.setLayoutParams(prms);
        // Children are added in order, so navPane is child 0 and pathArea child 1, the indices
        // used by setDisplayedChild throughout.
        addView(navPane);

        editButton = new ImageButton(getContext());
        RelativeLayout.LayoutParams folder_edit_btn = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        folder_edit_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editButton.setLayoutParams(folder_edit_btn);
        // Ids are needed because the RelativeLayout rules below refer to these buttons by id.
        editButton.setId(R.id.folder_edit_btn);
        editButton.setVisibility(GONE);

        navPane.addView(editButton);

        ImageButton rootButton = new ImageButton(getContext());
        RelativeLayout.LayoutParams folder_root_btn = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        folder_root_btn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rootButton.setLayoutParams(folder_root_btn);
        rootButton.setId(R.id.folder_root_btn);
        rootButton.setImageResource(R.drawable.ic_home);
        rootButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rootButton.setOnClickListener(new RootFolderClickListener(this));
        rootButton.setVisibility(GONE);
        navPane.addView(rootButton);

        scrollView = new HorizontalScrollView(getContext());
        RelativeLayout.LayoutParams folder_path_view = new RelativeLayout.LayoutParams(WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        folder_path_view.addRule(RelativeLayout.LEFT_OF, editButton.getId());
        folder_path_view.addRule(RelativeLayout.RIGHT_OF, rootButton.getId());
        // With both neighbours GONE, alignWithParent makes the scroll view take the parent's edges
        // as anchors instead.
        folder_path_view.alignWithParent = true;
        scrollView.setLayoutParams(folder_path_view);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(true);
        navPane.addView(scrollView);

        pathButtons = new folderPathBtn(getContext());
        LinearLayout.LayoutParams folder_path = new LinearLayout.LayoutParams(WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pathButtons.setLayoutParams(folder_path);
        // owner must be set before any addButton call, which takes its context and resources from
        // it.
        pathButtons.owner = this;
        scrollView.addView(pathButtons);

/*
 * Path Text
 */
        RelativeLayout pathArea = new RelativeLayout(getContext());
        FrameLayout.LayoutParams pathAreaPrms = new FrameLayout.LayoutParams(MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pathArea.setLayoutParams(pathAreaPrms);
        addView(pathArea);

        goButton = new ImageButton(getContext());
        RelativeLayout.LayoutParams folder_go_btn = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        folder_go_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        goButton.setLayoutParams(folder_go_btn);
        goButton.setId(R.id.folder_go_btn);
        goButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        goButton.setOnClickListener(new PathRefreshClickListener(this));
        pathArea.addView(goButton);

        editText = new EditText(getContext());
        RelativeLayout.LayoutParams folder_editext = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        folder_editext.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        folder_editext.alignWithParent = true;
        folder_editext.addRule(RelativeLayout.LEFT_OF, goButton.getId());
        editText.setLayoutParams(folder_editext);
        // URI-style text input with a Go action key; PathEditorActionListener receives that key.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        editText.setId(R.id.folder_editext);
        editText.setOnEditorActionListener(new PathEditorActionListener(this));
        pathArea.addView(editText);
    }
}
