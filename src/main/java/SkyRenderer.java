/*
 * Builds sky frames on a separate render thread. The thread waits on lock for redraw requests.
 * renderFrame then paints the optional grid, the horizon, deep-sky icons, constellation lines,
 * stars and planets into an off-screen image, and records where planets and names landed. The work
 * has two stages. When the cached positions are older than picoSkyMIDlet.minuteOffset minutes, or
 * a rebuild is forced, every star, constellation name, deep-sky object and planet is projected
 * once and stored in per-item arrays, with 0x7FF meaning no position. Each frame then turns those
 * cached values into pixels with computeRotatedPoint. All state is static and shared through
 * volatile flags, synchronized getters and progress counters, and the constructor must run first
 * to create the models and back buffer before the thread starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the sky into a back buffer on its own thread.
 */
public class SkyRenderer implements Runnable {

    // Screen coordinates of drawn planets (set during render pass).
    public static short[] planetScreenX = new short[10];
    public static short[] planetScreenY = new short[10];
    // Projected planet positions; 0x7FF marks a slot without a position.
    public static short[] planetWorldX = new short[10];
    /**
     * Filled only by the rebuild pass, so between rebuilds these stay fixed while each frame
     * derives fresh pixel positions from them.
     */
    public static short[] planetWorldY = new short[10];
    /**
     * Reset to 0 at the start of each planet drawing pass and incremented once per disc drawn, so
     * it is at most PLANET_COUNT; a frame stopped midway leaves a partial count.
     */
    public static short planetsDrawn;

    // Number of planet slots.
    public static final short PLANET_COUNT = 10;

    // ── Shared data-model references ──────────────────────────────────────
    public static StarDatabase      stars;
    public static StarNames         starNames;
    public static ConstellationLines  constellations;
    public static ConstellationNames  constellationNames;
    public static SkyPosition       planets;
    public static DeepSkyObjects    objects;

    // ── Platform references ───────────────────────────────────────────────
    private static picoSkyMIDlet midlet;
    private static Display display;
    private static SkyCanvas canvas;

    // ── Render state ──────────────────────────────────────────────────────
    private static Image    backBuffer;
    /**
     * Every drawing call in renderFrame goes through this single Graphics of backBuffer, and
     * renderFrame is only called from the render thread's loop.
     */
    private static Graphics backGraphics;
    /**
     * Time of the last completed projection rebuild; setting it to 0 makes the elapsed time in
     * renderFrame equal the full clock value.
     */
    private static volatile long lastRebuildTime;
    /**
     * Units done and expected in the current stage; the rebuild and the drawing pass each reset
     * both, so the percentage restarts from 0 for the drawing pass.
     */
    private static volatile int  progressDone  = 0;
    private static volatile int  progressTotal = 0;
    /**
     * True only after renderFrame has finished every pass; getBackBuffer returns null while it is
     * false.
     */
    private static volatile boolean frameReady     = false;
    /**
     * Pending request, consumed by run under lock; startThread also clears it, so a request made
     * before a restart is dropped.
     */
    private static volatile boolean redrawRequested = false;
    /**
     * Set by resetProgress(true) and at the start of a rebuild, cleared once the back buffer is
     * cleared; while set, pollProgress repaints after 500 ms instead of 1000 ms.
     */
    private static volatile boolean fullRedraw      = false;

    // ── Render thread ─────────────────────────────────────────────────────
    private static volatile Thread  thread  = null;
    /**
     * Checked by run at each wakeup and returned by pollProgress, so a stop ends both the wait
     * loop and any frame in progress.
     */
    private static volatile boolean stopped;
    /**
     * Set by resetProgress(true) and cleared only when a rebuild completes; while it is set, a
     * rebuild leaves picoSkyMIDlet.viewing untouched.
     */
    private static volatile boolean forceRebuild;
    /**
     * Monitor for the thread handshake over stopped, redrawRequested and thread; the synchronized
     * static getters lock the class, not this object.
     */
    private static volatile Boolean lock    = new Boolean(false);

    /**
     * Passed to stars.setupTransform at the start of each frame, so a new value takes effect only
     * in the next frame drawn.
     */
    private static volatile long viewRotation = 0;

    /**
     * Strip of deep-sky icons; stays null if loading fails in the constructor.
     */
    private static Image logoImage = null;
    /**
     * colorDisplay and colorCount are read once in the constructor and choose the branch taken in
     * setPaletteColor.
     */
    private static boolean colorDisplay;
    private static int     colorCount;

    // Back-buffer size.
    protected static int screenWidth;
    /**
     * Fixed at construction from the canvas size; clearing and the on-screen tests use these
     * values, while setupTransform reads the canvas size anew each frame.
     */
    protected static int screenHeight;

