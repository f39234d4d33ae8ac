/*
 * Amphibian record that extends the shared item fields with family and description texts. It
 * colours itself by genus and finds a single drawable named from its id. loadData refreshes the
 * audio list from the DataStore entry with the same id and starts a remote download only the first
 * time.
 */
package cz.selvibex.atlascore.data;

import android.app.Activity;
import android.content.Context;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.RemoteStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.listeners.OnDownloadCompleted;

public class ItemAmpDTO extends ItemBaseDTO implements Cloneable {
    public String Family;
    public String DescValue;
    public String DescBiotope;
    public String DescReproduction;
    public String DescFood;
    public String DescInterest;

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public void setBackgroundColor(){
        super.setBackgroundColor();
        BackgroundColor = Utils.getColorByGroup(GenusId);
    }

    public Integer[] getImgResources(Activity activity){
        // The name is built from the zero-padded id, so id 7 looks up "amphibian007".
        // getIdentifier returns 0 when no such drawable exists.
        ImgRes = new Integer[]{activity.getResources().getIdentifier(String.format("amphibian%03d", Id), "drawable", activity.getPackageName())};
        return ImgRes;
    }

    public void loadData(final Context context, final OnDownloadCompleted onDownloadListener){

        // This runs before the guard, so every call refreshes Mp3Res from the stored entry, even
        // when the download is skipped.
        Mp3Res = DataStore.getItemAmp(this.Id).Mp3Res;
        if(IsLoadedData) return;

        RemoteStore remoteStore = new RemoteStore(AtlasNum.AMPHIBIANS);
        remoteStore.downloadItem(context, this.Id, onDownloadListener);

        // The flag is set as soon as the download is requested, whether or not it has finished.
        IsLoadedData = true;
        // The entry held by DataStore is marked as well, so copies taken from it later also skip
        // the download.
        DataStore.getItemAmp(this.Id).IsLoadedData = true;
    }
}
