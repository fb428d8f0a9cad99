import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound and vibration: two banks of sounds played through MMAPI, and the phone's vibrator.
public class SoundController
{
    // The action of each bank's music loop
    private static final int MUSIC = 8;
    // Sound files by action: the menu's bank, then the level's
    private static final String[][] BANKS = {
        {null, "/menu_move.wav", null, null, null, null, null, null, "/menu_music.wav"},
        {null, null, "/level_catch.wav", "/level_miss.wav", null, null, null, null, "/level_music.wav"},
    };
    private static final int VIBRATE_MS = 200;

    // True while sound is live
    public boolean live = true;
    private GameMidlet midlet;
    // The loaded bank's players, by action
    public Player[] players = new Player[MUSIC + 1];

    public SoundController(GameMidlet midlet)
    {
        this.midlet = midlet;
        // The game starts in the menu.
        loadMenuSounds();
    }

    // Loads the menu's sounds
    public void loadMenuSounds()
    {
        load(BANKS[0]);
    }

    // Loads the level's sounds
    public void loadLevelSounds()
    {
        load(BANKS[1]);
    }

    private void load(String[] bank)
    {
        release();
        for (int action = 0; action < bank.length; action++)
        {
            if (bank[action] == null)
                continue;
            try
            {
                InputStream in = getClass().getResourceAsStream(bank[action]);
                Player player = Manager.createPlayer(in, "audio/x-wav");
                player.realize();
                player.prefetch();
                players[action] = player;
            }
            catch (Throwable t)
            {
                // A device with no audio out: this sound is skipped.
            }
        }
    }

    // Lets all sounds go
    public void release()
    {
        for (int action = 0; action < players.length; action++)
        {
            if (players[action] != null)
            {
                players[action].close();
                players[action] = null;
            }
        }
    }

    // Plays the action's sound
    public void play(int action)
    {
        Player player = players[action];
        if (!live || player == null)
            return;
        try
        {
            player.stop();
            player.setMediaTime(0);
            if (action == MUSIC)
                player.setLoopCount(-1);
            player.start();
        }
        catch (Throwable t)
        {
        }
    }

    // True for a sound effect, false for music
    public boolean isEffect(int action)
    {
        return action != MUSIC;
    }

    // Stops the music
    public void stopMusic()
    {
        stop(MUSIC, MUSIC);
    }

    // Stops the effects
    public void stopEffects()
    {
        stop(0, MUSIC - 1);
    }

    private void stop(int from, int to)
    {
        for (int action = from; action <= to; action++)
        {
            try
            {
                if (players[action] != null)
                    players[action].stop();
            }
            catch (Throwable t)
            {
            }
        }
    }

    public void vibrate()
    {
        Display.getDisplay(midlet).vibrate(VIBRATE_MS);
    }

    // Suspends sound: stops all
    public void suspend()
    {
        stopMusic();
        stopEffects();
        live = false;
    }

    // Resumes sound
    public void resume()
    {
        live = true;
    }
}
