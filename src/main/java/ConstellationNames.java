import java.io.DataInputStream;

/**
 * Six bytes per constellation: a big-endian name offset, then two signed byte pairs, whole units
 * and minutes, for rightAscension and declination. Name offsets must ascend in record order.
 */
public class ConstellationNames extends SkyCalc {
   public static byte[] constellationData;
   public static short[] constellationPixelX;
   public static short[] constellationPixelY;
   public static short[] constellationScreenX;
   public static short[] constellationScreenY;
   public static short visibleConstellations;
   public static short constellationCount;
   private static final String allConstellationNames = "AndromedaAntliaApusAquariusAquilaAraAriesAurigaBoötesCaelumCamelopardalisCancerCanes VenaticiCanis MajorCanis MinorCapricornusCarinaCassiopeiaCentaurusCepheusCetusChamaeleonCircinusColumbaComa BerenicesCorona AustralisCorona BorealisCorvusCraterCruxCygnusDelphinusDoradoDracoEquuleusEridanusFornaxGeminiGrusHerculesHorologiumHydraHydrusIndusLacertaLeoLeo MinorLepusLibraLupusLynxLyraMensaMicroscopiumMonocerosMuscaNormaOctansOphiuchusOrionPavoPegasusPerseusPhoenixPictorPiscesPiscis AustrinusPuppisPyxisReticulumSagittaSagittariusScorpiusSculptorScutumSerpensSextansTaurusTelescopiumTriangulumTriangulum AustraleTucanaUrsa MajorUrsa MinorVelaVirgoVolansVulpecula";
   public String constellationName = "";

   public ConstellationNames() {
      System.gc();
      // constellationNamesLoaded turns true only after a complete read, so later instances skip loading; a failure
      // leaves it false and the next instance retries.
      if (!picoSkyMIDlet.constellationNamesLoaded) {
         try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("cnstnams.bin"));
            constellationCount = stream.readShort();
            constellationData = new byte[constellationCount * 6];
            constellationPixelX = new short[constellationCount];
            constellationPixelY = new short[constellationCount];
            constellationScreenX = new short[constellationCount];
            constellationScreenY = new short[constellationCount];
            picoSkyMIDlet.splash.setStatus("Названия");
            int offset = 0;

            // Six passes of constellationCount bytes fill the array exactly, one splash step each.
            for(int pass = 0; pass < 6; ++pass) {
               picoSkyMIDlet.splash.advance();
               stream.readFully(constellationData, offset, constellationCount);
               offset += constellationCount;
            }

            stream.close();
            stream = null;
            picoSkyMIDlet.constellationNamesLoaded = true;
         } catch (Exception e) {
            picoSkyMIDlet.showIoError(true, "CNDB", e);
         }
      }

   }

   /**
    * Sets rightAscension and declination from the record; an out-of-range index leaves them
    * unchanged.
    */
   public static void setPosition(short index) {
      if (index < constellationCount) {
         int pos = index * 6;
         // Whole units plus minutes / 60
         rightAscension = FixedMath.intToHighWord(constellationData[pos + 3]);
         // Bytes are read without masking, so both parts are signed, -128 to 127, and keep their
         // own sign; whole 5 with minutes 30 gives 5.5.
         rightAscension /= 60L;
         rightAscension += FixedMath.intToHighWord(constellationData[pos + 2]);
         declination = FixedMath.intToHighWord(constellationData[pos + 5]);
         declination /= 60L;
         declination += FixedMath.intToHighWord(constellationData[pos + 4]);
      }

   }

   /**
    * Sets constellationName from the record's offset; an out-of-range index leaves the old name.
    */
   public void loadConstellationName(short index) {
      if (index < constellationCount) {
         int pos = index * 6;
         int start = (constellationData[pos++] & 255) << 8 | constellationData[pos++] & 255;
         // Skipping the four coordinate bytes leaves pos at the next record's name offset.
         ++pos;
         ++pos;
         ++pos;
         ++pos;
         // A name ends where the next record's name begins; the last one runs to the end.
         if (index == constellationCount - 1) {
            this.constellationName = allConstellationNames.substring(start);
         } else {
            // Offsets 0 and 9 yield "Andromeda"; the end comes from the next record's first two
            // bytes.
            this.constellationName = allConstellationNames.substring(start, (constellationData[pos++] & 255) << 8 | constellationData[pos] & 255);
         }
      }

   }
}
