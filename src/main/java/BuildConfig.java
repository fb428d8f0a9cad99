// Build settings
public class BuildConfig
{
    // A language forced when the game is built; null lets the JAD or the device decide.
    public static String forcedLanguage = null;
}
