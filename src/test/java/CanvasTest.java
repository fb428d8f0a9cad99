/*
 * Runs the game through Phone and checks the canvas and its loop. It covers the forced screen
 * size, the colours the menu, a message and a level paint, and that a message takes the next key
 * by itself. It also checks that a level gets a renderer other than the menu's, and that the
 * measured frame rate is close to the frame time. Last come an unreadable size with an unknown 3D
 * manager class, and More games and Exit, each of which ends the game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The canvas, the game loop, the 3D view, messages and leaving the game
public class CanvasTest
{
    @Before
    public void setUp()
    {
        // Each test starts with no saved progress or settings, so an earlier test cannot change
        // the pages it reads.
        Phone.clearRecordStores();
    }

    @Test
    public void screensDrawOverTheirColoursAtTheForcedSize() throws Exception
    {
        Phone phone = new Phone("FORCEDSCREENWIDTH: 120", "FORCEDSCREENHEIGHT: 150");
        phone.play();
        GameCanvas canvas = (GameCanvas) phone.field("canvas");
        assertEquals(120, canvas.width);
        assertEquals(150, canvas.height);
        // Column 1 on row 75, half way down the 150 rows, samples the colour at the screen's left
        // edge.
        assertEquals(0x402060, phone.pixel(1, 75));

        phone.midlet.showMessage("Hello");
        assertEquals(0x000080, phone.pixel(1, 75));
        // The next key only takes the message away
        phone.key(Phone.FIRE);
        assertEquals(0x402060, phone.pixel(1, 75));
        assertEquals(MenuScreen.MAIN, phone.menu().page);

        Object menuRenderer = phone.field("renderer");
        phone.startLevel(0);
        assertNotSame(menuRenderer, phone.field("renderer"));
        // Column 119 is the last one of the forced 120-pixel width.
        assertEquals(0x205090, phone.pixel(119, 40));

        // The loop measures the frame rate every 100 frames, at 49 ms a frame
        Phone.waitFor("100 frames", () -> phone.midlet.current_fps != 0);
        // current_fps is fixed point. At 49 ms a frame, 1000 / 49 gives about 20, so a range of 15
        // to 21 is accepted.
        int fps = FixedPoint.toInt(phone.midlet.current_fps);
        assertTrue(fps + " fps", fps >= 15 && fps <= 21);
    }

    @Test
    public void badPropertiesKeepTheDeviceSizeAndLeaveNoRenderer() throws Exception
    {
        // "wide" is no number, and the height stays the device's too, although 150 could be read.
        Phone phone = new Phone("FORCEDSCREENWIDTH: wide", "FORCEDSCREENHEIGHT: 150", "3D_MANAGER_CLASSNAME: NoSuchManager");
        GameCanvas canvas = (GameCanvas) phone.field("canvas");
        assertEquals(canvas.getHeight(), canvas.height);
        phone.command("Demo", "Play");
        // A plain sleep is used because the page is meant to stay START, so there is no change to
        // wait for.
        Thread.sleep(500);
        assertNull(phone.field("renderer"));
        // startGame cannot go on without the renderer
        assertEquals(MenuScreen.START, ((MenuScreen) phone.field("menuScreen")).page);
    }

    @Test
    public void moreGamesAndExitEndTheGame() throws Exception
    {
        Phone phone = new Phone();
        phone.play();
        // From Play, two DOWNs reach More games, the third of Play, Options, More games and Exit.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        // requests collects the texts the emulator reports through its Message listener, which
        // include what the game opens.
        Phone.waitFor("the catalogue request", () -> Phone.requests.toString().contains("http://localhost/games"));
        Phone.waitFor("the end", phone::ended);

        // Taking the catalogue URL line out of the JAD drops More games from the main menu.
        Phone noCatalogue = new Phone("UNITYGAMECATALOGURL:");
        assertArrayEquals(new String[]{"Play", "Options", "Exit"}, noCatalogue.play().lines());
        noCatalogue.midlet.setVibrateOn(true);
        // UP from Play lands on Exit, the last line.
        noCatalogue.key(Phone.UP);
        noCatalogue.key(Phone.FIRE);
        Phone.waitFor("the end", noCatalogue::ended);
        assertNull(noCatalogue.field("canvas"));

        Phone again = new Phone();
        again.play();
        // The vibration setting turned on just before Exit was saved, and a new start reads it
        // back.
        assertTrue(again.midlet.gameVibrationOn);
    }
}
