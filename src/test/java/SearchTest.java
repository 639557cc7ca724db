/*
 * Enters text in the search form of a MIDlet that is launched once and taken through the first-run
 * gate, and checks which screen each entry opens. The entries are catalog numbers in either case,
 * name prefixes matched regardless of case, and refused entries, which leave the search form open
 * for another try.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search: catalog numbers, solar-system, star, deep-sky and constellation names, and no match. */
public class SearchTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        launch();
        toMainMenu();
    }

    private static void search(String entry) {
        menu(3);
        screen("Поиск");
        type(0, entry);
        press("OK");
    }

    @Test
    public void catalogNumbers() {
        search("M31");
        screen("M31");
        assertTrue(text(), text().contains("\"Andromeda\"") && text().contains("Галактика"));
        press("Назад");
        // The lower-case entry opens the screen titled in upper case, NGC7000.
        search("ngc7000");
        screen("NGC7000");
        assertTrue(text(), text().contains("\"North America\"") && text().contains("Туманность"));
    }

    @Test
    public void namesByPrefixInAnyCase() {
        search("Sirius");
        screen("Звезда");
        // A star opens a screen titled "Звезда", whose quoted name is followed by its rise time
        // and then its coordinates.
        assertTrue(text(), text().contains("\"Sirius\"\nВосход"));
        assertTrue(text(), text().contains("ПрВос: 6h 45m\nСкл: -16° 43'"));
        press("Назад");
        // A planet opens a screen titled with its own name; a prefix of the Russian name is
        // enough.
        search("мар");
        screen("Марс");
        press("Назад");
        search("WHIRL");
        screen("M51");
        assertTrue(text(), text().contains("\"Whirlpool\""));
        press("Назад");
        search("orio");
        screen("Созвездие");
        assertTrue(text(), text().contains("\"Orion\""));
    }

    @Test
    public void noMatchAndEmptyEntryAreNotFound() {
        search("Xyzzy");
        screen("Не найдено");
        dismiss();
        screen("Поиск");
        type(0, "");
        press("OK");
        screen("Не найдено");
        dismiss();
        // After the alert the search form is still showing, so a valid entry can be typed and
        // confirmed without going back through the menu.
        type(0, "M13");
        press("OK");
        screen("M13");
    }
}
