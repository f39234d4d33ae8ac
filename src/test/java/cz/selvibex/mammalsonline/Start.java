package cz.selvibex.mammalsonline;

import org.junit.Test;

/**
 * The app's start (README): MainActivity launched in Robolectric, its host here, with RemoteStore
 * pointed at the stand-in file server; the location permission is granted as a user answers the
 * dialog, then the texts of the screen it shows are printed. Not one of the tests: run it with
 * mvn -B -q test -Dtest=Start.
 */
public class Start extends AppTest {

    @Test
    public void start() {
        launch();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : texts(activity.getWindow().getDecorView()))
            System.out.println(text);
    }
}
