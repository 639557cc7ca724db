import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet for picoSky
 * --------------------------------------------------------------------------------------------------------------------------
 * This MIDlet is the main controller for a portable planetarium application. It
 * handles user interface issues such as menus and dialog boxes, stores the persistent
 * settings and handles application suspension & activation.
 * --------------------------------------------------------------------------------------------------------------------------
 */

public class picoSkyMIDlet extends MIDlet implements CommandListener, Runnable
{
    // Private static vars:
    private static boolean initialized = false; // set once the application has been started
    // app is running (false while paused or stopped).
    protected static boolean running = false;
    public static SkyCanvas sky = null; // depicts the local sky

    public static Display display; // display object of this MIDlet
    private static short dialogMode = 0; // identifies the dialog whose 'OK' command is pending
    public static List menu; // dialog box with list of choices
    public static short menuId; // identifies menu that is currently displayed
    /**
     * Values 1..4 are menu ids for showMenu; MODE_BACK (255) returns to the sky view.
     */
    public static short nextAction; // identifies what to do after a dialog box is dismissed
    public static Form form; // used for entering text and numbers
    public static Form areaForm; // form used just for area code
    public static char[] charBuffer; // shared character buffer
    public static SkyPosition skyPosition; // used to perform astronomical computations
    private static long startTime; // used to introduce a delay on the splash screen
    // Public static objects/variables:
    public static volatile Thread worker = null; // worker thread that finishes start-up
    public static StringBuffer text;
    public static SplashCanvas splash = null;
    public static boolean splashStarted = false;
    // Private data:
    private static String eulaBody = null; // contains the EULA text
    private static CommandListener listener = null; // identifies listener to handle command events
    /**
     * "Читать" resets this to 1 and "Дальше" increments it; page 10 is the last.
     */
    protected static short eulaPage; // number of the EULA page being shown
    // Constants for the dialog modes:
    private static final short MODE_NONE = -1;
    private static final short MODE_SUN = 0;
    private static final short MODE_MOON = 1;
    private static final short MODE_MERCURY = 2;
    private static final short MODE_VENUS = 3;
    private static final short MODE_MARS = 4;
    private static final short MODE_BACK = 255;
    // Constants for object subtypes:
    private static final short KIND_STAR = 0;
    private static final short KIND_PLANET = 1;
    private static final short KIND_DEEP_SKY = 2;
    private static final short KIND_CONSTELLATION = 3;
    private static final short KIND_OTHER = 4;
    private static final short KIND_AREA = 5;
    private static final short KIND_NONE = 6;
    // Horizon orientation of last object selected (used for 'view' command):
    protected static long lastElevation;
    /**
     * lastElevation and lastAzimuth hold the position of the last object shown above the horizon.
     * "Вид" passes them to sky.setView.
     */
    protected static long lastAzimuth;
    protected static boolean viewing = false; // set true when in absolute view mode

    // Shared persistent data:
    protected static StringBuffer titleText;
    protected static Font largeFont; // derived from font size setting
    protected static Font smallFont; // small font (always the same size)
    protected static boolean starsLoaded = false;
    protected static boolean starNamesLoaded = false;
    protected static boolean constellationLinesLoaded = false;
    protected static boolean constellationNamesLoaded = false;
    protected static boolean deepSkyLoaded = false;
    // Local persistent settings:
    // USER INTERFACE SETTINGS:
    private static boolean use24Hour; // 24 vs. 12 hour clock
    /**
     * Kept in 0..999; loadSettings resets out-of-range values to 425.
     */
    private static short areaCodeSetting;
    protected static boolean showDeepSky;
    protected static boolean showConstellations;
    protected static short minuteOffset; // recompute interval in minutes
    protected static short fontSize; // primary font height
    protected static boolean useMiles; // set when distances are shown in miles
    protected static boolean acceptedEula;
    /**
     * Stays true until an area code lookup succeeds in dialog mode 7.
     */
    protected static boolean registrationNeeded;
    protected static boolean showGrid;
    // BACKEND SETTINGS:
	protected static short trialCount;
    /**
     * Zero means no valid code has been entered. In this class it is set only by loadSettings and
     * checkRegistrationCode.
     */
    protected static int serialNumber;
	// Constants for registration numbers & serial number decoding:
	private static final long seedA = -6148914685509981526L;
	private static final long seedB = -6148539391267657046L;
	private static final short ITEM_COUNT = 17;
	private static final String ALPHABET = "A9M7G4T5J3P82D6W";
    // Static waypoint data:
    public static short areaCode;
    public static short hourOffset;
    public static long areaLatitude;
    public static long areaLongitude;
    public static byte limbData[]; // table of moon terminator offsets

    // Basic Methods:
    public picoSkyMIDlet()
    {
        // Record the application startup time (for use in showing the splash screen):
        startTime = System.currentTimeMillis();
    } // constructor method

    // Basic handlers for handling state change events:
    protected void startApp() throws MIDletStateChangeException
    {
        // Set the application state to running:
        running = true;

        // Check to see if this application has been run before:
        if (initialized == false)
        {
            // The static flag makes the set-up run once per process. A later startApp, after
            // pauseApp, only returns to the main menu.
            initialized = true;

            // Set up main objects and data structures:
            skyPosition = new SkyPosition(this); // create main skyPosition object
            text = new StringBuffer(256); // create buffer for string work
            charBuffer = new char[256]; // allocate global char buffer

            // Get display object:
            display = Display.getDisplay(this);

            // Set listener:
            listener = this;

            // Get all the persistent settings:
            loadSettings();

			// Update the trial counter, unless a valid serial number has been entered:
			if (serialNumber == 0)
			{
				// Launches are counted up to 6, and a count above 5 makes the trial form offer
				// only registration. Worked: the first launch goes 0 to 1, the sixth 5 to 6. Each
				// count is saved at once.
				if (trialCount <= 5)
				{
					trialCount++;
					saveSettings();
				}
			}

            // Create menu:
			// Prepare the trial dialog box if no serial number has been entered:
            showMenu((short) 1, false);
			// The trial form is only built here; run() shows it after the splash.
			if (serialNumber == 0)
				showTrialForm();

            // Create splash screen:
            splash = new SplashCanvas(this, display, 24);

            // Show the splash screen:
            display.setCurrent(splash);
        }
        else
        {
            // Rebuilding the main menu also updates whether "Регистрация" is listed.
            showMenu((short) 1, true); // jump to main menu on subsequent launches
            nextAction = 1;
        }
    } // startApp() handler

    /**
     * With running cleared, showScreen and showAlertScreen ignore screen changes while paused.
     */
    protected void pauseApp()
    {
        // Update application state flag:
        running = false;

        // Make sure repaint thread is stopped (if one exists):
        if (sky != null)
            sky.stopRepaintThread();
    } // pauseApp() handler

    /**
     * The Exit and "Отказ" commands call this before notifyDestroyed, so settings are saved on
     * those paths too.
     */
    protected void destroyApp(boolean unconditional)
    {
        // Update application state:
        running = false;

        // Update persistent settings:
        saveSettings();

        // Make sure repaint thread is stopped (if one exists):
        if (sky != null)
            sky.stopRepaintThread();
    } // destroyApp() handler

    // Saves persistent settings to the default record store
    private static void saveSettings()
    {
        // Buffer to store persistent data:
        byte[] data;

        // Attempt to store record information into a stream:
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The field order and types must match loadSettings read for read. A record that ends
        // early makes loadSettings throw and fall back to all defaults.
        DataOutputStream output = new DataOutputStream(buffer);
        RecordStore store = null;

        try
        {
            // Store all settings in the data stream:
            output.writeBoolean(use24Hour);
            output.writeBoolean(skyPosition.dstEnabled);
            output.writeLong(skyPosition.observerLongitude);
            output.writeLong(skyPosition.observerLatitude);
            output.writeShort(skyPosition.timeZoneOffset);
            output.writeShort(areaCodeSetting);
            output.writeShort(minuteOffset);
            output.writeShort(fontSize);
            output.writeBoolean(showDeepSky);
            output.writeBoolean(showConstellations);
            output.writeBoolean(useMiles);
            output.writeBoolean(acceptedEula);
            output.writeBoolean(registrationNeeded);
            output.writeBoolean(showGrid);
            output.writeShort(skyPosition.dstRule);
			output.writeShort(trialCount);
            output.writeInt(serialNumber);
            output.writeShort(skyPosition.userOffset);

            output.close();

            // Store the data in the record store:
            data = buffer.toByteArray(); // retrieve data from buffer

            // Get a/create handle to record store:
            store = RecordStore.openRecordStore("По умолчанию", true);

            // Write data to the store:
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Only one record is kept. The first enumerated record is overwritten, or a new one is
            // added when the store is empty.
            if (enumeration.numRecords() == 0)
                // Add data as a new record:
                store.addRecord(data, 0, data.length);
            else
                // Replace data for first record:
                store.setRecord(enumeration.nextRecordId(), data, 0, data.length);

            // Close the record store:
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // A write that fails leaves the store open:
            try { store.closeRecordStore(); } catch (Exception e2) {}
            // A write failure stops the application through showIoError, which clears running.
            showIoError(false, "USDB", e);
        }

        // Clean up and make sure local vars are released:
        buffer = null;
        output = null;
        data = null;
        System.gc();
    } // saveSettings() method

    // Gets all persistent settings from the default record store.
    private static void loadSettings()
    {
        byte data[]; // buffer for persistent data
        RecordStore store = null;

        // Attempt to load record data and initialize persistent settings:
        try
        {
            // Open the record store:
            store = RecordStore.openRecordStore("По умолчанию", true);

            // Read record data:
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // An empty store is turned into an exception so the catch below installs the defaults
            // and writes them.
            if (enumeration.numRecords() == 0)
            {
                store.closeRecordStore();
                throw new Exception();
            }

            // Fill up the buffer and process data:
            data = store.getRecord(enumeration.nextRecordId());
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            use24Hour = input.readBoolean();
            skyPosition.dstEnabled = input.readBoolean();
            skyPosition.observerLongitude = input.readLong();
            skyPosition.observerLatitude = input.readLong();
            skyPosition.timeZoneOffset = input.readShort();
            areaCodeSetting = input.readShort();
            // Clamped to 0..999 because the area code field accepts only 3 digits.
            if ((areaCodeSetting > 999) || (areaCodeSetting < 0))
                areaCodeSetting = 425;
            minuteOffset = input.readShort();
            // fontSize indexes the 3-entry font group in showDrawingForm, so it must stay 0..2.
            // run() maps anything above 1 to the large font.
            fontSize = input.readShort();
            showDeepSky = input.readBoolean();
            showConstellations = input.readBoolean();
            useMiles = input.readBoolean();
            acceptedEula = input.readBoolean();
            registrationNeeded = input.readBoolean();
            showGrid = input.readBoolean();
			skyPosition.dstRule = input.readShort();
			// dstRule indexes the 3-entry "Летнее время" group, so it must stay 0..2.
			if ((skyPosition.dstRule > 2) || (skyPosition.dstRule < 0))
				skyPosition.dstRule = 1; // fall back to North American rules
			trialCount = input.readShort();
            serialNumber = input.readInt();
            skyPosition.userOffset = input.readShort();
            skyPosition.updateFromClock();
            input.close();

            // Close the record store:
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // A read that fails part-way leaves the store open:
            try { store.closeRecordStore(); } catch (Exception e2) {}
            // Set default settings:
            use24Hour = false;
            skyPosition.dstEnabled = true; // assume Daylight Saving Time until we know better
            skyPosition.timeZoneOffset = -8;
            skyPosition.userOffset = 0;
            skyPosition.observerLatitude = 204368860501L;
            skyPosition.observerLongitude = -524630255205L;
            areaCodeSetting = 425;
            minuteOffset = 15;
            fontSize = 0;
            showDeepSky = false;
            showConstellations = true;
            useMiles = true; // default to miles
            acceptedEula = false;
            // With registrationNeeded true, accepting the EULA leads to the area code form.
            registrationNeeded = true;
            showGrid = false;
            skyPosition.dstRule = 1; // North American DST rules
            // trialCount counts launches made without a serial number; startApp raises it to at
            // most 6.
            trialCount = 0;
            serialNumber = 0; // request registration number on first launch

            // Write settings data to be stored:
            saveSettings();
        }

        // Compute the local time & date from the clock & persistent data:
        skyPosition.updateFromClock();

        // Free up memory:
        data = null;
        System.gc();
    } // loadSettings() method

