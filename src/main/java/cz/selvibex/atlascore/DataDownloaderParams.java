package cz.selvibex.atlascore;

/**
 * What one DataDownloader run fetches: the item's files, and the catalogue XMLs when
 * hasDownloadXML is set.
 */
public class DataDownloaderParams {
    public int itemId;
    public boolean hasDownloadXML;
    public String urlImageXML;
    public String urlSoundXML;
}
