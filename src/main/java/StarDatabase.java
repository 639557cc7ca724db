import java.io.DataInputStream;

// Локальная база звезд
public class StarDatabase extends SkyCalc  {
  // Количество звезд в базе данных
  public static short starCount;
  // Спектральный класс
  public static short spectralType;
  // Цвет звезды
  public static int starColor;
  public static short pendingIndex;
  // Упакованные данные звезд
  public static byte[] starData;
  // Массивы прямых восхождений и склонений
  public static short[] starScreenX;
  public static short[] starScreenY;

  // Загрузка базы данных
  public StarDatabase() {
    System.gc();
    spectralType = 0;
    starColor = 0xFFFFFF;
    // Loads only once; the flag is set only after a complete read, so a failed load leaves it
    // clear.
    if (!picoSkyMIDlet.starsLoaded)
      try {
        // Открыть поток данных
        DataInputStream infile = new DataInputStream(getClass().getResourceAsStream("stardb.bin"));
        // Прочитать число записей в массиве
        starCount = infile.readShort();
        // Выделить массивы данных
        starData = new byte[starCount * 4];
        starScreenX = new short[starCount];
        starScreenY = new short[starCount];
        picoSkyMIDlet.splash.setStatus("Звезды");
        int count = 0;
        // Прочитать упакованные данные четырьмя частями
        for (int index = 0; index < 4; index++) {
          picoSkyMIDlet.splash.advance();
          // The four reads fill the array contiguously and only pace the splash progress; a short
          // file throws into the catch.
          infile.readFully(starData, count, starCount);
          count += starCount;
        }
        // Закрыть файл
        infile.close();
        infile = null;
        picoSkyMIDlet.starsLoaded = true;
      }
      // Ошибка чтения базы
      catch (Exception message) {
        picoSkyMIDlet.showIoError(true, "SDB", message);
      }
  }

  // Декодировать данные звезды
  public static void decodeStar(short starIndex) {
    // An index past the end leaves the previous star's values unchanged.
    if (starIndex < starCount) {
      int index = starIndex * 4;
      // Big-endian 32-bit word; masking stops negative bytes from sign-extending.
      long buffer = (((starData [index++] &0xFFL) << 8 | (starData [index++] &0xFFL)) << 8 | (starData [index++] &0xFFL)) << 8 | (starData [index] &0xFFL);
      // Mixed-radix fields from the lowest: type base 11, hours 24, minutes 60, then base 8,
      // degrees 180, arcminutes 60, the rest the colour.
      long backup = buffer / 11L;
      // Вычислить спектральный класс
      spectralType = (short)(buffer % 11L);
      // Вычислить прямое восхождение звезды
      rightAscension = (backup % 24) << 32;
      rightAscension += ((backup / 24 % 60) << 32) / 60L;
      rightAscension += ((backup / 24 / 60 % 8) << 32) / 450L;
      // Вычислить склонение звезды
      declination = (backup / 24 / 60 / 8 % 180) << 32;
      declination += ((backup / 24 / 60 / 8 / 180 % 60) << 32) / 60L;
      // Stored degrees 0..179 become -90..89.
      declination -= 90L << 32;
      backup = backup / 24 / 60 / 8 / 180 / 60;
      // Раскрасить звезду
      switch ((int)backup) {
        case 0:
          starColor = 0x9BB0FF;
          break;

        case 1:
          starColor = 0xF8F7FF;
          break;

        default:
          starColor = 0xFFCC6F;
      }
    }
  }
}