    // Run a worker thread in the background to load essential data then activate main form:
    public void splashGood()
    {
        // This guards against starting a second worker if the splash reports ready more than once.
        if (!splashStarted)
        {
            splashStarted = true;
            worker = new Thread(this);
            worker.start();
        } // if
    } // splashGood()

    // Run worker thread:
    public void run()
    {
        DataInputStream input; // used for reading data from file

        // Create worker objects:
        System.gc();
        // The heavy set-up runs on this worker thread while the splash is displayed.
        sky = new SkyCanvas(this, Display.getDisplay(this));
        sky.reload(false, false);
        titleText = new StringBuffer(64); // allocate buffer for title text:
        skyPosition.updateFromClock(); // get date & time from the system clock

        // Initialize fonts:
        int fontHeight;
        // fontSize 0 is small, 1 is medium, and anything else is large. Dialog mode 4 repeats the
        // same mapping.
        switch (fontSize)
        {
        case 0:  fontHeight = Font.SIZE_SMALL;  break;
        case 1:  fontHeight = Font.SIZE_MEDIUM; break;
        default: fontHeight = Font.SIZE_LARGE;  break;
        } // switch
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontHeight);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Set flag regarding next menu item to open:
        nextAction = 1;

        // Load limb data:
        try
        {
            // Load table of moon terminator offsets:
            input = new DataInputStream(this.getClass().getResourceAsStream("limbdb.bin"));
            // 324 bytes are 18 rows of 18 terminator offsets, indexed in showObjectInfo as row·18
            // + i.
            limbData = new byte[324];
            input.readFully(limbData, 0, 324);
            input.close();
            input = null;
        } // try
        catch (Exception e)
        {
            // showIoError clears running, so the showScreen calls below do nothing and the error
            // screen stays.
            showIoError(true, "LDB", e); // show read error message & exit
        } // catch

        // Time spent so far since start-up:
        long elapsedTime = System.currentTimeMillis() - startTime;

        // Hide splash screen:
        splash.finish();
        splash = null;

        // Keep the splash screen visible for at least two seconds:
        if (elapsedTime < 2000)
        {
            // Nothing in this class notifies this object, so the wait acts as a timed sleep for
            // the rest of the two seconds. Worked: after 700 ms it waits 1300 ms.
            synchronized(this)
            {
                try { this.wait(2000 - elapsedTime); }
                catch (InterruptedException e) {}
            } // synchronize
        } // if

		// Show trial form if no serial number has been entered:
		if (serialNumber == 0)
			showScreen(form);

		// Show the pending form until the EULA has been accepted:
		if (acceptedEula == false)
			showScreen(form);
		else
		{
			// Show either the trial screen or the main menu, depending on whether or not
			// a serial number was ever successfully entered:
			if (serialNumber == 0)
				showScreen(form);
			else
				display.setCurrent(menu);
		} // else

