/*
 * Checks the demo gate in front of the game. The menu stays on START and no sound controller
 * exists until Play on the Demo form. The fourth launch shows the Expired form, whose Buy opens
 * the purchase URL and ends the game, or leaves it on that form when the URL is taken out of the
 * JAD. Exit on the Demo form ends the game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The start and the demo gate
public class StartTest
{
    @Before
    public void setUp()
    {
        Phone.clearRecordStores();
    }

    @Test
    public void playStartsTheGameBehindTheDemoForm() throws Exception
    {
        Phone phone = new Phone();
        phone.waitFor("the demo form", () -> phone.current() != phone.field("canvas"));
        // The pause gives the start-up time to run, so an unchanged page and a null controller
        // show that it waits.
        Thread.sleep(300);
        // Nothing has started behind the demo form
        assertEquals(MenuScreen.START, ((MenuScreen) phone.field("menuScreen")).page);
        assertNull(phone.field("controller"));

        MenuScreen menu = phone.play();
        assertSame(phone.field("canvas"), phone.current());
        assertNotNull(phone.field("controller"));
        assertEquals(MenuScreen.MAIN, menu.page);
        assertArrayEquals(new String[]{"Play", "Options", "More games", "Exit"}, menu.lines());
    }

    @Test
    public void theFourthLaunchGetsTheBuyForm() throws Exception
    {
        // Three launches use up the demo. setUp clears the stores only before the test, so the
        // count carries over.
        for (int n = 0; n < 3; n++)
            new Phone().command("Demo", "Play");

        Phone noUrl = new Phone("UNITYPURCHASEURL:");
        noUrl.command("Expired", "Buy");
        // With no purchase URL, Buy leaves the game on the Expired form instead of ending.
        Phone.waitFor("the expired form", () -> noUrl.midlet.strand.mode == GameMidlet.ShellOutTryBuyImpl.MODE_EXPIRED);
        assertFalse(noUrl.ended());

        Phone phone = new Phone();
        phone.command("Expired", "Buy");
        Phone.waitFor("the purchase request", () -> Phone.requests.toString().contains("http://localhost/buy"));
        Phone.waitFor("the end", phone::ended);
    }

    @Test
    public void exitOnTheDemoFormEnds() throws Exception
    {
        Phone phone = new Phone();
        phone.command("Demo", "Exit");
        Phone.waitFor("the end", phone::ended);
    }
}
