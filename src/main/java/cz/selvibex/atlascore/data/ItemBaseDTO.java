/*
 * Fields shared by every animal record. It creates empty audio and image lists so they are never
 * null, and it adds GPS parsing and a colour hook for subclasses to override.
 */
package cz.selvibex.atlascore.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ItemBaseDTO implements Cloneable {
    public int Id;
    public String Title;
    public String TitleSmall;
    public String TitleLatin;
    public String TitleLatinSmall;
    public String Genus;
    public String GenusSmall;
    public int GenusId;
    public int BackgroundColor;
    public Integer ThumbSource;
    public Integer[] ImgRes;
    public List<ItemMp3DTO> Mp3Res;
    public String Note;
    public double Lat;
    public double Lon;
    public boolean IsFavourite;
    public String Author;
    public List<Bitmap> Images;

    public boolean IsPlay;
    public boolean IsPaused;
    public boolean IsLoadedData;

    public ItemBaseDTO(){
        this.Mp3Res = new ArrayList<>();
        this.Images = new ArrayList<>();
    }

    /**
     * Object.clone makes a shallow copy, so a clone shares its Mp3Res, Images and ImgRes with the
     * original.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Expects the format "lat;lon": "50.08;14.42" gives Lat 50.08 and Lon 14.42. Input with no
     * semicolon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    public void setGPS(String gps) {
        String[] coord = gps.split(";");

        this.Lat = Double.valueOf(coord[0]);
        this.Lon = Double.valueOf(coord[1]);
    }

    /**
     * Does nothing here; subclasses override it to set BackgroundColor.
     */
    public void setBackgroundColor(){};
}
