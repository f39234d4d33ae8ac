package cz.selvibex.mammalsonline;

import atlasserver.AtlasFileServer;

import org.junit.Test;

import java.io.File;

/**
 * The app's start (README): MainActivity launched in Robolectric, its host here, with RemoteStore
 * pointed at the stand-in file server; the location permission is granted as a user answers the
 * dialog, then the texts of the screen it shows are printed. Not one of the tests: run it with
 * mvn -B -q test -Dtest=Start.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        AtlasFileServer server = new AtlasFileServer(0, new File(AtlasFileServer.DEFAULT_FOLDER));
        System.setProperty("atlas.baseUrl", server.getBaseUrl());

        launch();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : texts(activity.getWindow().getDecorView()))
            System.out.println(text);
        server.stop();
    }
}
