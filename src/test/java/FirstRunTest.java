import static org.junit.Assert.*;

import org.junit.Test;

/** The first-run gate: trial OK, the EULA prompt, "Принимаю", the area-code form with its hint, the main menu. */
public class FirstRunTest extends MidletHarness {
    @Test
    public void trialThenEulaThenAreaCodeThenMainMenu() {
        launch();
        screen("picoSky Trial");
        press("OK");
        screen("picoSky EULA");
        assertEquals("Читать;Принимаю;", commands());
        press("Принимаю");
        screen("Позиция");
        assertTrue(text(), text().contains("Код области используется для оценки вашего положения"));
        dismiss();
        screen("Установить код области");
        assertEquals("Form Установить код области: Код области[425]", text());
        press("OK");
        screen("picoSky");
        assertTrue(picoSkyMIDlet.acceptedEula);
        assertFalse(picoSkyMIDlet.registrationNeeded);
    }
}
