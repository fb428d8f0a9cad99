import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the built MIDlet suite in MicroEmulator's headless emulator, with its record stores in
// target/home, and works it as a player does: commands on the forms, keys on the canvas.
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final GameMidlet midlet;

    // Starts the suite; each extra is a JAD line added to (or, as "KEY:" alone, taken from) the built JAD
    Phone(String... extras) throws Exception
    {
        File jad = new File("target/test-jad/GameMidlet.jad");
        jad.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder();
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("target/GameMidlet.jad").toPath()), "UTF-8").split("\n"))
        {
            boolean dropped = false;
            for (String extra : extras)
                dropped |= extra.endsWith(":") && line.startsWith(extra);
            if (!dropped)
                text.append(line).append('\n');
        }
        for (String extra : extras)
            if (!extra.endsWith(":"))
                text.append(extra).append('\n');
        try (FileWriter out = new FileWriter(jad))
        {
            out.write(text.toString());
        }
        Headless.main(new String[]{"--rms", "file", "--propertiesjad", jad.getPath(), "--appclassloader", "system", "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static void clearRecordStores()
    {
        delete(new File(System.getProperty("user.home")));
    }

    private static void delete(File f)
    {
        File[] files = f.listFiles();
        for (int n = 0; files != null && n < files.length; n++)
            delete(files[n]);
        f.delete();
    }

    DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current()
    {
        return display().getCurrent();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    // Waits for a form with that title and gives it the command with that label
    void command(String title, String label) throws Exception
    {
        waitFor(title + " form", () -> current() instanceof Form && title.equals(current().getTitle()));
        Displayable form = current();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        for (Object command : (Vector) commands.invoke(form))
            if (((Command) command).getLabel().equals(label))
            {
                ((CommandListener) listener.get(form)).commandAction((Command) command, form);
                return;
            }
        throw new AssertionError("no command " + label);
    }

    // Passes the demo gate with Play, waits for the start-up to end and leaves the intro for the main menu
    n play() throws Exception
    {
        command("Demo", "Play");
        waitFor("the end of the start-up", () -> menu() != null && menu().page != n.START);
        if (menu().page == n.INTRO)
            key(FIRE);
        waitFor("the main menu", () -> menu().page == n.MAIN);
        return menu();
    }

    Object field(String name) throws Exception
    {
        Field f = GameMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    n menu() throws Exception
    {
        return current() instanceof c ? (n) field("menuScreen") : null;
    }

    // Presses a key and waits for the game loop to hand it to the screen
    void key(int code) throws Exception
    {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }
}
