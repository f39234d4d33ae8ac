/*
 * Runs one item's download off the main thread. When hasDownloadXML is set, the image and sound
 * catalogues are first fetched as text into RemoteStore's static fields, because getImagesUrl
 * reads the image catalogue to list the item's URLs. Each URL is then decoded into a Bitmap and
 * handed to saveToItem, and an image that fails or cannot be decoded is skipped while the rest go
 * on. onPostExecute then tells the delegate on the main thread.
 */
package cz.selvibex.atlascore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import cz.selvibex.atlascore.listeners.OnDownloadCompleted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one item in the background: the catalogue XMLs into RemoteStore when asked, every
 * image of getImagesUrl into the item, then its sounds. The delegate hears of it on the main
 * thread.
 */
public class DataDownloader extends AsyncTask<DataDownloaderParams, Void, Void> {

    /**
     * Set by the caller before execute; while it is null nobody is told of the end.
     */
    public OnDownloadCompleted delegate;
    private RemoteStore remoteStore;

    public DataDownloader(Context context, RemoteStore remoteStore) {
        this.remoteStore = remoteStore;
    }

    @Override
    protected Void doInBackground(DataDownloaderParams... params) {
        DataDownloaderParams p = params[0];

        if (p.hasDownloadXML) {
            // A failed fetch stores null here, replacing any catalogue text read earlier.
            RemoteStore.xmlImages = downloadText(p.urlImageXML);
            RemoteStore.xmlSounds = downloadText(p.urlSoundXML);
        }

        for (String url : remoteStore.getImagesUrl(p.itemId)) {
            try {
                InputStream in = new URL(url).openStream();
                Bitmap image = BitmapFactory.decodeStream(in);
                in.close();
                // decodeStream gives null for data it cannot decode, so such a file is not saved.
                if (image != null) {
                    remoteStore.saveToItem(p.itemId, image);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        remoteStore.getSoundsUrl(p.itemId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (delegate != null) {
            delegate.downloadCompleted();
        }
    }

    /**
     * Null when there is no URL or the download fails.
     */
    private static String downloadText(String url) {
        // Reads the whole body into memory in 8192-byte chunks, then decodes it as UTF-8.
        if (url == null) {
            return null;
        }
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
