import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sky view at a fixed date (17-Dec-2026 23:42 local time at the place of area code 425). */
public class SkyViewTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        launch();
        toMainMenu();
        fixDate(2026, 12, 17, 23, 42);
    }

    /** Waits for the frame in progress to be drawn and painted. */
    static void frame() {
        waitUntil(() -> SkyRenderer.isReady() && SkyCanvas.painted);
    }

    static void sky() {
        menu(0);
        frame();
    }

    /** How many pixels of the back buffer have this colour. */
    static int pixels(int rgb) {
        Image buffer = SkyRenderer.getBackBuffer();
        int[] all = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(all, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        int count = 0;
        for (int p : all) if ((p & 0xFFFFFF) == rgb) count++;
        return count;
    }

    /** Presses a key in the sky view and waits until the screen shows its effect. */
    static void key(int code) {
        SkyCanvas.painted = false;
        picoSkyMIDlet.sky.keyPressed(code);
        frame();
    }

    static short[] starNamesOnScreen() {
        return StarNames.starNamePixelX.clone();
    }

    static final int CAPELLA = 35, POLARIS = 74; // their places in StarNames' list

    @Test
    public void skyViewDrawsAndAnswersKeysAndCommands() {
        sky();
        assertTrue("constellation lines", pixels(0x7F7F7F) > 100);
        assertTrue("horizon", pixels(0xFFFF00) > 50);
        assertTrue(SkyRenderer.planetsDrawn >= 1 && StarNames.visibleStarNames > 0 && ConstellationNames.visibleConstellations > 0);
        // 0: from planet labels to star names; * picks the first; "Инфо" shows it
        key(Canvas.KEY_NUM0);
        key(Canvas.KEY_STAR);
        press("Инфо");
        screen("Звезда");
        assertTrue(text(), text().matches("(?s)Form Звезда: \"[^\"]+\"\n.*"));
        press("Назад");
        waitUntil(() -> current() == picoSkyMIDlet.sky);
        frame();
        int names = ConstellationNames.visibleConstellations;
        press("Увел.");
        frame();
        assertTrue(ConstellationNames.visibleConstellations < names);
        press("Умен.");
        frame();
        assertEquals(names, ConstellationNames.visibleConstellations);
        // quick views: 8 and 2 look to opposite sides, Polaris on one of them
        key(Canvas.KEY_NUM8);
        assertEquals(0x7FF, StarNames.starNamePixelX[POLARIS]);
        key(Canvas.KEY_NUM2);
        assertNotEquals(0x7FF, StarNames.starNamePixelX[POLARIS]);
        short[] before = starNamesOnScreen();
        key(picoSkyMIDlet.sky.getKeyCode(Canvas.LEFT));
        assertFalse(java.util.Arrays.equals(before, starNamesOnScreen()));
        press("Назад");
        screen("picoSky");
    }

    @Test
    public void fiveLooksUpAndZeroCyclesBackToPlanets() {
        sky();
        key(Canvas.KEY_NUM5);
        // Capella stands at the zenith
        assertEquals(SkyRenderer.screenWidth / 2, StarNames.starNamePixelX[CAPELLA], 10);
        assertEquals(SkyRenderer.screenHeight / 2, StarNames.starNamePixelY[CAPELLA], 10);
        for (int i = 0; i < 3; i++) key(Canvas.KEY_NUM0); // planets, stars, constellations, planets
        // the one planet overhead is Uranus, 59° up
        assertEquals(1, SkyRenderer.planetsDrawn);
        key(Canvas.KEY_STAR);
        press("Инфо");
        screen("Уран");
        assertEquals(text(), 59, angle("Alt"), 1);
    }

    @Test
    public void viewTurnsTheSkyToTheBody() {
        menu(2, 5);
        screen("Юпитер");
        press("Вид");
        waitUntil(() -> current() == picoSkyMIDlet.sky);
        frame();
        assertTrue(picoSkyMIDlet.viewing);
        assertEquals("Jupiter in the middle", SkyRenderer.screenWidth / 2, SkyRenderer.planetScreenX[5], 20);
    }
}
