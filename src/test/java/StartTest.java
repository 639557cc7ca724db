/*
 * Launches the MIDlet through the harness and checks that it reaches the trial form with the star,
 * name, constellation, line, deep-sky and limb tables loaded to their expected sizes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends MidletHarness {
    @Test
    public void splashLoadsDatabasesThenTrialForm() {
        launch();
        assertEquals("picoSky Trial", screen("picoSky Trial").getTitle());
        // The form text doubles as the failure message, so a mismatch shows what the screen said.
        assertTrue(text(), text().contains("Пробный старт 1 из 5."));
        assertTrue(StarDatabase.starCount > 1000);
        assertEquals(108, StarNames.starNameCount);
        assertEquals(88, ConstellationNames.constellationCount);
        assertTrue(ConstellationLines.lineCount > 800);
        assertTrue(DeepSkyObjects.deepSkyCount >= 110);
        assertEquals(324, picoSkyMIDlet.limbData.length);
    }
}
