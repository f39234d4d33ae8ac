package cz.selvibex.atlascore.listeners;

/**
 * Told when DataStore adds or removes a favourite of a loaded item.
 */
public interface OnFavouriteEventListener {
    void onFavouriteChanged(int id);
}
