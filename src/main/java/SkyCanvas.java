/*
 * Shows the sky picture made by SkyRenderer and draws text labels over it for one of four views
 * (compass points and planets, named stars, constellations, deep-sky objects), or a progress
 * screen while the renderer is not ready. A separate maximum-priority thread waits on repaintLock
 * and repaints the whole canvas each time requestRepaint notifies it. Keys and commands change the
 * view angles and zoom, held as static fixed-point values with 32 fractional bits. setViewPosition
 * turns these into an origin and scale for the renderer, then update and reload reset progress,
 * start the repaint thread if none runs, start the renderer thread and request a redraw. All state
 * is static, so every instance shares it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Main user interface canvas for displaying and interacting with the sky view.
 * Handles user input.
 */
public class SkyCanvas extends Canvas implements CommandListener, Runnable {
    
    // View angle variables (degrees in fixed-point, 32 fractional bits)
    private static long azimuth = 0L;
    /**
     * Elevation in degrees, kept between 0 and 90 by setViewPosition; the start value is 33.75,
     * which at zoom 1.0 is the lowest value the clamp there allows.
     */
    private static long elevation = 144955146240L;
    /**
     * Zoom factor, starting at 1.0; the zoom commands step it among 0.375 and whole values 1.0 to
     * 5.0, while setView can store any value passed to it.
     */
    private static long zoom = 0x0100000000L;
    
    // MIDlet instance for UI access
    private static picoSkyMIDlet midlet;
    private static Display display;
    
    // Star renderer instance
    protected static SkyRenderer skyView;
    
    // Repaint thread management
    private static volatile Thread repaintThread = null;
    /**
     * Set by stopRepaintThread and cleared by startRepaintThread; run checks it both before
     * waiting and after waking.
     */
    private static volatile boolean stopRequested;
    /**
     * Monitor for the repaint thread's wait/notify handshake, for starting and stopping that
     * thread, and for messageBuffer; only its identity matters, as its boolean value is never
     * read.
     */
    private static volatile Boolean repaintLock = new Boolean(false);
    
    private static long lastTime;
    
    // Progress bar state
    private static int progress = 0;
    /**
     * Scratch values for the loading screen, recomputed on each paint of it.
     */
    private static int labelY = 0;
    private static int canvasWidth = 0;
    
    // String/char buffers for rendering
    private static StringBuffer labelBuffer = new StringBuffer(40);
    /**
     * Alternative text for drawLabel's small-font retry; paint clears it on every call, and only
     * the deep-sky view fills it, with the object's bare name.
     */
    private static StringBuffer altLabelBuffer = new StringBuffer(40);
    /**
     * Status text shown on the loading screen above the bar, written by setMessage from other
     * threads.
     */
    private static volatile StringBuffer messageBuffer = new StringBuffer(32);
    /**
     * Shared scratch array for drawChars; both the message and the percent text are copied into it
     * before drawing.
     */
    private static char[] charBuffer = new char[40];
    
    // Current view mode (0-3)
    private static short viewMode = 0;
    
    // Selected object index
    private static short selectedIndex = 0;
    
    // Painted flag
    protected static volatile boolean painted = false;
    
    /**
     * Constructor - initializes canvas and renderer.
     */
    public SkyCanvas(picoSkyMIDlet midletRef, Display display_) {
        // Mode and selection are reset here because they are static and keep whatever an earlier
        // instance left; a new SkyRenderer is created with a reference back to this canvas.
        System.gc();
        midlet = midletRef;
        display = display_;
        selectedIndex = 0;
        viewMode = 0;
        painted = false;
        
        skyView = new SkyRenderer(midletRef, display_, this);
        
        // commandAction dispatches on these label strings, so a label changed here must be changed
        // there too.
        addCommand(new Command("Назад", Command.BACK, 0));
        addCommand(new Command("Инфо", Command.ITEM, 1));
        addCommand(new Command("Увел.", Command.SCREEN, 2));
        addCommand(new Command("Умен.", Command.SCREEN, 3));
        setCommandListener(this);
        
        // Clears any message left in the static buffer, so the loading screen starts without old
        // text.
        messageBuffer.setLength(0);
    }
    
