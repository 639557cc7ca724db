/*
 * Runs each launch in a JVM of its own whose user.home is a fresh temporary directory, so the
 * file-based record store persists across the launches of one test but is not shared between
 * tests. main is the child's entry point: it launches with file storage and calls the static
 * scenario method named on its command line. The scenario prints lines, and the parent test
 * searches them. The scenarios cover the first launch through the gate, the trial counter on later
 * launches, the forms shown once the trials are used up, and resuming after a pause.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What lasts from one launch to the next, each launch a JVM of its own sharing one record store. */
public class LaunchesTest extends MidletHarness {
    /** A launch in a JVM of its own: record store in files under user.home, then METHOD, then exit. */
    public static void main(String[] args) throws Exception {
        launch("--rms", "file");
        // args[0] must name a public static method of this class that takes no arguments;
        // otherwise getMethod throws and the child exits with a nonzero status.
        LaunchesTest.class.getMethod(args[0]).invoke(null);
        // The flush before exit makes sure the printed lines reach the parent's pipe.
        System.out.flush();
        System.exit(0);
    }

    /** Runs one such launch with home as the user's home, and returns what it printed. */
    static String launchApart(File home, String method) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child runs headless with the same class path, so it finds both the MIDlet and this
        // class; its standard error is discarded, so only the scenario's printed lines come back.
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), "LaunchesTest", method)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit status fails the test, with the child's output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    public static void firstLaunch() {
        toMainMenu();
        menu(4, 2);
        screen("Формат времени");
        // Index 0 of the clock-format group is the 24-hour choice, which secondLaunch reads back
        // to show that the setting was stored.
        group(0).setSelectedIndex(0, true);
        press("OK");
        home();
        press("Выход");
        System.out.println(exited() ? "exited" : "still running");
    }

    public static void trialForm() {
        System.out.println(text());
    }

    public static void trialsUsedUp() {
        System.out.println(text());
        press("OK");
        System.out.println(text() + " " + commands());
    }

    public static void secondLaunch() throws Exception {
        System.out.println(text());
        press("OK");
        menu(4, 2);
        screen("Формат времени");
        System.out.println("24-hour: " + (group(0).getSelectedIndex() == 0));
        menu(6);
        screen("Помощь");
        // A pause and restart through MicroEmulator's MIDlet access, done while help is showing,
        // must come back to the main menu rather than to help.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        screen("picoSky");
        System.out.println("resumed to the main menu");
    }

    @Test
    public void settingsLastAndResumeGoesToTheMainMenu() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        assertTrue(launchApart(home, "firstLaunch").contains("exited"));
        String second = launchApart(home, "secondLaunch");
        assertTrue(second, second.contains("Пробный старт 2 из 5."));
        assertTrue(second, second.contains("24-hour: true"));
        assertTrue(second, second.contains("resumed to the main menu"));
    }

    @Test
    public void afterFiveLaunchesOnlyRegistrationIsLeft() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        launchApart(home, "firstLaunch");
        for (int n = 2; n <= 5; n++)
            assertTrue(launchApart(home, "trialForm").contains("Пробный старт " + n + " из 5."));
        String sixth = launchApart(home, "trialsUsedUp");
        // On the sixth launch, OK on the used-up trial form leads only to the registration form,
        // with "Выход" and "OK".
        assertTrue(sixth, sixth.contains("Form picoSky Trial: 5 стартов было"));
        assertTrue(sixth, sixth.contains("Form Регистрация: Code[] Выход;OK;"));
    }
}
