package cz.selvibex.mammalsonline;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.data.ItemMammalDTO;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheTopicsOverTheLoadedAtlas() {
        launch();

        assertEquals(Arrays.asList("Mammals atlas", "Games", "Links and thanks", "Map"), rows());
        assertEquals(9, DataStore.ListMammals.size());
        assertEquals("Common pipistrelle", DataStore.ListMammals.get(0).Title);
        assertTrue(DataStore.dbHelper != null);
    }

    @Test
    public void theStoredLanguageChoosesTheDataFile() {
        String[][] languages = {{"cs", "Liška obecná"}, {"de", "Rotfuchs"}, {"pl", "Lis rudy"}, {"sk", "Líška hrdzavá"}, {"en", "Red fox"}, {"fr", "Red fox"}};
        for (String[] language : languages) {
            DataStore.clearLists();
            setLanguage(language[0]);
            launch();

            ItemMammalDTO fox = DataStore.getItemMammal(5);
            assertEquals(language[0], language[1], fox.Title);
        }
    }
}
