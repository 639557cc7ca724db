/*
 * Takes a first start through the trial screen to page 1 of an agreement with a single page,
 * presses "Отказ", and checks that the MIDlet has handed back control and stopped running.
 */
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
        EulaTest.toFirstPage(1);
        press("Отказ");
        assertTrue(exited());
        assertFalse(picoSkyMIDlet.running);
    }
}