    /**
     * Throttles the progress repaints in pollProgress; renderFrame resets it at the start of each
     * frame.
     */
    private static long lastRepaintTime;

    // ── Constructor ───────────────────────────────────────────────────────
    public SkyRenderer(picoSkyMIDlet midlet, Display display, SkyCanvas canvas) {
        System.gc();

        // The data models are created before the thread is started below, because renderFrame
        // reads all of them.
        stars         = new StarDatabase();
        starNames     = new StarNames();
        constellations = new ConstellationLines();
        constellationNames = new ConstellationNames();
        planets       = new SkyPosition();
        objects       = new DeepSkyObjects();

        // A missing icon image is reported through showIoError, and construction continues with
        // logoImage left null.
        try {
            logoImage = Image.createImage("/deepsky.png");
        }
        catch (Exception e) {
            picoSkyMIDlet.showIoError(true, "Icons", e);
        }

        this.midlet  = midlet;
        this.display = display;
        this.canvas  = canvas;

        // The back buffer is sized once here; nothing shown resizes backBuffer later.
        screenWidth  = canvas.getWidth();
        screenHeight = canvas.getHeight();
        backBuffer   = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        colorDisplay = display.isColor();
        colorCount   = display.numColors();

        // Initial projection set-up.
        stars.updateFromClock();
        // The clock and the fixed parameters are set on stars before the render thread starts, so
        // its first frame uses them.
        stars.setFixed((short) 0xFFFFFD12,
                             (short) 0x01F4,
                             (short) 0x05DC,
                             (short) 0x05DC);

        lastRepaintTime = System.currentTimeMillis();
        // startThread clears redrawRequested, so the thread draws nothing until requestRedraw is
        // called; resetProgress(true) then makes that first frame a full rebuild.
        startThread();
        resetProgress(true);
    }

    // ── Thread control ────────────────────────────────────────────────────

    protected static synchronized void resetProgress(boolean reset) {
        // Zeroing both counters makes getProgressPercent report 0; with reset, lastRebuildTime 0
        // and forceRebuild make the next frame reproject everything, and fullRedraw speeds up the
        // progress repaints.
        progressDone  = 0;
        progressTotal = 0;
        if (reset) {
            lastRebuildTime = 0;
            forceRebuild    = true;
            fullRedraw      = true;
        }
    }

    /**
     * Marks the current buffer stale and wakes the render thread. getBackBuffer then returns null
     * until the new frame completes, and the yield gives the maximum-priority render thread a
     * chance to run at once.
     */
    protected static void requestRedraw() {
        synchronized (lock) {
            frameReady      = false;
            redrawRequested = true;
            lock.notifyAll();
        }
        Thread.currentThread().yield();
    }

    /**
     * Clearing stopped under lock lets a thread that has not yet left its loop keep running
     * instead of ending; any pending redraw is dropped.
     */
    protected void startThread() {
        synchronized (lock) {
            stopped         = false;
            redrawRequested = false;
            // Starts a new thread only when none is running; run clears the field when it exits,
            // and starts the next thread itself if a start came in meanwhile.
            if (thread == null) {
                thread = new Thread(this);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        }
        Thread.currentThread().yield();
    }

    /**
     * Only sets the flag and wakes the thread. It returns without waiting, so the thread may still
     * be leaving its loop or returning from renderFrame at its next pollProgress.
     */
    protected static void stopThread() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
        Thread.currentThread().yield();
    }

