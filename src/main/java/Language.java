/*
 * Loads the program's text strings from UTF-16 language resources, choosing the file by the
 * current language code. setLanguage picks a code from the paired languages table, and loadStrings
 * reads the matching file into strings, falling back to english.txt if that read fails. It then
 * reads defaultFile into englishStrings, which get(String) uses as keys to find a translated entry
 * at the same position. loadStrings must run before either get method, since both read arrays that
 * start out null.
 */
import java.io.InputStream;

public class Language
{
  public static String[] strings = null;
  public static String[] englishStrings = null;
  public static String defaultFile = "english.txt";
  public static String languageCode = "en";

  /**
   * Pairs of code and file name: even indexes hold codes, the following odd index holds that
   * code's resource file.
   */
  public static String[] languages = { "en", "english.txt", "ru", "russian.txt", "es", "spanish.txt", "de", "german.txt" };

  private static String[] readStrings(InputStream inputStream)
    throws Exception
  {
    // Skips a two-byte header ahead of the first entry.
    inputStream.skip(2L);
    // A fixed count of 36 entries is read in file order, so every language file must list its
    // entries in the same order.
    String[] newstrings = new String[36];
    for (int i = 0; i < newstrings.length; i++) {
      newstrings[i] = readString(inputStream);

    }
    return newstrings;
  }

  public static String get(int i)
  {
    // Indexes past the table give an empty string; a negative index throws.
    if (i < strings.length) {
      return strings[i];
    }
    return "";
  }

  public static String get(String str) {
    for (int i = 0; i < strings.length; i++) {
      // Relies on both tables being aligned by position; a miss is logged and yields null.
      if (str.equals(englishStrings[i])) {
        return strings[i];
      }
    }
    System.out.println("Language string not found \"" + str + "\"");
    return null;
  }

  // reads one UTF-16LE line terminated by tab, LF or CR
  private static String readString(InputStream in)
    throws Exception
  {
    int c = 0;
    String str = "";
    while (true) {
      c = in.read();
      // Second byte read is the high byte of the little-endian UTF-16 unit.
      int c2 = in.read() << 8;
      // A tab, LF or CR ends the entry only when its high byte is zero, so other characters with
      // those low bytes stay in the text.
      if ((c == 9) || (c == 10) || (c == 13)) if (c2 == 0) break;
      str = str + (char)(c | c2);
    }
    // After a tab four more bytes (two units) are skipped; after LF or CR, two bytes, such as the
    // LF of a CRLF pair.
    if (c == 9)
      in.skip(4L);
    else {
      in.skip(2L);
    }
    return str;
  }

  public static void setLanguage(int id) {
    // Doubles the id to reach the code slot, e.g. id 1 gives languages[2], "ru".
    languageCode = languages[(id * 2)];
  }

  public static String getLanguage() {
    return languageCode;
  }

  public static void loadStrings() {
    for (int i = 0; i < languages.length / 2; i++) {
      if (languageCode.equals(languages[(i * 2)])) {
        String f = languages[(i * 2 + 1)];
        try
        {
          // The path is absolute, so the class used to resolve it does not affect which resource
          // is found.
          InputStream in = f.getClass().getResourceAsStream("/languages/" + f);
          strings = readStrings(in);
          in.close();
        }
        catch (Exception e) {
          try {
            InputStream in = f.getClass().getResourceAsStream("/languages/" + "english.txt");
            strings = readStrings(in);
            in.close();
          } catch (Exception e2) {
            System.out.println(e);
          }
        }
      }
    }
    try {
      // The key table is always read from defaultFile; a failure here is ignored and leaves
      // englishStrings as it was.
      InputStream in = defaultFile.getClass().getResourceAsStream("/languages/" + defaultFile);
      englishStrings = readStrings(in);
      in.close();
    }
    catch (Exception localException1)
    {
    }
  }
}
