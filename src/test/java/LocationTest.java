/*
 * Checks the location menu's four forms in a MIDlet that is launched once for the whole class and
 * taken through the first-run gate. All tests change the same stored position. The tests that
 * enter wrong values therefore end by typing back values the other tests rely on. The last test
 * reads sunrise and sunset times from the Sun screen at two longitudes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Location: by area code, latitude, longitude and time zone, each with its checks. */
public class LocationTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        launch();
        toMainMenu();
    }

    /**
     * Entry 1 is latitude and entry 2 is longitude. The selected hemisphere of choice group 3 is
     * appended because describe shows the text fields but not a choice's selection.
     */
    private static String angleForm(int entry, String title) {
        menu(5, entry);
        screen(title);
        return text() + group(3).getString(group(3).getSelectedIndex());
    }

    private static void areaCode(String code) {
        menu(5, 0);
        screen("По коду области");
        type(0, code);
        press("OK");
    }

    @Test
    public void areaCodeSetsPositionAndTimeZone() {
        areaCode("212");
        screen("Местонахождение");
        // Area code 212 gives 40°42' N and 74°0' W; each text field is shown in brackets, followed
        // by the hemisphere.
        assertEquals("Form Широта: Градусов[40]Минут[42]Секунд[0]Выбери одинСевер", angleForm(1, "Широта"));
        press("OK");
        assertEquals("Form Долгота: Градусов[74]Минут[0]Секунд[0]Выбери одинЗапад", angleForm(2, "Долгота"));
        press("OK");
        areaCode("425");
        screen("Местонахождение");
        String latitude = angleForm(1, "Широта");
        // For 425 only the degrees and the hemisphere are checked, which leaves the minutes and
        // seconds unconstrained.
        assertTrue(latitude, latitude.startsWith("Form Широта: Градусов[47]") && latitude.endsWith("Север"));
        press("OK");
        String longitude = angleForm(2, "Долгота");
        assertTrue(longitude, longitude.matches("Form Долгота: Градусов\\[122\\].*Запад"));
        press("OK");
        menu(5, 3);
        screen("Часовой пояс");
        // An area code sets the time offset, here -8, as well as the position.
        assertTrue(text(), text().startsWith("Form Часовой пояс: Сдвиг времени[-8]"));
    }

    @Test
    public void unknownAreaCodeIsNotFound() {
        areaCode("999");
        screen("Не найдено");
        dismiss();
        screen("По коду области");
        press("OK");
        screen("Не найдено");
        dismiss();
        // An empty code is refused in the same way as an unknown one, and the form stays open for
        // another entry.
        type(0, "");
        press("OK");
        screen("Не найдено");
        dismiss();
        type(0, "425");
    }

    @Test
    public void latitudeAndLongitudeRanges() {
        angleForm(1, "Широта");
        // Minutes must stay below 60, so 60 is refused and the alert title names the field.
        type(0, "33");
        type(1, "60");
        press("OK");
        screen("Неправильно Минут");
        dismiss();
        type(1, "30");
        // With valid minutes, 90 degrees of latitude is refused in turn; 33°30' with index 1,
        // South, is then accepted and shown again when the form is reopened.
        type(0, "90");
        press("OK");
        screen("Неправильно Градусов");
        dismiss();
        type(0, "33");
        group(3).setSelectedIndex(1, true);
        press("OK");
        assertEquals("Form Широта: Градусов[33]Минут[30]Секунд[0]Выбери одинЮг", angleForm(1, "Широта"));
        press("OK");
        angleForm(2, "Долгота");
        // 180 degrees of longitude is refused.
        type(0, "180");
        press("OK");
        screen("Неправильно Градусов");
        dismiss();
        type(0, "122");
    }

    @Test
    public void timeZoneOffsetRange() {
        menu(5, 3);
        screen("Часовой пояс");
        // An offset of 13 hours and an empty offset are both refused; once the offset is a valid
        // -5, the date shift in field 3 is refused at 1000 and accepted at 0.
        type(0, "13");
        press("OK");
        screen("Неправильно Часовой пояс");
        dismiss();
        type(0, "");
        press("OK");
        screen("Неправильно Часовой пояс");
        dismiss();
        type(0, "-5");
        type(3, "1000");
        press("OK");
        screen("Неправильно Сдвиг даты");
        dismiss();
        type(3, "0");
        press("OK");
        screen("Местонахождение");
        menu(5, 3);
        assertTrue(text(), text().startsWith("Form Часовой пояс: Сдвиг времени[-5]"));
    }

    private static void longitude(String degrees) {
        angleForm(2, "Долгота");
        type(0, degrees);
        // Minutes and seconds are zeroed, so that 122 and 107 differ by exactly 15 degrees.
        type(1, "0");
        type(2, "0");
        press("OK");
        screen("Местонахождение");
    }

    private static int sunTime(String label) {
        menu(2, 0);
        screen("Солнце");
        // time returns hours, so multiplying by 60 gives minutes; for example, 7:45 AM reads as
        // 7.75 h, which rounds to 465.
        return (int) Math.round(time(label) * 60);
    }

    @Test
    public void movingEastMakesTheSunRiseAndSetEarlier() {
        // Moving 15 degrees east is one hour of the Earth's turn, so sunrise and sunset come 60
        // minutes earlier, within 3 minutes.
        longitude("122");
        int rise = sunTime("Восход"), set = sunTime("Закат");
        longitude("107");
        assertEquals(rise - 60, sunTime("Восход"), 3);
        assertEquals(set - 60, sunTime("Закат"), 3);
    }
}
