import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.j2se.J2SEDevice;

// Starts the built MIDlet suite in MicroEmulator's headless emulator, with its record stores in
// target/home, and works it as a player does: commands on the forms, keys on the canvas.
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // What the game asked the phone to open (platformRequest)
    static final List<String> requests = new Vector<>();

    static
    {
        Message.addListener((level, title, text, throwable) -> requests.add(text));
    }

    // The emulator's device, counting vibrations
    public static class Vibrator extends J2SEDevice
    {
        static int count;

        public boolean vibrate(int duration)
        {
            count++;
            return super.vibrate(duration);
        }
    }

    final GameMidlet midlet;

    // Starts the suite; each extra is a JAD line added to the built JAD, or "KEY:" to take KEY out
    Phone(String... extras) throws Exception
    {
        File jad = new File("target/test-jad/GameMidlet.jad");
        jad.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder();
        for (String line : new String(Files.readAllBytes(new File("target/GameMidlet.jad").toPath()), "UTF-8").split("\n"))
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
        Headless.main(new String[]{"--device", Vibrator.class.getName(), "--rms", "file", "--propertiesjad", jad.getPath(),
                                   "--appclassloader", "system", "GameMidlet"});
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

    // The game ended: the emulator went back to its launcher
    boolean ended()
    {
        return MIDletBridge.getCurrentMIDlet() != midlet;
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
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name) throws Exception
    {
        for (Class<?> type = target.getClass(); ; type = type.getSuperclass())
            try
            {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            }
            catch (NoSuchFieldException e)
            {
                if (type.getSuperclass() == null)
                    throw e;
            }
    }

    Object field(String name) throws Exception
    {
        return get(midlet, name);
    }

    // Waits for a form with that title and gives it the command with that label
    void command(String title, String label) throws Exception
    {
        waitFor(title + " form", () -> current() instanceof Form && title.equals(current().getTitle())
                                       && get(current(), "listener") != null);
        Displayable form = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(form))
            if (((Command) command).getLabel().equals(label))
            {
                ((CommandListener) get(form, "listener")).commandAction((Command) command, form);
                return;
            }
        throw new AssertionError("no command " + label);
    }

    // Passes the demo gate with Play, waits for the start-up to end and leaves the intro for the main menu
    MenuScreen play() throws Exception
    {
        command("Demo", "Play");
        waitFor("the end of the start-up", () -> menu() != null && menu().page != MenuScreen.START);
        if (menu().page == MenuScreen.INTRO)
            key(FIRE);
        return menu();
    }

    MenuScreen menu() throws Exception
    {
        return current() instanceof GameCanvas ? (MenuScreen) field("menuScreen") : null;
    }

    LevelScreen level() throws Exception
    {
        return (LevelScreen) field("levelScreen");
    }

    // Presses a key and waits for the game loop to hand it to the screen
    void key(int code) throws Exception
    {
        ((GameCanvas) field("canvas")).keyPressed(code);
        // Exit lets go of the canvas
        waitFor("the key to be taken", () -> field("canvas") == null || (Integer) get(field("canvas"), "pendingKey") == 0);
        Thread.sleep(30);
    }

    // From the main menu, chooses level index in the level list and leaves its intro
    LevelScreen startLevel(int index) throws Exception
    {
        key(FIRE);
        for (int n = 0; n < index; n++)
            key(DOWN);
        key(FIRE);
        waitFor("the level", () -> level() != null);
        if (level().state == 0)
            key(FIRE);
        return level();
    }

    // Moves the basket under each falling egg, and away from each bomb unless catchBombs, until the
    // level is over
    void steer(boolean catchBombs) throws Exception
    {
        LevelScreen level = level();
        while (!level.over)
        {
            int target = level.dropColumn;
            if (level.isEnemy(level.drop) && !catchBombs)
                target = (target == 0) ? 1 : 0;
            if (level.basket != target)
                key(level.basket < target ? RIGHT : LEFT);
            else
                Thread.sleep(10);
        }
    }

    // The colour the canvas paints at x, y
    int pixel(int x, int y) throws Exception
    {
        GameCanvas canvas = (GameCanvas) field("canvas");
        Image image = Image.createImage(canvas.width, canvas.height);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
