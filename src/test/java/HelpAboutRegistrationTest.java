import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help, About, and the registration form refusing codes that are not valid. */
public class HelpAboutRegistrationTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        launch();
        toMainMenu();
    }

    @Test
    public void helpShowsKeysAndKeypadPicture() {
        menu(6);
        screen("Помощь");
        assertTrue(text(), text().contains("[image]\n5=Смотреть вверх\n0=Следующий экран\n"));
    }

    @Test
    public void aboutShowsVersionTrialAndPlatform() {
        menu(7);
        screen("О программе");
        assertTrue(text(), text().contains("Пробная версия\nVersion: 1.4.1 (ru)\nPlatform: MicroEmulator"));
    }

    @Test
    public void wrongCodesAreRefused() {
        menu(8);
        screen("Регистрация");
        // right length and alphabet; a code of the wrong length; letters outside the alphabet
        for (String code : new String[] { "a9m7g4t5j3p82d6w", "A9M7G4T5", "ZZZZZZZZZZZZZZZZ" }) {
            type(0, code);
            press("OK");
            screen("pikoSky регистрация");
            assertTrue(text(), text().endsWith("Неправильный регистрационный номер."));
            dismiss();
        }
        assertEquals(0, picoSkyMIDlet.serialNumber);
        press("Назад");
        screen("picoSky");
    }
}
