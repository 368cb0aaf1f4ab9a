package com.zalmevex.ludio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one URL at a time into a folder, on a worker thread. Each report reaches the behaviour
 * as a DownloadManagerArgs: 1 with the percentage (0..100) as it grows, 0 with the saved file's
 * path, 2 once cancelled, -3 when the connection fails, -4 when reading the remote stream fails,
 * -5 when the local file cannot be made or written. Only a completed download leaves a file.
 */
public class DownloadManager {
    private static final int BUFFER_SIZE = 8192;

    private String _path;
    private volatile boolean _cancelled;

    public void SetPath(String path){
        _path = path;
    }

    /**
     * Returns -2 at once for a URL that does not parse, else starts the download and returns 0.
     */
    public int Download(String url, DataReceivedBehaviour behaviour){
        URL mUrl;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            return -2;
        }
        _cancelled = false;
        new Thread(() -> download(mUrl, behaviour)).start();
        return 0;
    }

    public void cancel(){
        _cancelled = true;
    }

    private void download(URL url, DataReceivedBehaviour behaviour){
        URLConnection connection;
        InputStream input;
        try {
            connection = url.openConnection();
            input = connection.getInputStream();
        } catch (IOException e) {
            report(behaviour, -3, null);
            return;
        }
        long length = connection.getContentLengthLong();

        // The file takes the URL's last path segment, so a .mp4 link stays a .mp4 file.
        File folder = new File(_path);
        folder.mkdirs();
        File file = new File(folder, new File(url.getPath()).getName());

        int status = 0;
        long done = 0;
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int percent = 0;
            while (true) {
                if (_cancelled) { status = 2; break; }
                int read;
                try {
                    read = in.read(buffer);
                } catch (IOException e) {
                    status = -4;
                    break;
                }
                if (read == -1) break;
                out.write(buffer, 0, read);
                done += read;
                int now = length > 0 ? (int) (done * 100 / length) : 0;
                if (now != percent) {
                    percent = now;
                    report(behaviour, 1, percent);
                }
            }
        } catch (IOException e) {
            status = -5;
        }
        // A body that ends before its announced length was cut off by the server.
        if (status == 0 && length > 0 && done < length) status = -4;

        if (status != 0) file.delete();
        report(behaviour, status, status == 0 ? file.getPath() : null);
    }

    private void report(DataReceivedBehaviour behaviour, int status, Object data){
        behaviour.SetData(new DownloadManagerArgs(status, data));
        behaviour.Execute();
    }
}
