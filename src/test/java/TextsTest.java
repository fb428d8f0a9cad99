/*
 * Checks where the menu language comes from: the JAD's FORCELANGUAGE, then the saved state, then
 * UNITYFORCELANGUAGE. A language without texts falls back to English at once. It also checks that
 * the six option lines each toggle once and are kept for the next start, and covers the JAD's soft
 * key swap and frame time.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// Texts, languages, options and saved settings
public class TextsTest
{
    @Before
    public void setUp()
    {
        Phone.clearRecordStores();
    }

    /**
     * From the main menu, DOWN moves to Options and FIRE opens it.
     */
    private static String[] options(Phone phone) throws Exception
    {
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(MenuScreen.OPTIONS, phone.menu().page);
        return phone.menu().lines();
    }

    @Test
    public void languageComesFromTheJadTheSavedStateOrTheDevice() throws Exception
    {
        // FORCELANGUAGE is read before UNITYFORCELANGUAGE, so French wins.
        Phone phone = new Phone("FORCELANGUAGE: fr", "UNITYFORCELANGUAGE: en");
        assertEquals("Jouer", phone.play().lines()[0]);
        assertEquals("Version 1.0.0", phone.midlet.getVersionString());
        // An unknown language falls back to English, at once
        phone.midlet.setForcedLanguage("xx");
        assertEquals("Play", phone.menu().lines()[0]);
        phone.midlet.setForcedLanguage("fr");
        assertEquals("Jouer", phone.menu().lines()[0]);
        // Saving stores French for the Phones below.
        phone.midlet.saveState();

        // An empty FORCELANGUAGE counts as none, and UNITYFORCELANGUAGE is then not read: the saved one
        assertEquals("Jouer", new Phone("FORCELANGUAGE: ", "UNITYFORCELANGUAGE: en").play().lines()[0]);
        // With no FORCELANGUAGE line at all, UNITYFORCELANGUAGE is read and beats the saved
        // French.
        assertEquals("Play", new Phone("UNITYFORCELANGUAGE: en").play().lines()[0]);
    }

    @Test
    public void optionsToggleAndAreSaved() throws Exception
    {
        // SOUNDDEFAULTOFF starts music and effects off.
        Phone phone = new Phone("SOUNDDEFAULTOFF: Y");
        phone.play();
        assertArrayEquals(new String[]{"Music: Off", "Sound effects: Off", "Vibration: Off", "Fixed board: Off",
                                       "Training: Hard", "Intro: Show"}, options(phone));
        // FIRE toggles the selected line and DOWN moves on, so each of the six flips once.
        for (int n = 0; n < 6; n++)
        {
            phone.key(Phone.FIRE);
            phone.key(Phone.DOWN);
        }
        String[] toggled = {"Music: On", "Sound effects: On", "Vibration: On", "Fixed board: On", "Training: Easy",
                            "Intro: Skip"};
        assertArrayEquals(toggled, phone.menu().lines());

        // Under the same JAD the saved options win over SOUNDDEFAULTOFF.
        Phone again = new Phone("SOUNDDEFAULTOFF: Y");
        assertEquals(MenuScreen.MAIN, again.play().page);
        assertArrayEquals(toggled, options(again));
        // Turning audio off turns both music and effects off and is saved, while vibration stays
        // on.
        again.midlet.setAudioOn(false);

        Phone third = new Phone();
        third.play();
        assertFalse(third.midlet.gameSoundOn || third.midlet.gameEffectsOn);
        assertTrue(third.midlet.gameVibrationOn);
    }

    @Test
    public void swappedSoftKeysAndFrameTime() throws Exception
    {
        Phone phone = new Phone("SOFTKEYSWAP: Y");
        phone.play();
        // The swap puts Back on the left soft key.
        assertEquals("Back", Resources.leftSoftKey);
        // With the swap, the right soft key goes forward to the level list and the left one goes
        // back.
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(MenuScreen.LEVELS, phone.menu().page);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(MenuScreen.MAIN, phone.menu().page);
        // Frame_Rate_Limit=20 in /properties.txt
        assertEquals(49, phone.field("target_fps"));
    }
}
