import java.io.DataInputStream;

public class ConstellationLines extends StarDatabase {
   public static byte[] lineData;
   public static short lineCount;

   public ConstellationLines() {
      System.gc();
      // constellationLinesLoaded turns true only after a complete read, so later instances skip loading; a failure
      // leaves it false for a retry.
      if (!picoSkyMIDlet.constellationLinesLoaded) {
         try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("cnstlins.bin"));
            lineCount = stream.readShort();
            lineData = new byte[lineCount * 2];
            picoSkyMIDlet.splash.setStatus("Созвездия");
            int offset = 0;

            // The file holds two planes of lineCount bytes each.
            for(int pass = 0; pass < 2; ++pass) {
               picoSkyMIDlet.splash.advance();
               stream.readFully(lineData, offset, lineCount);
               offset += lineCount;
            }

            stream.close();
            stream = null;
            picoSkyMIDlet.constellationLinesLoaded = true;
         } catch (Exception e) {
            picoSkyMIDlet.showIoError(true, "CLDB", e);
         }
      }

   }

   /**
    * Unsigned big-endian value of bytes index*2 and index*2+1; 0 for an index at or past
    * lineCount.
    */
   public static int getLineStart(short index) {
      int value = 0;
      if (index < lineCount) {
         int pos = index * 2;
         value = (lineData[pos++] & 255) << 8 | lineData[pos] & 255;
      }

      return value;
   }
}
