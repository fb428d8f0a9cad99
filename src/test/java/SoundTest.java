/*
 * Turns the test sound card on so the emulator's MMAPI players can load and play. It then follows
 * which of SoundController's players run as the effects setting, suspend and resume change. It
 * also counts vibrations once vibration is on. It checks that the level and menu banks replace
 * each other with the screens and that exitGame lets all players go. Last, SOUNDNOTPRESENT turns
 * music and effects off.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

// Sound and vibration through the controller m
public class SoundTest
{
    @Before
    public void setUp()
    {
        Phone.clearRecordStores();
        // Without the card, creating a player throws and load skips it, so every player would stay
        // null.
        TestMixer.available = true;
    }

    @After
    public void tearDown()
    {
        // Switched off again so the other tests run as a machine with no audio out.
        TestMixer.available = false;
    }

    @Test
    public void soundsAndVibrationFollowTheirSettings() throws Exception
    {
        Phone phone = new Phone();
        phone.play();
        SoundController controller = (SoundController) phone.field("controller");
        phone.key(Phone.DOWN);
        // Action 1 is the menu bank's move sound, which a DOWN plays.
        assertTrue(TestMixer.plays(controller.players[1]));

        // Effects off on the menu stop the effects, and a menu move stays silent
        phone.midlet.setSfxOn(false);
        assertFalse(TestMixer.plays(controller.players[1]));
        phone.key(Phone.DOWN);
        assertFalse(TestMixer.plays(controller.players[1]));
        // Effects on on the menu play its music
        phone.midlet.setSfxOn(true);
        // Action 8 is the music loop.
        assertTrue(TestMixer.plays(controller.players[8]));

        phone.midlet.suspendInput();
        // Suspending input also suspends sound, so the next DOWN is silent until resumeInput.
        assertFalse(controller.live || TestMixer.plays(controller.players[8]));
        phone.key(Phone.DOWN);
        assertFalse(TestMixer.plays(controller.players[1]));
        phone.midlet.resumeInput();
        phone.key(Phone.DOWN);
        assertTrue(TestMixer.plays(controller.players[1]));

        int vibrations = Phone.Vibrator.count;
        phone.midlet.handleKey(-1);
        assertEquals(vibrations, Phone.Vibrator.count);
        phone.midlet.setVibrateOn(true);
        phone.midlet.handleKey(-1);
        // The count rises by two across turning vibration on and one key.
        assertEquals(vibrations + 2, Phone.Vibrator.count);
    }

    @Test
    public void banksFollowTheScreens() throws Exception
    {
        Phone phone = new Phone();
        phone.play();
        SoundController controller = (SoundController) phone.field("controller");
        phone.startLevel(0);
        // The level bank has no sound for action 1, so loading it leaves that player null.
        assertNull(controller.players[1]);
        assertTrue(TestMixer.plays(controller.players[8]));
        phone.steer(false);
        // Action 2 is the level bank's catch sound.
        assertNotNull(controller.players[2]);

        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Phone.waitFor("the menu", () -> phone.menu() != null);
        // Going back to the menu loads the menu bank again, which has no action 2.
        assertNotNull(controller.players[1]);
        assertNull(controller.players[2]);
        phone.midlet.exitGame();
        assertNull(controller.players[1]);

        Phone silent = new Phone("SOUNDNOTPRESENT: Y");
        silent.play();
        assertFalse(silent.midlet.gameSoundOn || silent.midlet.gameEffectsOn);
    }
}
