/*
 * Changes each settings entry in a MIDlet that is launched once, taken through the gate and set to
 * a fixed local time of 23:42. The effects are checked in the sky view's pixels, on the
 * current-time screen, in the Sun screen's distance units and in the stored recompute interval.
 * The test that switches to the device clock sets the fixed date again at its end, so the times
 * expected elsewhere in this class still hold.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings: drawing, date and time, clock, units and the recompute interval. */
public class SettingsTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        launch();
        toMainMenu();
        fixDate(2026, 12, 17, 23, 42);
    }

    /**
     * Opens settings entry number entry, selects item index of choice group group and confirms
     * with OK.
     */
    private static void choose(int entry, String title, int group, int index) {
        menu(4, entry);
        screen(title);
        group(group).setSelectedIndex(index, true);
        press("OK");
    }

    @Test
    public void drawingOptionsChangeTheNextFrame() {
        SkyViewTest.sky();
        // Colours are counted in the back buffer: before the change, the sky shows 0x7F7F7F
        // constellation lines and neither the 0x7F7F00 grid nor the 0x808080 deep-sky icons.
        assertTrue(SkyViewTest.pixels(0x7F7F7F) > 0);
        assertEquals(0, SkyViewTest.pixels(0x7F7F00) + SkyViewTest.pixels(0x808080));
        menu(4, 0);
        screen("Отрисовка");
        // Together, these four selections turn the constellation lines off and turn on the grid,
        // the deep-sky icons and the large font, as the assertions after the next frame show.
        group(0).setSelectedIndex(0, false);
        group(1).setSelectedIndex(0, true);
        group(2).setSelectedIndex(2, true);
        group(3).setSelectedIndex(0, true);
        press("OK");
        SkyViewTest.sky();
        assertEquals("no constellation lines", 0, SkyViewTest.pixels(0x7F7F7F));
        assertTrue("grid", SkyViewTest.pixels(0x7F7F00) > 0);
        assertTrue("deep-sky icons", SkyViewTest.pixels(0x808080) > 0);
        assertEquals(Font.SIZE_LARGE, picoSkyMIDlet.largeFont.getSize());
    }

    @Test
    public void fixedTimeThenCurrentTime() {
        menu(1);
        assertTrue(text(), text().startsWith("Form Текущее время: 17-Дек-2026\nЛокальное: 11:42:00 PM"));
        // Index 0 of the date/time group goes back to the device clock, so the screen shows
        // today's day and not the fixed 11:42:00 PM.
        choose(1, "Установить дату/время", 0, 0);
        menu(1);
        Calendar now = Calendar.getInstance();
        assertTrue(text(), text().contains(now.get(Calendar.DAY_OF_MONTH) + "-"));
        assertFalse(text(), text().contains("11:42:00 PM"));
        fixDate(2026, 12, 17, 23, 42);
    }

    @Test
    public void clockOf24Or12Hours() {
        choose(2, "Формат времени", 0, 0);
        menu(1);
        // UT is 8 hours ahead of zone -8, so 23:42 local time is 7:42 UT, or 7:42:00 AM on the
        // 12-hour clock.
        assertTrue(text(), text().contains("Локальное: 23:42:00\nUT: 7:42:00\n"));
        choose(2, "Формат времени", 0, 1);
        menu(1);
        assertTrue(text(), text().contains("Локальное: 11:42:00 PM\nUT: 7:42:00 AM\n"));
    }

    @Test
    public void milesOrKilometres() {
        // Index 1 selects kilometres and index 0 miles: the Earth's 147 million km from the Sun is
        // about 91 million miles, since 147 / 1.609 ≈ 91.4.
        choose(3, "Единицы", 0, 1);
        menu(2, 0);
        assertTrue(text(), text().contains("Расстояние в миллионах километров:\nЗемля: 147."));
        choose(3, "Единицы", 0, 0);
        menu(2, 0);
        assertTrue(text(), text().contains("Расстояние в миллионах миль:\nЗемля: 91."));
    }

    @Test
    public void recomputeIntervalFrom0To60() {
        menu(4, 4);
        screen("Время пересчета");
        // 61 is refused with the 0-to-60 message; 60, the top of the range, is accepted and stored
        // in minuteOffset.
        type(0, "61");
        press("OK");
        screen("Неправильно Минут");
        assertTrue(text(), text().contains("Введите значение от 0 до 60."));
        dismiss();
        type(0, "60");
        press("OK");
        screen("Параметры");
        assertEquals(60, picoSkyMIDlet.minuteOffset);
    }
}
