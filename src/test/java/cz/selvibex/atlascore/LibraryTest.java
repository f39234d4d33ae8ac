/*
 * Drives the library through the calls an atlas app makes, under Robolectric. Parser fills
 * DataStore's static lists and groups from XML text, and RemoteStore turns catalogue XML into
 * image URLs. DataStore keeps settings, favourites and observations in the database. Every test
 * starts from the state newProcess sets up: emptied lists, a database helper on the test
 * application, and a favourite listener that records ids into changed. The xml helper wraps plain
 * text as the resource parser Parser takes, so atlas data can be written inline.
 */
package cz.selvibex.atlascore;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Parcel;
import android.util.Xml;

import cz.selvibex.atlascore.data.ItemAmpDTO;
import cz.selvibex.atlascore.data.ItemBirdDTO;
import cz.selvibex.atlascore.data.ItemFishDTO;
import cz.selvibex.atlascore.data.ItemGroupDTO;
import cz.selvibex.atlascore.data.ItemObserveDTO;
import cz.selvibex.atlascore.data.ParcelableObject;
import cz.selvibex.atlascore.listeners.OnFavouriteEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The library as the other atlases call it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Ids the favourite listener was told of, in order; an id counted twice means two changes.
     */
    private final List<Integer> changed = new ArrayList<>();

    /**
     * Runs before each test. Lists are cleared first so that items parsed by an earlier test
     * cannot answer lookups here, and the listener is set again so changed counts only this test's
     * events.
     */
    @Before
    public void newProcess() {
        DataStore.clearLists();
        DataStore.initDBHelper(RuntimeEnvironment.getApplication());
        DataStore.setOnFavouriteEventListener(new OnFavouriteEventListener() {
            @Override
            public void onFavouriteChanged(int id) {
                changed.add(id);
            }
        });
    }

    /**
     * An atlas file as the resources hand it to Parser.
     */
    private static XmlResourceParser xml(String text) throws Exception {
        // A pull parser reads the text. The proxy below forwards each XmlResourceParser call to
        // the XmlPullParser method of the same name and parameter types.
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        // XmlResourceParser is an interface that extends XmlPullParser, so a dynamic proxy can
        // implement it at runtime.
        return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(), new Class[]{XmlResourceParser.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // XmlPullParser has no close, so looking close up there would throw
                // NoSuchMethodException; it is answered with null here. Any other call must exist
                // on XmlPullParser with the same signature, or getMethod throws.
                if (method.getName().equals("close"))
                    return null;
                return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args);
            }
        });
    }

    /**
     * Uses the Robolectric application as context. The results land in DataStore's static lists,
     * so two calls in one test add up across atlases.
     */
    private static void parse(AtlasNum atlas, String xml) throws Exception {
        new Parser(atlas, RuntimeEnvironment.getApplication()).parseXML(xml(xml));
    }

    /**
     * Gives each group as "id title atlas" in DataStore.Groups order, so one assert checks the
     * ids, titles and atlases together.
     */
    private static List<String> groups() {
        List<String> titles = new ArrayList<>();
        for (ItemGroupDTO group : DataStore.Groups)
            titles.add(group.Id + " " + group.Title + " " + group.AtlasType);
        return titles;
    }

    /**
     * Birds are grouped by biotopeId, not genus, so the groups are the three fixed entries 0, -1
     * and -2, then 1 Město and 2 Pole. The stork is parsed second yet comes first in ListBirds.
     */
    @Test
    public void birdsAreGroupedByBiotopeAndLookUpTheirFemaleAndSilhouette() throws Exception {
        // Marked before parsing, so the IsFavourite flag the parser sets on item 12 can only come
        // from FavBirds.
        DataStore.FavBirds.add(12);
        parse(AtlasNum.BIRDS, "<birds>"
                + "<bird id=\"12\" czech=\"Kos černý\" latin=\"Turdus merula\" genus=\"Pěvci\" genusId=\"1\" biotope=\"Město\" biotopeId=\"1\" showTextVoice=\"true\"><description>Černý pták.</description><food>Žížaly</food></bird>"
                + "<bird id=\"7\" czech=\"Čáp bílý\" latin=\"Ciconia ciconia\" genus=\"Brodiví\" genusId=\"2\" biotope=\"Pole\" biotopeId=\"2\"></bird>"
                + "</birds>");

        assertEquals(Arrays.asList("0 All BIRDS", "-1 Favourites BIRDS", "-2 Observations BIRDS", "1 Město BIRDS", "2 Pole BIRDS"), groups());
        ItemBirdDTO stork = DataStore.ListBirds.get(0);
        ItemBirdDTO blackbird = DataStore.getItemBird(12);
        assertEquals("Čáp bílý", stork.Title);
        // TitleSmall is the title without accents and in lower case: "Čáp bílý" gives "cap bily".
        assertEquals("cap bily", stork.TitleSmall);
        // The stork's colour comes from its biotope id 2 through Utils.getColorByGroup.
        assertEquals(Utils.getColorByGroup(2), stork.BackgroundColor);
        // The stork has no showTextVoice attribute, so the flag reads as false.
        assertFalse(stork.ShowTextVoice);
        assertTrue(blackbird.ShowTextVoice && blackbird.IsFavourite && !stork.IsFavourite);
        // The description and food child elements fill DescValue and DescFood.
        assertEquals("Černý pták.", blackbird.DescValue);
        assertEquals("Žížaly", blackbird.DescFood);
        // this app holds no bird art: no silhouette, no thumbnail, the main image alone
        assertFalse(blackbird.HasSilhouette);
        assertEquals(Integer.valueOf(0), blackbird.ThumbSource);
        assertEquals(1, blackbird.getImgResources(Robolectric.buildActivity(Activity.class).get()).length);
    }

    /**
     * Amphibians and fishes are grouped by genusId. A fish without genusId lands in group 0, as "0
     * Štikovití FISHES" shows.
     */
    @Test
    public void amphibiansAndFishesAreGroupedByGenus() throws Exception {
        parse(AtlasNum.AMPHIBIANS, "<amphibians>"
                + "<amphibian id=\"3\" czech=\"Skokan hnědý\" latin=\"Rana temporaria\" genus=\"Žáby\" genusId=\"2\"><interest>Zimuje ve vodě.</interest></amphibian>"
                + "</amphibians>");
        parse(AtlasNum.FISHES, "<fishes>"
                + "<fish id=\"3\" czech=\"Kapr obecný\" latin=\"Cyprinus carpio\" genus=\"Kaprovití\" genusId=\"4\"><value>Chovná ryba.</value></fish>"
                + "<fish id=\"4\" czech=\"Štika obecná\" latin=\"Esox lucius\" genus=\"Štikovití\"></fish>"
                + "</fishes>");

        // The amphibian and the carp both have id 3, yet each lookup answers from its own atlas's
        // list.
        ItemAmpDTO frog = DataStore.getItemAmp(3);
        assertEquals("Zimuje ve vodě.", frog.DescInterest);
        assertEquals(Utils.getColorByGroup(2), frog.BackgroundColor);
        assertEquals(Arrays.asList("Kapr obecný", "Štika obecná"), Arrays.asList(DataStore.ListFishes.get(0).Title, DataStore.ListFishes.get(1).Title));
        ItemFishDTO carp = DataStore.getItemFish(3);
        assertEquals("Chovná ryba.", carp.DescValue);
        // Fishes get no group colour: the carp in genus 4 keeps BackgroundColor 0.
        assertEquals(0, carp.BackgroundColor);
        // the groups of both atlases, by atlas and title, under the latest atlas's fixed entries
        assertEquals(Arrays.asList("0 All FISHES", "-1 Favourites FISHES", "-2 Observations FISHES", "0 All AMPHIBIANS", "-1 Favourites AMPHIBIANS",
                "-2 Observations AMPHIBIANS", "2 Žáby AMPHIBIANS", "4 Kaprovití FISHES", "0 Štikovití FISHES"), groups());
        // Fish group 4 has no image, so -1 comes back, while amphibian group 2 maps to the zaby
        // drawable.
        assertEquals(-1, Utils.getImgResByGroup(4, AtlasNum.FISHES));
        assertEquals(R.drawable.zaby, Utils.getImgResByGroup(2, AtlasNum.AMPHIBIANS));
    }

    /**
     * base is the atlas.baseUrl system property, which AppTest points at its file server, with a
     * default otherwise. For each atlas, getImagesUrl gives the main image id.jpg under that
     * atlas's folder first, then each image src listed under that atlas's element in xmlImages, in
     * order. For example, mammal 3 yields 3.jpg, 3_m.jpg and 3_n.jpg.
     */
    @Test
    public void remoteStoreBuildsEachAtlasesUrlsFromItsCatalogue() {
        String base = System.getProperty("atlas.baseUrl", "https://www.atlas-files.example/");
        RemoteStore.xmlImages = "<catalogue><bird id=\"3\"><image src=\"3_b.jpg\"/></bird><amphibian id=\"3\"><image src=\"3_a.jpg\"/></amphibian>"
                + "<fish id=\"3\"><image src=\"3_f.jpg\"/></fish><mammal id=\"3\"><image src=\"3_m.jpg\"/><image src=\"3_n.jpg\"/></mammal></catalogue>";

        assertEquals(Arrays.asList(base + "ptaci/images/3.jpg", base + "ptaci/images/3_b.jpg"), new RemoteStore(AtlasNum.BIRDS).getImagesUrl(3));
        assertEquals(Arrays.asList(base + "obojzivelnici/images/3.jpg", base + "obojzivelnici/images/3_a.jpg"), new RemoteStore(AtlasNum.AMPHIBIANS).getImagesUrl(3));
        assertEquals(Arrays.asList(base + "ryby/images/3.jpg", base + "ryby/images/3_f.jpg"), new RemoteStore(AtlasNum.FISHES).getImagesUrl(3));
        assertEquals(Arrays.asList(base + "savci/images/3.jpg", base + "savci/images/3_m.jpg", base + "savci/images/3_n.jpg"), new RemoteStore(AtlasNum.MAMMALS).getImagesUrl(3));
        // Item 4 has no catalogue entry, so only its main image is listed.
        assertEquals(Collections.singletonList(base + "savci/images/4.jpg"), new RemoteStore(AtlasNum.MAMMALS).getImagesUrl(4));

        // Catalogue text that cannot be parsed leaves just the main image, and no exception
        // reaches the caller.
        RemoteStore.xmlImages = "not xml";
        assertEquals(Collections.singletonList(base + "ryby/images/3.jpg"), new RemoteStore(AtlasNum.FISHES).getImagesUrl(3));
        // The catalogue is static, so it is reset here for the tests that follow.
        RemoteStore.xmlImages = null;
    }

    /**
     * getParam gives "<empty>" for a key never stored but null for a stored null, so the two cases
     * stay apart. A second insertParam of the same key leaves its latest value, "true", and
     * deleteParam brings back "<empty>".
     */
    @Test
    public void settingsKeepOneRowAKey() {
        assertEquals("<empty>", DataStore.getParam(DataStore.SET_IS_DEFINED_STORAGE));
        DataStore.insertParam(DataStore.SET_IS_DEFINED_STORAGE, "false");
        DataStore.insertParam(DataStore.SET_IS_DEFINED_STORAGE, "true");
        assertEquals("true", DataStore.getParam(DataStore.SET_IS_DEFINED_STORAGE));
        DataStore.insertParam("dir", null);
        assertNull(DataStore.getParam("dir"));
        DataStore.deleteParam(DataStore.SET_IS_DEFINED_STORAGE);
        assertEquals("<empty>", DataStore.getParam(DataStore.SET_IS_DEFINED_STORAGE));
    }

    /**
     * Inserting bird 3 twice keeps it once and fires a single event. Fish 3 and bird 8 are stored
     * as favourites but fire nothing, since no fish 3 or bird 8 is loaded, so changed ends as [3].
     */
    @Test
    public void favouritesChangeOnceAndStayWithTheirAtlas() throws Exception {
        parse(AtlasNum.BIRDS, "<birds><bird id=\"3\" czech=\"Sýkora\" latin=\"Parus major\" genus=\"Pěvci\" biotope=\"Les\"/></birds>");
        DataStore.insertToFavourite(3, AtlasNum.BIRDS);
        DataStore.insertToFavourite(3, AtlasNum.BIRDS);
        DataStore.insertToFavourite(3, AtlasNum.FISHES);
        DataStore.insertToFavourite(8, AtlasNum.BIRDS);

        assertEquals(Arrays.asList(3, 8), DataStore.getFavourites(AtlasNum.BIRDS));
        assertEquals(Collections.singletonList(3), DataStore.getFavourites(AtlasNum.FISHES));
        assertTrue(DataStore.getItemBird(3).IsFavourite);
        assertEquals(Collections.singletonList(3), changed);

        // Removing bird 3 keeps fish 3, clears the loaded bird's flag and fires a second event for
        // 3.
        DataStore.removeFromFavourite(3, AtlasNum.BIRDS);
        assertEquals(Collections.singletonList(8), DataStore.getFavourites(AtlasNum.BIRDS));
        assertEquals(Collections.singletonList(3), DataStore.getFavourites(AtlasNum.FISHES));
        assertFalse(DataStore.getItemBird(3).IsFavourite);
        assertEquals(Arrays.asList(3, 3), changed);
    }

    /**
     * Gives each observation of that day and atlas as "id gps note"; a null GPS shows as "null".
     */
    private static List<String> observations(String date, AtlasNum atlas) {
        List<String> rows = new ArrayList<>();
        for (ItemObserveDTO o : DataStore.getObservation(date, atlas))
            rows.add(o.Id + " " + o.GPS + " " + o.Note);
        return rows;
    }

    /**
     * insertToObservation takes the ids, day, 0-based month, year, latitude, longitude, note and
     * atlas. Month 0 with day 5 is stored as 2026-01-05. Month 3 is April, so day 31 rolls over to
     * 2026-05-01.
     */
    @Test
    public void observationsTakeAZeroBasedMonthSkipStoredRowsAndStayWithTheirAtlas() {
        DataStore.insertToObservation(Arrays.asList(1, 2), 5, 0, 2026, 49.5, 17.0, "first", AtlasNum.MAMMALS);
        // Id 2 is already stored for that day, so only id 3 is added. Its null latitude leaves GPS
        // null.
        DataStore.insertToObservation(Arrays.asList(2, 3), 5, 0, 2026, null, 17.0, "second", AtlasNum.MAMMALS);
        DataStore.insertToObservation(Collections.singletonList(1), 31, 3, 2026, 50.0, 14.0, "", AtlasNum.MAMMALS);
        DataStore.insertToObservation(Collections.singletonList(1), 5, 0, 2026, 48.0, 16.0, "bird", AtlasNum.BIRDS);

        assertEquals(Arrays.asList("1 49.5;17.0 first", "2 49.5;17.0 first", "3 null second"), observations("2026-01-05", AtlasNum.MAMMALS));
        assertEquals(Collections.singletonList("1 50.0;14.0 "), observations("2026-05-01", AtlasNum.MAMMALS));
        assertEquals(Collections.singletonList("1 48.0;16.0 bird"), observations("2026-01-05", AtlasNum.BIRDS));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String> days = new ArrayList<>();
        // Gives one date per day that has observations: the January day holds three rows but
        // appears once, before May.
        for (Date date : DataStore.getObservationDays(AtlasNum.MAMMALS))
            days.add(day.format(date));
        assertEquals(Arrays.asList("2026-01-05", "2026-05-01"), days);

        // The form with an id drops that one item from the day. The form without one drops the
        // whole day, but only for that atlas, so the bird row stays.
        DataStore.removeObservation("2026-01-05", 2, AtlasNum.MAMMALS);
        assertEquals(Arrays.asList("1 49.5;17.0 first", "3 null second"), observations("2026-01-05", AtlasNum.MAMMALS));
        DataStore.removeObservation("2026-01-05", AtlasNum.MAMMALS);
        assertEquals(Collections.emptyList(), observations("2026-01-05", AtlasNum.MAMMALS));
        assertEquals(1, observations("2026-01-05", AtlasNum.BIRDS).size());
    }

    @Test
    public void aParcelableObjectCrossesAParcel() {
        Parcel parcel = Parcel.obtain();
        new ParcelableObject(42, true).writeToParcel(parcel, 0);
        new ParcelableObject("Vulpes", false).writeToParcel(parcel, 0);
        // Reading starts where writing ended unless the position is set back to 0. The two objects
        // then come back in the order they were written.
        parcel.setDataPosition(0);

        ParcelableObject number = (ParcelableObject) ParcelableObject.CREATOR.createFromParcel(parcel);
        ParcelableObject text = (ParcelableObject) ParcelableObject.CREATOR.createFromParcel(parcel);
        // The flag records whether the value was an int or a string.
        assertEquals(42, number.getValue());
        assertTrue(number.getIsInt());
        assertEquals("Vulpes", text.getValue());
        assertFalse(text.getIsInt());
        parcel.recycle();
    }

    @Test
    public void utilsLanguagesGpsTextAccentsAndColours() {
        // getSupportedLang keeps a language the atlas supports and otherwise falls back to en. hu
        // is kept for birds but not for mammals, and fr for fishes but not for amphibians.
        // Upper-case "CS" falls back too, while sk is kept for mammals.
        assertEquals("hu", Utils.getSupportedLang(AtlasNum.BIRDS, "hu"));
        assertEquals("en", Utils.getSupportedLang(AtlasNum.MAMMALS, "hu"));
        assertEquals("fr", Utils.getSupportedLang(AtlasNum.FISHES, "fr"));
        assertEquals("en", Utils.getSupportedLang(AtlasNum.AMPHIBIANS, "fr"));
        assertEquals("en", Utils.getSupportedLang(AtlasNum.MAMMALS, "CS"));
        assertEquals("sk", Utils.getSupportedLang(AtlasNum.MAMMALS, "sk"));

        // Gives degrees, minutes and seconds, with N/S and E/W taken from the sign. 49.5 is
        // 49°30'0". For -33.875 the 33 is kept, 0.875 × 60 = 52.5 gives 52', and 0.5 × 60 = 30
        // gives 30".
        assertEquals("N 49°30'0\" E 17°15'0\"", Utils.convertGpsToString(49.5, 17.25));
        assertEquals("S 33°52'30\" W 70°45'0\"", Utils.convertGpsToString(-33.875, -70.75));
        assertEquals("N 0°0'0\" E 0°0'0\"", Utils.convertGpsToString(0, 0));

        // Unlike TitleSmall, removeAccents keeps the case; null passes through as null.
        assertEquals("Cap bily", Utils.removeAccents("Čáp bílý"));
        assertNull(Utils.removeAccents(null));
        // Fixed group -2 shares group 0's colour, and group 7 gives opaque black.
        assertEquals(Utils.getColorByGroup(0), Utils.getColorByGroup(-2));
        assertEquals(0xFF000000, Utils.getColorByGroup(7));
    }
}
