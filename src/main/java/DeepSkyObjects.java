/*
 * Loads a packed deep-sky catalogue and a name index from two resources into static tables that
 * every instance shares, then decodes records on demand. decodeDeepSky unpacks one seven-byte
 * record into static fields. loadDeepSkyName calls it first and, if the record is flagged as
 * named, finds the index in the name table and slices deepSkyName out of one concatenated string.
 * Each decode overwrites the previous results, so callers must read them before the next call.
 */
import java.io.DataInputStream;

public class DeepSkyObjects extends SkyCalc {
   public static byte[] deepSkyData;
   public static byte[] nameIndexData;
   public static short deepSkyCount;
   public static short nameCount;
   public static short[] deepPixelX;
   public static short[] deepPixelY;
   public static short[] deepScreenX;
   public static short[] deepScreenY;
   public static short visibleDeepSky;
   public static String deepSkyName = "";
   public static long magnitude;
   public static byte objectType;
   public static byte objectSubtype;
   public static short catalogNumber;
   public static boolean hasName;
   private static final String deepSkyNames = "BeehivePleiadesAndromedaCoathangerOmega CentauriChristmas Tree47 TucanaeGreat NebulaTrapeziumButterflyJewel BoxTriangulumGreat ClusterLagoonWild DuckEagleNorth AmericaOmegaVeilTrifidBode's NebulaPinwheelBlue PlanetaryEight-BurstSaturn NebulaDumbbellTarantulaSombrero GalaxyCrabWhirlpoolBlackeyeSunflowerBarnard's GalaxyBlue SnowballCat EyeGhost of JupiterRingBlinking PlanetaryEskimoIntergalactic WandererBoxOwlCoalsackHorseheadLittle DumbbellSagDEG";

   public DeepSkyObjects() {
      System.gc();
      // These decoded fields are reset on every construction, even when the tables are already
      // loaded.
      magnitude = 0L;
      objectType = 0;
      objectSubtype = 0;
      catalogNumber = 0;
      // deepSkyLoaded turns true only after both files are read; until then every new instance loads
      // them again.
      if (!picoSkyMIDlet.deepSkyLoaded) {
         try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("deepdb.bin"));
            deepSkyCount = stream.readShort();
            deepSkyData = new byte[deepSkyCount * 7];
            deepPixelX = new short[deepSkyCount];
            deepPixelY = new short[deepSkyCount];
            deepScreenX = new short[deepSkyCount];
            deepScreenY = new short[deepSkyCount];
            picoSkyMIDlet.splash.setStatus("Дипскай");
            int offset = 0;

            // Seven passes of deepSkyCount bytes fill deepSkyData end to end, one splash step
            // each; the name file adds an eighth step.
            for(int pass = 0; pass < 7; ++pass) {
               picoSkyMIDlet.splash.advance();
               stream.readFully(deepSkyData, offset, deepSkyCount);
               offset += deepSkyCount;
            }

            stream.close();
            stream = null;
            stream = new DataInputStream(this.getClass().getResourceAsStream("deepno.bin"));
            nameCount = stream.readShort();
            // Each name entry is four bytes: a big-endian offset into deepSkyNames, then the
            // big-endian index of the object it names.
            nameIndexData = new byte[nameCount * 4];
            picoSkyMIDlet.splash.advance();
            stream.readFully(nameIndexData, 0, nameCount * 4);
            stream.close();
            stream = null;
            picoSkyMIDlet.deepSkyLoaded = true;
         } catch (Exception e) {
            picoSkyMIDlet.showIoError(true, "DSDB", e);
         }
      }

   }

   /**
    * Decodes one record into the static fields magnitude, rightAscension, declination, objectType,
    * objectSubtype, catalogNumber and hasName; an out-of-range index leaves them unchanged.
    */
   public static void decodeDeepSky(short index) {
      if (index < deepSkyCount) {
         int pos = index * 7;
         // Seven bytes form one mixed-radix number; each field is peeled off with % and /.
         long packed = (deepSkyData[pos++] & 255) << 8 | deepSkyData[pos++] & 255;
         packed = (packed << 8) + (deepSkyData[pos++] & 255);
         packed = (packed << 8) + (deepSkyData[pos++] & 255);
         packed = (packed << 8) + (deepSkyData[pos++] & 255);
         packed = (packed << 8) + (deepSkyData[pos++] & 255);
         packed = (packed << 8) + (deepSkyData[pos] & 255);
         // Digits come out lowest first in the radices 102, 24, 60, 60, 180, 60, 9, 4, 10000, then
         // one flag bit. For example, packed 517 gives magnitude digit 517 % 102 = 7 and leaves 5,
         // whose next digit is right-ascension hour 5.
         long digit = packed % 102L;
         magnitude = (FixedMath.longToHighWord(digit) << 1) - 81604378624L;
         magnitude /= 10L;
         packed /= 102L;
         digit = packed % 24L;
         rightAscension = FixedMath.longToHighWord(digit);
         packed /= 24L;
         digit = packed % 60L;
         rightAscension += FixedMath.longToHighWord(digit) / 60L;
         packed /= 60L;
         digit = packed % 60L;
         rightAscension += FixedMath.longToHighWord(digit) / 3600L;
         packed /= 60L;
         digit = packed % 180L;
         // The degree digit runs from 0 to 179, and the subtracted constant lets declination go
         // negative.
         declination = FixedMath.longToHighWord(digit) - 386547056640L;
         packed /= 180L;
         digit = packed % 60L;
         // Arc minutes are applied away from zero, so they add to the size of a negative
         // declination instead of shrinking it.
         if (declination < 0L) {
            declination -= FixedMath.longToHighWord(digit) / 60L;
         } else {
            declination += FixedMath.longToHighWord(digit) / 60L;
         }

         packed /= 60L;
         digit = packed % 9L;
         objectType = (byte)digit;
         packed /= 9L;
         digit = packed % 4L;
         objectSubtype = (byte)digit;
         packed /= 4L;
         digit = packed % 10000L;
         catalogNumber = (short)digit;
         packed /= 10000L;
         // Only the lowest bit of what remains is read as the named flag.
         digit = packed & 1L;
         if (digit == 1L) {
            hasName = true;
         } else {
            hasName = false;
         }
      }

   }

   public static void loadDeepSkyName(short index) {
      if (index < deepSkyCount) {
         decodeDeepSky(index);
         if (hasName) {
            // Linear scan over the entries; after a match, pos already points at the next entry's
            // offset, which ends this name.
            int nameStart = 0;
            int pos = 0;

            int entry;
            for(entry = 0; entry < nameCount; ++entry) {
               nameStart = (nameIndexData[pos++] & 255) << 8 | nameIndexData[pos++] & 255;
               int objectIndex = (nameIndexData[pos++] & 255) << 8 | nameIndexData[pos++] & 255;
               if (objectIndex == index) {
                  break;
               }
            }

            // An object flagged as named but absent from the index is reported as unnamed, and
            // deepSkyName keeps its previous value.
            if (entry >= nameCount) {
               hasName = false;
               return;
            }

            int start = nameStart;
            // Name offsets must ascend in entry order, because the next entry's offset ends this
            // name.
            if (entry == nameCount - 1) {
               deepSkyName = deepSkyNames.substring(start);
            } else {
               deepSkyName = deepSkyNames.substring(start, (nameIndexData[pos++] & 255) << 8 | nameIndexData[pos++] & 255);
            }

         }
      }
   }
}
