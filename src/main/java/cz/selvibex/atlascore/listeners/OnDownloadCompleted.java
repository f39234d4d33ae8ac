package cz.selvibex.atlascore.listeners;

/**
 * Told on the main thread when an item's images and sounds have been downloaded.
 */
public interface OnDownloadCompleted {
    void downloadCompleted();
}
