/*
 * Bird record that extends the shared item fields with biotope, silhouette and description data.
 * Unlike the other kinds it is coloured by biotope, not genus. It can return two pictures when a
 * female drawable exists. loadData works like the other kinds: it refreshes audio from DataStore
 * on every call and asks RemoteStore for the full record once.
 */
package cz.selvibex.atlascore.data;

import android.app.Activity;
import android.content.Context;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.RemoteStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.listeners.OnDownloadCompleted;

public class ItemBirdDTO extends ItemBaseDTO implements Cloneable {
    public int BiotopeId;
    public String Biotope;
    public String BiotopeSmall;
    public int SilSource;
    public int SilYoungSource;
    public int SilFemaleSource;
    public boolean HasSilhouette;
    public boolean ShowTextVoice;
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
        // The colour is keyed by BiotopeId, so birds sharing a biotope share a colour.
        BackgroundColor = Utils.getColorByGroup(BiotopeId);
    }

    public Integer[] getImgResources(Activity activity){
        // For id 12 this looks up "bird012", and the next line looks up "bird012_female".
        // getIdentifier returns 0 for a missing drawable.
        int imgRes = activity.getResources().getIdentifier(String.format("bird%03d", Id), "drawable", activity.getPackageName());
        int imgResFemale = activity.getResources().getIdentifier(String.format("bird%03d_female", Id), "drawable", activity.getPackageName());

        // A female image is added only when it exists, so ImgRes has one entry or two, with the
        // main image always first.
        if (imgResFemale != 0) {
            ImgRes = new Integer[]{imgRes, imgResFemale};
        } else {
            ImgRes = new Integer[]{imgRes};
        }

        return ImgRes;
    }

    public void loadData(final Context context, final OnDownloadCompleted onDownloadListener){

        // Mp3Res is replaced on every call, before the guard, from the DataStore entry with the
        // same id.
        Mp3Res = DataStore.getItemBird(this.Id).Mp3Res;
        if(IsLoadedData) return;

        RemoteStore remoteStore = new RemoteStore(AtlasNum.BIRDS);
        remoteStore.downloadItem(context, this.Id, onDownloadListener);

        // Both this object and the stored entry are flagged right after the request starts, so
        // later calls return early without downloading again.
        IsLoadedData = true;
        DataStore.getItemBird(this.Id).IsLoadedData = true;
    }
}
