/*
 * Robolectric tests of the group and mammal lists: the order of group rows, each mammal row's
 * texts, colour bar and thumbnail, search filtering, the sort menu items, and editing favourites
 * from a detail page or from check boxes in a list. Expected lists are compared as whole lists
 * from rows(), so order matters in every assert. Favourites are read back through
 * DataStore.getFavourites with AtlasNum.MAMMALS, which yields mammal ids such as 5 for the fox.
 */
package cz.selvibex.mammalsonline;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.mammalsonline.fragments.ListMammalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ListsTest extends AppTest {

    /**
     * All nine English titles in alphabetical order: the expected rows for the All group and for
     * the title sort.
     */
    private static final String[] ALL = {"Common pipistrelle", "Eurasian otter", "European hare", "European hedgehog",
            "Przewalski's horse", "Red fox", "Red squirrel", "Roe deer", "Wild boar"};

    /**
     * The three fixed groups come first and the orders follow alphabetically. Row views are built
     * straight from the adapter with getView, so they need not be on screen.
     */
    @Test
    public void mammalsAtlasShowsTheFixedGroupsThenEachOrder() {
        launch();
        tapRow("Mammals atlas");

        assertEquals(Arrays.asList("All", "Favourites", "Observations", "Bats", "Carnivores", "Even-toed ungulates",
                "Insectivores", "Lagomorphs", "Odd-toed ungulates", "Rodents"), rows());
        ListView list = list();
        View carnivores = list.getAdapter().getView(rowOf("Carnivores"), null, list);
        assertEquals(Utils.getColorByGroup(5), ((ColorDrawable) carnivores.findViewById(R.id.txvBar).getBackground()).getColor());
        assertEquals(R.drawable.selmy, icon(carnivores.findViewById(R.id.imgGroup)));
        // Row 1 is Favourites, whose icon is the favourite mipmap instead of an order drawable.
        assertEquals(R.mipmap.ic_favourite_foreground, icon(list.getAdapter().getView(1, null, list).findViewById(R.id.imgGroup)));
    }

    @Test
    public void aGroupListsItsMammalsWithTheirTexts() {
        openGroup("All");
        assertEquals(Arrays.asList(ALL), rows());

        // Back returns to the groups so the next tap opens Carnivores, which lists only its two
        // mammals, still in title order.
        back();
        tapRow("Carnivores");
        assertEquals(Arrays.asList("Eurasian otter", "Red fox"), rows());
        View fox = rowView("Red fox");
        // texts gives the row's strings in view order: title, Latin name, order, then family.
        assertEquals(Arrays.asList("Red fox", "Vulpes vulpes", "Carnivores", "Canidae"), texts(fox));
        assertEquals(Utils.getColorByGroup(5), ((ColorDrawable) fox.findViewById(R.id.txvBar).getBackground()).getColor());
        assertEquals(R.drawable.thumb005, icon(fox.findViewById(R.id.imgBird)));
    }

    /**
     * The Czech locale is set before the list opens, so titles and search run in Czech. The
     * queries cover uppercase without diacritics, a Latin name fragment, a family name and a query
     * with no match.
     */
    @Test
    public void searchFiltersByNameLatinNameOrFamilyIgnoringCaseAndAccents() {
        setLanguage("cs");
        openGroup("All");
        MainActivity.mainMenu.findItem(R.id.action_search).expandActionView();
        SearchView search = ListMammalFragment.searchView;

        search.setQuery("LISKA", false);
        assertEquals(Collections.singletonList("Liška obecná"), rows());
        search.setQuery("lutra", false);
        assertEquals(Collections.singletonList("Vydra říční"), rows());
        search.setQuery("psovití", false);
        assertEquals(Collections.singletonList("Liška obecná"), rows());
        search.setQuery("xyz", false);
        assertEquals(Collections.emptyList(), rows());

        // The close button is found by its framework id name; clicking it clears the query and all
        // nine rows come back.
        search.findViewById(search.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
        assertEquals(9, rows().size());
    }

    /**
     * The Latin sort is checked at both ends through the second text of the first and last rows.
     * The biotope and order sorts are checked as full lists, and sorting by title again restores
     * ALL.
     */
    @Test
    public void sortItemsOrderTheListByTheirField() {
        openGroup("All");

        menu(R.id.sortByTitleLat);
        assertEquals("Capreolus capreolus", texts(list().getAdapter().getView(0, null, list())).get(1));
        assertEquals("Vulpes vulpes", texts(list().getAdapter().getView(8, null, list())).get(1));
        menu(R.id.sortByBiotope);
        assertEquals(Arrays.asList("Red fox", "Roe deer", "Przewalski's horse", "European hedgehog", "European hare",
                "Eurasian otter", "Red squirrel", "Wild boar", "Common pipistrelle"), rows());
        menu(R.id.sortByGenus);
        assertEquals(Arrays.asList("Common pipistrelle", "Eurasian otter", "Red fox", "Roe deer", "Wild boar",
                "European hedgehog", "European hare", "Przewalski's horse", "Red squirrel"), rows());
        menu(R.id.sortByTitle);
        assertEquals(Arrays.asList(ALL), rows());
    }

    /**
     * Adds the fox as a favourite from its page and finds it on the Favourites list. DataStore's
     * lists are then cleared and the app relaunched, so the flag must come back from stored data
     * before the fox is removed again.
     */
    @Test
    public void theDetailFavouriteButtonAddsAndRemovesTheFavourite() throws Exception {
        detail("Red fox").findViewById(R.id.btnFavourite).performClick();

        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_favourite_remove_foreground, icon(page().findViewById(R.id.btnFavourite)));
        assertEquals(Collections.singletonList(5), DataStore.getFavourites(AtlasNum.MAMMALS));
        back();
        back();
        tapRow("Favourites");
        assertEquals(Collections.singletonList("Red fox"), rows());

        // IsFavourite is true after clearLists and launch, which shows the favourite was kept
        // outside the in-memory lists and reloaded.
        DataStore.clearLists();
        launch();
        assertTrue(DataStore.getItemMammal(5).IsFavourite);
        tapRow("Mammals atlas");
        tapRow("Favourites");
        tapRow("Red fox");
        awaitDownloads();
        page().findViewById(R.id.btnFavourite).performClick();

        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_favourite_foreground, icon(page().findViewById(R.id.btnFavourite)));
        assertEquals(Collections.emptyList(), DataStore.getFavourites(AtlasNum.MAMMALS));
        back();
        // Back from the page lands on the Favourites list, which is now empty.
        assertEquals(Collections.emptyList(), rows());
    }

    /**
     * The first btnFavourite tap enters edit mode, showing the check boxes and the check-all menu
     * item; the second tap saves the checked rows and hides the boxes. Only the otter, id 6, is
     * checked here.
     */
    @Test
    public void theListFavouriteButtonEditsTheFavouritesOfEveryRow() {
        openGroup("All");
        tap(R.id.btnFavourite);
        assertTrue(MainActivity.mainMenu.findItem(R.id.action_checkall).isVisible());
        View box = box("Eurasian otter");
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        tap(R.id.btnFavourite);

        assertEquals(Collections.singletonList(6), DataStore.getFavourites(AtlasNum.MAMMALS));
        assertEquals(View.GONE, box("Eurasian otter").getVisibility());

        // scrolled down, each row shows its own mammal's state
        list().setSelection(1);
        idle();
        tap(R.id.btnFavourite);
        assertTrue(box("Eurasian otter").isChecked());
        assertFalse(box("European hare").isChecked());
        // Check all followed by a save marks all nine mammals as favourites.
        checkAll();
        tap(R.id.btnFavourite);
        assertEquals(9, DataStore.getFavourites(AtlasNum.MAMMALS).size());
    }

    /**
     * From the empty Favourites list, edit mode switches to the full list of nine unchecked rows.
     * Saving returns to a ListMammalFragment flagged isFavouriteList, which shows the two picks in
     * title order.
     */
    @Test
    public void onTheFavouritesListTheEditRunsInTheFullListAndComesBack() {
        openGroup("Favourites");
        assertEquals(Collections.emptyList(), rows());
        tap(R.id.btnFavourite);

        assertEquals(Arrays.asList(ALL), rows());
        assertFalse(box("Eurasian otter").isChecked());
        box("Eurasian otter").performClick();
        box("Common pipistrelle").performClick();
        tap(R.id.btnFavourite);

        assertEquals(Arrays.asList("Common pipistrelle", "Eurasian otter"), rows());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ListMammalFragment);
        assertTrue(((ListMammalFragment) activity.getFragmentManager().findFragmentById(R.id.container)).isFavouriteList);
    }
}