    /**
     * Starts the repaint thread if none is running and starts the renderer thread, then optionally
     * wakes the repaint thread and asks the renderer to redraw.
     */
    protected void reload(boolean repaint, boolean redraw) {
        System.gc();
        startRepaintThread();
        skyView.startThread();
        
        if (repaint) {
            requestRepaint();
        }
        
        if (redraw) {
            SkyRenderer.requestRedraw();
        }
    }
    
    /**
     * Update display state.
     */
    protected synchronized void update(boolean resetView, boolean partial, boolean clearFlag) {
        // The renderer's progress is reset when a partial update is asked for or when the renderer
        // is not ready; clearFlag is passed through unchanged.
        if (partial || !SkyRenderer.isReady()) {
            SkyRenderer.resetProgress(clearFlag);
        }
        
        if (resetView) {
            viewMode = 0;
        }
        
        // The selection is cleared on every update because it counts visible entries, and those
        // can change with any update.
        selectedIndex = 0;
        painted = false;
    }
    
    /**
     * Start repaint thread.
     */
    private void startRepaintThread() {
        // Cleared before the null check. A thread that was asked to stop but is still in its loop
        // then carries on, and no second thread is started; one that has already left its loop
        // starts its successor when it clears the field (see run).
        synchronized (repaintLock) {
            stopRequested = false;
            if (repaintThread == null) {
                repaintThread = new Thread(this);
                repaintThread.setPriority(Thread.MAX_PRIORITY);
                repaintThread.start();
            }
        }
        // Yields so the newly started thread can reach its wait.
        Thread.currentThread().yield();
    }
    
    /**
     * Stop repaint thread.
     */
    protected static void stopRepaintThread() {
        // The renderer thread is stopped first; then the flag is set and the repaint thread is
        // woken, so it leaves its wait, skips the repaint and exits.
        SkyRenderer.stopThread();
        synchronized (repaintLock) {
            stopRequested = true;
            repaintLock.notifyAll();
        }
        Thread.currentThread().yield();
    }
    
    /**
     * Set message text.
     */
    protected static void setMessage(String msg) {
        // Under the lock that paint reads messageBuffer with.
        synchronized (repaintLock) {
            messageBuffer.setLength(0);
            messageBuffer.append(msg);
        }
    }
    
    /**
     * Request screen repaint.
     */
    protected static void requestRepaint() {
        // Wakes the repaint thread only if it is waiting on the lock at this moment; the call is
        // not recorded, so a request made while that thread is painting does not cause a further
        // paint.
        synchronized (repaintLock) {
            repaintLock.notifyAll();
        }
        Thread.currentThread().yield();
    }
    
    /**
     * Repaint thread main method.
     */
    public void run() {
        // Each pass waits for a notify, then repaints the whole canvas; serviceRepaints blocks
        // until paint has run, so the thread goes back to waiting only after the paint has
        // finished.
        while (!stopRequested) {
            synchronized (repaintLock) {
                try {
                    repaintLock.wait();
                } catch (InterruptedException e) {}
            }
            
            // Rechecked after waking so that a stop request does not trigger one last repaint.
            if (!stopRequested) {
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();
                Thread.currentThread().yield();
            }
        }
        
        synchronized (repaintLock) {
            // Cleared so the next startRepaintThread call creates a fresh thread. A start that
            // came after the loop ended found the field still set, so it is carried out here.
            repaintThread = null;
            if (!stopRequested) startRepaintThread();
        }
    }
    
