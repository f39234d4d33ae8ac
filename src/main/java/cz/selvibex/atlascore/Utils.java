/*
 * Static helpers shared across the app, with no state except the public MediaPlayer slot. They
 * strip diacritics from text and map a group id to a colour or drawable per atlas. They also fall
 * back to a supported language, collect views by tag recursively, format coordinates as degrees,
 * minutes and seconds, check connectivity, and decide day or night from sunrise and sunset at a
 * fixed coordinate.
 */
package cz.selvibex.atlascore;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class Utils {

    /**
     * One static player slot, visible to any code that wants to share or replace the current
     * playback.
     */
    public static MediaPlayer MDPlayer = null;

    //region Convert

    public static String removeAccents(String string) {
        // NFD splits letters such as "Č" into a base letter and a combining mark, and the regex
        // drops the marks, so "Čáp" becomes "Cap". Null passes through as null.
        if (string == null)
            return null;
        else
            return Normalizer.normalize(string, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Ids -1, -2 and 0 share white, ids 1 to 6 have their own colours, and any other id falls to
     * black.
     */
    public static int getColorByGroup(int groupId) {
        switch (groupId) {

            case -1:
            case -2:
            case 0:
                return Color.WHITE;
            case 1:
                //city
                return Color.argb(255, 225, 216, 0);
            case 2:
                //fields
                return Color.argb(255, 0, 104, 2);
            case 3:
                //forest
                return Color.argb(255, 174, 123, 0);
            case 4:
                //water
                return Color.argb(255, 0, 96, 255);
            case 5:
                //mountains
                return Color.argb(255, 118, 118, 118);
            case 6:
                //winter
                return Color.argb(255, 0, 233, 248);
            default:
                return Color.BLACK;
        }
    }

    /**
     * Returns -1 when the atlas and group id have no drawable, which includes every FISHES group.
     */
    public static int getImgResByGroup(int groupId, AtlasNum atlas) {
        switch (atlas) {
            case BIRDS:
                switch (groupId) {
                    case 1:
                        return R.drawable.city;
                    case 2:
                        return R.drawable.fields;
                    case 3:
                        return R.drawable.forest;
                    case 4:
                        return R.drawable.water;
                    case 5:
                        return R.drawable.mountains;
                    case 6:
                        return R.drawable.winter;
                }
                break;
            case MAMMALS:
                switch (groupId) {
                    case 1:
                        return R.drawable.hmyzozravci;
                    case 2:
                        return R.drawable.letouni;
                    case 3:
                        return R.drawable.zajici;
                    case 4:
                        return R.drawable.hlodavci;
                    case 5:
                        return R.drawable.selmy;
                    case 6:
                        return R.drawable.sudokopytnici;
                    case 7:
                        return R.drawable.lichokopitnici;
                }
                break;
            case AMPHIBIANS:
                switch (groupId) {
                    case 1:
                        return R.drawable.ocasati;
                    case 2:
                        return R.drawable.zaby;
                    case 3:
                        return R.drawable.hadi;
                    case 4:
                        return R.drawable.zelvy;
                    case 5:
                        return R.drawable.selmy;
                    case 6:
                        return R.drawable.jesteri;
                }
                break;
        }
        return -1;
    }

    /**
     * Returns lang only if it is in the list for that atlas, otherwise "en". The match is
     * case-sensitive, so "it" stays "it" for BIRDS but becomes "en" for MAMMALS, and "DE" always
     * becomes "en".
     */
    public static String getSupportedLang(AtlasNum atlas, String lang) {

        String[] bFullLangs = {"cs", "de", "en", "fr", "pl", "sk", "hu", "it", "zh"};
        String[] bLimitLangs = {"cs", "de", "en", "fr", "pl", "sk"};
        String[] mLimitLangs = {"cs", "de", "en", "pl", "sk"};
        String[] aLimitLangs = {"cs", "de", "en", "pl", "sk"};

        switch (atlas) {
            case BIRDS:
                if (Arrays.asList(bFullLangs).contains(lang))
                    return lang;
                break;

            case MAMMALS:
                if (Arrays.asList(mLimitLangs).contains(lang))
                    return lang;
                break;

            case AMPHIBIANS:
                if (Arrays.asList(aLimitLangs).contains(lang))
                    return lang;
                break;

            // Fishes use the bLimitLangs list, which adds "fr" to the mammal and amphibian lists.
            case FISHES:
                if (Arrays.asList(bLimitLangs).contains(lang))
                    return lang;
                break;
        }

        return "en";
    }

    //endregion

    //region View

    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        // Searches depth-first and never tests root itself. A matching group is added after any
        // matching descendants.
        ArrayList<View> views = new ArrayList<View>();
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            Object tagObj = child.getTag();
            // Uses equals, so only tags equal to the given string match. Views without a tag are
            // skipped.
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }

    //endregion

    //region Calc

    public static String convertGpsToString(double lat, double lng) {
        // The sign becomes a hemisphere letter and the absolute value is formatted, so zero
        // latitude shows "N" and zero longitude shows "E".
        StringBuilder result = new StringBuilder();

        if (lat < 0.0) {
            result.append("S ");
        } else {
            result.append("N ");
        }

        // FORMAT_SECONDS yields "degrees:minutes:seconds", which is split on colons into the three
        // parts. For 49.5 this gives degrees 49 and minutes 30, producing "N 49°30'…".
        String lat_anumber = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS);
        String[] lat_temp = lat_anumber.split(":");
        result.append(lat_temp[0]).append("°").append(lat_temp[1]).append("'").append(lat_temp[2]).append("\"");
        result.append(" ");

        if (lng < 0.0) {
            result.append("W ");
        } else {
            result.append("E ");
        }

        String lng_anumber = Location.convert(Math.abs(lng), Location.FORMAT_SECONDS);
        String[] lng_temp = lng_anumber.split(":");
        result.append(lng_temp[0]).append("°").append(lng_temp[1]).append("'").append(lng_temp[2]).append("\"");

        return result.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // No active network gives false, as does a network that exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sunrise and sunset are computed for one fixed coordinate pair, whatever the device's
     * position.
     */
    public static boolean isDay() {
        Calendar now = Calendar.getInstance();

        com.luckycatlabs.sunrisesunset.dto.Location location =
                new com.luckycatlabs.sunrisesunset.dto.Location("48.966404634466045", "17.910380039062495");
        // Uses the device's default time zone, so the computed times follow that zone.
        String timeZone = TimeZone.getDefault().getID();
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, timeZone);

        Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(now);
        Calendar sunset = calculator.getOfficialSunsetCalendarForDate(now);

        // Both comparisons are strict, so the instants of sunrise and sunset count as night.
        return (sunrise.getTime().getTime() < now.getTime().getTime()) && (sunset.getTime().getTime() > now.getTime().getTime());
    }

    //endregion

}
