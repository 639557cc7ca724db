import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** A page that can't be fetched ends in the read-error screen, whose only way on is "Выход". */
public class EulaReadErrorTest extends MidletHarness {
    @AfterClass
    public static void stopServer() {
        EulaTest.stopServer();
    }

    @Test
    public void missingPageShowsReadError() throws Exception {
        EulaTest.toFirstPage(1);
        press("Дальше");
        screen("Ошибка");
        assertTrue(text(), text().contains("Чтение EULA. "));
        dismiss();
        screen("picoSky");
        assertEquals("Выход;", commands());
        select(0);
        assertTrue(exited());
    }
}