        // Set the worker thread to null to free the object:
        worker = null;
    } // run() method

    // Utility methods:
    // Initializes the area code data (placing it in to objects's global vars)
    // Returns true if successfully located.
    public boolean ACExtract(short code)
    {

        // The file holds a short record count, then 5 bytes per record. Each record is one 40-bit
        // big-endian value in mixed radix, least significant digit first: 180, 30, 360, 15, 24,
        // with the area code as the rest. One area code step is 180·30·360·15·24 = 699,840,000, so
        // 40 bits (about 1.1·10^12) hold codes up to 1571.
        DataInputStream input; // stream for reading data from file
        long temp;
        boolean found = false;

        // Load data from the file:
        try
        {
            input = new DataInputStream(this.getClass().getResourceAsStream("areadb.bin"));

            // Read all records into a buffer:
            short numRecords = input.readShort();
            // A negative count makes the allocation throw, and a short file makes readFully throw.
            // Both end in showIoError, which stops the application.
            byte[] data = new byte[5 * numRecords];
            input.readFully(data, 0, 5 * numRecords);

            // Search for the required area code:
            int pointer = 0;
            // The loop stops at the first record whose area code matches. When none does, found
            // stays false and the static fields keep the values of the last record decoded.
            for (int i = 0; i < numRecords; i++)
            {
                // Unpack multiplexed data:
                temp = (long) data[pointer++] & 0xff;
                temp = (temp << 8) | ((long) data[pointer++] & 0xff);
                temp = (temp << 8) | ((long) data[pointer++] & 0xff);
                temp = (temp << 8) | ((long) data[pointer++] & 0xff);
                temp = (temp << 8) | ((long) data[pointer++] & 0xff);
                // Whole degrees 0..179 minus 90 (386547056640 is 90·2^32, so the integer part sits
                // in the high word) give -90..+89.
                areaLatitude = FixedMath.longToHighWord(temp%180) - 386547056640L;
                temp /= 180;
                // The 1/30-degree fraction is added away from zero, so it grows the magnitude of
                // the whole degrees; with 0 whole degrees it is always added. Worked: whole -12
                // with fraction digit 15 gives -12.5.
                if (areaLatitude < 0)
                    areaLatitude -= (FixedMath.longToHighWord(temp%30))/30;
                else
                    areaLatitude += (FixedMath.longToHighWord(temp%30))/30;
                temp /= 30;
                // 773094113280 is 180·2^32, so this field spans -180..+179 whole degrees. Its
                // 1/15-degree fraction is applied the same way.
                areaLongitude = FixedMath.longToHighWord(temp%360) - 773094113280L;
                temp /= 360;
                if (areaLongitude < 0)
                    areaLongitude -= (FixedMath.longToHighWord(temp%15))/15;
                else
                    areaLongitude += (FixedMath.longToHighWord(temp%15))/15;
                temp /= 15;
                // The hour offset is -12..+11 from the 0..23 digit. Whatever remains after all the
                // divisions is the area code.
                hourOffset = (short) ((temp%24) - 12);
                areaCode = (short) (temp/24);

                // Stop at the requested area code:
                if (areaCode == code)
                {
                    found = true;
                    break;
                }
            } // for

            // Free up memory:
            input.close();
            input = null;
            data = null;
            System.gc();
        } // try
        catch (Exception e)
        {
			showIoError(true, "ACDB", e);
        } // catch

        return found;
    } // ACExtract() method

    // Displays the EULA prompt as a form:
    private static void showEulaForm()
    {
        form = null;
        System.gc();
        form = new Form("picoSky EULA");
        form.append("Принимаешь лицензию http://www.examplesoft.example/picoSky/EULA.html?");
        form.addCommand(new Command("Читать", Command.ITEM, 0));
        form.addCommand(new Command("Принимаю", Command.OK, 0));
        form.setCommandListener(listener);
    } // showEulaForm() method


    // Display the 'trial' form:
    private static void showTrialForm()
    {
        form = null;
        System.gc();
        form = new Form("picoSky Trial");
		// A trialCount above 5 selects mode 13, whose OK leads to the EULA or to the registration
		// form with Exit. Otherwise mode 12 leads to the EULA or the main menu.
		if (trialCount > 5)
		{
			form.append("5 стартов было");
			dialogMode = 13;
		} // if
		else
		{
			text.setLength(0);
			text.append("Пробный старт ");
			text.append(trialCount);
			text.append(" из 5.");
			dialogMode = 12;
		} // else
		text.append(". Попробовать еще?");
		form.append(text.toString());
		// The label is "OK" with type BACK. commandAction dispatches on the label text, not on the
		// command type.
		form.addCommand(new Command("OK", Command.BACK, 0));
		form.setCommandListener(listener);

    } // showTrialForm() method

    // Loads EULA data from Internet:
    private static void loadEulaText()
    {
        StreamConnection connection = null;
        DataInputStream input = null;

        form = null;
        System.gc();
        form = new Form("picoSky EULA");

        // Build the address of the requested EULA page:
        text.setLength(0);
        // One page is fetched per request, numbered by eulaPage. Pages below 10 offer "Дальше",
        // and page 10 offers "Принимаю".
        text.append("http://www.examplesoft.example/picoSky/EULA");
        text.append(eulaPage);
        text.append(".bin");

        // Any connection or read failure stops the application through showIoError.
        try
        {
            // Download the data as a binary UTF:
            connection = (StreamConnection) Connector.open(text.toString());
            input = connection.openDataInputStream();
            // readUTF expects a 2-byte length followed by modified UTF-8, so a page is limited to
            // 65535 encoded bytes.
            eulaBody = input.readUTF();
            input.close();
            connection.close();
            System.gc();
            form.append(eulaBody);

            // Add commands:
            if (eulaPage < 10)
                form.addCommand(new Command("Дальше", Command.OK, 0));
            else
                form.addCommand(new Command("Принимаю", Command.OK, 0));
            form.addCommand(new Command("Отказ", Command.ITEM, 0));
            form.setCommandListener(listener);
        } // try
        catch (Exception e)
        {
            // If the EULA can't be downloaded, exit the program!
            showIoError(true, "EULA", e);
        } // catch

        // Clean up:
        input = null;
        connection = null;
    } // loadEulaText() method


    // Leaves the sky view and returns to the main menu:
    protected static void returnToMenu()
    {
        // The repaint thread is stopped before the sky canvas is left.
        sky.stopRepaintThread();
        showMenu((short) 1, true);
        nextAction = 1;
    } // returnToMenu() method()


    // Registration code methods:
    // Helper method that extracts every bitSkip-th bit of the input, starting at startBit.
    private static long extractBits(long input, int startBit, int bitSkip, int bitCount)
    {
        // Define local vars:
        long output = 0; // output accumulates the data
        // Bit i of the result is bit (startBit + i·bitSkip) of input, and positions wrap once past
        // 63. Worked: startBit 17, bitSkip 2, bitCount 32 reads bits 17, 19 .. 63 (24 bits) and
        // then 1, 3 .. 15 (8 bits).
        long dataBit;

        // Loop through all the bits of interest:
        for (int i = 0; i < bitCount; i++)
        {
            // Keep the start bit value within range:
            if (startBit >= 64)
                startBit -= 64;

            // Get the bit value:
            if (startBit > 0)
                if (i > 0)
                {
                    // The &0x1 mask drops the sign copies that >> shifts in, so bit 63 of a
                    // negative input still reads as a single 1.
                    dataBit = (input >> startBit)&0x1;
                    output |= (dataBit << i);
                } // if
                else
                    output |= ((input >> startBit)&0x1);
            else
                if (i > 0)
                    output |= ((input&0x1) << i);
                else
                    output |= (input&0x1);

            // Proceed to next bit:
            startBit += bitSkip;
        } // for

        // Return the masked value:
        return output;
    } // extractBits() helper method


    /**
     * Checks a 16-character code against ALPHABET. Only when both embedded checks pass does it
     * store the decoded serial number and save settings. It returns false for a wrong length, for
     * any character outside ALPHABET, or for a failed check. The caller upper-cases the entry, and
     * trim() drops surrounding spaces.
     */
    private static boolean checkRegistrationCode(String regCode)
    {
        long scratchSetA = 0, scratchSetB; // key stream and checksum scratch
        long temp, decoded, number, sum, crc;
        int item2;
        int tempSeed, temp2, temp3, temp4;

        // Verify the code is of the correct length:
        regCode = regCode.trim();
        if (regCode.length() != 16)
            return false;

        // Get 64-bit integer and decode it:
        temp = 0;
        // Each character's index in ALPHABET (0..15) supplies 4 bits, most significant first, so
        // 16 characters fill exactly 64 bits.
        for (int i = 0; i < 16; i++)
        {
            temp <<= 4;
            item2 = ALPHABET.indexOf(regCode.charAt(i));
            if (item2 == -1)
                return false;
            else
                temp |= item2;
        }

        // Unscramble temp:
        decoded = temp ^ 0xc5be1cd69b26356aL;

        // Regen key stream:
        tempSeed = (int) extractBits(decoded, 18, 2, 8);
		// Four rounds of the int congruential step each contribute bits 13..20 of the seed as one
		// byte, building a 32-bit mask. The seed comes from the 8 bits at 18, 20 .. 32. Java
		// defines int overflow as wrapping, so the sequence is reproducible.
		for (int i = 0; i < 4; i++)
        {
            tempSeed = (tempSeed * 69069) + 7;
			scratchSetA = (scratchSetA << 8) | ((tempSeed >> 13)&0xff);
        } // for

        // Decompose the code into its serial number:
        number = extractBits(decoded, 17, 2, 32) ^ scratchSetA;

        // Compute byte-sum check value:
        scratchSetB = decoded&0xaaaaaaabfffeaaaaL;
        // The low byte of the sum of the eight bytes of the masked value must equal the 8 bits
        // found at positions 34, 36 .. 48.
        sum = 0;
        for (int i = 0; i < 8; i++)
        {
            sum += (scratchSetB&0xff);
            scratchSetB >>= 8;
        }
        if ((sum&0xff) - extractBits(decoded, 34, 2, 8) != 0)
            return false;

        // Compute CRC check value:
        crc = 65535L;
        // This is a byte-wise 16-bit CRC update starting at 0xFFFF and taking the lowest byte
        // first. Only the low 16 bits of crc are used, and they are compared with the 16 bits at
        // 50, 52 .. 62 and then, after wrapping, 0, 2 .. 16.
        scratchSetB = decoded&0xaaabfffffffeaaaaL;
        for (int i = 0; i < 8; i++)
        {
            temp2 = (int) (crc ^ (scratchSetB&0xff));
            crc = (crc&0xffff)>>8;
            temp3 = (temp2^(temp2 << 4)) << 8;
            crc ^= temp3;
            temp4 = (temp3&0xffff)>>5;
            crc ^= temp4 ^ ((temp4&0xffff)>>7);

            scratchSetB >>= 8;
        }

		// Compare result to the embedded check value:
		if ((crc&0xffff) - extractBits(decoded, 50, 2, 16) != 0)
			return false;

        // Record reg. number:
        serialNumber = (int) number;
		// It is persisted at once. The main menu rebuilt afterwards drops "Регистрация" because
		// serialNumber is no longer zero.
		saveSettings();

        return true;
    }


    // Displays the form used for entering the registration code:
    private static void showRegistrationForm(boolean exitMode)
    {
        form = null;
        System.gc();
        form = new Form("Регистрация");

        // Add registration code field:
        TextField field = new TextField("Code", null, 20, TextField.ANY);
        form.append(field);

        // Display command buttons:
        if (exitMode)
            form.addCommand(new Command("Выход", Command.EXIT, 0));
        else
            form.addCommand(new Command("Назад", Command.BACK, 0));
        form.addCommand(new Command("OK", Command.BACK, 0));
        dialogMode = 11;
        form.setCommandListener(listener);
        nextAction = 1;
    } // showRegistrationForm() method


    // Menu & dialog box build functions
    private static void showAngleForm(String title, long angle, boolean northSouth, int mode)
    {
        form = null;
        System.gc();
        form = new Form(title);

        // Decompose angular representation & add as text fields to form:
        int sign = 0;
        // The sign is split off and shown through the radio group, so the fields hold only the
        // magnitude.
        if (angle < 0)
        {
            sign = 1;
            angle = -angle;
        }
        angle += 596523L; // half a second, so the seconds are rounded
        // Worked: 12.51 gives 12 degrees; 0.51·60 = 30.6 gives 30 minutes, and 0.6·60 = 36 seconds
        // (with the half second added above for rounding).
        int deg = FixedMath.intPart(angle);
        long temp = FixedMath.fracPart(angle)*60;
        int min = FixedMath.intPart(temp);
        int sec = FixedMath.intPart(FixedMath.fracPart(temp)*60);
        TextField field;
        field = new TextField("Градусов", Integer.toString(deg), 3, TextField.NUMERIC);
        form.append(field);
        field = new TextField("Минут", Integer.toString(min), 2, TextField.NUMERIC);
        form.append(field);
        field = new TextField("Секунд", Integer.toString(sec), 2, TextField.NUMERIC);
        form.append(field);

        // Add command buttons & radio button group (for specifying sign of angle):
        String choices[];
        if (northSouth)
            choices = new String[] { "Север", "Юг" };
        else
            choices = new String[] { "Восток", "Запад" };
        ChoiceGroup group = new ChoiceGroup("Выбери один", ChoiceGroup.EXCLUSIVE, choices, null);
        if (sign == 1)
            group.setSelectedIndex(1, true);
        else
            group.setSelectedIndex(0, true);
        form.append(group);
        form.addCommand(new Command("OK", Command.BACK, 0));
        // In the OK handler, mode 1 means longitude with degrees 0..179, and mode 2 means latitude
        // with degrees 0..89.
        dialogMode = (short) mode;
        form.setCommandListener(listener);

        // Set the action to perform upon completion:
        nextAction = 4;
    } // showAngleForm() method


    private static void showDrawingForm()
    {
        form = null;
        System.gc();
        form = new Form("Отрисовка");

        // Show "constellations?" check box:
        String choices[] = new String[] { "Показать" };
        ChoiceGroup group = new ChoiceGroup("Созвездия", ChoiceGroup.MULTIPLE, choices, null);
        form.append(group);
        // The form items go in the order constellations, deep sky, font size, grid. Dialog mode 4
        // reads them back by these indexes.
        if (showConstellations)
            group.setSelectedFlags(new boolean[] { true });
        else
            group.setSelectedFlags(new boolean[] { false });

        // Show "deep sky?" check box:
        group = new ChoiceGroup("Дипскай", ChoiceGroup.MULTIPLE, choices, null);
        form.append(group);
        if (showDeepSky)
            group.setSelectedFlags(new boolean[] { true });
        else
            group.setSelectedFlags(new boolean[] { false });

        // Add the font size radio button item:
        group = new ChoiceGroup("Размер шрифта", ChoiceGroup.EXCLUSIVE,
            new String[] { "Маленький", "Средний", "Большой" }, null);
        form.append(group);
        group.setSelectedIndex(fontSize, true);

        // Show "show grid?" check box:
        group = new ChoiceGroup("Сетка", ChoiceGroup.MULTIPLE, choices, null);
        form.append(group);
        if (showGrid)
            group.setSelectedFlags(new boolean[] { true });
        else
            group.setSelectedFlags(new boolean[] { false });

        // Display command buttons:
        form.addCommand(new Command("OK", Command.BACK, 0));
        dialogMode = 4;
        form.setCommandListener(listener);
        nextAction = 3;
    } // showDrawingForm() method


    private static void showTimeZoneForm()
    {
        form = null;
        System.gc();
        form = new Form("Часовой пояс");

        // Insert TZ (hours) & Daylight Saving Time fields:
        form.append(new TextField("Сдвиг времени",
            Integer.toString(skyPosition.timeZoneOffset), 3, TextField.NUMERIC));
        // The item order is offset field, correction group, DST rule, date offset; dialog mode 3
        // reads them as indexes 0..3.
        ChoiceGroup group = new ChoiceGroup("Коррекция локального времени", ChoiceGroup.EXCLUSIVE,
            new String[] { "Да", "Нет" }, null);
        form.append(group);
        if (skyPosition.dstEnabled)
            group.setSelectedIndex(0, true);
        else
            group.setSelectedIndex(1, true);

		// Insert DST rule selection field:
		group = new ChoiceGroup("Летнее время", ChoiceGroup.EXCLUSIVE,
            new String[] { "Нет", "Северная америка", "Евросоюз" }, null);
        form.append(group);
        group.setSelectedIndex(skyPosition.dstRule, true);

        // Insert date offset field:
        form.append(new TextField("Сдвиг даты",
            Integer.toString(skyPosition.userOffset), 4, TextField.NUMERIC));

        // Display command buttons:
        form.addCommand(new Command("OK", Command.BACK, 0));
        dialogMode = 3;
        form.setCommandListener(listener);
        nextAction = 4;
    } // showTimeZoneForm() method


    // Adds one line into 'form' that shows the specified time value after the specified title:
    private static void appendTimeLine(String title, boolean includeSec, long timeLo)
    {
        int hours, min, sec;

        // Add 0.5 seconds to value so the seconds are rounded:
        timeLo += 596523L;

        // Convert argument to hour, minute, seconds:
        hours = FixedMath.intPart(timeLo);
        // Worked: 13.5 hours gives 13, 30 and 0. In 12-hour mode this shows as "1:30:00 PM".
        min = FixedMath.intPart(FixedMath.fracPart(timeLo)*60);
        sec = FixedMath.intPart(FixedMath.fracPart(timeLo)*3600) % 60;

        // Place hour integer in to string buffer, adjusting for 12 hour mode:
        text.setLength(0); // reset the string buffer
        text.append(title);
        text.append(": ");
        int hours12 = hours;
        // In 12-hour mode, 0 becomes 12 AM, 12 stays 12 PM, and 13 becomes 1 PM.
        if (use24Hour == false)
        {
            if (hours >= 12)
                hours12 -= 12;
            if (hours12 == 0)
                hours12 = 12;
        } // if
        text.append(hours12);

        // Insert minute value:
        text.append(':');
        if (min < 10)
            text.append('0');
        text.append(min);

        // Insert second value:
        if (includeSec)
        {
            text.append(':');
            if (sec < 10)
                text.append('0');
            text.append(sec);
        } // if

        // Insert 'AM/PM' if necessary:
        if (use24Hour == false)
        {
            if (hours >= 12)
                text.append(" PM");
            else
                text.append(" AM");
        } // if

        // Insert carriage return and append to form:
        text.append("\n");
        form.append(text.toString());
    } // appendTimeLine() method()


    // This function appends a line with the date specified in 'data'
    // to 'form'; 'label' specifies an optional label to insert before the date value.
    private static void appendDateLine(String label, Calendar data)
    {
        int index = 0; // points to start of month code
        text.setLength(0); // reset the string buffer

        // Insert label into string buffer (if non-null):
        if (label != null)
        {
            text.append(label);
            text.append(": ");
        } // if

        // Present the day of month:
        text.append(data.get(Calendar.DAY_OF_MONTH));

        // Present the month:
        text.append("-");
        int month = data.get(Calendar.MONTH);
        // The chain sets index to month·3, and each abbreviation is 3 characters. Calendar.MONTH
        // is 0-based, so March (2) gives index 6, "Мар".
        if (month == 0)      index = 0;
        else if (month == 1) index = 3;
        else if (month == 2) index = 6;
        else if (month == 3) index = 9;
        else if (month == 4) index = 12;
        else if (month == 5) index = 15;
        else if (month == 6) index = 18;
        else if (month == 7) index = 21;
        else if (month == 8) index = 24;
        else if (month == 9) index = 27;
        else if (month == 10) index = 30;
        else if (month == 11) index = 33;
        text.append("ЯнвФевМарАпрМайИюнИюлАвгСенОктНояДек ".substring(index, index + 3));

        // Present the year:
        text.append("-");
        text.append(data.get(Calendar.YEAR));

        // Present carriage return and append text to form:
        text.append("\n");
        form.append(text.toString());
    } // appendDateLine() method()


    // Shows the current date, local time, UT, sidereal times and Julian day
    private static void showCurrentTime()
    {
		Calendar calendar = Calendar.getInstance();

        // Get today's date and insert it into the form:
        form = null;
        System.gc();
        form = new Form("Текущее время");
        skyPosition.updateFromClock();
        skyPosition.calendarFromJulianDay(skyPosition.toLocalJulianDay(skyPosition.julianDay), calendar);
        appendDateLine(null, calendar);
        calendar = null;
        System.gc();

		// Display DST adjustment if observing daylight savings time:
		if (skyPosition.dstActive)
			form.append("Observing DST\n");

        // Present local time:
        appendTimeLine("Локальное", true, skyPosition.toLocalTime(skyPosition.universalTime));

        // Present UT & sidereal time in hours, minutes, and seconds:
        appendTimeLine("UT", true, skyPosition.universalTime);
        appendTimeLine("GMST", true, skyPosition.greenwichSiderealTime);
        appendTimeLine("LMST", true, skyPosition.siderealTime);

        // Present Julian days:
        text.setLength(0);
        text.append("Julian день: ");
        text.append(FixedMath.formatFixedDigits(skyPosition.julianDay, 2));
        text.append("\n");
        form.append(text.toString());

        // Set command buttons up:
        form.addCommand(new Command("Назад", Command.BACK, 0));
        form.setCommandListener(listener);
    } // showCurrentTime() menu function


    // This function appends a line with the specified value (in sexagesimal notation) to 'form',
    // with the specified string title; posChar is shown after the degrees/hours and negChar
    // after the minutes.
    private static void appendAngleLine(String label, long value, char posChar, char negChar)
    {
        text.setLength(0); // reset the string buffer

        // Place label in string buffer:
        text.append(label);
        text.append(": ");

        // Rounds to the nearest minute first, away from zero (35791394 is half a minute, 1/120), so
        // that 59.5 minutes or more carry into the degrees:
        value += (value < 0) ? -35791394L : 35791394L;
        // Convert value to degree/minute; a value between -1 and 0 has no whole part to carry its
        // sign:
        if ((value < 0) && (FixedMath.intPart(value) == 0))
            text.append('-');
        text.append(FixedMath.intPart(value));
        text.append(posChar);
        text.append(' ');
        // Minutes come from the absolute value; the degrees keep the sign. Worked: 12.51 becomes
        // 12.5183, so 31 minutes; 12.995 becomes 13.0033, so 13 degrees and 0 minutes.
        value = FixedMath.intPart(FixedMath.fracPart(FixedMath.abs(value))*60);
        text.append(value);
        text.append(negChar);

        // Append new data to form:
        text.append("\n");
        form.append(text.toString());
    } // appendAngleLine() method


    // Shows information about the specified object and inserts all of it into 'form',
    // then adds the commands and the command listener.
    private static void showObjectInfo(String label, short type, boolean showAllLocal,
        boolean showAltituteLocal)
    {
        long horizonAngle = skyPosition.STAR_HORIZON; // rising horizon for ordinary objects
        int index;
        int pixelX, pixelY;

        // Create a new form to store the object info:
        form = null;
        System.gc();
        form = new Form(label);

        viewing = false;
        titleText.setLength(0);
        titleText.append(label);

        // Append data specific to object type:
        switch (type)
        {
        case 1: // Jupiter
        {
            // Draw image showing the current orientations of the galilean satellites:
            Image planetImage = null;
            System.gc();
            try
            {
                // Read image into memory:
                planetImage = Image.createImage("/jupiter.png");
            } // try
            catch (Exception e)
            {
                showIoError(true, "Юпитер", e);
            } // catch

            // This is a mutable 96×26 canvas; 48,13 below is its centre. The ImageItem gets an
            // immutable copy of it.
            Image copy = Image.createImage(96, 26);
            Graphics graphics = copy.getGraphics(); // allocate graphics context
            graphics.setClip(0, 0, 96, 26);

            // Draw the picture of Jupiter:
            graphics.drawImage(planetImage, 0, 0,
                Graphics.TOP | Graphics.LEFT);
            planetImage = null;
            System.gc();

            // Draw representations of the galilean satellites:
            int width, height, lineX1, lineY1, lineX2, lineY2;
            // Each of the four satellites has a fixed label box and leader-line anchors, mirrored
            // by the sign of its coordinatesX. The dot is the scaled coordinate offset from the
            // centre.
            for (int i = 0; i < 4; i++)
            {
                // Adjust for the coordinate ranges being mapped onto:
                switch (i)
                {
                case 0:
                    width = 5;
                    height = 8;
                    if (skyPosition.coordinatesX[i] < 0)
                    {
                        lineX1 = 53;
                        lineY1 = 16;
                        lineX2 = 37 + width/2;
                        lineY2 = 10;
                    } // if
                    else
                    {
                        lineX1 = 37;
                        lineY1 = 0;
                        lineX2 = 53 + width/2;
                        lineY2 = 16;
                    } // else
                    break;
                case 1:
                    width = 22;
                    height = 10;
                    if (skyPosition.coordinatesX[i] < 0)
                    {
                        lineX1 = 45;
                        lineY1 = 0;
                        lineX2 = 28 + width/2;
                        lineY2 = 16;
                    } // if
                    else
                    {
                        lineX1 = 28;
                        lineY1 = 16;
                        lineX2 = 45 + width/2;
                        lineY2 = 10;
                    } // else
                    break;
                case 2:
                    width = 33;
                    height = 10;
                    if (skyPosition.coordinatesX[i] < 0)
                    {
                        lineX1 = 61;
                        lineY1 = 16;
                        lineX2 = 1 + width/2;
                        lineY2 = 10;
                    } // if
                    else
                    {
                        lineX1 = 1;
                        lineY1 = 0;
                        lineX2 = 61 + width/2;
                        lineY2 = 16;
                    } // else
                    break;
                default:
                    width = 24;
                    height = 8;
                    if (skyPosition.coordinatesX[i] < 0)
                    {
                        lineX1 = 70;
                        lineY1 = 0;
                        lineX2 = 1 + width/2;
                        lineY2 = 16;
                    } // if
                    else
                    {
                        lineX1 = 1;
                        lineY1 = 16;
                        lineX2 = 70 + width/2;
                        lineY2 = 10;
                    } // else
                    break;
                } // switch

                // Blank out the area of the satellite's label:
                graphics.setColor(0xffffff);
                graphics.fillRect(lineX1, lineY1, width, height);

                // Transform screen coordinates:
                pixelX = FixedMath.intPart(FixedMath.multiply(skyPosition.coordinatesX[i],
                    7635497415L));
                pixelY = FixedMath.intPart(FixedMath.multiply(skyPosition.coordinatesY[i],
                    7635497415L));
                pixelX += 48; // centre of the image
                pixelY += 13;

                // Draw line leading to satellite:
                graphics.setColor(0xbfbfbf);
                graphics.drawLine(lineX2, lineY2, pixelX, pixelY);

                // Draw the satellite as a small cross:
                graphics.setColor(0x7f7f7f);
                graphics.fillRect(pixelX, pixelY - 1, 1, 3);
                graphics.fillRect(pixelX - 1, pixelY, 3, 1);
                graphics.setColor(0x000000);
                graphics.fillRect(pixelX, pixelY, 1, 1);
            } // for

            // Add an immutable copy of the drawn image to the form:
            Image planetIcon = Image.createImage(copy);
            form.append(new ImageItem("Луны Гиллилея:\n", planetIcon, ImageItem.LAYOUT_CENTER, ""));
            form.append("\n");
            break;
        }

        case 2: // Sun
            horizonAngle = skyPosition.SUN_HORIZON;
            break;

        case 3: // Moon
        {
            // Create moon icon:
            Image moonIcon = null;
            skyPosition.computeAngles();
            System.gc();
            try
            {
                // Select the appropriate image to use for the icon:
                if (display.numColors() <= 2)
                    moonIcon = Image.createImage("/bwmoon.png");
                else
                    moonIcon = Image.createImage("/moon.png");
            } // try
            catch (Exception e)
            {
                showIoError(true, "Луна", e);
            } // catch

            // Create an image the size of the icon:
            System.gc();
            Image copy = Image.createImage(35, 35);
            Graphics graphics = copy.getGraphics(); // allocate graphics context
            graphics.setClip(0, 0, 35, 35);

            // Draw moon icon:
            graphics.drawImage(moonIcon, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Pick the table row from the distance of the phase angle to the middle value:
            long phaseAngle = skyPosition.illuminatedFraction;
            // offset is the distance of illuminatedFraction from one half (2147483648 is 2^31, half
            // a unit), so it runs 0..0.5.
            long offset;
            if (phaseAngle > 2147483648L)
                offset = phaseAngle - 2147483648L;
            else
                offset = 2147483648L - phaseAngle;
            // This turns the distance into a table row: 75161927680 is 17.5·2^32, so the row is
            // round(35·offset). Worked: offset 0.25 gives 8.75 + 0.5, so row 9. The clamp catches
            // 0.5, which would round to 18.
            int tableIndex = FixedMath.intPart(FixedMath.multiply(offset << 1, 75161927680L) + 2147483648L);
            if (tableIndex > 17)
                tableIndex = 17;
            else if (tableIndex < 0)
                tableIndex = 0;

            // Draw shadow using the table of terminator offsets:
            tableIndex *= 18; // allow direct indexing into limbData[]
            int trim;
            // limbData holds 18 rows of 18 signed offsets. Entry i trims the shadow on pixel rows
            // 17+i and 17-i of the 35-pixel icon, so the middle row is drawn twice.
            for (int i = 0; i < 18; i++)
            {
                // Get trim value from table:
                trim = limbData[tableIndex + i];
                // Below one half the offset is mirrored so the terminator curves the other way. An
                // elongation of at least 180 units puts the shadow strip on the left (clip from x
                // 0); below that it goes on the right.
                if (skyPosition.illuminatedFraction < 2147483648L)
                    trim = -trim;

                // Set clip rectangle & draw shadow:
                if (skyPosition.elongation >= 773094113280L)
                    graphics.setClip(0, i + 17, trim + 17, 1);
                else
                    graphics.setClip(-trim + 17, i + 17, 36, 1);
                // The clip passes only the shadow strip. Drawing the source at x -35 copies its
                // columns from 35 onward, so the shaded frame must sit to the right of the lit one
                // in the same image.
                graphics.drawImage(moonIcon, -35, 0, Graphics.TOP | Graphics.LEFT);

                if (skyPosition.elongation >= 773094113280L)
                    graphics.setClip(0, -i + 17, 17 + trim, 1);
                else
                    graphics.setClip(-trim + 17, -i + 17, 36, 1);
                graphics.drawImage(moonIcon, -35, 0, Graphics.TOP | Graphics.LEFT);
            } // for

            // Compute an index for the phase name:
            index = FixedMath.intPart(skyPosition.elongation/45L + 2147483648L);

            // Set info text, making it appropriate for the phase at hand:
            text.setLength(0);
            // index is elongation/45 rounded to the nearest whole (2147483648 adds one half), so
            // 0..8. Both 0 and 8 fall to the default, "Новолуние". Worked: 100 units gives 2.22 +
            // 0.5, so 2, "Первая четверть".
            switch (index)
            {
            case 1:  text.append("Растущий месяц");        break;
            case 2:  text.append("Первая четверть");       break;
            case 3:  text.append("Растущая луна");         break;
            case 4:  text.append("Полнолуние");            break;
            case 5:  text.append("Убывающая луна");        break;
            case 6:  text.append("Третья четверть");       break;
            case 7:  text.append("Убывающий месяц");       break;
            default: text.append("Новолуние");             break;
            } // switch
            text.append(": \n");

            // Insert graphics into form:
            System.gc();
            Image moonImage = Image.createImage(copy);
            form.append(new ImageItem(text.toString(), moonImage, ImageItem.LAYOUT_CENTER,
                "Фаза луны"));
            form.append("\n");

            // Show date of next new & full moon:
            Calendar calendar = Calendar.getInstance();
            // Compute date of next new moon:
            long value;
            // Between about 6.1 and 353.9 units the target is 360 (1546188226560); otherwise it is
            // 720. The divisor turns the remaining angle into days, which are added to julianDay.
            if ((skyPosition.elongation > 26179433370L) && (skyPosition.elongation < 1520008793190L))
                value = FixedMath.divide(1546188226560L - skyPosition.elongation, 52358866740L); // days to next new moon
            else
                value = FixedMath.divide(3092376453120L - skyPosition.elongation, 52358866740L); // days to next new moon
            skyPosition.calendarFromJulianDay(skyPosition.toLocalJulianDay(skyPosition.julianDay + value), calendar);
            appendDateLine("Новолуние", calendar);
            // Compute date of next full moon:
            if (skyPosition.elongation < 746914679910L)
                value = FixedMath.divide(773094113280L - skyPosition.elongation, 52358866740L);
            else
                value = FixedMath.divide(2319282339840L - skyPosition.elongation, 52358866740L);
            // For the full moon the target is 180 units below about 173.9 and 540 above, with the
            // same divisor.
            skyPosition.calendarFromJulianDay(skyPosition.toLocalJulianDay(skyPosition.julianDay + value), calendar);
            appendDateLine("Полнолуние", calendar);
            horizonAngle = skyPosition.MOON_HORIZON; // moon specific rising horizon
            break;
        }

        case 4: // deep-sky object
            if (sky.skyView.objects.hasName)
            {
                text.setLength(0);
                text.append("\"");
                text.append(sky.skyView.objects.deepSkyName);
                text.append("\"\n");
                form.append(text.toString());

                // Store title text chunk:
                titleText.setLength(0);
                titleText.append(sky.skyView.objects.deepSkyName);
            } // if
            break;

        case 5: // star
            text.setLength(0);
            text.append("\"");
            text.append(sky.skyView.starNames.starName);
            text.append("\"\n");
            form.append(text.toString());

            // Store title text chunk:
            titleText.setLength(0);
            titleText.append(sky.skyView.starNames.starName);
            break;

        case 6: // constellation
            text.setLength(0);
            text.append("\"");
            text.append(sky.skyView.constellationNames.constellationName);
            text.append("\"\n");
            form.append(text.toString());

            // Store title text chunk:
            titleText.setLength(0);
            titleText.append(sky.skyView.constellationNames.constellationName);
            break;

        default:
            break;
        } // switch()

        // Insert rise, transit & set times in local time:
        if (skyPosition.computeRiseAndSet(horizonAngle) == true)
        {
            appendTimeLine("Восход", false, skyPosition.toLocalTime(skyPosition.riseTime));
            appendTimeLine("Кульминация", false, skyPosition.toLocalTime(skyPosition.transitTime));
            appendTimeLine("Закат", false, skyPosition.toLocalTime(skyPosition.settingTime));
        }
        else
            form.append("Околополярный\n");

        // Insert right ascension and declination of the object:
        appendAngleLine("ПрВос", skyPosition.rightAscension, 'h', 'm');
        appendAngleLine("Скл", skyPosition.declination, '°', '\'');

        // Recompute local horizontal coordinate position:
        skyPosition.computeEquatorial();

        // Compute apparent altitude, adding refraction adjustment:
        long altitude = FixedMath.toDegrees(skyPosition.elevation);
        // An elevation above 90 units stands for a negative angle and is wrapped by subtracting
        // 360. Refraction changes only the displayed altitude; the horizon test below uses the raw
        // elevation.
        if (altitude > 386547056640L)
            altitude -= 1546188226560L;
        altitude += (FixedMath.divide(4380866642L, FixedMath.tan(FixedMath.toRadians(
            altitude + FixedMath.divide(44238163149L, altitude + 21947282883L)))) + 8280267L)/60;

        // Make sure the object is above the horizon before adding altitude/azimuth to form:
        if (skyPosition.elevation < 0)
            form.append("Ниже горизонта\n");
        else
        {
            // Insert apparent coordinates:
            lastElevation = skyPosition.elevation; // record the position of the object for the 'view' command
            // These are recorded only for objects above the horizon. That is also the only case
            // offering "Вид", so that command always uses a position from this call.
            lastAzimuth = skyPosition.azimuth;
            appendAngleLine("Alt", altitude, '°', '\'');
            appendAngleLine("Az", FixedMath.toDegrees(skyPosition.azimuth), '°', '\'');
        } // else

        // Set menu mode to use to return to menu screen & display form:
        nextAction = 1;

        // Add details depending on the object type:
        switch (type)
        {
        case 0:
        case 1:
        {
            // Display magnitude, rounded to one decimal:
            text.setLength(0);
            text.append("VMag: ");
            long magnitude = skyPosition.magnitude;
            long value;
            // Adds 0.05 away from zero (214748365 ≈ 0.05·2^32) before formatting to one decimal.
            // Worked: -1.46 becomes -1.51 and shows as -1.5.
            if (magnitude < 0)
                value = magnitude - 214748365L;
            else
                value = magnitude + 214748365L;
            text.append(FixedMath.formatFixedDigits(value, 1));
            text.append("\n");
            form.append(text.toString());
            // fall through: planets also show their distances
        }

        case 2:
        case 3:
        {
            // Display distance data:
            text.setLength(0);
            text.append("Расстояние в ");
            long cuFactor;
            // Type 3 is the Moon, so it is given in thousands; the other bodies use millions.
            if (type == 3)
            {
                if (useMiles)
                    cuFactor = 17021771438L; // thousands of miles
                else
                    cuFactor = 27393902709L; // thousands of kilometres
                text.append("тысячах");
            } // if
            else
            {
                if (useMiles)
                    cuFactor = 399242152198L; // millions of miles
                else
                    cuFactor = 642517962036L; // millions of kilometres
                text.append("миллионах");
            } // else
            if (useMiles)
                text.append(" миль:\n");
            else
                text.append(" километров:\n");
            form.append(text.toString());
            text.setLength(0); // reset the string buffer
            text.append("Земля: ");
            text.append(FixedMath.formatFixedDigits(FixedMath.multiply(skyPosition.earthDistance,
                cuFactor), 2));
            text.append("\n");
            form.append(text.toString());
            if (type != 3)
            {
                // appendTimeLine would add AM/PM in 12-hour mode. 24-hour mode is forced here and
                // restored afterwards so the light time reads as a plain duration.
                boolean temp = use24Hour;
                use24Hour = true;
                // Light travel time, shown as a time value:
                appendTimeLine("Световых лет", true,
                    FixedMath.multiply(595335896L, skyPosition.earthDistance));
                // The Sun (type 2) gets no separate distance-from-Sun line.
                if (type != 2)
                {
                    text.setLength(0); // reset the string buffer
                    text.append("Солнце: ");
                    text.append(FixedMath.formatFixedDigits(FixedMath.multiply(skyPosition.sunDistance,
                        cuFactor), 2));
                    text.append("\n");
                    form.append(text.toString());
                    appendTimeLine("Световых лет", true,
                        FixedMath.multiply(595335896L, skyPosition.sunDistance));
                } // if
                use24Hour = temp;
            } // if
            // Back from a planet, the Sun or the Moon returns to the solar system menu (id 2). The
            // flags below override this for search and sky-view callers.
            nextAction = 2;
            break;
        }

        case 4:
            // Display the kind of deep-sky object:
            text.setLength(0);
            switch (sky.skyView.objects.objectType)
            {
            case 1: text.append("Созвездие"); break;
            case 2: text.append("Темные туманности"); break;
            case 3: text.append("Двойные звезды"); break;
            case 4: text.append("Галактика"); break;
            case 5: text.append("Шаровые скопления"); break;
            case 6: text.append("Открытые скопления"); break;
            case 7: text.append("Туманность"); break;
            case 8: text.append("Планетарная туманность"); break;
            default: break;
            } // switch
            form.append(text.toString());
            break;

        default:
            break;
        } // switch

        // Choose where the 'back' command leads & whether the 'view' command is offered:
        if (showAltituteLocal == true)
            nextAction = 1;
        // Order matters: showAllLocal overrides showAltituteLocal. From the sky view, Back returns
        // to the sky (MODE_BACK) and no "Вид" is offered.
        if (showAllLocal == true)
            nextAction = MODE_BACK;
        else
            if (skyPosition.elevation >= 0)
                form.addCommand(new Command("Вид", Command.OK, 0));

        // Set command buttons up:
        form.addCommand(new Command("Назад", Command.BACK, 0));
        form.setCommandListener(listener);
    } // showObjectInfo() method()


    // Displays information about the program itself:
    private void showAbout()
    {
        String version;

        // Create a new form to display info:
        form = new Form("О программе");

        // The form displays version, platform and configuration information:
        text.setLength(0);
        text.append("picoSky\u2122\n\u00A9 2003-2004 Example Soft, Inc.\nAll Rights Reserved\n");
        if (serialNumber == 0)
            text.append("Пробная версия");
		else
        {
			text.append("Зарегистрированная\n");
            text.append("Серийный #:");
			text.append(serialNumber);
        } // else

		// Show program version:
        text.append("\nVersion: ");
        version = this.getAppProperty("MIDlet-Version");
        if (version == null)
            text.append("1.4.1 (ru)");
        else
            text.append(version);

        // Print out more information (depending on the environment):
        String platform = System.getProperty("microedition.platform");
        text.append("\nPlatform: ");
        if (platform == null)
            text.append("J2ME");
        else
            text.append(platform);
        text.append("\n");

        String configuration = System.getProperty("microedition.configuration");
        if (configuration == null)
            text.append("CLDC 1.0 MIDP 1.0" );
        else
        {
            String profiles = System.getProperty("microedition.profiles");
            profiles = configuration + " " + profiles;
            text.append(profiles);
        }
        text.append("\n");
        form.append(text.toString());

        // Add command button:
        form.addCommand(new Command("Назад", Command.BACK, 0));
        form.setCommandListener(this);
    } // showAbout() method


    // Displays the help form with the keypad image:
    private static void showHelp()
    {
        Image keypadImage = null;

        try
        {
            // Read image into memory:
            keypadImage = Image.createImage("/help.png");
        } // try
        catch (Exception e)
        {
            showIoError(true, "help", e);
        } // catch

        // Create a form & display help string & keypad drawing:
        form = new Form("Помощь");
        form.append("Кнопки при просмотре работают как компас:\n");
        form.append(new ImageItem("", keypadImage, ImageItem.LAYOUT_CENTER, ""));
        form.append("\n5=Смотреть вверх\n");
        form.append("0=Следующий экран\n");
        form.append("*=Следующее название\n");
        form.append("#=Предыдущее название\n");
        form.append("Остальная помощь на ExampleSoft.example.");

        // Set back button and command listener:
        form.addCommand(new Command("Назад", Command.BACK, 0));
        form.setCommandListener(listener);
    } // showHelp() method


    // Shows dialog box to allow the user to set date & time:
    private static void showDateTimeForm()
    {
        form = new Form("Установить дату/время");
        ChoiceGroup group;

        // Insert time adjustment radio button:
        group = new ChoiceGroup("Время", ChoiceGroup.EXCLUSIVE,
            new String[] { "Текущее", "Фиксированное" }, null);
        form.append(group);
        if (skyPosition.usingClock)
            group.setSelectedIndex(0, true);
        else
            group.setSelectedIndex(1, true);

        // Insert date/time field:
        DateField dateField = new DateField("Фиксированное время:", DateField.DATE_TIME);
        Calendar calendar = Calendar.getInstance(); // get the system's time zone
        if (skyPosition.usingClock)
        {
            // With the clock in use, the fixed-time field is prefilled with 23:00 today; otherwise
            // it shows the stored fixed time.
            calendar.set(Calendar.HOUR_OF_DAY, 23); // set the time to 23:00
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } // if
        else
            skyPosition.calendarFromJulianDay(skyPosition.julianDayUtc, calendar);
        dateField.setDate(calendar.getTime());
        form.append(dateField);

        // Add command button:
        form.addCommand(new Command("OK", Command.BACK, 0));
        dialogMode = 5; // field needs to be decoded specially!
        form.setCommandListener(listener);
        nextAction = 3;
        calendar = null;
        System.gc();
    } // showDateTimeForm() method


    // Shows menu allowing the user to choose between 24 & 12 hour time display:
    private static void showTimeFormatForm()
    {
        form = new Form("Формат времени");
        ChoiceGroup group = new ChoiceGroup("Военное или гражданское", ChoiceGroup.EXCLUSIVE,
            new String[] { "24", "12" }, null);
        form.append(group);
        if (use24Hour)
            group.setSelectedIndex(0, true);
        else
            group.setSelectedIndex(1, true);

        // Add command button:
        form.addCommand(new Command("OK", Command.BACK, 0));
        dialogMode = 6; // indicates that group needs to be decoded specially!
        form.setCommandListener(listener);
        nextAction = 3;
    } // showTimeFormatForm() method


    // Shows "Search" dialog box to allow user to enter object name.
    private static void showSearchForm()
    {
        form = new Form("Поиск");

        // Add name field:
        TextField field = new TextField("Имя", "M31", 64, TextField.ANY);
        form.append(field);

        // Display command buttons:
        form.addCommand(new Command("OK", Command.BACK, 0));
        dialogMode = 8;
        form.setCommandListener(listener);
        nextAction = 1;
    } // showSearchForm() method


    // Method that displays dialog used to get area code from user:
    private static void showAreaCodeForm(boolean setupMode)
    {
        // setupMode is the first-run path, where OK leads to the main menu; otherwise OK leads to
        // the location menu (4). areaForm is kept apart from form so the hint and "Не найдено"
        // alerts can return to it.
        if (setupMode)
        {
            nextAction = 1;
            areaForm = new Form("Установить код области");
        }
        else
        {
            nextAction = 4;
            areaForm = new Form("По коду области");
        }
        TextField field;

        // Add area code field:
        field = new TextField("Код области", Integer.toString(areaCodeSetting), 3, TextField.NUMERIC);
        areaForm.append(field);

        // Display command buttons:
        areaForm.addCommand(new Command("OK", Command.BACK, 0));
        dialogMode = 7;
        areaForm.setCommandListener(listener);
    } // showAreaCodeForm() method


    // Show alert for above method:
    private static void showAreaCodeHint()
    {
        Alert alert = new Alert("Позиция", "Код области используется для оценки вашего положения",
            null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        showAlertScreen(alert, areaForm);
    } // showAreaCodeHint() method


    // Reads a 'form' text field and checks it against the valid numerical range:
    private static long readNumericField(int index, long value, String label, int min, int max)
    {
        // Extract value from text field and integerize:
        String field = ((TextField) form.get(index)).getString();
        // The whole number is added in the high word to value, so callers can chain the parts of a
        // sexagesimal value. An empty entry or a lone minus sign gets the range alert.
        int result = min - 1;
        try
        {
            result = Integer.parseInt(field);
        } // try
        catch (NumberFormatException e) {}
        if ((result < min) || (result > max))
        {
            Alert alert = new Alert("Неправильно " + label, "Введите значение от " + min +
                " до " + max + ".", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);         // no auto-dismiss
            showAlertScreen(alert, form);
            // The form stays up under the alert so the user can correct the field.
            return -1; // return error code
        } // if

        // Convert value to Fix32 format:
        value += FixedMath.intToHighWord(result);

        return value;
    } // readNumericField() method


    // Screen switching methods:
    // Loads a new main menu.
    // The parameter menuId identifies the menu to load
    // The parameter showNow specifies whether or not the screen should be displayed.
    private static void showMenu(short menuId, boolean showNow)
    {
        // Create the menu:
        menu = null;
        System.gc();
        // Valid ids are 0..4; any other value leaves menu null.
        switch (menuId)
        {
        // Id 0 is never shown from here, because showNow is ignored for it. showIoError shows it
        // behind its alert.
        case 0: // exit screen
            menu = new List("picoSky", List.IMPLICIT);
            menu.append("Выход", null);
            menu.addCommand(new Command("Выход", Command.EXIT, 0));
            break;
        case 1: // main menu
            menu = new List("picoSky", List.IMPLICIT);
            menu.append("Показать небо", null);
            menu.append("Текущее время", null);
            menu.append("Солнечная система", null);
            menu.append("Поиск", null);
            menu.append("Параметры", null);
            menu.append("Местонахождение", null);
            menu.append("Помощь", null);
            menu.append("О программе", null);
			// Index 8 exists only while unregistered; the SELECT handler's case 8 relies on this.
			if (serialNumber == 0)
	            menu.append("Регистрация", null);
            menu.addCommand(new Command("Выход", Command.EXIT, 0));
            break;
        case 2: // solar system
            menu = new List("Солнечная система", List.IMPLICIT);
            menu.append("Солнце", null);
            menu.append("Луна", null);
            menu.append("Меркурий", null);
            menu.append("Венера", null);
            menu.append("Марс", null);
            menu.append("Юпитер", null);
            menu.append("Сатурн", null);
            menu.append("Уран", null);
            menu.append("Нептун", null);
            menu.append("Плутон", null);
            menu.addCommand(new Command("Назад", Command.BACK, 0));
            break;
        case 3: // settings menu
            menu = new List("Параметры", List.IMPLICIT);
            menu.append("Отрисовка", null);
            menu.append("Установить дату/время", null);
            menu.append("Формат времени", null);
            menu.append("Единицы", null);
            menu.append("Время пересчета", null);
            menu.addCommand(new Command("Назад", Command.BACK, 0));
            break;
        case 4: // location menu
            menu = new List("Местонахождение", List.IMPLICIT);
            menu.append("По коду области", null);
            menu.append("Широта", null);
            menu.append("Долгота", null);
            menu.append("Часовой пояс", null);
            menu.addCommand(new Command("Назад", Command.BACK, 0));
            break;
        default:
            break;
        } // switch

        // Set command listener & menu ID:
        menu.setCommandListener(listener);
        picoSkyMIDlet.menuId = menuId;

        // Display screen if requested:
        if (showNow && (menuId != 0))
            showScreen(menu);
    } // showMenu() method


    // Method that handles state changes:
    public void commandAction(Command cmdActivated, Displayable DispActive)
    {
        // List selections are dispatched by menuId; everything else goes by the command label, so
        // form labels must match the strings compared here exactly.
        TextField field;
        Alert alert;
        int length, popRes;

        // Retrieve command label:
        String cmdLabel = cmdActivated.getLabel();

        // Hint to the VM that this is a good time to invoke the garbage collector:
        System.gc();

        // Handle 'Select' commands first:
        if (cmdActivated == List.SELECT_COMMAND)
        {
            // Handle menu selections:
            switch (menuId)
            {
            // Exit screen:
            case 0:
                switch (menu.getSelectedIndex())
                {
                case 0: // Выход
                    destroyApp(false);
                    notifyDestroyed();
                    break;
                } // switch
                break;
            // Main menu:
            case 1:
                switch (menu.getSelectedIndex())
                {
                case 0: // Показать небо
                    // Switch to sky canvas and update things:
                    showScreen(sky);
                    sky.reload(true, true);
                    break;
                case 1: // Текущее время
                    // Show local & sidereal times and date:
                    showCurrentTime();
                    showScreen(form);
                    break;
                case 2: // Солнечная система
                    showMenu((short) 2, true);
                    break;
                case 3: // Поиск
                    showSearchForm();
                    showScreen(form);
                    break;
                case 4: // Параметры
                    showMenu((short) 3, true);
                    break;
                case 5: // Местонахождение
                    showMenu((short) 4, true);
                    break;
                case 6: // Помощь
                    showHelp();
                    showScreen(form);
                    break;
                case 7: // О программе
                    showAbout();
                    showScreen(form);
                    break;
                case 8: // Регистрация
                    showRegistrationForm(false);
                    showScreen(form);
                    break;
                } // switch
                break;

            // Solar system screen:
            case 2:
                // Uranus uses planet id 7 and Neptune id 6, the same mapping as in the search and
                // in showSelectedObject. Jupiter is shown as type 1 to get its satellite picture.
                skyPosition.updateFromClock(); // update system time
                skyPosition.setupEpoch();
                form = null;
                switch (menu.getSelectedIndex())
                {
                case 0: // Солнце
                    showObjectInfo("Солнце", (short) 2, false, false);
                    break;
                case 1: // Луна
                    skyPosition.computeMoonTerms();
                    showObjectInfo("Луна", (short) 3, false, false);
                    break;
                case 2: // Меркурий
                    skyPosition.loadPlanetElements((short) 1, true);
                    showObjectInfo("Меркурий", (short) 0, false, false);
                    break;
                case 3: // Венера
                    skyPosition.loadPlanetElements((short) 2, true);
                    showObjectInfo("Венера", (short) 0, false, false);
                    break;
                case 4: // Марс
                    skyPosition.loadPlanetElements((short) 3, true);
                    showObjectInfo("Марс", (short) 0, false, false);
                    break;
                case 5: // Юпитер
                    skyPosition.loadPlanetElements((short) 4, true);
                    showObjectInfo("Юпитер", (short) 1, false, false);
                    break;
                case 6: // Сатурн
                    skyPosition.loadPlanetElements((short) 5, true);
                    showObjectInfo("Сатурн", (short) 0, false, false);
                    break;
                case 7: // Уран
                    skyPosition.loadPlanetElements((short) 7, true);
                    showObjectInfo("Уран", (short) 0, false, false);
                    break;
                case 8: // Нептун
                    skyPosition.loadPlanetElements((short) 6, true);
                    showObjectInfo("Нептун", (short) 0, false, false);
                    break;
                case 9: // Плутон
                    skyPosition.loadPlanetElements((short) 8, true);
                    showObjectInfo("Плутон", (short) 0, false, false);
                    break;
                } // switch
                // form was cleared first, so only a form built by this selection is shown.
                if (form != null)
                    showScreen(form);
                break;

            // Settings screen:
            case 3:
                switch (menu.getSelectedIndex())
                {
                case 0: // Отрисовка
                    showDrawingForm();
                    showScreen(form);
                    break;
                case 1: // Установить дату/время
                    showDateTimeForm();
                    showScreen(form);
                    break;
                case 2: // Формат времени
                    showTimeFormatForm();
                    showScreen(form);
                    break;
                case 3: // Единицы
                    form = new Form("Единицы");

                    // Add radio button group used to select measurement system:
                    ChoiceGroup group = new ChoiceGroup("Измерения", ChoiceGroup.EXCLUSIVE,
                        new String[] { "Мили", "Километры" }, null);
                    form.append(group);
                    if (useMiles)
                        group.setSelectedIndex(0, true);
                    else
                        group.setSelectedIndex(1, true);

                    // Add command button:
                    form.addCommand(new Command("OK", Command.BACK, 0));
                    dialogMode = 10;
                    form.setCommandListener(this);
                    nextAction = 3;
                    showScreen(form);
                    break;
                case 4: // Время пересчета
                    // Show dialog used to configure the recompute interval:
                    form = new Form("Время пересчета");
                    field = new TextField("Минут", Integer.toString(minuteOffset), 2,
                        TextField.NUMERIC);
                    form.append(field);

                    // Add command buttons:
                    form.addCommand(new Command("OK", Command.BACK, 0));
                    dialogMode = 9;
                    form.setCommandListener(this);
                    nextAction = 3;
                    showScreen(form);
                    break;
                } // switch
                break;

            // Location screen:
            case 4:
                switch (menu.getSelectedIndex())
                {
                case 0: // По коду области
                    showAreaCodeForm(false);
                    showScreen(areaForm);
                    break;
                case 1: // Широта
                    showAngleForm("Широта", skyPosition.observerLatitude, true, 2);
                    showScreen(form);
                    break;
                case 2: // Долгота
                    showAngleForm("Долгота", skyPosition.observerLongitude, false, 1);
                    showScreen(form);
                    break;
                case 3: // Часовой пояс
                    showTimeZoneForm();
                    showScreen(form);
                    break;
                } // switch
                break;
            } // switch
        } // if

        // Handle non-select commands:
        else if (cmdLabel.compareTo("Выход") == 0)
        {
            destroyApp(false);
            notifyDestroyed();
        } // else if
        else if (cmdLabel.compareTo("Отказ") == 0)
        {
            destroyApp(false);
            notifyDestroyed();
        } // else if
        else if (cmdLabel.compareTo("Дальше") == 0)
        {
            // Load the next page of EULA:
            eulaPage++;
            loadEulaText();
            showScreen(form);
        } // else if
	    else if (cmdLabel.compareTo("Меню") == 0)
		    showMenu((short) 1, true); // Show the main menu
        else if (cmdLabel.compareTo("Назад") == 0)
        {
            // Check to see if we return to the main menu:
            if (nextAction == 1)
            {
                showMenu((short) 1, true); // Show menu
                nextAction = 1;
            } // if
            else
            {
                // Check to see if we return to the sky view:
                if (nextAction == MODE_BACK)
                {
                    // MODE_BACK (255) returns to the sky view. Any other value is a menu id passed
                    // to showMenu.
                    showScreen(sky);
                    sky.reload(true, false);
                } // if
                else
                {
                    // Show menu whose ID is indicated by 'nextAction':
                    showMenu(nextAction, true);
                    nextAction = 1;
                } // else
            } // else
        } // else if
        else if (cmdLabel.compareTo("Вид") == 0)
        {
            viewing = true;
            // This uses the position recorded by the last showObjectInfo call that found the
            // object above the horizon.
            sky.setView(lastElevation, lastAzimuth, 0x200000000L);
            showScreen(sky);
            sky.update(true, true, true);
            sky.reload(true, true);
        } // else if
        else if (cmdLabel.compareTo("Читать") == 0)
        {
            eulaPage = 1;
            loadEulaText();
            showScreen(form);
        } // else if
        else if (cmdLabel.compareTo("Принимаю") == 0)
        {
            // Set accepted EULA flag:
            acceptedEula = true;
            saveSettings();

            // Until an area code has been set, its form is shown with a hint alert in front of it.
            // The form's OK leads to the main menu.
            if (registrationNeeded)
            {
                // Allow user to set the location by area code:
                showAreaCodeForm(true);
                showAreaCodeHint();
            } // if
            nextAction = 1;
        } // else if
        else if (cmdLabel.compareTo("OK") == 0)
        {
            long result;
            long result2 = 0; // angle entered in the angle dialog
            boolean flags[] = new boolean[1];
            ChoiceGroup group;

            // Seconds, minutes and degrees are read innermost first, each divided by 60 before the
            // next is added. Worked: 12° 30' 36" gives 36/60 = 0.6, plus 30 = 30.6, /60 = 0.51,
            // plus 12 = 12.51.
            if ((dialogMode == 1) || (dialogMode == 2))
            {
                // Parse angle fields:
                result = readNumericField(2, 0, "Секунд", 0, 59);
                // -1 is the error flag from readNumericField, which has already put an alert over
                // the form. No valid result equals -1, because whole numbers are added to the high
                // word only.
                if (result == -1)
                    return; // return if error occurred
                result = readNumericField(1, result/60, "Минут", 0, 59);
                if (result == -1)
                    return; // return if error occurred
                result /= 60;
                if (dialogMode == 1)
                    result2 = readNumericField(0, result, "Градусов", 0, 179); // retrieve value
                else
                    result2 = readNumericField(0, result, "Градусов", 0, 89); // retrieve value
                if (result2 == -1)
                    return; // return if error occurred

                // Apply the selected sign:
                popRes = ((ChoiceGroup) form.get(3)).getSelectedIndex();
                if (popRes == 1)
                    result2 = -result2;
            } // if

            // dialogMode 1 is longitude, 2 latitude, 3 time zone, 4 drawing, 5 date/time, 6 time
            // format, 7 area code, 8 search, 9 recompute interval, 10 units, 11 registration, 12
            // trial, 13 trials used up. Cases that return skip the menu shown at the end.
            switch (dialogMode)
            {
            case 1:
                // Update longitude:
                viewing = false;
                skyPosition.observerLongitude = result2;
                skyPosition.updateFromClock();
                sky.update(true, true, true);
                saveSettings();
                break;

            case 2:
                // Update latitude:
                viewing = false;
                skyPosition.observerLatitude = result2;
                skyPosition.updateFromClock();
                sky.update(true, true, true);
                saveSettings();
                break;

            case 3:
                // Set time zone, DST and date offset:
                viewing = false;

                // Decode time zone field:
                result = readNumericField(0, 0, "Часовой пояс", -12, +12);
                if (result == -1)
                    return; // return if error occurred
                // intPart recovers the whole hours, already checked to lie in -12..+12.
                skyPosition.timeZoneOffset = (short) FixedMath.intPart(result);

                // Figure out DST setting:
                popRes = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                if (popRes == 0)
                    skyPosition.dstEnabled = true;
                else
                    skyPosition.dstEnabled = false;

				// Figure out DST rule setting:
                group = (ChoiceGroup) form.get(2);
                // The selected index 0..2 is stored directly as the rule.
                skyPosition.dstRule = (short) group.getSelectedIndex();

                // Decode date offset field:
                result = readNumericField(3, 0, "Сдвиг даты", -999, 999);
                if (result == -1)
                    return; // return if error occurred
                skyPosition.userOffset = (short) FixedMath.intPart(result);

                // Allow screen to update itself:
                sky.update(true, true, true);
                saveSettings(); // store changes
                break;

            case 4:
                // Look up constellations value:
                ((ChoiceGroup) form.get(0)).getSelectedFlags(flags);
                if (flags[0] == true)
                    showConstellations = true;
                else
                    showConstellations = false;

                // Look up deep sky value:
                ((ChoiceGroup) form.get(1)).getSelectedFlags(flags);
                if (flags[0] == true)
                    showDeepSky = true;
                else
                    showDeepSky = false;

                // Look up font size and update objects accordingly:
                fontSize = (short) ((ChoiceGroup) form.get(2)).getSelectedIndex();
                int fontHeight;
                switch (fontSize)
                {
                case 0:  fontHeight = Font.SIZE_SMALL;  break;
                case 1:  fontHeight = Font.SIZE_MEDIUM; break;
                default: fontHeight = Font.SIZE_LARGE;  break;
                } // switch
                largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontHeight);

                // Look up grid value:
                ((ChoiceGroup) form.get(3)).getSelectedFlags(flags);
                if (flags[0] == true)
                    showGrid = true;
                else
                    showGrid = false;

                // Allow screen to update itself:
                sky.update(true, true, false);

                // Store changes:
                saveSettings();
                break;

            case 5:
				viewing = false;

				// Extract the date setting and apply it:
                group = (ChoiceGroup) form.get(0);
                DateField dateField = (DateField) form.get(1);

                // 'Current' follows the system clock:
                if (group.getSelectedIndex() == 0)
				{
                    // Unlike the other settings, this mode does not call saveSettings.
                    skyPosition.useCurrentTime();
				} // if
                else
                {
                    // Use the fixed date & time entered:
                    Calendar calendar = Calendar.getInstance(); // get the system's time zone
                    calendar.setTime(dateField.getDate());
                    skyPosition.setFromCalendar(calendar);
                    calendar = null;
                    System.gc(); // initiate garbage collection
                } // else
                sky.update(true, true, true);
                break;

            case 6:
                viewing = false;

                // Read the time format:
                if (((ChoiceGroup) form.get(0)).getSelectedIndex() == 0)
                    use24Hour = true;
                else
                    use24Hour = false;

                // Save preferences
                saveSettings();
                break;

            case 7:
                // Look up the entered area code; an empty entry is looked up as 0, which is not
                // found:
                length = 0;
                try
                {
                    length = Integer.parseInt(((TextField) areaForm.get(0)).getString());
                } // try
                catch (NumberFormatException e) {}
                // On a miss the alert returns to areaForm and the method returns before
                // saveSettings or showMenu. If ACExtract hit a read error, running is already
                // false, so this alert is not shown and the error alert stays.
                if (ACExtract((short) length) == false)
                {
                    alert = new Alert("Не найдено", "Введите телефонный код в США.",
                        null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    showAlertScreen(alert, areaForm);
                    return;
                }
                else
                {
                    viewing = false;
                    skyPosition.timeZoneOffset = hourOffset;
                    skyPosition.observerLatitude = areaLatitude;
                    skyPosition.observerLongitude = areaLongitude;
                    skyPosition.updateFromClock(); // get date & time from clock!
                    sky.update(true, true, true);
                    // registrationNeeded is cleared only here, after a lookup has succeeded. Until
                    // then, accepting the EULA leads to the area code form.
                    registrationNeeded = false;

                    // Update area code:
                    areaCodeSetting = (short) length;

                    // Save user preferences:
                    saveSettings();
                } // else
                break;

            case 8:
            {
                // Extract search string from text box & perform search:
                boolean objectFound = false;
                int objectType = 0;
                int objectSubtype = 0;
                viewing = false;

                // Get user string:
                String searchString = ((TextField) form.get(0)).getString();
                length = searchString.length();
                byte catalogId = 0;
                int catalogNumber = 0;
                if (length >= 1)
                {
                    // Check for catalog designations (NGC, IC, M):
                    if ((length > 3) && (searchString.regionMatches(true, 0, "NGC", 0, 3)))
                    {
                        try
                        {
                            catalogNumber = Integer.parseInt(searchString.substring(3, length));
                            catalogId = 2;
                        } // try
                        catch (NumberFormatException e) {}
                    } // if

                    if ((length > 2) && (searchString.regionMatches(true, 0, "IC", 0, 2)))
                    {
                        try
                        {
                            catalogNumber = Integer.parseInt(searchString.substring(2, length));
                            catalogId = 3;
                        } // try
                        catch (NumberFormatException e) {}
                    } // if

                    if ((length > 1) && (searchString.regionMatches(true, 0, "M", 0, 1)))
                    {
                        try
                        {
                            catalogNumber = Integer.parseInt(searchString.substring(1, length));
                            catalogId = 1;
                        } // try
                        catch (NumberFormatException e) {}
                    } // if

                    // If a catalog number was specified, scan the deep-sky objects for it:
                    if (catalogId != 0)
                    {
                        objectType = 4;
                        // The loop condition stops right after the match, leaving the matched
                        // object loaded for showObjectInfo.
                        for (int j = 0; (j < sky.skyView.objects.deepSkyCount) && (objectFound == false); j++)
                        {
                            sky.skyView.objects.loadDeepSkyName((short) j);
                            if ((sky.skyView.objects.objectSubtype == catalogId) &&
                                (sky.skyView.objects.catalogNumber == catalogNumber))
                                objectFound = true;
                        } // for
                    } // if

                    // The entry must be a prefix of the name: regionMatches compares length
                    // characters, ignoring case. So "мар" matches "Марс", and a longer entry never
                    // matches.
                    if (objectFound == false)
                    {
                        // Test the user string against the solar system names:
                        if (searchString.regionMatches(true, 0, "Солнце", 0, length))
                        {
                            objectType = 2;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Луна", 0, length))
                        {
                            objectType = 3;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Меркурий", 0, length))
                        {
                            objectType = 0;
                            objectSubtype = 1;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Венера", 0, length))
                        {
                            objectType = 0;
                            objectSubtype = 2;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Марс", 0, length))
                        {
                            objectType = 0;
                            objectSubtype = 3;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Юпитер", 0, length))
                        {
                            objectType = 1;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Сатурн", 0, length))
                        {
                            objectType = 0;
                            objectSubtype = 5;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Уран", 0, length))
                        {
                            objectType = 0;
                            objectSubtype = 7;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Нептун", 0, length))
                        {
                            objectType = 0;
                            objectSubtype = 6;
                            objectFound = true;
                        } // if
                        else if (searchString.regionMatches(true, 0, "Плутон", 0, length))
                        {
                            objectType = 0;
                            objectSubtype = 8;
                            objectFound = true;
                        } // if
                    } // if

                    // Stars, then named deep-sky objects, then constellations are searched, each
                    // stopping at the first name that starts with the entry. An empty entry skips
                    // every search and shows "Не найдено".
                    if (objectFound == false)
                    {
                        // Test the user string against all known star names:
                        for (int j = 0; j < sky.skyView.starNames.starNameCount; j++)
                        {
                            sky.skyView.starNames.loadStarName((short) j);
                            if (sky.skyView.starNames.starName.regionMatches(true, 0, searchString, 0, length))
                            {
                                objectType = 5;
                                sky.skyView.starNames.selectStar((short) j);
                                objectFound = true;
                                break;
                            } // if
                        } // for
                    } // if

                    if (objectFound == false)
                    {
                        // Test the user string against all known deep-sky object names:
                        for (int j = 0; j < sky.skyView.objects.deepSkyCount; j++)
                        {
                            sky.skyView.objects.loadDeepSkyName((short) j);
                            if (sky.skyView.objects.hasName)
                            {
                                if (sky.skyView.objects.deepSkyName.regionMatches(true, 0, searchString, 0, length))
                                {
                                    objectType = 4;
                                    catalogId = sky.skyView.objects.objectSubtype;
                                    objectFound = true;
                                    break;
                                } // if
                            } // if
                        } // for
                    } // if

                    if (objectFound == false)
                    {
                        // Test the user string against all known constellation names:
                        for (int j = 0; j < sky.skyView.constellationNames.constellationCount; j++)
                        {
                            sky.skyView.constellationNames.loadConstellationName((short) j);
                            if (sky.skyView.constellationNames.constellationName.regionMatches(true, 0, searchString, 0, length))
                            {
                                objectType = 6;
                                sky.skyView.constellationNames.setPosition((short) j);
                                objectFound = true;
                                break;
                            } // if
                        } // for
                    } // if
                } // if

                // If object couldn't be found, notify user:
                if (objectFound == false)
                {
                    alert = new Alert("Не найдено", "Введите другое имя.",
                        null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    showAlertScreen(alert, form);
                } // if
                else
                {
                    skyPosition.updateFromClock();

                    // Show object information:
                    text.setLength(0); // reset the string buffer
                    switch (objectType)
                    {
                    case 0: // planet
                        skyPosition.setupEpoch();
                        skyPosition.loadPlanetElements((short) objectSubtype, true); // select planet
                        switch (objectSubtype)
                        {
                        case 1:
                            text.append("Меркурий");
                            break;
                        case 2:
                            text.append("Венера");
                            break;
                        case 3:
                            text.append("Марс");
                            break;
                        case 5:
                            text.append("Сатурн");
                            break;
                        case 6:
                            text.append("Нептун");
                            break;
                        case 7:
                            text.append("Уран");
                            break;
                        case 8:
                            text.append("Плутон");
                            break;
                        default:
                            break;
                        } // switch
                        break;
                    case 1: // Jupiter
                        skyPosition.setupEpoch();
                        skyPosition.loadPlanetElements((short) 4, true);
                        text.append("Юпитер");
                        break;
                    case 2: // Sun
                        skyPosition.setupEpoch();
                        text.append("Солнце");
                        break;
                    case 3: // Moon
                        skyPosition.setupEpoch();
                        skyPosition.computeMoonTerms();
                        text.append("Луна");
                        break;
                    case 4: // deep-sky object
                        // A catalogNumber of 0 gets the generic label instead of a catalog name.
                        if (sky.skyView.objects.catalogNumber == 0)
                            text.append("Дипскай");
                        else
                        {
                            switch (catalogId)
                            {
                            case 1:
                                text.append("M");
                                break;
                            case 2:
                                text.append("NGC");
                                break;
                            case 3:
                                text.append("IC");
                                break;
                            default:
                                break;
                            } // switch
                            text.append(sky.skyView.objects.catalogNumber);
                        } // else
                        break;
                    case 5: // star
                        text.append("Звезда");
                        break;
                    case 6: // constellation
                        text.append("Созвездие");
                        break;
                    default:
                        break;
                    } // switch
                    showObjectInfo(text.toString(), (short) objectType, false, true);
                    showScreen(form);
                } // else
                // Returns instead of reaching showMenu, so the info form, or the alert over the
                // search form, stays on screen.
                return;
            }

            case 9:
                // Read in the recompute interval:
                result = readNumericField(0, 0, "Минут", 0, 60);
                if (result == -1)
                    return; // return if error occurred

                // Store interval and store to persistent RMS:
                viewing = false;
                minuteOffset = (short) FixedMath.intPart(result);
                sky.update(true, true, true);
                saveSettings();
                break;

            case 10:
                // Decode data and adjust measurement system flag:
                popRes = ((ChoiceGroup) form.get(0)).getSelectedIndex();
                if (popRes == 0)
                    useMiles = true;
                else
                    useMiles = false;

                // Store options in RMS:
                saveSettings();
                break;

            // The entry has been upper-cased before the check, so lower-case letters also match
            // ALPHABET.
            case 11:
                // Check to see if we have a valid registration number:
                if (checkRegistrationCode(((TextField) form.get(0)).getString().toUpperCase()))
                    // Return to the main menu:
                    nextAction = 1;
                else
                {
                    // Notify the user with a dialog box:
                    alert = new Alert("pikoSky регистрация", "Неправильный регистрационный номер.",
                        null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    showAlertScreen(alert, form);
                    return;
                } // else
                break;

            // Mode 12 means trial launches remain: the EULA comes first if not yet accepted,
            // otherwise the main menu.
            case 12:
                // Ask for acceptance of the EULA first:
                if (acceptedEula == false)
                {
                    showEulaForm();
                    showScreen(form);
                    return;
                } // if
                else
                    // Jump to main menu already!
                    nextAction = 1;
                break;

            // Mode 13 means the trials are used up: after the EULA only the registration form with
            // Exit is left.
            case 13:
                if (acceptedEula == false)
                {
                    // Show EULA:
                    showEulaForm();
                    showScreen(form);
                    return;
                } // if
                // Show registration box:
                showRegistrationForm(true);
                showScreen(form);
                return;

            default:
                break;
            } // switch

            // Show menu whose ID is indicated by 'nextAction':
            showMenu(nextAction, true);

            // Set next action back to default value (main menu):
            nextAction = 1;
        } // else if
    } // commandAction() method

    // Shows information about the object selected in the sky view; 'kind' identifies the
    // object list and 'position' is the 1-based number of the object among the visible ones.
    protected static void showSelectedObject(short kind, short position)
    {
        int infoType = 0;
        // Position 0 means nothing is selected; the hint form's Back returns to the sky view.
        if (position == 0)
        {
            form = new Form("Инфо");
            form.append("Не выбран небесный объект. Используй * или #, чтобы выбрать объект.");
            nextAction = MODE_BACK;
            form.addCommand(new Command("Назад", Command.BACK, 0));
            form.setCommandListener(listener);
            showScreen(form);
            return;
        } // if

        text.setLength(0);
        short count = 0;
        skyPosition.updateFromClock();
        switch (kind)
        {
        case 0: // solar system body
            skyPosition.setupEpoch();
            // Slots not equal to 2047 are counted in order, so position n picks the n-th such
            // slot. Slot 0 is the Sun, 1 the Moon, and the rest follow the same planet ids as the
            // solar system menu.
            for (short i = 0; i < 10; i++)
            {
                if (sky.skyView.planetScreenX[i] != 2047)
                {
                    count++;
                    if (position == count)
                    {
                        switch (i)
                        {
                        case 0:
                            infoType = 2;
                            text.append("Солнце");
                            break;
                        case 1:
                            infoType = 3;
                            skyPosition.computeMoonTerms();
                            text.append("Луна");
                            break;
                        case 2:
                            infoType = 0;
                            skyPosition.loadPlanetElements((short) 1, true);
                            text.append("Меркурий");
                            break;
                        case 3:
                            infoType = 0;
                            skyPosition.loadPlanetElements((short) 2, true);
                            text.append("Венера");
                            break;
                        case 4:
                            infoType = 0;
                            skyPosition.loadPlanetElements((short) 3, true);
                            text.append("Марс");
                            break;
                        case 5:
                            infoType = 1;
                            skyPosition.loadPlanetElements((short) 4, true);
                            text.append("Юпитер");
                            break;
                        case 6:
                            infoType = 0;
                            skyPosition.loadPlanetElements((short) 5, true);
                            text.append("Сатурн");
                            break;
                        case 7:
                            infoType = 0;
                            skyPosition.loadPlanetElements((short) 7, true);
                            text.append("Уран");
                            break;
                        case 8:
                            infoType = 0;
                            skyPosition.loadPlanetElements((short) 6, true);
                            text.append("Нептун");
                            break;
                        case 9:
                            infoType = 0;
                            skyPosition.loadPlanetElements((short) 8, true);
                            text.append("Плутон");
                            break;
                        default:
                            break;
                        } // switch
                    } // if
                } // if
            } // for
            break;

        case 1: // star
            text.append("Звезда");
            infoType = 5;
            // The loop continues after the match, but only one count can equal position.
            for (short i = 0; i < sky.skyView.starNames.starNameCount; i++)
            {
                if (sky.skyView.starNames.starNamePixelX[i] != 2047)
                {
                    count++;
                    if (position == count)
                        sky.skyView.starNames.selectStar(i);
                } // if
            } // for
            break;

        case 2: // constellation
            text.append("Созвездие");
            infoType = 6;
            for (short i = 0; i < sky.skyView.constellationNames.constellationCount; i++)
            {
                if (sky.skyView.constellationNames.constellationPixelX[i] != 2047)
                {
                    count++;
                    if (position == count)
                        sky.skyView.constellationNames.setPosition(i);
                } // if
            } // for
            break;

        case 3: // deep-sky object
            infoType = 4;
            for (short i = 0; i < sky.skyView.objects.deepSkyCount; i++)
            {
                if (sky.skyView.objects.deepPixelX[i] != 2047)
                {
                    count++;
                    if (position == count)
                        sky.skyView.objects.loadDeepSkyName(i);
                } // if
            } // for
            if (sky.skyView.objects.catalogNumber == 0)
            {
                text.append("Дипскай");
                break;
            } // if
            switch (sky.skyView.objects.objectSubtype)
            {
            case 1:
                text.append("M");
                break;
            case 2:
                text.append("NGC");
                break;
            case 3:
                text.append("IC");
                break;
            default:
                break;
            } // switch
            text.append(sky.skyView.objects.catalogNumber);
            break;

        default:
            break;
        } // switch

        // showAllLocal true makes Back return to the sky and leaves out "Вид".
        showObjectInfo(text.toString(), (short) infoType, true, false);
        showScreen(form);
    } // showSelectedObject() method

    // Utility methods:
    // If the application is running, sets 'obj' to be the current screen object.
    protected static void showScreen(Displayable obj)
    {
        // Screen changes are dropped while not running, that is during a pause and after
        // showIoError, so the error alert and exit list stay in front.
        if (running == true)
            display.setCurrent(obj);
    } // showScreen()

    // If the application is running, shows the alert followed by 'obj'
    protected static void showAlertScreen(Alert object, Displayable obj)
    {
        if (running == true)
            display.setCurrent(object, obj);
    } // showAlertScreen()

    /**
     * running is cleared first so later showScreen and showAlertScreen calls are ignored; the
     * display is then set directly. The exit list is the only screen left, and its only entry ends
     * the application.
     */
    protected static void showIoError(boolean fRead, String label, Exception e)
    {
        Alert alert;
        String message;

        // Turn off application:
        running = false;

        // Report error message:
        if (fRead)
            message = "Чтение ";
        else
            message = "Запись ";
        message += label;
        message += ". ";
        message += e.toString();
        alert = new Alert("Ошибка", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);       // no auto-dismiss
        // showNow is false because showScreen would be ignored by now.
        showMenu((short) 0, false);
        display.setCurrent(alert, menu);
    } // showIoError() method
} // picoSkyMIDlet main class
