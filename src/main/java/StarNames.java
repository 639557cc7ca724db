/*
 * Loads a star-name table from a resource into static arrays that every instance shares, and maps
 * a name slot to a star and to its text. Each record is four bytes: a big-endian offset into
 * allStarNames, then a big-endian star id. selectStar reads the id and hands it to decodeStar,
 * while loadStarName slices the name out of the concatenated string.
 */
import java.io.DataInputStream;

public class StarNames extends StarDatabase {
   public static byte[] starNameData;
   public static short[] starNamePixelX;
   public static short[] starNamePixelY;
   private static final String allStarNames = "AcamarAchernarAcruxAcubensAdharaAl GiediAl nairAl Na'irAl ReschaAlchibahAlcorAldebaranAlderaminAlgolAlgorabAliothAlkaidAlkesAlnilamAlnitakAlphardAlpheccaAlpheratzAltairAnkaaAntaresArcturusArnebAsellus AustralisAsellus BorealisAtriaAviorBellatrixBetelgeuseCanopusCapellaCaphCastorCor CaroliDenebDenebolaDiphdaDschubbaDubheElnathEltaninEnifFomalhautGacruxGlenshHadarHamalIzarKaus AustralisKaus BorealisKaus MediaKitalphaKochabKornephorosMarkabMegrezMenkarMenkentMiaplacidusMintakaMirachMirakMirfakMizarMothallahMuphridNunkiPhactPhecdaPolarisPolluxProcyonRas AlgethiRas AlhagueRegulusRigelRigel KentaurusRukbahRukbatSabikSadal MelikSaiphScheatSchedarSeginShaulaSheliakSheratanSiriusSpicaSualocinSulafatTchouThe Garnet StarThe Peacock StarThubanUnukalhaiVegaVindemiatrixYed PosteriorYed PriorZubenelgenubiZubeneschamali";
   public static short starNameCount;
   public static String starName = "";
   public static short visibleStarNames;

   public StarNames() {
      System.gc();
      // starNamesLoaded turns true only after a complete read, so later instances reuse the static tables; a
      // failure leaves it false and the next instance retries.
      if (!picoSkyMIDlet.starNamesLoaded) {
         try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("starnams.bin"));
            starNameCount = stream.readShort();
            starNameData = new byte[starNameCount * 4];
            starNamePixelX = new short[starNameCount];
            starNamePixelY = new short[starNameCount];
            picoSkyMIDlet.splash.setStatus("Названия");
            int offset = 0;

            // Four passes of starNameCount bytes fill starNameData exactly, advancing the splash
            // once per pass.
            for(int pass = 0; pass < 4; ++pass) {
               picoSkyMIDlet.splash.advance();
               stream.readFully(starNameData, offset, starNameCount);
               offset += starNameCount;
            }

            stream.close();
            stream = null;
            picoSkyMIDlet.starNamesLoaded = true;
         } catch (Exception e) {
            picoSkyMIDlet.showIoError(true, "SNDB", e);
         }
      }

   }

   public static short getStarId(short index) {
      short id = 0;
      if (index < starNameCount) {
         // The id is the record's second byte pair; an out-of-range index returns 0, and values
         // above 32767 come back negative after the cast to short.
         int pos = index * 4 + 2;
         id = (short)((starNameData[pos++] & 255) << 8 | starNameData[pos] & 255);
      }

      return id;
   }

   public static void selectStar(short index) {
      if (index < starNameCount) {
         // decodeStar receives a star id, not this name slot.
         decodeStar(getStarId(index));
      }
   }

   /**
    * This is an instance method, but its result goes to the static starName that all instances
    * share.
    */
   public void loadStarName(short index) {
      if (index < starNameCount) {
         int pos = index * 4;
         int start = (starNameData[pos++] & 255) << 8 | starNameData[pos++] & 255;
         // These steps skip this record's id bytes so that pos lands on the next record's name
         // offset.
         ++pos;
         ++pos;
         // A name ends where the next record's name begins; the last one runs to the end.
         if (index == starNameCount - 1) {
            starName = allStarNames.substring(start);
         } else {
            // Name offsets must ascend in record order for this end offset to hold; for example,
            // offsets 0 and 6 give substring(0, 6), which is "Acamar".
            starName = allStarNames.substring(start, (starNameData[pos++] & 255) << 8 | starNameData[pos] & 255);
         }
      }

   }
}
