import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StartTest
{
    @Before
    public void setUp()
    {
        Phone.clearRecordStores();
    }

    @Test
    public void playLeadsThroughStartGameToTheMainMenu() throws Exception
    {
        Phone phone = new Phone();
        n menu = phone.play();
        assertSame(phone.field("canvas"), phone.current());
        assertEquals("Version 1.0.0", phone.midlet.getVersionString());
    }
}
