/*
 * Logs the dialog's OpenSubtitles client out on a background thread; the client is read from the
 * dialog when the task runs, nothing happens when none exists, and any failure is only printed.
 */
package app.subtitles.download;

import android.os.AsyncTask;

import com.github.assrt.api.OpenSubtitlesClient;

public class LogoutTask extends AsyncTask
{
    public final SubtitleDownloadDialog dialog;

    public LogoutTask(SubtitleDownloadDialog dialog)
    {
        super();
        this.dialog = dialog;
    }


    @Override
    public Object doInBackground(Object[] objects)
    {
        try {
            OpenSubtitlesClient client = dialog.client;
            if(client !=null){
                client.logout();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
