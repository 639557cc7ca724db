import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts picoSkyMIDlet in MicroEmulator's headless host, in this JVM, and drives it as a user would. */
public abstract class MidletHarness {
    protected static picoSkyMIDlet midlet;

    /** Launches the MIDlet (record store in memory unless "--rms file" is given) and waits past the splash. */
    protected static picoSkyMIDlet launch(String... extra) {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[extra.length + 3];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--appclassloader";
        args[extra.length + 1] = "system";
        args[extra.length + 2] = "picoSkyMIDlet";
        Headless.main(args);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof picoSkyMIDlet && picoSkyMIDlet.display != null
            && picoSkyMIDlet.splash == null && picoSkyMIDlet.display.getCurrent() instanceof Form);
        midlet = (picoSkyMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; current screen: " + describe(current()));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** notifyDestroyed hands the phone back to MicroEmulator's launcher. */
    protected static boolean exited() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof picoSkyMIDlet);
    }

    protected static Displayable current() {
        return picoSkyMIDlet.display.getCurrent();
    }

    /** Waits until the screen in front has the given title, and returns it. */
    protected static Displayable screen(String title) {
        waitUntil(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Presses the command with this label on the screen in front, as its soft key would. */
    protected static void press(String label) {
        Displayable shown = current();
        for (Object command : (Vector<?>) hidden(shown, "getCommands"))
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) hidden(shown, "getCommandListener")).commandAction((Command) command, shown);
                // every command leads to another screen (or an alert over it) but the sky view's zoom
                if (!label.equals("Увел.") && !label.equals("Умен.")) waitUntil(() -> current() != shown || exited());
                return;
            }
        throw new AssertionError("no command " + label + " on " + describe(shown));
    }

    /** The labels of the commands of the screen in front. */
    protected static String commands() {
        StringBuilder labels = new StringBuilder();
        for (Object command : (Vector<?>) hidden(current(), "getCommands"))
            labels.append(((Command) command).getLabel()).append(';');
        return labels.toString();
    }

    /** Closes the alert in front, as its dismiss key would. */
    protected static void dismiss() {
        waitUntil(() -> current() instanceof Alert);
        press(Alert.DISMISS_COMMAND.getLabel());
    }

    // MIDP gives an application no way to read a screen's commands; MicroEmulator keeps them in
    // package-private members of Displayable.
    private static Object hidden(Displayable d, String method) {
        try {
            Method m = Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks entry i of the menu in front. */
    protected static void select(int i) {
        List shown = picoSkyMIDlet.menu;
        waitUntil(() -> current() == shown);
        shown.setSelectedIndex(i, true);
        midlet.commandAction(List.SELECT_COMMAND, shown);
        waitUntil(() -> current() != shown || exited());
    }

    /** Follows a path of menu entries from the main menu, e.g. menu(2, 0) is Солнечная система, Солнце. */
    protected static void menu(int... path) {
        home();
        for (int i : path) select(i);
    }

    /** Choice group i of the form in front. */
    protected static ChoiceGroup group(int i) {
        return (ChoiceGroup) ((Form) current()).get(i);
    }

    /** Types into text field i of the form in front. */
    protected static void type(int i, String value) {
        ((TextField) ((Form) current()).get(i)).setString(value);
    }

    /** Back from wherever the test left off to the main menu. */
    @After
    public void backToMenu() {
        home();
    }

    protected static void home() {
        for (int step = 0; !exited() && picoSkyMIDlet.running && !"picoSky".equals(current().getTitle()); step++) {
            assertTrue("stuck at " + text(), step < 10);
            if (current() instanceof Alert) dismiss();
            else if (commands().contains("Назад;")) press("Назад");
            else if (commands().contains("OK;")) press("OK");
            else return; // the EULA prompt of the first-run gate
        }
    }

    /** All text that a form or alert shows. */
    protected static String describe(Displayable d) {
        if (d == null) return "null";
        StringBuilder s = new StringBuilder(d.getClass().getSimpleName()).append(' ').append(d.getTitle()).append(": ");
        if (d instanceof Alert) s.append(((Alert) d).getString());
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item.getLabel() != null) s.append(item.getLabel());
                if (item instanceof StringItem) s.append(((StringItem) item).getText());
                if (item instanceof ImageItem) s.append("[image]");
                if (item instanceof TextField) s.append('[').append(((TextField) item).getString()).append(']');
            }
        }
        return s.toString();
    }

    /** The first-run gate: trial OK, EULA "Принимаю", the area-code form's OK, to the main menu. */
    protected static void toMainMenu() {
        screen("picoSky Trial");
        press("OK");
        screen("picoSky EULA");
        press("Принимаю");
        dismiss();
        screen("Установить код области");
        press("OK");
        screen("picoSky");
    }

    /** Settings, "Установить дату/время": a fixed local date and time (month 1..12). */
    protected static void fixDate(int year, int month, int day, int hour, int minute) {
        menu(4, 1);
        screen("Установить дату/время");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        group(0).setSelectedIndex(1, true);
        ((DateField) ((Form) current()).get(1)).setDate(calendar.getTime());
        press("OK");
        screen("Параметры");
        press("Назад");
        screen("picoSky");
    }

    /** The value of a line "label: D<c> M<c>" of the form in front, as degrees (or hours). */
    protected static double angle(String label) {
        Matcher m = Pattern.compile(label + ": (-?\\d+)\\D (\\d+)\\D").matcher(text());
        assertTrue(label + " in " + text(), m.find());
        double whole = Integer.parseInt(m.group(1));
        double minutes = Integer.parseInt(m.group(2)) / 60.0;
        return m.group(1).startsWith("-") ? whole - minutes : whole + minutes;
    }

    /** The value of a line "label: H:MM[:SS] AM|PM" of the form in front, in hours. */
    protected static double time(String label) {
        Matcher m = Pattern.compile(label + ": (\\d+):(\\d+)(?::(\\d+))? ([AP])M").matcher(text());
        assertTrue(label + " in " + text(), m.find());
        int hours = Integer.parseInt(m.group(1)) % 12 + ("P".equals(m.group(4)) ? 12 : 0);
        int seconds = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        return hours + Integer.parseInt(m.group(2)) / 60.0 + seconds / 3600.0;
    }

    protected static String text() {
        return describe(current());
    }
}
