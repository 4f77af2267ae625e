/*
 * Shows a dialog that searches OpenSubtitles for a video's subtitles and downloads the row the
 * user taps. The static videoPath must be set before the view is built, because it fills the name
 * field and feeds both tasks. OK starts SubtitleSearchTask, which logs a shared client in on the
 * first search and fills the adapter. A row tap starts SubtitleDownloadTask with that client; the
 * task removes earlier subtitle files, posts an EventBus event and closes the dialog. One search
 * and one download are tracked, and starting another cancels the running one. Tearing down the
 * view or the fragment cancels both and logs out through LogoutTask.
 */
package app.subtitles.download;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.playlist.ui.SubtitleAdapter;
import app.ui.common.ItemClickSupport;
import app.video.player.common.StringHelper;
import com.github.assrt.api.OpenSubtitlesClient;
import com.github.assrt.impl.OpenSubtitlesClientImpl;
import com.github.assrt.response.SubtitleFile;
import com.github.assrt.response.SubtitleInfo;
import com.mp.videoplayer.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class SubtitleDownloadDialog extends DialogFragment {
    /**
     * Static, so every instance shares it and it outlives the dialog; onCreateView, the OK button
     * and row taps all read it.
     */
    public static String videoPath;
    public TextView warningText;
    public ProgressBar progressBar;
    public SubtitleAdapter adapter;
    /**
     * Stays null until a search logs in, so row taps do nothing before the first search; later
     * searches, downloads and LogoutTask reuse it.
     */
    public OpenSubtitlesClient client;
    /**
     * Holds the newest search; search cancels a still-running one before replacing it.
     */
    public SubtitleSearchTask searchTask;
    public SubtitleDownloadTask downloadTask;
    public EditText nameEditText;
    /**
     * Set on the main thread by the name field's watcher and read by the search task on its worker
     * thread to choose a name search over a file search.
     */
    public Boolean nameSearchEnabled = false;
    /**
     * Three-letter code passed to login and to both kinds of search; the spinner listener replaces
     * it.
     */
    public String language = "eng";
    public ImageView clearButton;

    /**
     * Cancels each unfinished task with interruption and drops its reference, but a task that
     * already finished stays referenced.
     */
    public final void cancelTasks() {

        if (searchTask != null) {
            if (searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                searchTask.cancel(true);
                searchTask = null;
            }
        }
        if (downloadTask != null) {
            if (downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps client, adapter and language across configuration changes,
        // and the adapter is created here so the list survives when the view is rebuilt.
        setRetainInstance(true);
        adapter = new SubtitleAdapter(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_subtle_down, parent, false);

        warningText = (TextView) view.findViewById(R.id.txt_warn);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        nameEditText = (EditText) view.findViewById(R.id.txt_name);
        nameEditText.setText(StringHelper.getBaseName(videoPath));
        // The watcher is attached after the prefill, so the prefilled name leaves
        // nameSearchEnabled false and OK searches by the video file until the user edits the
        // field.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: abcd (4 characters) enables name search, but abc (3 characters) or an
                // empty field does not.
                if (editable != null && editable.length() > 3)
                    nameSearchEnabled = true;
                else
                    nameSearchEnabled = false;
            }
        });


        clearButton = (ImageView) view.findViewById(R.id.img_cleartxt);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEditText.setText("");
                nameSearchEnabled = false;
            }
        });

        ItemClickSupport itemClickSupport = ItemClickSupport.getItemClickSupport(recyclerView);
        // The row position indexes the adapter's list; a null list passes a null item, whose
        // download fails and reports no service, and an exception such as an index out of range is
        // only printed.
        itemClickSupport.onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                SubtitleInfo item = null;
                try {
                    if (client != null) {
                        item = (adapter.subtitles == null ? null : adapter.subtitles.get(position));
                        startDownload(SubtitleDownloadDialog.this, item, videoPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The listener indexes these codes by spinner position, so sub_vals must follow the
        // spinner's entry order; copying them out lets the typed array be recycled.
        TypedArray subValuesArray = getResources().obtainTypedArray(R.array.sub_vals);
        final String[] subValues = new String[subValuesArray.length()];
        for (int i = 0; i < subValues.length; i++) {
            subValues[i] = subValuesArray.getString(i);
        }
        subValuesArray.recycle();
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_lang);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: a code of en becomes eng through getlangid, and the shown results are
                // cleared, so the user must search again in the new language.
                String langCode = subValues[position];
                language = getlangid(langCode);
                adapter.subtitles = null;
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        getDialog().setTitle(R.string.downsub);
        ((Button) view.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden only for a name search; a file search leaves it as it is.
                if (nameSearchEnabled) {

                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                }
                // The static videoPath is passed, not the typed text, which onPreExecute reads
                // itself.
                search(videoPath);
            }
        });
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the fragment runs onDestroyView and onDestroy, which cancel the tasks
                // and log the client out.
                getActivity().getSupportFragmentManager().beginTransaction().remove(SubtitleDownloadDialog.this).commit();
            }
        });

        return view;
    }

    // Maps a two-letter language code to its ISO 639-2 code, or "" when no locale matches.
    private String getlangid(String code) {
        // Scans every installed locale, and the first whose language equals code wins.
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (Locale locale : availableLocales) {
            if (code.equals(locale.getLanguage())) {
                return locale.getISO3Language();
            }
        }
        return "";
    }

    // True when the active network goes over Wi-Fi, cellular or Ethernet.
    private static boolean isConnected(Context context) {
        System.out.println();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API 23; older releases fall back to the NetworkInfo type below.
        if (Build.VERSION.SDK_INT >= 23) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            // Only these three transports count, so an active network that offers only another
            // transport, such as Bluetooth, reports no connection.
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * With no connection only a toast appears; otherwise a running download is cancelled before
     * the new task is stored, so the field always holds the newest download.
     */
    public static void startDownload(SubtitleDownloadDialog dialog, SubtitleInfo subtitleInfo, String videoPath) {
        Context context = dialog.getContext();
        boolean available = isConnected(context);
        if (!available)
            Toast.makeText(dialog.getContext(), R.string.no_connetn, Toast.LENGTH_LONG).show();
        else {
            if (dialog.downloadTask != null) {
                if (dialog.downloadTask.getStatus() != AsyncTask.Status.FINISHED)
                    dialog.downloadTask.cancel(true);
            }
            // SubtitleDownloadTask is an inner class, so it must be bound to this dialog instance,
            // whose progress bar, client and fragment manager it uses.
            dialog.downloadTask = dialog.new SubtitleDownloadTask(subtitleInfo, videoPath);
            dialog.downloadTask.execute();
        }
    }

    private void search(String videoPath) {
        Context context = getContext();
        boolean available = isConnected(context);
        if (!available)
            Toast.makeText(getContext(), R.string.no_connetn, Toast.LENGTH_LONG).show();
        else {
            if (searchTask != null) {
                if (searchTask.getStatus() != AsyncTask.Status.FINISHED)
                    searchTask.cancel(true);
            }
            searchTask = new SubtitleSearchTask();
            // The path reaches doInBackground as params[0].
            searchTask.execute(videoPath);
        }
    }

    @Override
    public void onDestroy() {
        // Both teardown callbacks cancel the tasks and start a logout, and client is left set so
        // LogoutTask can still read it.
        cancelTasks();
        new LogoutTask(SubtitleDownloadDialog.this).execute();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // For this retained fragment this also runs when the view is rebuilt on a configuration
        // change, so running tasks are cancelled then too.
        cancelTasks();
        new LogoutTask(SubtitleDownloadDialog.this).execute();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the worker-thread search; the
     * result is the list found, or null when anything fails.
     */
    public class SubtitleSearchTask extends AsyncTask<String, Void, List<SubtitleInfo>> {
        private String searchName;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            searchName = nameEditText.getText().toString();
            // Old rows are cleared at once, so a tap during the search cannot pick an entry from
            // the previous search.
            adapter.subtitles = null;
            adapter.notifyDataSetChanged();
        }

        @Override
        public List<SubtitleInfo> doInBackground(String... params) {
            List<SubtitleInfo> subtitles = null;

            try {
                URL url = new URL("https", "api.opensubtitles.org", 443, "/xml-rpc");
                // The client is stored only after login returns, so a failed login leaves client
                // null and the next search builds and logs in a new one.
                if (client == null) {
                    OpenSubtitlesClient newClient = new OpenSubtitlesClientImpl(url);
                    newClient.login("", "", language, "YOUR_USER_AGENT");
                    client = newClient;
                }

                String filePath = params[0];
                File file = new File(filePath);
                String.valueOf(file.hashCode());
                String.valueOf(file.length());
                // The text was read on the main thread before the task started, and
                // nameSearchEnabled reflects the most recent edit.
                String enName = searchName;

                // Search by the typed name when one was entered, otherwise by the video file itself.
                if (nameSearchEnabled)
                    subtitles = client.searchSubtitles(language, enName, "", "");
                else
                    subtitles = client.searchSubtitles(language, file);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return subtitles;
        }

        @Override
        public void onPostExecute(List<SubtitleInfo> subtitles) {
            super.onPostExecute(subtitles);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (isCancelled())
                return;
            try {
                // The second call overrides this one. A failed search (null) or an empty list
                // shows the warning.
                warningText.setVisibility(subtitles == null ? View.VISIBLE : View.GONE);
                warningText.setVisibility(subtitles == null || subtitles.size() < 1 ? View.VISIBLE : View.GONE);
                // An empty or null result leaves the list null from onPreExecute and refreshes
                // nothing.
                if (subtitles != null && subtitles.size() > 0) {
                    adapter.subtitles = subtitles;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * execute takes no params; the entry and path come from the constructor. The result is what
     * the first file's getContent().getContent() returns, or null when cancelled or on any
     * failure.
     */
    public class SubtitleDownloadTask extends AsyncTask<String, Void, Boolean> {
        public SubtitleInfo subtitleInfo;
        public String videoPath;

        public SubtitleDownloadTask(SubtitleInfo subtitleInfo, String videoPath) {
            this.subtitleInfo = subtitleInfo;
            this.videoPath = videoPath;
        }

        /**
         * Earlier files are deleted only after the download has returned and was not cancelled.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Boolean doInBackground(String... params) {

            Boolean isSuccessful = null;

            try {
                if (isCancelled()) {
                    return isSuccessful;
                }
                List<SubtitleFile> list = client.downloadSubtitles(subtitleInfo.getSubtitleFileId());

                // Checked again after the blocking download, so a task cancelled meanwhile leaves
                // the old subtitle files in place.
                if (isCancelled()) {
                    return isSuccessful;
                }
                // Remove subtitle files previously saved for this video.
                try {
                    String input[] = new String[]{"_dwn.srt", ".srt", ".ssa", ".ass", ".scc", ".stl", ".ttml", ".txt", ".smi"};
                    for (String inp : input) {
                        // Example: for base name clip, the files clip_dwn.srt and clip.srt through
                        // clip.smi are removed from the subtitle folder on external storage; a
                        // delete that returns false is ignored.
                        File f = new File(Environment.getExternalStorageDirectory() + "/subtitle/" + StringHelper.getBaseName(videoPath) + inp);
                        if (f.exists()) f.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String videoName = subtitleInfo.getFileName();
                String videoFormat = subtitleInfo.getFormat();

                // Only the first returned file is used and gets the video path and format before
                // its content is fetched; an empty list throws here and the outer catch turns it
                // into a null result.
                list.get(0).setVideoPath(videoPath);
                list.get(0).setSubtitleFormat(subtitleInfo.getFormat());

                isSuccessful = list.get(0).getContent().getContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccessful;
        }

        @Override
        public void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);
            try {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (isCancelled())
                    return;
                // The event is posted for success and failure alike, before the toast; only a
                // cancelled task skips it.
                EventBus.getDefault().post("subtitle_dwmld");
                // equals on Boolean.TRUE treats a null result as failure without unboxing null.
                if (Boolean.TRUE.equals(isSuccessful))
                    Toast.makeText(getContext(), R.string.subtle_downlded, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getContext(), R.string.no_service, Toast.LENGTH_LONG).show();
                // Closing the dialog starts its teardown and the logout, and an exception from a
                // detached fragment is caught and printed.
                getActivity().getSupportFragmentManager().beginTransaction().remove(SubtitleDownloadDialog.this).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