    /**
     * Paint the canvas.
     */
    public void paint(Graphics g) {
        // painted stays false during the loading screen and while overlays are drawn; it becomes
        // true only after a view's labels are complete.
        painted = false;
        
        if (SkyRenderer.isReady()) {
            // Draw background image
            g.drawImage(skyView.getBackBuffer(), 0, 0, Graphics.TOP | Graphics.LEFT);
            
            g.setFont(midlet.largeFont);
            // counter numbers the visible entries in drawing order so that selectedIndex can pick
            // one of them; a selectedIndex of 0 selects all.
            short counter = 0;
            // Cleared here so that text left from a deep-sky paint is never offered to drawLabel
            // in another view.
            altLabelBuffer.setLength(0);
            
            switch (viewMode) {
                case 0:
                    // View: Planets
                    
                    // Draw compass directions
                    skyView.stars.elevation = 0L;
                    
                    // Eight compass labels at elevation 0, each azimuth being the index times a
                    // constant step. skyView.stars serves as a scratch projector: elevation and
                    // azimuth are set, then computeScreenCoords and computeRotatedPoint run in
                    // that order, and only then are pixelX and pixelY read.
                    for (short i = 0; i < 8; i++) {
                        labelBuffer.setLength(0);
                        skyView.stars.azimuth = FixedMath.multiply(FixedMath.intToHighWord(i), 3373259426L);
                        
                        switch (i) {
                            case 0: labelBuffer.append("N"); break;
                            case 1: labelBuffer.append("NE"); break;
                            case 2: labelBuffer.append("E"); break;
                            case 3: labelBuffer.append("SE"); break;
                            case 4: labelBuffer.append("S"); break;
                            case 5: labelBuffer.append("SW"); break;
                            case 6: labelBuffer.append("W"); break;
                            case 7: labelBuffer.append("NW"); break;
                        }
                        
                        skyView.stars.computeScreenCoords();
                        skyView.stars.computeRotatedPoint();
                        
                        skyView.setPaletteColor(g, 0x00FFFFFF, 0x00FFFFFF);
                        // With a BOTTOM|HCENTER anchor, drawLabel draws the compass text at the
                        // point itself, with no placement search and no leader line.
                        drawLabel(g, Graphics.BOTTOM | Graphics.HCENTER,
                            labelBuffer.toString(),
                            skyView.stars.pixelX, skyView.stars.pixelY);
                    }
                    
                    // Show reference marker if viewing
                    if (midlet.viewing) {
                        // The last stored viewing direction is projected the same way; the circle
                        // and title are drawn only when the point lies within the screen bounds,
                        // edges included, and anchor 0 lets drawLabel place the title beside the
                        // circle.
                        skyView.stars.elevation = midlet.lastElevation;
                        skyView.stars.azimuth = midlet.lastAzimuth;
                        skyView.stars.computeScreenCoords();
                        skyView.stars.computeRotatedPoint();
                        
                        if (skyView.stars.pixelX >= 0 && skyView.stars.pixelX <= SkyRenderer.screenWidth &&
                            skyView.stars.pixelY >= 0 && skyView.stars.pixelY <= SkyRenderer.screenHeight) {
                            
                            skyView.setPaletteColor(g, 0x0000FF00, 0x00C0C0C0);
                            g.drawArc(skyView.stars.pixelX - 5, skyView.stars.pixelY - 5, 11, 11, 0, 359);
                            
                            drawLabel(g, 0, midlet.titleText.toString(),
                                skyView.stars.pixelX, skyView.stars.pixelY);
                        }
                    }
                    
                    // Draw planets
                    for (short i = 0; i < 10; i++) {
                        // Planets whose screen x is 2047 are skipped and not counted; the other
                        // views treat 2047 the same way.
                        if (skyView.planetScreenX[i] != 2047) {
                            counter++;
                            
                            // With selectedIndex 0 all visible planets are labelled; otherwise
                            // only the matching one is, e.g. if the Sun and Moon are both visible,
                            // 2 picks the Moon.
                            if (selectedIndex == 0 || selectedIndex == counter) {
                                labelBuffer.setLength(0);
                                // A default colour is set first, and the Sun and Moon cases
                                // override it.
                                skyView.setPaletteColor(g, 0x0000FFFF, 0x00C0C0C0);
                                
                                switch (i) {
                                    case 0:
                                        skyView.setPaletteColor(g, 0x00FFFF00, 0x00FFFFFF);
                                        labelBuffer.append("Солнце");
                                        break;
                                    case 1:
                                        skyView.setPaletteColor(g, 0x00C0C0C0, 0x00C0C0C0);
                                        labelBuffer.append("Луна");
                                        break;
                                    case 2: labelBuffer.append("Меркурий"); break;
                                    case 3: labelBuffer.append("Венера"); break;
                                    case 4: labelBuffer.append("Марс"); break;
                                    case 5: labelBuffer.append("Юпитер"); break;
                                    case 6: labelBuffer.append("Сатурн"); break;
                                    case 7: labelBuffer.append("Уран"); break;
                                    case 8: labelBuffer.append("Нептун"); break;
                                    case 9: labelBuffer.append("Плутон"); break;
                                }
                                
                                skyView.starNames.loadStarName(i);
                                drawLabel(g, 0, labelBuffer.toString(),
                                    skyView.planetScreenX[i], skyView.planetScreenY[i]);
                            }
                        }
                    }
                    break;
                    
                case 1:
                    // View: Named Stars
                    skyView.setPaletteColor(g, 0x0000FF00, 0x00FFFFFF);
                    
                    // selectStar runs for every visible star, but the name is loaded and drawn
                    // only for entries that pass the selection test.
                    for (short i = 0; i < skyView.starNames.starNameCount; i++) {
                        short x = skyView.starNames.starNamePixelX[i];
                        short y = skyView.starNames.starNamePixelY[i];
                        
                        if (x != 2047) {
                            skyView.starNames.selectStar(i);
                            counter++;
                            
                            if (selectedIndex == 0 || selectedIndex == counter) {
                                skyView.starNames.loadStarName(i);
                                drawLabel(g, 0, skyView.starNames.starName, x, y);
                            }
                        }
                    }
                    break;
                    
                case 2:
                    // View: Constellations
                    skyView.setPaletteColor(g, 0x0000FF00, 0x00FFFFFF);
                    
                    // setPosition and loadConstellationName run only for entries that are drawn,
                    // before constellationName is read.
                    for (short i = 0; i < skyView.constellationNames.constellationCount; i++) {
                        short x = skyView.constellationNames.constellationPixelX[i];
                        short y = skyView.constellationNames.constellationPixelY[i];
                        
                        if (x != 2047) {
                            counter++;
                            
                            if (selectedIndex == 0 || selectedIndex == counter) {
                                skyView.constellationNames.setPosition(i);
                                skyView.constellationNames.loadConstellationName(i);
                                drawLabel(g, 0, skyView.constellationNames.constellationName, x, y);
                            }
                        }
                    }
                    break;
                    
                case 3:
                    // View: Deep Sky Objects
                    skyView.setPaletteColor(g, 0x0000FF00, 0x00FFFFFF);
                    
                    for (short i = 0; i < skyView.objects.deepSkyCount; i++) {
                        short x = skyView.objects.deepPixelX[i];
                        short y = skyView.objects.deepPixelY[i];
                        
                        if (x != 2047) {
                            counter++;
                            
                            if (selectedIndex == 0 || selectedIndex == counter) {
                                skyView.objects.loadDeepSkyName(i);
                                // Label forms: a named object with a catalog subtype gives
                                // name(prefix+number), e.g. subtype 1 with number 5 gives
                                // "Name(M5)"; an unnamed one gives "M5"; a named one with subtype
                                // 0 gives only the name. The bare name also goes to altLabelBuffer
                                // for drawLabel's retry.
                                labelBuffer.setLength(0);
                                altLabelBuffer.setLength(0);
                                
                                if (skyView.objects.hasName) {
                                    labelBuffer.append(skyView.objects.deepSkyName);
                                    altLabelBuffer.append(skyView.objects.deepSkyName);
                                    if (skyView.objects.objectSubtype > 0) {
                                        labelBuffer.append("(");
                                    }
                                }
                                
                                switch (skyView.objects.objectSubtype) {
                                    case 1: labelBuffer.append("M"); break;
                                    case 2: labelBuffer.append("NGC"); break;
                                    case 3: labelBuffer.append("IC"); break;
                                }
                                
                                if (skyView.objects.objectSubtype > 0) {
                                    labelBuffer.append(skyView.objects.catalogNumber);
                                }
                                
                                if (skyView.objects.hasName && skyView.objects.objectSubtype > 0) {
                                    labelBuffer.append(")");
                                }
                                
                                drawLabel(g, 0, labelBuffer.toString(), x, y);
                            }
                        }
                    }
                    break;
            }
            
            painted = true;
            
        } else {
            // Loading screen with progress bar
            progress = SkyRenderer.getProgressPercent();
            
            g.setFont(midlet.largeFont);
            g.setColor(0x00000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x00FFFFFF);
            
            // Layout around labelY, just above mid-height: the heading sits above the message, the
            // message's bottom edge lies 5 pixels above the 10-pixel bar at labelY, and the
            // percent text starts 5 pixels below the bar.
            labelY = (getHeight() >> 1) - 5;
            canvasWidth = getWidth();
            
            // The heading depends on whether the renderer reports a full redraw.
            if (SkyRenderer.isFullRedraw()) {
                g.drawString("Вычисление:", canvasWidth >> 1,
                    labelY - 5 - midlet.largeFont.getHeight(),
                    Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.drawString("Отрисовка:", canvasWidth >> 1,
                    labelY - 5 - midlet.largeFont.getHeight(),
                    Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            // Read under repaintLock, the same lock that setMessage writes under, so a
            // half-written message is not drawn.
            synchronized (repaintLock) {
                if (messageBuffer.length() != 0) {
                    messageBuffer.getChars(0, messageBuffer.length(), charBuffer, 0);
                    g.drawChars(charBuffer, 0, messageBuffer.length(),
                        canvasWidth >> 1, labelY - 5,
                        Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            
            labelBuffer.setLength(0);
            labelBuffer.append(progress);
            labelBuffer.append('%');
            labelBuffer.getChars(0, labelBuffer.length(), charBuffer, 0);
            g.drawChars(charBuffer, 0, labelBuffer.length(), canvasWidth >> 1,
                labelY + 10 + 5, Graphics.TOP | Graphics.HCENTER);
            g.drawRect(0, labelY, canvasWidth - 1, 9);
            skyView.setPaletteColor(g, 0x0000FF00, 0x007F7F7F);
            // Fill width scales the inner width by the percentage, multiplying before dividing: on
            // a 240-pixel canvas at 50%, (240-2)*50/100 = 119 pixels.
            g.fillRect(1, labelY + 1, (canvasWidth - 2) * progress / 100, 8);
        }
    }
    
    /**
     * Draw a label with optional leader line.
     */
    private static void drawLabel(Graphics g, int anchor, String text, int x, int y) {
        // Anchor 0 asks for automatic placement: the text is put beside the point, a leader line
        // is drawn from the point to the text, and the anchor becomes TOP|LEFT for the computed
        // corner. Any other anchor draws the text at (x,y) with that anchor. The loop runs at most
        // twice; the second pass uses the small font and, if it is set, altLabelBuffer's text.
        int labelWidth;
        int labelHeight;
        int drawX;
        int drawY;
        boolean showLeader = false;
        
        if (anchor == 0) {
            for (;;) {
                boolean reposition = false;
                
                if (showLeader) {
                    labelWidth = midlet.smallFont.stringWidth(text);
                    labelHeight = midlet.smallFont.getHeight();
                } else {
                    labelWidth = midlet.largeFont.stringWidth(text);
                    labelHeight = midlet.largeFont.getHeight();
                }
                
                // First choice: 7 pixels right of the point and centred on it vertically, then
                // clamped to the top and bottom edges, with the leader end moving along.
                drawX = x + 7;
                drawY = y - (labelHeight >> 1);
                
                int endX = drawX - 1;
                int endY = y;
                
                if (drawY < 0) {
                    drawY = 0;
                    endY = labelHeight >> 1;
                }
                if (drawY + labelHeight > SkyRenderer.screenHeight) {
                    drawY = SkyRenderer.screenHeight - labelHeight;
                    endY = SkyRenderer.screenHeight - (labelHeight >> 1);
                }
                if (drawX < 0) {
                    drawX = 1;
                    endX = 0;
                }
                // Too wide on the right, so the left side is tried. On a 240-wide screen, x 230
                // with width 60 gives drawX 237, which overflows; drawX becomes 230-60-7 = 163,
                // and the leader ends at 224, one pixel past the label's right edge.
                if (drawX + labelWidth > SkyRenderer.screenWidth) {
                    drawX = x - labelWidth - 7;
                    // The left side is off-screen as well, so the label is centred 7 pixels below
                    // the point, or above it if below would overflow the bottom, with a vertical
                    // leader.
                    if (drawX < 0) {
                        drawY = y + 7;
                        endY = y + 7;
                        if (drawY + labelHeight > SkyRenderer.screenHeight) {
                            drawY = y - labelHeight - 7;
                            endY = y - 7;
                        }
                        drawX = x - (labelWidth >> 1);
                        endX = x;
                        // Still too wide when centred: the first pass retries with the small font
                        // and the alternative text, and the second pass pins the label to x 0.
                        if (drawX < 0 || drawX + labelWidth > SkyRenderer.screenWidth) {
                            if (!showLeader) {
                                showLeader = true;
                                reposition = true;
                                if (altLabelBuffer.length() > 0) {
                                    text = altLabelBuffer.toString();
                                }
                            } else {
                                drawX = 0;
                                endX = labelWidth >> 1;
                            }
                        }
                    } else {
                        endX = drawX + labelWidth + 1;
                    }
                }
                
                if (reposition) continue;
                
                // drawX and drawY now hold the label's top-left corner, so the anchor is set to
                // match.
                anchor = Graphics.TOP | Graphics.LEFT;
                g.drawLine(x, y, endX, endY);
                break;
            }
        } else {
            drawX = x;
            drawY = y;
        }
        
        if (showLeader) {
            g.setFont(midlet.smallFont);
        }
        
        // The text is drawn twice in black, offset one pixel down-right and one up-left, then once
        // in the caller's colour, which gives it a dark outline.
        int orgColor = g.getColor();
        g.setColor(0x00000000);
        g.drawString(text, drawX + 1, drawY + 1, anchor);
        g.drawString(text, drawX - 1, drawY - 1, anchor);
        g.setColor(orgColor);
        g.drawString(text, drawX, drawY, anchor);
        
        // Restores the large font, which paint sets and the other labels rely on.
        if (showLeader) {
            g.setFont(midlet.largeFont);
        }
    }
    
    /**
     * Set view position.
     */
    private void setViewPosition(long dElevation, long dAzimuth, long forceAz, boolean showTitle) {
        // A forceAz other than -1 selects a preset: zoom returns to 1.0, the origin is fixed with
        // a scale of 1500, azimuth becomes forceAz, and elevation becomes 90 (showTitle) or 33.75.
        // Otherwise the deltas are scaled by 1/zoom and applied, elevation is clamped, and the
        // vertical origin is derived from it.
        short originX;
        short originY;
        short horizontal_zoom;
        short vertical_zoom;
        
        if (forceAz != -1L) {
            zoom = 0x0100000000L;
            originX = -750;
            if (showTitle) {
                originY = -750;
                // Overhead view: elevation 90 with originY -750, the value the formula below
                // gives for 90 degrees at zoom 1.0 (2000 - 2000 - 750).
                elevation = 0x5A00000000L;
            } else {
                originY = 500;
                // 0x21C0000000 is 33.75 degrees, which the formula below maps to originY 500
                // at zoom 1.0.
                elevation = 0x21C0000000L;
            }
            horizontal_zoom = 1500;
            vertical_zoom = 1500;
            azimuth = forceAz;
        } else {
            long invZoom = FixedMath.reciprocalSigned(zoom);
            // The scale is 1500 divided by zoom: zoom 2.0 gives 750 and an originX of -375; zoom
            // 0.375 gives about 4000.
            vertical_zoom = horizontal_zoom = (short)FixedMath.intPart(FixedMath.multiply(0x5DC00000000L, invZoom));
            originX = (short)(0 - horizontal_zoom/2);
            
            // Steps shrink as zoom grows: an arrow press of 10 degrees moves the view 5 degrees at
            // zoom 2.0.
            elevation = elevation + FixedMath.multiply(dElevation, invZoom);
            if (elevation < 0) elevation = 0;
            if (elevation > 0x5A00000000L) elevation = 0x5A00000000L;
            
            // originY is 2000 minus elevation times about 22.22 (2000/90, rounded by adding 0.5)
            // minus half the scale; at zoom 1.0 and elevation 45 that is 2000 - 1000 - 750 = 250.
            originY = (short)(500*4 - FixedMath.intPart(FixedMath.multiply(0x1638E38E39L, elevation) + 0x80000000L) - vertical_zoom/2);
            // If the view would reach below 2000, elevation is raised to the smallest value that
            // fits, half the scale divided by the same factor (33.75 at zoom 1.0, 16.875 at zoom
            // 2.0), and originY becomes 2000 minus the scale.
            if (originY + vertical_zoom > 500*4) {
                elevation = FixedMath.divide(FixedMath.intToHighWord(vertical_zoom)/2, 0x1638E38E39L);
                originY = (short)(500*4 - vertical_zoom);
            }
            
            // Azimuth is wrapped into [0, 360) after the step.
            azimuth += FixedMath.multiply(dAzimuth, invZoom);
            while (azimuth < 0) azimuth += 0x16800000000L;
            while (azimuth >= 0x16800000000L) azimuth -= 0x16800000000L;
        }
        
        // Rotation and origin reach the renderer before update resets progress and reload asks for
        // a redraw.
        skyView.setViewRotation(azimuth);
        skyView.stars.setFixed(originX, originY, horizontal_zoom, vertical_zoom);
        update(false, true, false);
        reload(false, true);
    }
    
    /**
     * Set view to specific orientation.
     */
    protected void setView(long elevation_, long azimuth_, long zoom_) {
        // The converted azimuth is shifted by 180 degrees and raised until it is non-negative, and
        // setViewPosition then wraps it fully into [0, 360). Elevation is stored as converted, and
        // setViewPosition clamps it while applying the stored zoom with zero deltas.
        azimuth = FixedMath.toDegrees(azimuth_) - 0xB400000000L;
        while (azimuth < 0)
            azimuth += 0x16800000000L;
        zoom = zoom_;
        elevation = FixedMath.toDegrees(elevation_);
        setViewPosition(0L, 0L, -1L, false);
    }
    
    /**
     * Handle menu commands.
     */
    public void commandAction(Command c, Displayable d) {
        // Commands are told apart by label text, compared against the strings used in the
        // constructor.
        String label = c.getLabel();
        
        if (label.compareTo("Назад") == 0) {
            midlet.returnToMenu();
        } else if (label.compareTo("Инфо") == 0) {
            midlet.showSelectedObject(viewMode, selectedIndex);
        } else if (label.compareTo("Увел.") == 0) {
            // Zooming in goes from 0.375 to 1.0, then 2.0 and on up to 5.0, where it stays; any
            // other value below 5.0 gains 1.0.
            if (zoom == 0x0060000000L) zoom = 0x0100000000L;
            else if (zoom < 0x0500000000L) zoom += 0x0100000000L;
            setViewPosition(0L, 0L, -1L, false);
        } else if (label.compareTo("Умен.") == 0) {
            // Zooming out takes 1.0 to 0.375, takes 1.0 off larger values, and leaves values below
            // 1.0 unchanged.
            if (zoom == 0x0100000000L) zoom = 0x0060000000L;
            else if (zoom > 0x0100000000L) zoom -= 0x0100000000L;
            setViewPosition(0L, 0L, -1L, false);
        }
    }
    
    /**
     * Handle keyboard input.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_POUND:  // #
                // # steps the selection back; going below 0 wraps to the view's visible count,
                // which is the last entry. With 3 visible planets the sequence is 0, 3, 2, 1, 0.
                selectedIndex--;
                if (selectedIndex < 0) {
                    switch (viewMode) {
                        case 0: selectedIndex = skyView.planetsDrawn; break;
                        case 1: selectedIndex = skyView.starNames.visibleStarNames; break;
                        case 2: selectedIndex = skyView.constellationNames.visibleConstellations; break;
                        case 3: selectedIndex = skyView.objects.visibleDeepSky; break;
                    }
                }
                requestRepaint();
                break;
                
            case KEY_STAR:  // *
                // * steps forward, and going past the visible count wraps back to 0, which shows
                // all.
                selectedIndex++;
                switch (viewMode) {
                    case 0: if (selectedIndex > skyView.planetsDrawn) selectedIndex = 0; break;
                    case 1: if (selectedIndex > skyView.starNames.visibleStarNames) selectedIndex = 0; break;
                    case 2: if (selectedIndex > skyView.constellationNames.visibleConstellations) selectedIndex = 0; break;
                    case 3: if (selectedIndex > skyView.objects.visibleDeepSky) selectedIndex = 0; break;
                }
                requestRepaint();
                break;
                
            case KEY_NUM0:  // 0 - change view mode
                // 0 cycles the label view, and view 3 is in the cycle only when showDeepSky is on;
                // the selection is reset because each view counts different entries.
                viewMode++;
                if (midlet.showDeepSky) {
                    if (viewMode > 3) viewMode = 0;
                } else {
                    if (viewMode > 2) viewMode = 0;
                }
                selectedIndex = 0;
                requestRepaint();
                break;
                
            // Quick view orientations
            case KEY_NUM1:
                // Keys 1 to 9 other than 5 choose a preset azimuth at zoom 1.0 and elevation
                // 33.75: 8 gives 0, 9 gives 45, 6 gives 90, 3 gives 135, 2 gives 180, 1 gives 225,
                // 4 gives 270 and 7 gives 315.
                setViewPosition(0L, 0L, 0xE100000000L, false);
                break;
            case KEY_NUM2:
                setViewPosition(0L, 0L, 0xB400000000L, false);
                break;
            case KEY_NUM3:
                setViewPosition(0L, 0L, 0x8700000000L, false);
                break;
            case KEY_NUM4:
                setViewPosition(0L, 0L, 0x10E00000000L, false);
                break;
            case KEY_NUM5:  // Upward
                // 5 keeps the current azimuth and switches to the 90-degree overhead preset.
                setViewPosition(0L, 0L, azimuth, true);
                break;
            case KEY_NUM6:
                setViewPosition(0L, 0L, 0x5A00000000L, false);
                break;
            case KEY_NUM7:
                setViewPosition(0L, 0L, 0x13B00000000L, false);
                break;
            case KEY_NUM8:
                setViewPosition(0L, 0L, 0x0000000000L, false);
                break;
            case KEY_NUM9:
                setViewPosition(0L, 0L, 0x2D00000000L, false);
                break;
                
            default:
                // Handle game actions
                switch (getGameAction(keyCode)) {
                    // The arrow game actions step elevation or azimuth by about 10 degrees, which
                    // setViewPosition then scales by 1/zoom.
                    case UP:    setViewPosition(0xA00000000L, 0x0000000000L, -1L, false);break;
                    case LEFT:  setViewPosition(0L, -0x9FFFFFFFFL, -1L, false);break;
                    case DOWN:  setViewPosition(-0x9FFFFFFFFL, 0L, -1L, false); break;
                    case RIGHT: setViewPosition(0L, 0xA00000000L, -1L, false);break;
                    default: break;
                }
                break;
        }
    }
}
