import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** "Отказ" on an EULA page ends the program. */
public class EulaRefusalTest extends MidletHarness {
    @AfterClass
    public static void stopServer() {
        EulaTest.stopServer();
    }

    @Test
    public void refusingExits() throws Exception {
        EulaTest.startServer(1);
        launch();
        screen("picoSky Trial");
        press("OK");
        screen("picoSky EULA");
        press("Читать");
        waitUntil(() -> text().contains("Страница 1 соглашения"));
        press("Отказ");
        assertTrue(exited());
        assertFalse(picoSkyMIDlet.running);
    }
}
