/*
 * Plays levels through Phone's steering and checks what each ending shows and keeps. It covers
 * losing and then finishing level one, with the results lines, their before values and the
 * unlocking of level two. It also covers the value all unlocked levels give, the bonus level's
 * missing intro and its Retry, finishLevel with its last argument true, and a lobby that skips the
 * results page. Last come pausing, quitting a level and backing out of the loading screen to a
 * menu with a transition.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

// Levels, progress and the screen flow
public class LevelsTest
{
    @Before
    public void setUp()
    {
        // Saved progress from an earlier test would change firstLocked and the points read here.
        Phone.clearRecordStores();
    }

    @Test
    public void loseAndFinishLevelOne() throws Exception
    {
        Phone phone = new Phone();
        phone.play();
        LevelScreen level = phone.startLevel(0);
        assertTrue(phone.midlet.hasLevelScreen());
        // Catching the bombs loses the level, and state 3 is what a lost level holds.
        phone.steer(true);
        assertEquals(3, level.state);
        // pauseApp on a level that is over hands the outcome over
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Phone.waitFor("the results", () -> phone.menu() != null && phone.menu().page == MenuScreen.RESULTS);
        assertEquals("Score: 500 (before 0)", phone.menu().lines()[1]);
        // firstLocked is the index of the first locked level. A loss leaves 1, so only level 1 is
        // open.
        assertEquals(1, phone.midlet.gameData.firstLocked);

        phone.key(Phone.FIRE);
        phone.startLevel(0);
        phone.steer(false);
        // Avoiding the bombs finishes the level, which leaves state 2.
        assertEquals(2, phone.level().state);
        phone.key(Phone.FIRE);
        MenuScreen menu = phone.menu();
        assertEquals(MenuScreen.RESULTS, menu.page);
        // The before values are the bests from the lost try: 5 eggs, 500 points and prize 3.
        assertEquals(Arrays.asList("Eggs: 5 (before 5)", "Score: 500 (before 500)", "Blobs: 0 (before 0)",
                                   "Prize: 3 of 3 (before 3)", "Bonus"), Arrays.asList(menu.lines()));
        assertEquals(5500, phone.midlet.gameData.points);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        // After the finished level, level 2 is open and level 3 still locked, in line with
        // firstLocked 2.
        assertEquals(Arrays.asList("Level 1", "Level 2", "Level 3 (locked)"), Arrays.asList(menu.lines()).subList(0, 3));

        // The progress survives a new start
        Phone again = new Phone();
        again.play();
        // Progress is read back from the record stores that the first Phone wrote.
        assertEquals(2, again.midlet.gameData.firstLocked);
        assertEquals(5500, again.midlet.gameData.points);
        assertEquals(3, again.midlet.gameData.bestPrize(0));
    }

    @Test
    public void unlockAllRetryAndTheLobby() throws Exception
    {
        Phone phone = new Phone();
        phone.play();
        // Setting firstLocked to 5 opens levels 1 to 5 without playing them, and index 4 is level
        // 5.
        phone.midlet.gameData.firstLocked = 5;
        phone.startLevel(4);
        phone.steer(false);
        phone.key(Phone.FIRE);
        assertTrue(Arrays.asList(phone.menu().lines()).contains("All levels unlocked!"));
        // -3 is what firstLocked holds once every level is unlocked, here and after finishLevel
        // with its last argument true.
        assertEquals(-3, phone.midlet.gameData.firstLocked);

        // Level 6 is a bonus level: no intro; lost, it offers Retry
        phone.key(Phone.FIRE);
        LevelScreen bonus = phone.startLevel(5);
        // startLevel presses FIRE only on state 0, so state 1 straight after the start shows there
        // was no intro.
        assertEquals(1, bonus.state);
        phone.steer(true);
        phone.key(Phone.FIRE);
        assertEquals("Retry", phone.menu().lines()[0]);
        phone.key(Phone.FIRE);
        Phone.waitFor("the level again", () -> phone.level() != null);
        // Retry builds a new LevelScreen instead of reusing the lost one.
        assertNotSame(bonus, phone.level());

        // forceUnlock unlocks all without the results page
        Phone forced = new Phone("UNITYDEPLOYED: http://localhost/deployed", "PCS-Game-Lobby-URI: http://localhost/lobby");
        forced.play();
        forced.startLevel(0);
        // Even with zero for its first three arguments, the level unlocks all and goes straight to
        // the main menu.
        forced.midlet.finishLevel(0, 0, 0, true);
        assertEquals(-3, forced.midlet.gameData.firstLocked);
        assertEquals(MenuScreen.MAIN, forced.menu().page);

        // With a lobby a finished level goes back to the menu without its results page
        assertTrue(forced.midlet.hasLobby());
        forced.startLevel(0);
        forced.steer(false);
        forced.key(Phone.FIRE);
        assertEquals(MenuScreen.MAIN, forced.menu().page);
    }

    @Test
    public void pauseQuitAndBackFromLoading() throws Exception
    {
        Phone phone = new Phone();
        phone.play();
        // The first FIRE opens the level list, and the second starts level 1 with its intro.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        Phone.waitFor("the level intro", () -> phone.level() != null);
        // The HUD is hidden during the intro
        assertTrue(phone.midlet.hasEnemies);
        phone.key(Phone.FIRE);
        assertFalse(phone.midlet.hasEnemies);

        LevelScreen level = phone.level();
        // pauseApp during play pauses the level, where on a level that is over it hands the
        // outcome over.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Phone.waitFor("the pause page", () -> level.paused);
        // FIRE on the pause page resumes, and the right soft key pauses again.
        phone.key(Phone.FIRE);
        assertFalse(level.paused);
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(level.paused);
        // The second pause entry quits the level to the main menu.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertFalse(phone.midlet.hasLevelScreen());
        assertEquals(MenuScreen.MAIN, phone.menu().page);

        // Back on the loading screen: the new menu plays its opening transition
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertTrue(phone.field("loadingScreen") instanceof LoadingScreen);
        // The right soft key backs out of the loading screen.
        phone.key(Phone.SOFT_RIGHT);
        assertNull(phone.field("loadingScreen"));
        assertNotNull(phone.field("transition"));
        assertEquals(MenuScreen.MAIN, phone.menu().page);
    }
}
