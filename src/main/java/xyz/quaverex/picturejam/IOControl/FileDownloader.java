/*
 * Downloads one URL into a file in the app's private files directory on an AsyncTask worker,
 * reporting start, expected size, byte progress and the final result to an optional listener.
 * execute takes two strings: the URL and the file name to save as. Success means the number of
 * bytes read equals the server's content length, and the file path is passed on whenever the
 * output file was named, even after a failure. A static helper extracts a ZIP archive into a
 * folder, refusing entries whose paths resolve outside it.
 */
package xyz.quaverex.picturejam.IOControl;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileDownloader extends AsyncTask<String, Integer, String> {

    /**
     * The callback is to be notified when
     * the downloading starts, currently
     * downloaded amount is updated and
     * when failed or succeeded.
     * All these methods are invoked on UI thread.
     *
     * If the downloaded file is a ZIP archive,
     * unzipping it can also be performed on
     * a worker thread.
     */
    public interface FileDownloaderListener {
        void onFileDownloadStarted();
        void onFileDownloadSizeGot(int totalBytes);
        void onFileDownloadProgress(int downloadedBytes);
        void onFileDownloadSuccess(FileDownloader downloader, String storedAs);
        void onFileDownloadFailed(FileDownloader downloader);
    }

    private final Activity activity;
    private final FileDownloaderListener callback;
    /**
     * Set only when the read total equals the content length; onPostExecute reads it on the UI
     * thread.
     */
    private boolean downloadIsSuccessful;

    private static final int BUFFER_SIZE = 1024*16;

    /**
     * Download with no listener, so neither progress nor the result is reported.
     */
    public static void download(Activity activity, String url, String saveAs) {
        (new FileDownloader(activity, null)).execute(url, saveAs);
    }

    public FileDownloader(Activity activity, FileDownloaderListener callback) {
        this.callback = callback;
        this.activity = activity;
        downloadIsSuccessful = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback!=null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onFileDownloadStarted();
            }
        });
    }

    @Override
    protected String doInBackground(String... params) {
        if (params.length!=2) Log.e("File downloader", "2 parameters are expected!");

        File output = null;

        try {
            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength returns -1 when the length is unknown, which no read total can
            // equal, so such downloads always report failure.
            final int fileSize = connection.getContentLength();
            if (callback!=null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFileDownloadSizeGot(fileSize);
                }
            });

            // The body is read from the same connection that gave the length.
            InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
            // The file is created or overwritten in the app's files directory under the second
            // parameter.
            output = new File(activity.getFilesDir(), params[1]);
            OutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(output);
                byte data[] = new byte[BUFFER_SIZE];

                int total = 0;
                int count;
                // Progress is published after each chunk of at most 16 KiB with the running total;
                // a 40000-byte body read in full chunks reports 16384, 32768 and 40000.
                while ((count = input.read(data))!=-1) {
                    total += count;
                    publishProgress(total);
                    fileOut.write(data, 0, count);
                }
                fileOut.flush();

                /*
                 * Checking the file size after download is a good
                 * and easy way to control the download success.
                 * Although a direct checksum is highly recommended
                 * for downloads from unreliable servers...
                 */
                if (fileSize==total) downloadIsSuccessful = true;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                // Both streams are closed even when copying fails; a failure leaves
                // downloadIsSuccessful false.
                if (fileOut!=null) fileOut.close();
                input.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return output==null? null : output.getAbsolutePath();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread with the running total from publishProgress.
        if (callback!=null) callback.onFileDownloadProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String savePath) {
        if (callback!=null) {
            // The listener gets exactly one of success or failure.
            if (downloadIsSuccessful) callback.onFileDownloadSuccess(this, savePath);
            else callback.onFileDownloadFailed(this);
        }
    }

    /**
     * Unzips the given archive into the given folder.
     */
    public static void unzip(String zipFile, String location) throws IOException {

        int size;
        byte[] buffer = new byte[8*1024];

        // Creates the target folder if missing, then walks the entries in order, making parent
        // directories as needed and writing each file entry's bytes.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            File unzipLocation = new File(location);

            if(!unzipLocation.exists()){
                unzipLocation.mkdir();
            }

            // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
            // basePath and is refused with an IOException; extraction stops there and files
            // already written stay.
            String basePath = unzipLocation.getCanonicalPath();

            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {

                File unzipFile = new File(location, ze.getName());

                // reject entries that would end up outside the target folder
                String entryPath = unzipFile.getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Entry is outside of the target folder: " + ze.getName());
                }

                File dirToEnsure;

                if(ze.isDirectory()) {
                    dirToEnsure = unzipFile;
                } else {
                    dirToEnsure = unzipFile.getParentFile();
                }

                // A directory that cannot be created aborts extraction with FileNotFoundException.
                if (!dirToEnsure.isDirectory() && !dirToEnsure.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dirToEnsure.getAbsolutePath());
                }

                if(!ze.isDirectory()) {
                    Log.i("File downloader", "Unzipping "+unzipFile.getAbsolutePath());
                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    try {
                        // zin.read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((size = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    }
                    finally {
                        fout.close();
                    }
                }
            }
        }
        finally {
            zin.close();
        }
    }
}
