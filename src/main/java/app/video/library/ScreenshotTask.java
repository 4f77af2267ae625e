/*
 * Saves one video frame as a JPEG on a background thread. It grabs the frame at the given position
 * with FFmpegMeta and writes it to the output folder under a time-based name. It then hands the
 * file to a media scan. VideoFileUtils.screenshotRunning is cleared on both the success and the
 * failure path.
 */
package app.video.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.util.MediaUtils;
import com.admob.ads.FFmpegMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotTask extends AsyncTask<Void, Void, Void> {

    public final Context context;
    public final String path;
    public final Long position;
    public final File outputDir;

    public ScreenshotTask(String path, Long position, File outputDir, Context context) {
        this.path=path;
        this.position=position;
        this.outputDir=outputDir;
        this.context=context;
    }


    @Override
    public Void doInBackground(Void... params) {
        try {
            FFmpegMeta media;
            media = new FFmpegMeta();
            media.setDataSource(path);
            Bitmap bitmap = media.getPicAtTime(position, 3);
            media.release();
            if (!outputDir.exists()) outputDir.mkdirs();
            // The name changes only once per second, so two shots taken within the same second
            // write to the same file.
            String fname = "IMG_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
            File fileImage = new File(outputDir.getPath() + File.separator + fname);
            FileOutputStream out = new FileOutputStream(fileImage);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                // If compressing fails, including on a null bitmap, the stream is closed and the
                // partial file deleted before the error reaches the outer catch.
                try {
                    out.close();
                } catch (Exception ignored) {
                }
                fileImage.delete();
                throw e;
            }
            out.close();
            MediaUtils.scanMediaFile(context, fileImage, false);
            VideoFileUtils.screenshotRunning=false;
        } catch(Exception e){
            VideoFileUtils.screenshotRunning=false;
            e.printStackTrace();
        }
        return null;
    }

}
