/*
 * Draws a loading screen with a centered image, a progress bar and two lines of shadowed text, and
 * lets loaders report progress while they read. All state is static, so setStatus can be called
 * through the class, while advance and finish update the shared counter and repaint at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
   private static Image splashImage = null;
   private static Display display;
   private static Font font;
   private static picoSkyMIDlet midlet;
   private static volatile int progress;
   private static volatile int maxProgress;
   private static volatile StringBuffer statusText = new StringBuffer(32);
   private static volatile char[] statusChars = new char[32];
   private static final String loadingText = "Загрузка";

   public SplashCanvas(picoSkyMIDlet owner, Display targetDisplay, int steps) {
      System.gc();
      display = targetDisplay;
      midlet = owner;
      progress = 0;
      maxProgress = steps;

      try {
         // Displays with two colours or fewer get the monochrome image.
         if (targetDisplay.numColors() <= 2) {
            splashImage = Image.createImage("/bwsplash.png");
         } else {
            splashImage = Image.createImage("/splash.png");
         }
      } catch (Exception e) {
         picoSkyMIDlet.showIoError(true, "splash", e);
      }

      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      System.gc();
   }

   protected void showNotify() {
      // splashGood is notified once the canvas is actually shown.
      midlet.splashGood();
      Thread.yield();
   }

   public void paint(Graphics graphics) {
      int percent;
      // percent is first on a 0 to 200 scale, and a full or zero step count shows a full bar. For
      // example, step 2 of 3 gives 133, which is odd, becomes 135 and halves to 67.
      if (progress >= maxProgress) {
         percent = 200;
      } else if (maxProgress == 0) {
         percent = 200;
      } else {
         percent = 200 * progress / maxProgress;
      }

      // Computed at double resolution, rounded up when odd, then halved.
      if ((percent & 1) == 1) {
         percent += 2;
      }

      percent >>= 1;
      graphics.setColor(0);
      int width = this.getWidth();
      int height = this.getHeight();
      graphics.fillRect(0, 0, width, height);
      int imageX = width / 2 - splashImage.getWidth() / 2;
      int imageY = height / 2 - splashImage.getHeight() / 2;
      graphics.drawImage(splashImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
      int barY = this.getHeight() - 15;
      graphics.setColor(16777215);
      // A white outline 10 pixels high sits 15 pixels above the bottom, and the green fill stays
      // inside its 1-pixel border.
      graphics.drawRect(0, barY, width - 1, 9);
      graphics.setColor(65280);
      graphics.fillRect(1, barY + 1, (width - 2) * percent / 100, 8);
      graphics.setFont(font);
      graphics.setColor(0);
      int textX = (width >> 1) - (font.stringWidth(loadingText) >> 1);
      int textY = this.getHeight() - 15 - 5 - font.getHeight() * 2;
      // Each line is drawn in black one pixel down and right, then in white on top, which gives a
      // shadow.
      graphics.drawString(loadingText, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16777215);
      graphics.drawString(loadingText, textX, textY, Graphics.TOP | Graphics.LEFT);
      textY += font.getHeight();
      if (statusText.length() != 0) {
         // Status text must fit the 32-char statusChars buffer it is copied into.
         statusText.getChars(0, statusText.length(), statusChars, 0);
         int statusX = (width >> 1) - (font.charsWidth(statusChars, 0, statusText.length()) >> 1);
         graphics.setColor(0);
         graphics.drawChars(statusChars, 0, statusText.length(), statusX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(16777215);
         graphics.drawChars(statusChars, 0, statusText.length(), statusX, textY, Graphics.TOP | Graphics.LEFT);
      }

   }

   public static void setStatus(String text) {
      statusText.setLength(0);
      statusText.append(text);
   }

   public void advance() {
      ++progress;
      this.repaint();
      // serviceRepaints makes the bar repaint before the caller goes on with its blocking read.
      this.serviceRepaints();
      Thread.yield();
   }

   public void finish() {
      progress = maxProgress;
      this.repaint();
      this.serviceRepaints();
      Thread.yield();
   }
}
