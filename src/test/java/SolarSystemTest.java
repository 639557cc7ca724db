import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The solar-system and current-time jobs at a fixed date: 17-Dec-2026 23:42 local time at the
 * place of area code 425 (47°36' N, 122°12' W, time zone -8), 07:42 UT on the 18th. Expected values are
 * from astronomy-engine: the Sun and the Moon (seen from this place) on the equator of date, the
 * planets on the J2000 equator, as the program gives them.
 */
public class SolarSystemTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        launch();
        toMainMenu();
        fixDate(2026, 12, 17, 23, 42);
    }

    private static void show(int entry, String title) {
        menu(2, entry);
        screen(title);
    }

    private static void assertPosition(double raHours, double decDegrees) {
        assertEquals(text(), raHours, angle("ПрВос"), 1.0 / 60);
        assertEquals(text(), decDegrees, angle("Скл"), 5.0 / 60);
    }

    private static double magnitude() {
        Matcher m = Pattern.compile("VMag: (-?[\\d.]+)").matcher(text());
        assertTrue(text(), m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void sun() {
        show(0, "Солнце");
        assertPosition(17 + 44.26 / 60, -(23 + 23.36 / 60));
        assertTrue(text(), text().contains("Ниже горизонта"));
    }

    @Test
    public void moonPhaseAndNextFullMoon() {
        show(1, "Луна");
        assertPosition(25.64 / 60, 6 + 26.68 / 60);
        // elongation 102.9°: nearest to the 90° of the first quarter
        assertTrue(text(), text().contains("Первая четверть"));
        // full moon at 01:29 UT on the 24th, 17:29 on the 23rd local time; the program steps the
        // Moon's elongation on at its mean daily rate, so a day either way passes
        assertTrue(text(), text().matches("(?s).*Полнолуние: 2[34]-Дек-2026.*"));
    }

    @Test
    public void jupiterNorthOfElevenDegreesWithItsMoons() {
        show(5, "Юпитер");
        assertPosition(9 + 56.53 / 60, 13 + 28.09 / 60);
        assertTrue(text(), text().contains("Луны Гиллилея:\n[image]"));
    }

    @Test
    public void saturnMagnitudeWithItsRingsTilted6Degrees() {
        show(6, "Сатурн");
        assertEquals(text(), 0.67, magnitude(), 0.2);
    }

    @Test
    public void venusMagnitudeOnNewYearsDay2027() {
        // 07:42 UT: 0.719 AU from the Sun times 0.656 AU from the Earth is 0.471, which the
        // logarithm doubles to 0.94, into the range of its first series
        fixDate(2026, 12, 31, 23, 42);
        try {
            show(3, "Венера");
            assertEquals(text(), -4.59, magnitude(), 0.3);
        } finally {
            fixDate(2026, 12, 17, 23, 42);
        }
    }

    @Test
    public void declinationJustSouthOfTheEquatorKeepsItsSign() {
        show(8, "Нептун");
        assertPosition(6.77 / 60, -46.52 / 60);
        assertTrue(text(), text().contains("Скл: -0° "));
    }

    @Test
    public void currentTime() {
        menu(1);
        screen("Текущее время");
        assertTrue(text(), text().contains("17-Дек-2026\nЛокальное: 11:42:00 PM\nUT: 7:42:00 AM\n"));
        assertEquals(text(), 13.49612, time("GMST"), 5 / 3600.0);
        assertEquals(text(), 13.49612 - 122.2 / 15, time("LMST"), 5 / 3600.0);
        assertTrue(text(), text().contains("Julian день: 2461392.82"));
    }

    @Test
    public void daylightTimeInAYearOtherThanTheClocks() {
        fixDate(2030, 7, 1, 12, 0);
        try {
            menu(1);
            assertTrue(text(), text().contains("1-Июл-2030\nObserving DST\nЛокальное: 12:00:00 PM\nUT: 7:00:00 PM\n"));
        } finally {
            fixDate(2026, 12, 17, 23, 42);
        }
    }
}
