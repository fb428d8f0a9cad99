/*
 * Supplies Java Sound with a mixer whose mixer and clips are dynamic proxies that answer only by
 * method name. A clip counts as playing from start or loop until stop or close, in one set shared
 * by all clips. available decides whether the mixer is listed at all, and plays reads an emulator
 * player's clip field and looks it up in that set.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

// A sound card for the tests, found by Java Sound through META-INF/services: its clips keep whether they
// play. It is off, as this machine has no audio out, until a test turns it on.
public class TestMixer extends MixerProvider
{
    static boolean available;
    /**
     * Clips are added and removed on the game's threads while the test thread reads the set.
     */
    static final Set<Object> playing = Collections.synchronizedSet(new HashSet<>());
    static final Mixer.Info INFO = new Mixer.Info("test", "tests", "a mixer for the tests", "1")
    {
    };

    public Mixer.Info[] getMixerInfo()
    {
        // With no info listed, Java Sound finds no mixer here.
        return available ? new Mixer.Info[]{INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info)
    {
        // The info is not looked at, and each call makes a new proxy mixer.
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type)
    {
        // Each call makes a new proxy, so each getLine hands out a separate clip with its own
        // place in playing.
        return Proxy.newProxyInstance(TestMixer.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) ->
        {
            switch (method.getName())
            {
                case "getLine": return line(Clip.class);
                case "isLineSupported": return true;
                // -1 is Java Sound's NOT_SPECIFIED, so no limit on lines is given.
                case "getMaxLines": return -1;
                case "getMixerInfo": return INFO;
                case "getSourceLineInfo": case "getTargetLineInfo": return new Line.Info[0];
                case "start": case "loop": playing.add(self); return null;
                case "stop": case "close": playing.remove(self); return null;
                case "isRunning": case "isActive": return playing.contains(self);
                // Identity hash and equality let the set tell the clips apart as objects.
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return type.getSimpleName();
            }
            // Any other call returns false, 0 or 0L for a boolean, int or other primitive result,
            // and null otherwise.
            Class<?> r = method.getReturnType();
            Object zero = (r == boolean.class) ? (Object) false : (r == int.class) ? (Object) 0 : (Object) 0L;
            return r.isPrimitive() && r != void.class ? zero : null;
        });
    }

    // The emulator's player plays through one of these clips
    static boolean plays(Object player) throws Exception
    {
        // The field named clip is the emulator player's, looked up on the player's class.
        Field clip = player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return playing.contains(clip.get(player));
    }
}
