import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Texts, languages, fonts and resource files. Each language is a text file, /lang_XX.txt, with the
// text of id N on its line N.
public class Resources
{
    // Text ids
    public static final int VERSION = 0; // "Version "
    public static final int MUSIC = 1; // "Music"
    public static final int SOUND_EFFECTS = 2; // "Sound effects"
    public static final int VIBRATION = 3; // "Vibration"
    public static final int FIXED_BOARD = 4; // "Fixed board"
    public static final int TRAINING = 5; // "Training"
    public static final int INTRO = 6; // "Intro"
    public static final int OPTION_OFF = 7; // "{0}: Off"
    public static final int OPTION_ON = 8; // "{0}: On"
    public static final int OPTION_EASY = 9; // "{0}: Easy"
    public static final int OPTION_HARD = 10; // "{0}: Hard"
    public static final int OPTION_SHOW = 11; // "{0}: Show"
    public static final int OPTION_SKIP = 12; // "{0}: Skip"
    public static final int PLAY = 13; // "Play"
    public static final int OPTIONS = 14; // "Options"
    public static final int MORE_GAMES = 15; // "More games"
    public static final int EXIT = 16; // "Exit"
    public static final int SELECT = 17; // "Select"
    public static final int BACK = 18; // "Back"
    public static final int LOADING = 19; // "Loading {0}%"
    public static final int LEVEL = 20; // "Level {0}"
    public static final int POINTS = 21; // "Points: {0}"
    public static final int LOCKED = 22; // "{0} (locked)"
    public static final int RETRY = 23; // "Retry"
    public static final int EGGS_BEFORE = 24; // "Eggs: {0} (before {1})"
    public static final int SCORE_BEFORE = 25; // "Score: {0} (before {1})"
    public static final int BLOBS_BEFORE = 26; // "Blobs: {0} (before {1})"
    public static final int PRIZE_BEFORE = 27; // "Prize: {0} of 3 (before {1})"
    public static final int BONUS = 28; // "Bonus"
    public static final int ALL_UNLOCKED = 29; // "All levels unlocked!"
    public static final int PAUSED = 30; // "Paused"
    public static final int RESUME = 31; // "Resume"
    public static final int QUIT = 32; // "Quit"
    public static final int LEVEL_COMPLETE = 33; // "Level complete"
    public static final int LEVEL_LOST = 34; // "Level lost"
    public static final int HOW_TO_CATCH = 35; // "Catch the eggs with your basket."
    public static final int HOW_TO_AVOID = 36; // "Keep away from the bombs!"
    public static final int HUD = 37; // "Eggs {0}  Score {1}"

    // The one-slot argument array that GameMidlet.localize fills
    public static Object[] args = new Object[1];

    // Soft key labels, made by makeSoftKeys()
    public static String leftSoftKey;
    public static String rightSoftKey;
    // Fonts the screens draw with, made by makeFonts()
    public static Font font;
    public static Font titleFont;

    public static boolean softKeySwap;
    private static String language;
    private static String[] texts;

    // Chooses a language; once texts are loaded, its texts are loaded at once.
    public static void setLanguage(String lang, boolean swap)
    {
        language = lang;
        softKeySwap = swap;
        if (texts != null)
            loadTexts();
    }

    // Chooses the device's language
    public static void setDeviceLanguage(boolean swap)
    {
        String locale = System.getProperty("microedition.locale");
        setLanguage(locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2), swap);
    }

    // Loads the chosen language's texts; a language with no text file falls back to English.
    public static void loadTexts()
    {
        String[] lines = readLines("/lang_" + language.toLowerCase() + ".txt");
        texts = lines != null ? lines : readLines("/lang_en.txt");
    }

    // Makes the soft key labels
    public static void makeSoftKeys()
    {
        leftSoftKey = text(softKeySwap ? BACK : SELECT);
        rightSoftKey = text(softKeySwap ? SELECT : BACK);
    }

    // Makes the fonts
    public static void makeFonts()
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    // The text with that id
    public static String text(int id)
    {
        return texts == null ? "" : texts[id];
    }

    // Puts args[N] in place of each {N}
    public static String format(String format, Object[] args)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int open;
        while ((open = format.indexOf('{', start)) >= 0)
        {
            int close = format.indexOf('}', open);
            sb.append(format.substring(start, open));
            sb.append(args[Integer.parseInt(format.substring(open + 1, close))]);
            start = close + 1;
        }
        sb.append(format.substring(start));
        return sb.toString();
    }

    // Reads a resource as lines (UTF-8); null when it is missing
    public static String[] readLines(String path)
    {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null)
            return null;
        Vector lines = new Vector();
        try
        {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1)
            {
                if (ch == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (ch != '\r')
                    line.append((char) ch);
            }
            if (line.length() > 0)
                lines.addElement(line.toString());
            reader.close();
        }
        catch (Exception e)
        {
            return null;
        }
        String[] rc = new String[lines.size()];
        lines.copyInto(rc);
        return rc;
    }

    // The value of key=value among lines, or null
    public static String getValue(String[] lines, String key)
    {
        for (int n = 0; lines != null && n < lines.length; n++)
        {
            if (lines[n].startsWith(key + "="))
                return lines[n].substring(key.length() + 1).trim();
        }
        return null;
    }
}