    // ── Render thread main loop ───────────────────────────────────────────
    public void run() {
        // Each pass waits up to 250 ms. It then either draws one frame outside the lock, or keeps
        // asking the canvas to repaint until SkyCanvas.painted is set.
        while (true) {
            if (stopped) break;
            boolean render = false;

            // renderFrame runs after this lock is released, so requestRedraw and stopThread do
            // not wait for the frame, and a stop ends it early. The 250 ms wait also bounds how
            // long a stop or redraw request goes unnoticed while idle.
            synchronized (lock) {
                try {
                    // A notifyAll from requestRedraw or stopThread ends the wait early; an
                    // interrupt is ignored and handled like a timeout.
                    lock.wait(250);
                } catch (InterruptedException ie) {}

                if (stopped) break;
                // While the canvas is hidden, the request stays pending and is drawn once the
                // canvas shows again.
                if (!canvas.isShown()) continue;

                // The request is taken before the frame is drawn, so one made during the frame
                // draws it again.
                if (redrawRequested) {
                    frameReady = false;
                    SkyCanvas.painted = false;
                    redrawRequested = false;
                    render = true;
                }
                else if (!SkyCanvas.painted) {
                    // The last frame has not been painted yet, so the repaint is requested again
                    // on every wakeup until the canvas sets painted.
                    SkyCanvas.requestRepaint();
                }
            }
            if (render) {
                renderFrame();
                // The repaint follows the frame whether it completed or was stopped; continue
                // skips the yield and goes straight back to the wait.
                SkyCanvas.requestRepaint();
                continue;
            }
            if (!stopped) {
                Thread.currentThread().yield();
            }
        }
        // Cleared under the lock so that startThread can create a new thread after this one ends.
        // A start that came after the loop ended found the field still set, so its thread is
        // started here, keeping any redraw requested since.
        synchronized (lock) {
            thread = null;
            if (!stopped) {
                thread = new Thread(this);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        }
    }

    // ── Progress ──────────────────────────────────────────────────────────

    /** Returns 0..100 progress percentage for the frame currently being built. */
    protected static synchronized int getProgressPercent() {
        // The checks run in this order: nothing counted yet gives 0 even for a ready frame, and a
        // finished count or a ready frame gives 100.
        if (progressDone == 0)             return 0;
        if (progressDone >= progressTotal) return 100;
        if (frameReady)                    return 100;
        if (progressTotal == 0)            return 100;
        // Work in half percent so the result rounds to the nearest percent.
        int pct = progressDone * 200 / progressTotal;
        // An odd half-percent value is rounded up. For 1 of 8, 200 / 8 = 25 is odd, becomes 27 and
        // shifts to 13; for 1 of 3, 66 is even and gives 33.
        if ((pct & 1) == 1) pct += 2;
        return pct >> 1;
    }

    protected static synchronized boolean isReady()       { return frameReady;  }
    protected static synchronized boolean isFullRedraw()  { return fullRedraw;  }
    /**
     * Returns null while a frame is being built or after one was ended by a stop, so callers must
     * handle null.
     */
    protected static synchronized Image   getBackBuffer() {
        return frameReady ? backBuffer : null;
    }
    /**
     * Takes effect when the next frame calls setupTransform; a frame is only drawn after
     * requestRedraw.
     */
    protected static synchronized void    setViewRotation(long t) { viewRotation = t; }

    // ── Platform helpers ──────────────────────────────────────────────────

    /** Set drawing colour depending on colour capability of the display. */
    protected static void setPaletteColor(Graphics g, int color, int gray) {
        // Three kinds of display: a colour display uses color, a two-colour display maps 0 to
        // black and every other colour to white, and any other display uses the gray argument.
        if (colorDisplay) {
            g.setColor(color);
        }
        else if (colorCount == 2) {
            g.setColor(color == 0 ? 0 : 0xFFFFFF);
        }
        else {
            g.setColor(gray);
        }
    }

    /**
     * Counts one unit of progress and requests a repaint now and then.
     * Returns stopped flag so renderFrame can abort early.
     */
    private static boolean pollProgress(boolean forceRepaint) {
        // Counts one unit, and checks the clock on every 128th unit or on every call when
        // forceRepaint is set. For example, progressDone reaching 256 passes the mask test, and a
        // repaint follows only if more than 1000 ms, or 500 ms during a full redraw, have passed
        // since the last one.
        progressDone++;
        if ((progressDone & 0x7F) == 0 || forceRepaint) {
            long elapsed = System.currentTimeMillis() - lastRepaintTime;
            if (elapsed > 1000 || (fullRedraw && elapsed > 500)) {
                lastRepaintTime = System.currentTimeMillis();
                SkyCanvas.requestRepaint();
            }
        }
        return stopped;
    }

    /**
     * Draws one segment from the current grid position to the position
     * moved by (dRa, dDec).
     */
    private static boolean drawStarLine(Graphics g, long dRa, long dDec) {
        // The start point is projected from the current elevation and azimuth, so callers set
        // those before the first call, and each call continues from where the previous one ended.
        stars.computeScreenCoords();
        stars.computeRotatedPoint();
        short x1 = StarDatabase.pixelX;
        short y1 = StarDatabase.pixelY;
        // Advances the shared elevation and azimuth as a side effect; the grid and horizon loops
        // rely on this to reach their limits and stop.
        StarDatabase.elevation  += dRa;
        StarDatabase.azimuth += dDec;
        stars.computeScreenCoords();
        stars.computeRotatedPoint();
        short x2 = StarDatabase.pixelX;
        short y2 = StarDatabase.pixelY;
        // Only draw if at least one endpoint is on screen.
        if ((x1 >= 0 && x1 <= screenWidth && y1 >= 0 && y1 <= screenHeight) ||
            (x2 >= 0 && x2 <= screenWidth && y2 >= 0 && y2 <= screenHeight)) {
            // The test is inclusive at width and height, so an end on the right or bottom edge
            // counts as on screen. A segment with both ends off screen is skipped even if it
            // crosses the view.
            g.drawLine(x1, y1, x2, y2);
        }
        // One unit is counted per call, whether or not a line was drawn.
        return pollProgress(false);
    }

    // ── Full sky-frame renderer ───────────────────────────────────────────
    private static void renderFrame() {
        // Restarts the repaint throttle; setupTransform then fixes the rotation that every
        // computeRotatedPoint call in this frame uses.
        lastRepaintTime = System.currentTimeMillis();
        stars.setupTransform((short) canvas.getWidth(),
                             (short) canvas.getHeight(),
                             viewRotation);

        // The cast applies to minuteOffset before the multiplication, so the threshold is computed
        // in long. With minuteOffset 5, a rebuild happens once more than 300000 ms have passed;
        // after resetProgress(true), lastRebuildTime is 0 and elapsed is the full clock value.
        long elapsed = System.currentTimeMillis() - lastRebuildTime;

        // ── Recalculate positions (only when stale or forced) ────────────
        if (elapsed > (long) picoSkyMIDlet.minuteOffset * 60 * 1000) {
            // fullRedraw speeds up the progress repaints during the rebuild, and frameReady false
            // stops getBackBuffer from returning the old buffer.
            fullRedraw = true;
            frameReady = false;

            // A forced rebuild is consumed once it completes, so one that a stop ends is forced
            // again; a rebuild caused by elapsed time clears viewing instead.
            if (!forceRebuild) {
                picoSkyMIDlet.viewing = false;
            }

            // The rebuild counts one unit per projected item; the drawing pass below replaces this
            // total with its own.
            progressTotal = stars.starCount
                          + constellationNames.constellationCount
                          + objects.deepSkyCount
                          + PLANET_COUNT;
            progressDone  = 0;
            // updateFromClock runs once per rebuild, before any item is projected.
            stars.updateFromClock();
            SkyCanvas.setMessage("Звезды");

            // Projected star positions; 0x7FF marks stars without a position.
            for (int i = 0; i < stars.starCount; i++) {
                // A stop returns at once and leaves lastRebuildTime and forceRebuild unchanged, so
                // the next frame starts the rebuild again from the first star.
                if (pollProgress(false)) return;
                stars.decodeStar((short) i);
                // The slot is marked before projecting, so a star for which computeHorizontal
                // returns false keeps no position from an earlier rebuild.
                stars.starScreenX[i] = 0x7FF;
                if (stars.computeHorizontal(true)) {
                    stars.computeScreenCoords();
                    // The results are read from the shared StarDatabase fields after
                    // computeScreenCoords.
                    stars.starScreenX[i] = StarDatabase.screenX;
                    stars.starScreenY[i] = StarDatabase.screenY;
                }
            }

            // Constellation name positions.
            SkyCanvas.setMessage("Названия");
            for (int i = 0; i < constellationNames.constellationCount; i++) {
                if (pollProgress(false)) return;
                constellationNames.constellationScreenX[i] = 0x7FF;
                constellationNames.setPosition((short) i);
                if (constellationNames.computeHorizontal(true)) {
                    constellationNames.computeScreenCoords();
                    constellationNames.constellationScreenX[i] = StarDatabase.screenX;
                    constellationNames.constellationScreenY[i] = StarDatabase.screenY;
                }
            }

            SkyCanvas.setMessage("Дипскай");
            for (int i = 0; i < objects.deepSkyCount; i++) {
                if (pollProgress(false)) return;
                objects.deepScreenX[i] = 0x7FF;
                objects.decodeDeepSky((short) i);
                if (objects.computeHorizontal(true)) {
                    objects.computeScreenCoords();
                    objects.deepScreenX[i] = StarDatabase.screenX;
                    objects.deepScreenY[i] = StarDatabase.screenY;
                }
            }

            // Planet positions.
            SkyCanvas.setMessage("Планеты");
            // setupEpoch runs once before this planet loop, and the drawing pass calls it again
            // before its own planet loop.
            planets.setupEpoch();
            for (int i = 0; i < PLANET_COUNT; i++) {
                // pollProgress(true) checks the repaint clock for every planet rather than every
                // 128 units.
                if (pollProgress(true)) return;
                planetWorldX[i] = 0x7FF;
                switch (i) {
                    // Slot 0 loads nothing, so computeHorizontal works on the state planets holds
                    // after setupEpoch; slot 1 calls computeMoonTerms instead of loading elements.
                    case 0:
                        break;
                    case 1:
                        planets.computeMoonTerms();
                        break;
                    // Slot 7 is labelled Uranus (entry 7) and slot 8 Neptune (entry 6), as in
                    // SkyCanvas and showSelectedObject.
                    case 7:
                        planets.loadPlanetElements((short) 7, false);
                        break;
                    case 8:
                        planets.loadPlanetElements((short) 6, false);
                        break;
                    default: // Slots 2..6 and 9 use element table entries 1..5 and 8.
                        planets.loadPlanetElements((short)(i - 1), false);
                        break;
                }
                if (planets.computeHorizontal(true)) {
                    planets.computeScreenCoords();
                    planetWorldX[i] = StarDatabase.screenX;
                    planetWorldY[i] = StarDatabase.screenY;
                }
            }

            // The next rebuild is timed from here, the end of the projection, not from the start
            // of the frame.
            lastRebuildTime = System.currentTimeMillis();
            forceRebuild = false;
        }

        // ── Clear back buffer ─────────────────────────────────────────────
        backGraphics.setColor(0x000000);
        // The whole buffer is cleared each frame, so every layer is redrawn from the cached
        // projections even when no rebuild happened.
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // fullRedraw ends here, so the drawing pass repaints at the normal one-second interval.
        fullRedraw = false;
        frameReady = false;

        // ── Set up per-item progress counts ──────────────────────────────
        progressTotal = 36          // horizon segments
                      + stars.starCount
                      + constellationNames.constellationCount
                      + starNames.starNameCount
                      + PLANET_COUNT
                      + (picoSkyMIDlet.showGrid ? 576 : 0)
                      + (picoSkyMIDlet.showDeepSky   ? objects.deepSkyCount   : 0)
                      + (picoSkyMIDlet.showConstellations ? constellations.lineCount : 0);
        // Counting restarts for the drawing pass. The optional layers add their units only when
        // enabled, matching the loops below, which only poll when they run.
        progressDone  = 0;

        // ── Coordinate grid ───────────────────────────────────────────────
        if (picoSkyMIDlet.showGrid) {
            SkyCanvas.setMessage("Сетка");
            setPaletteColor(backGraphics, 0x7F7F00, 0x4F4F4F);
            // Lines of constant dec.
            StarDatabase.azimuth = 0;
            // The outer loop steps azimuth, and the inner loop relies on drawStarLine to advance
            // elevation to its limit; a stop returns from renderFrame with the frame unfinished.
            while (StarDatabase.azimuth < 26986075409L) {
                StarDatabase.elevation = 0;
                while (StarDatabase.elevation < 5996905646L) {
                    if (drawStarLine(backGraphics, 749613206L, 0)) return;
                }
                StarDatabase.azimuth += 749613206L;
            }
            // Lines of constant ra.
            StarDatabase.elevation = 749613206L;
            // This family starts one step above zero elevation, and here drawStarLine advances
            // azimuth instead.
            while (StarDatabase.elevation < 6746518852L) {
                StarDatabase.azimuth = 0;
                while (StarDatabase.azimuth < 26986075409L) {
                    if (drawStarLine(backGraphics, 0, 749613206L)) return;
                }
                StarDatabase.elevation += 749613206L;
            }
        }

        // ── Horizon ───────────────────────────────────────────────────────
        SkyCanvas.setMessage("Горизонт");
        setPaletteColor(backGraphics, 0xFFFF00, 0x7F7F7F);
        // Elevation stays 0 while azimuth is stepped, tracing a single line around the view.
        StarDatabase.elevation  = 0;
        StarDatabase.azimuth = 0;
        while (StarDatabase.azimuth < 26986075409L) {
            drawStarLine(backGraphics, 0, 749613206L);
        }

        // ── Deep Sky ──────────────────────────────────────────────────────
        DeepSkyObjects.visibleDeepSky = 0;
        // visibleDeepSky is reset even when the layer is off, so it reads 0 in that case.
        if (picoSkyMIDlet.showDeepSky) {
            SkyCanvas.setMessage("Дипскай");
            for (int i = 0; i < objects.deepSkyCount; i++) {
                if (pollProgress(false)) return;
                // The slot is marked first, so an object skipped below keeps no pixel position
                // from an earlier frame.
                objects.deepPixelX[i] = 0x7FF;
                // deepScreenX and deepScreenY hold the projection from the rebuild pass, while
                // deepPixelX and deepPixelY receive this frame's pixel position or 0x7FF.
                if (objects.deepScreenX[i] == 0x7FF) continue;

                int screenX = objects.deepScreenX[i];
                int screenY = objects.deepScreenY[i];
                // The cached projection is loaded into StarDatabase.screenX and screenY before
                // computeRotatedPoint, and the result is read back from pixelX and pixelY.
                StarDatabase.screenX = (short) screenX;
                StarDatabase.screenY = (short) screenY;
                objects.computeRotatedPoint();
                screenX = StarDatabase.pixelX;
                screenY = StarDatabase.pixelY;

                if (screenX >= 0 && screenX <= screenWidth &&
                    screenY >= 0 && screenY <= screenHeight) {
                    // Decoding happens only for on-screen objects, because only their objectType
                    // is needed.
                    objects.decodeDeepSky((short) i);
                    objects.deepPixelX[i] = (short) screenX;
                    objects.deepPixelY[i] = (short) screenY;
                    if (DeepSkyObjects.objectType > 0) {
                        // The icon strip holds one 7x7 icon per object type.
                        backGraphics.setClip(screenX - 3, screenY - 3, 7, 7);
                        // The strip is shifted left by (objectType - 1) * 7 so that the wanted
                        // icon falls inside the clip. For type 3 the strip starts 17 pixels left
                        // of the object, and its columns 14 to 20 show. Type 0 gets no icon but is
                        // still counted as visible.
                        backGraphics.drawImage(
                            logoImage,
                            screenX - 3 - (DeepSkyObjects.objectType - 1) * 7,
                            screenY - 3,
                            Graphics.TOP | Graphics.LEFT);
                    }
                    DeepSkyObjects.visibleDeepSky++;
                }
            }
            // The clip is restored once after the loop so that later layers can draw anywhere.
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // ── Constellation lines ───────────────────────────────────────────
        if (picoSkyMIDlet.showConstellations) {
            SkyCanvas.setMessage("Созвездия");
            // lastX and lastY hold the pixel of the current start point and are used only while
            // drawing is true.
            short lastX = 0;
            short lastY = 0;
            boolean drawing = false;
            setPaletteColor(backGraphics, 0x7F7F7F, 0x7F7F7F);
            for (int i = 0; i < constellations.lineCount; i++) {
                if (pollProgress(false)) return;
                int flags   = constellations.getLineStart((short) i);
                // The low 14 bits give the star index, which must be below stars.starCount; the
                // bits above give the command.
                short starIdx = (short) (flags & 0x3FFF);
                boolean visible = (stars.starScreenX[starIdx] != 0x7FF);
                // Commands move a pen: 1 moves it, 2 draws from it and keeps it, 3 draws from it
                // and moves it. For stars A, B and C, the sequence 1A 2B 2C draws A-B and A-C,
                // while 1A 3B 3C draws A-B and B-C. Any other command value leaves the state
                // unchanged.
                switch (flags >> 14) {
                    case 1: // New start point
                        // An unprojected start point lifts the pen, so following lines are skipped
                        // until command 3 reaches a projected star.
                        drawing = visible;
                        if (drawing) {
                            constellations.screenX = stars.starScreenX[starIdx];
                            constellations.screenY = stars.starScreenY[starIdx];
                            constellations.computeRotatedPoint();
                            lastX = StarDatabase.pixelX;
                            lastY = StarDatabase.pixelY;
                        }
                        break;
                    case 2: // Line from the start point, which stays
                    case 3: // Line from the start point, which moves here
                        if (visible) {
                            constellations.screenX = stars.starScreenX[starIdx];
                            constellations.screenY = stars.starScreenY[starIdx];
                            constellations.computeRotatedPoint();
                            short x = StarDatabase.pixelX;
                            short y = StarDatabase.pixelY;
                            // Same inclusive test as drawStarLine: the line is drawn if either end
                            // lies on screen.
                            if (drawing &&
                                ((lastX >= 0 && lastX <= screenWidth && lastY >= 0 && lastY <= screenHeight) ||
                                 (x    >= 0 && x    <= screenWidth && y    >= 0 && y    <= screenHeight))) {
                                backGraphics.drawLine(lastX, lastY, x, y);
                            }
                            if ((flags >> 14) == 3) {
                                lastX = x;
                                lastY = y;
                                drawing = true;
                            }
                        }
                        else if ((flags >> 14) == 3) {
                            // An unprojected star ends a chain, so the next segment does not
                            // connect across it.
                            drawing = false;
                        }
                        break;
                }
            }
        }

        // ── Individual stars ──────────────────────────────────────────────
        SkyCanvas.setMessage("Звезды");
        for (int i = 0; i < stars.starCount; i++) {
            if (pollProgress(false)) return;
            // Stars without a cached projection are skipped before any work; off-screen stars are
            // skipped after the rotation.
            if (stars.starScreenX[i] == 0x7FF) continue;

            stars.screenX = stars.starScreenX[i];
            stars.screenY = stars.starScreenY[i];
            stars.computeRotatedPoint();
            int sx = StarDatabase.pixelX;
            int sy = StarDatabase.pixelY;

            if (sx < 0 || sx > screenWidth || sy < 0 || sy > screenHeight) continue;

            // Decoding comes after the on-screen test, because only drawn stars need starColor and
            // spectralType.
            stars.decodeStar((short) i);

            // Half and three-quarter brightness of the star colour.
            int midColor   = (StarDatabase.starColor >> 1) & 0x7F7F7F;
            // Each channel is shifted and masked separately, so no bit spills into the next
            // channel. For 0xFFC080 the mid colour is 0x7F6040, and the dark colour is 0x7F6040 +
            // 0x3F3020 = 0xBE9060.
            int darkColor  = midColor + ((StarDatabase.starColor >> 2) & 0x3F3F3F);

            // The mid colour is preset here as the outer colour for the cases that draw their
            // outline first.
            setPaletteColor(backGraphics, midColor, 0x7F7F7F);
            // spectralType picks a sprite that grows from one pixel up to a 7 by 7 extent, drawn
            // outer layer first and full colour last; values above 9 or below 0 use the largest.
            switch (StarDatabase.spectralType) {
                case 0:
                case 1:
                    // Single pixel.
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx, sy, 1, 1);
                    break;
                case 2:
                    // Cross shape.
                    backGraphics.fillRect(sx,     sy - 1, 1, 3);
                    backGraphics.fillRect(sx - 1, sy,     3, 1);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx, sy, 1, 1);
                    break;
                case 3:
                    // Brighter cross + core.
                    setPaletteColor(backGraphics, darkColor, 0xBFBFBF);
                    backGraphics.fillRect(sx,     sy - 1, 1, 3);
                    backGraphics.fillRect(sx - 1, sy,     3, 1);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx, sy, 1, 1);
                    break;
                case 4:
                    // 3×3 square + cross + bright core.
                    backGraphics.fillRect(sx - 1, sy - 1, 3, 3);
                    setPaletteColor(backGraphics, darkColor, 0xBFBFBF);
                    backGraphics.fillRect(sx,     sy - 1, 1, 3);
                    backGraphics.fillRect(sx - 1, sy,     3, 1);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx, sy, 1, 1);
                    break;
                case 5:
                    // 3×3 square + bright cross.
                    backGraphics.fillRect(sx - 1, sy - 1, 3, 3);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx,     sy - 1, 1, 3);
                    backGraphics.fillRect(sx - 1, sy,     3, 1);
                    break;
                case 6:
                    // Large cross + 3×3 square + bright cross.
                    backGraphics.fillRect(sx, sy - 2, 1, 5);
                    backGraphics.fillRect(sx - 2, sy, 5, 1);
                    setPaletteColor(backGraphics, darkColor, 0xBFBFBF);
                    backGraphics.fillRect(sx - 1, sy - 1, 3, 3);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx, sy - 1, 1, 3);
                    backGraphics.fillRect(sx - 1, sy, 3, 1);
                    break;
                case 7:
                    // Large cross + bright 3×3 square.
                    backGraphics.fillRect(sx, sy - 2, 1, 5);
                    backGraphics.fillRect(sx - 2, sy, 5, 1);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx - 1, sy - 1, 3, 3);
                    break;
                case 8:
                    backGraphics.fillRect(sx - 1, sy - 2, 3, 5);
                    backGraphics.fillRect(sx - 2, sy - 1, 5, 3);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx - 1, sy - 1, 3, 3);
                    backGraphics.fillRect(sx,     sy - 2, 1, 1);
                    backGraphics.fillRect(sx - 2, sy,     1, 1);
                    backGraphics.fillRect(sx + 2, sy,     1, 1);
                    backGraphics.fillRect(sx,     sy + 2, 1, 1);
                    break;
                case 9:
                    backGraphics.fillRect(sx - 1, sy - 3, 3, 7);
                    backGraphics.fillRect(sx - 3, sy - 1, 7, 3);
                    backGraphics.fillRect(sx - 2, sy - 2, 5, 5);
                    setPaletteColor(backGraphics, darkColor, 0xBFBFBF);
                    backGraphics.fillRect(sx,     sy - 3, 1, 7);
                    backGraphics.fillRect(sx - 3, sy,     7, 1);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx - 1, sy - 2, 3, 5);
                    backGraphics.fillRect(sx - 2, sy - 1, 5, 3);
                    break;
                default:
                    backGraphics.fillRect(sx - 2, sy - 3, 5, 7);
                    backGraphics.fillRect(sx - 3, sy - 2, 7, 5);
                    setPaletteColor(backGraphics, darkColor, 0xBFBFBF);
                    backGraphics.fillRect(sx - 1, sy - 3, 3, 7);
                    backGraphics.fillRect(sx - 3, sy - 1, 7, 3);
                    backGraphics.fillRect(sx - 2, sy - 2, 5, 5);
                    setPaletteColor(backGraphics, StarDatabase.starColor, 0xFFFFFF);
                    backGraphics.fillRect(sx - 1, sy - 2, 3, 5);
                    backGraphics.fillRect(sx - 2, sy - 1, 5, 3);
                    backGraphics.fillRect(sx,     sy - 3, 1, 7);
                    backGraphics.fillRect(sx - 3, sy,     7, 1);
                    break;
            }
        }

        // ── Planets ───────────────────────────────────────────────────────
        SkyCanvas.setMessage("Планеты");
        planets.setupEpoch();

        planetsDrawn = 0;
        for (int i = 0; i < PLANET_COUNT; i++) {
            if (pollProgress(true)) return;

            // The slot is marked before the colour and size are chosen, so a slot not drawn this
            // frame reads 0x7FF.
            planetScreenX[i] = 0x7FF;
            // Every slot starts cyan, or light grey on a greyscale display, at 7 pixels; slots 0
            // and 1 and the last slot override this.
            int planetSize = 7;
            setPaletteColor(backGraphics, 0x00FFFF, 0xC0C0C0);

            switch (i) {
                case 0: // Large yellow disc.
                    setPaletteColor(backGraphics, 0xFFFF00, 0xFFFFFF);
                    planetSize = 11;
                    break;
                case 1: // Large grey disc.
                    setPaletteColor(backGraphics, 0xC0C0C0, 0xC0C0C0);
                    planetSize = 11;
                    break;
                // PLANET_COUNT is a compile-time constant, so this label is slot 9.
                case PLANET_COUNT - 1: // Small disc.
                    planetSize = 5;
                    break;
            }

            if (planetWorldX[i] != 0x7FF) {
                planets.screenX = planetWorldX[i];
                planets.screenY = planetWorldY[i];
                planets.computeRotatedPoint();
                int px = planets.pixelX;
                int py = planets.pixelY;

                if (px >= 0 && px <= screenWidth && py >= 0 && py <= screenHeight) {
                    // The disc is centred by subtracting half the size: for size 11 it starts 5
                    // pixels left of and above the centre. The arc spans 359 degrees.
                    backGraphics.fillArc(
                        planets.pixelX - (planetSize >> 1),
                        planets.pixelY - (planetSize >> 1),
                        planetSize, planetSize, 0, 359);
                    planetsDrawn++;
                    planetScreenX[i] = planets.pixelX;
                    planetScreenY[i] = planets.pixelY;
                }
            }
        }

        // ── Constellation names ───────────────────────────────────────────
        SkyCanvas.setMessage("Названия");
        // The count is reset before the loop, so a stop midway leaves it counting only the names
        // reached.
        constellationNames.visibleConstellations = 0;
        for (int i = 0; i < constellationNames.constellationCount; i++) {
            if (pollProgress(false)) return;
            // constellationScreenX/Y hold the projection, and constellationPixelX/Y receive the
            // on-screen pixel. visibleConstellations counts the names that are visible.
            constellationNames.constellationPixelX[i] = 0x7FF;
            if (constellationNames.constellationScreenX[i] == 0x7FF) continue;

            constellationNames.screenX = constellationNames.constellationScreenX[i];
            constellationNames.screenY = constellationNames.constellationScreenY[i];
            constellationNames.computeRotatedPoint();
            int px = StarDatabase.pixelX;
            int py = StarDatabase.pixelY;

            if (px >= 0 && px <= screenWidth && py >= 0 && py <= screenHeight) {
                constellationNames.constellationPixelX[i] = (short) px;
                constellationNames.constellationPixelY[i]   = (short) py;
                constellationNames.visibleConstellations++;
            }
        }

        // ── Star names ────────────────────────────────────────────────────
        starNames.visibleStarNames = 0;
        // Star names reuse the star projections from the rebuild rather than keeping their own.
        for (int i = 0; i < starNames.starNameCount; i++) {
            if (pollProgress(false)) return;
            // starNamePixelX and starNamePixelY receive the pixel position of a named star; a name
            // is placed only if its star was projected during the rebuild.
            starNames.starNamePixelX[i] = 0x7FF;

            // getStarId must return an index below stars.starCount, because it indexes starScreenX
            // directly.
            short starIdx = starNames.getStarId((short) i);
            if (stars.starScreenX[starIdx] == 0x7FF) continue;

            starNames.screenX = stars.starScreenX[starIdx];
            starNames.screenY = stars.starScreenY[starIdx];
            starNames.computeRotatedPoint();
            int px = StarDatabase.pixelX;
            int py = StarDatabase.pixelY;

            if (px >= 0 && px <= screenWidth && py >= 0 && py <= screenHeight) {
                starNames.starNamePixelX[i] = (short) px;
                starNames.starNamePixelY[i] = (short) py;
                starNames.visibleStarNames++;
            }
        }

        // ── Mark frame complete ───────────────────────────────────────────
        frameReady    = true;
        // Setting progressDone to progressTotal makes getProgressPercent report 100. A frame ended
        // early by a stop never reaches these lines, so frameReady stays false.
        progressDone  = progressTotal;
    }
}
