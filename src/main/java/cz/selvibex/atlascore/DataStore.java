/*
 * Keeps app-wide state in static fields and wraps a SQLite database, reached through dbHelper,
 * that holds settings as key/value rows, observations per day and atlas type, and favourite item
 * ids per atlas type. initDBHelper must run before any method that touches the database, since
 * each one reads the static dbHelper. Favourite changes write the favourite table first, then flip
 * IsFavourite on the matching bird or mammal in the in-memory lists and notify the one registered
 * listener. Lookups scan those in-memory lists by Id, and clearLists empties them without touching
 * the database.
 */
package cz.selvibex.atlascore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import cz.selvibex.atlascore.data.ItemAmpDTO;
import cz.selvibex.atlascore.data.ItemBirdDTO;
import cz.selvibex.atlascore.data.ItemFishDTO;
import cz.selvibex.atlascore.data.ItemGroupDTO;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.data.ItemObserveDTO;
import cz.selvibex.atlascore.listeners.OnFavouriteEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataStore {

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 101;

    /**
     * Stays null until initDBHelper runs; every database method dereferences it directly.
     */
    public static DBHelper dbHelper;
    public static List<ItemGroupDTO> Groups = new ArrayList<>();
    public static List<ItemBirdDTO> ListBirds = new ArrayList<>();
    public static List<ItemMammalDTO> ListMammals = new ArrayList<>();
    public static List<ItemAmpDTO> ListAmp = new ArrayList<>();
    public static List<ItemFishDTO> ListFishes = new ArrayList<>();
    /**
     * Nothing in this class fills these id lists; clearLists only empties them, and getFavourites
     * returns a new list instead.
     */
    public static List<Integer> FavBirds = new ArrayList<>();
    public static List<Integer> FavMammals = new ArrayList<>();
    public static List<Integer> FavAmp = new ArrayList<>();
    public static List<Integer> FavFishes = new ArrayList<>();
    public static Double gpsLat = null;
    public static Double gpsLon = null;
    public static boolean hasAskedGPS = false;
    public static double[] observationPosition = null;
    public static String currentLang;
    public static String currentTheme;
    public static final String KEY_LANG = "languages";
    public static final String KEY_MODES = "modes";
    public static final String SET_IS_DEFINED_STORAGE = "isDefinedStorage";
    /**
     * Only one listener is held: each call to setOnFavouriteEventListener replaces the previous
     * one, and null turns notifications off.
     */
    private static OnFavouriteEventListener mOnFavouriteEventListener;
    public static String MP3Dir;
    public static String JPGDir;

    public static final String PREFIX_BIRDS = "birds";
    public static final String PREFIX_MAMMALS = "mammals";
    public static final String PREFIX_AMPS = "amphibians";

    public static void setOnFavouriteEventListener(OnFavouriteEventListener listener){
        mOnFavouriteEventListener = listener;
    }

    public static void initDBHelper(Context context){
        dbHelper = new DBHelper(context);
    }

    /**
     * Deleting before inserting gives replace semantics, so after this call the key has exactly
     * one settings row. Both columns are always put, so the nullColumnHack argument "value" never
     * takes effect.
     */
    public static void insertParam(String key, String value) {
        deleteParam(key);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("param", key);
        values.put("value", value);
        db.insert("settings", "value", values);
    }

    public static void deleteParam(String key) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("settings", "param=?", new String[]{key});
    }

    /**
     * Reads at most one row (limit "1") and returns its value. A missing key returns the literal
     * "<empty>" rather than null, but a stored null value comes back as null from getString.
     */
    public static String getParam(String key) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("settings");
        Cursor cursor = qb.query(dbHelper.getReadableDatabase(), new String[]{"value"}, "param=?", new String[]{key}, null, null, null, "1");
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return "<empty>";
        }
        // The cursor starts before the first row, so one moveToNext lands on the single matching
        // row.
        cursor.moveToNext();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /**
     * GROUP BY collapses repeated dates into one entry per distinct date. Because dates are stored
     * as yyyy-MM-dd text, ordering by the string is also chronological order. Each parsed Date
     * falls at local midnight.
     */
    public static List<Date> getObservationDays(AtlasNum atlasType){
        List<Date> dates = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.rawQuery("select date_obs from observation WHERE atlas_type = " + atlasType.getValue() + " GROUP BY date_obs ORDER BY date_obs", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String stringDateObs = cursor.getString(0);

                try {
                    // A stored date that does not parse is skipped after its stack trace is
                    // printed, so the result can be shorter than the number of distinct rows.
                    dates.add(sdf.parse(stringDateObs));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return dates;
    }

    /**
     * Returns item ids in the order the query yields them, and an empty list when the atlas type
     * has no favourites.
     */
    public static List<Integer> getFavourites(AtlasNum atlasType){
        List<Integer> favourites = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.rawQuery("select item_id from favourite WHERE atlas_type = " + atlasType.getValue(), null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                favourites.add(cursor.getInt(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return favourites;
    }

    /**
     * selectedDate must match the stored yyyy-MM-dd text exactly, since the comparison is plain
     * string equality. GPS is null for rows saved without a position; otherwise it holds
     * "lat;lon".
     */
    public static List<ItemObserveDTO> getObservation(String selectedDate, AtlasNum atlasType){
        List<ItemObserveDTO> list = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select item_id, gps, note from observation WHERE atlas_type = " + atlasType.getValue() + " AND date_obs = ?", new String[]{selectedDate});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ItemObserveDTO dto = new ItemObserveDTO();
                dto.Id = cursor.getInt(0);
                dto.GPS = cursor.getString(1);
                dto.Note = cursor.getString(2);
                list.add(dto);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * m is a zero-based Calendar month, so d=5, m=0 formats as day 05 of month 01. Items already
     * observed on that date for this atlas type are left alone; the other items get one new row
     * each, sharing the same date, position and note.
     */
    public static void insertToObservation(List<Integer> list, int d, int m, int y, Double gpsLat, Double gpsLng, String comment, AtlasNum atlasType){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<String> list2 = new ArrayList<>(list.size());
        for (Integer num : list) {
            list2.add(String.valueOf(num));
        }

        // The time of day stays at the current time, but only the date reaches the stored string,
        // so it has no effect.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, m);
        cal.set(Calendar.DATE, d);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(cal.getTime());

        // Looks up which of the requested item ids already have a row for this date and atlas
        // type; only ids missing from that result get a new row.
        Cursor cursor = db.rawQuery("SELECT item_id FROM observation WHERE item_id IN (" + TextUtils.join(",", list2.toArray(new String[list2.size()])) + ") AND date_obs='" + dateString + "' AND atlas_type=" + atlasType.getValue(), null);

        if (cursor != null) {
            //проверяем, есть ли такой элемент
            List<Integer> itemIdList = new ArrayList<>();
            while (cursor.moveToNext()) {
                itemIdList.add(cursor.getInt(0));
            }
            //insert to db
            SQLiteDatabase db1 = dbHelper.getWritableDatabase();
            // itemIdList is not updated inside this loop, so an id that appears twice in list and
            // has no existing row is inserted twice.
            for (int i = 0; i < list.size(); i++) {
                if (!itemIdList.contains(list.get(i))) {
                    ContentValues values = new ContentValues();
                    values.put("item_id", list.get(i));
                    values.put("date_obs", dateString);
                    values.put("atlas_type", atlasType.getValue());
                    // A position is stored only when both coordinates are non-null, built with
                    // Double.toString, e.g. 50.08 and 14.42 give "50.08;14.42". Otherwise the gps
                    // column is not set.
                    if (gpsLat != null && gpsLng != null) {
                        values.put("gps", gpsLat.toString() + ";" + gpsLng.toString());
                    }
                    values.put("note", comment);
                    db1.insert("observation", null, values);
                }
            }
        }
        if (cursor != null){
            cursor.close();
        }
    }

    /**
     * Removes every observation of this atlas type on the given date, whatever the item.
     */
    public static void removeObservation(String selectedDate, AtlasNum atlasType){
        dbHelper.getWritableDatabase().delete("observation", "date_obs=? AND atlas_type=" + atlasType.getValue(), new String[]{selectedDate});
    }

    /**
     * Removes only the given item's observations on that date for this atlas type.
     */
    public static void removeObservation(String selectedDate, int id, AtlasNum atlasType){
        dbHelper.getWritableDatabase().delete("observation", "date_obs=? and item_id=? AND atlas_type=" + atlasType.getValue(), new String[]{selectedDate, String.valueOf(id)});
    }

    /**
     * The database row is deleted for any atlas type, but only BIRDS and MAMMALS also update an
     * in-memory item. The listener fires only when a matching item is found, and only the first
     * match by Id is changed.
     */
    public static void removeFromFavourite(int id, AtlasNum atlasType){
        dbHelper.getWritableDatabase().delete("favourite", "item_id=? AND atlas_type=" + atlasType.getValue(), new String[]{String.valueOf(id)});

        if (atlasType == AtlasNum.BIRDS){
            for (int i = 0; i < ListBirds.size(); i++){
                ItemBirdDTO dto = ListBirds.get(i);
                if (dto.Id == id){
                    dto.IsFavourite = false;
                    if (mOnFavouriteEventListener != null) {
                        mOnFavouriteEventListener.onFavouriteChanged(id);
                    }
                    break;
                }
            }
        }else if(atlasType == AtlasNum.MAMMALS){
            for (int i = 0; i < ListMammals.size(); i++){
                ItemMammalDTO dto = ListMammals.get(i);
                if (dto.Id == id){
                    dto.IsFavourite = false;
                    if (mOnFavouriteEventListener != null) {
                        mOnFavouriteEventListener.onFavouriteChanged(id);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The lookup keeps one favourite row per item and atlas type: a repeated call finds the
     * existing row and does nothing, including no listener call. On an actual insert, the
     * in-memory flag is set for BIRDS and MAMMALS only.
     */
    public static void insertToFavourite(int id, AtlasNum atlasType) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("favourite");

        Cursor cursor = qb.query(db, new String[]{"id"}, "item_id=? AND atlas_type=" + atlasType.getValue(), new String[]{String.valueOf(id)}, null, null, null, "1");
        if (cursor == null || cursor.getCount() == 0) {
            SQLiteDatabase db2 = dbHelper.getWritableDatabase();
            db2.execSQL("INSERT INTO favourite (item_id, atlas_type) VALUES(?,?)", new Object[]{id, atlasType.getValue()});

            if (atlasType == AtlasNum.BIRDS){
                for (int i = 0; i < ListBirds.size(); i++){
                    ItemBirdDTO dto = ListBirds.get(i);
                    if (dto.Id == id){
                        dto.IsFavourite = true;
                        if (mOnFavouriteEventListener != null) {
                            mOnFavouriteEventListener.onFavouriteChanged(id);
                        }
                        break;
                    }
                }
            }
            else if (atlasType == AtlasNum.MAMMALS){
                for (int i = 0; i < ListMammals.size(); i++){
                    ItemMammalDTO dto = ListMammals.get(i);
                    if (dto.Id == id){
                        dto.IsFavourite = true;
                        if (mOnFavouriteEventListener != null) {
                            mOnFavouriteEventListener.onFavouriteChanged(id);
                        }
                        break;
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Linear scan returning the first item whose Id matches, or null when none does; the three
     * lookups below work the same way on their own lists.
     */
    public static ItemBirdDTO getItemBird(int id){
        for (Iterator<ItemBirdDTO> iterator = ListBirds.iterator(); iterator.hasNext(); ) {
            ItemBirdDTO dto = iterator.next();
            if (dto.Id == id) {
                return dto;
            }
        }
        return null;
    }

    public static ItemAmpDTO getItemAmp(int id){
        for (Iterator<ItemAmpDTO> iterator = ListAmp.iterator(); iterator.hasNext(); ) {
            ItemAmpDTO dto = iterator.next();
            if (dto.Id == id) {
                return dto;
            }
        }
        return null;
    }

    public static ItemFishDTO getItemFish(int id){
        for (Iterator<ItemFishDTO> iterator = ListFishes.iterator(); iterator.hasNext(); ) {
            ItemFishDTO dto = iterator.next();
            if (dto.Id == id) {
                return dto;
            }
        }
        return null;
    }

    public static ItemMammalDTO getItemMammal(int id){
        for (Iterator<ItemMammalDTO> iterator = ListMammals.iterator(); iterator.hasNext(); ) {
            ItemMammalDTO dto = iterator.next();
            if (dto.Id == id) {
                return dto;
            }
        }
        return null;
    }

    /**
     * Empties the lists in place, so any code holding a reference to them sees them empty. The
     * database, GPS fields, language, theme and listener are left untouched.
     */
    public static void clearLists(){
        ListBirds.clear();
        ListMammals.clear();
        ListFishes.clear();
        ListAmp.clear();
        Groups.clear();
        FavBirds.clear();
        FavMammals.clear();
        FavFishes.clear();
        FavAmp.clear();
    }

}
