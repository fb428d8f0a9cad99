/*
 * Drives the menu through a single page number. Start-up runs over the first ticks and then moves
 * to the intro or the main page; from main the player reaches the level list and the options, and
 * showResults puts up the results page. lines() builds the texts of the page on show. It serves
 * both for drawing and for the count the selection wraps around, and choose() reads the selection
 * as an index into those same lists. The options this screen holds are saved through saveState as
 * soon as they change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The menu screen: start-up progress, the intro, the main menu, the level list, the options and the
// results of the level just played.
public class MenuScreen extends Screen
{
    /**
     * Background colour behind every page.
     */
    private static final int MENU_COLOUR = 0x402060;

    public static final int START = 0;
    public static final int INTRO = 1;
    public static final int MAIN = 2;
    public static final int LEVELS = 3;
    public static final int OPTIONS = 4;
    public static final int RESULTS = 5;

    public int page;
    public int selection;
    private int progress;
    private M3G3DManager renderer;
    private Transition transition;
    // Offers Retry for the level just lost
    private boolean retry;
    private String resultsTitle;
    private String[] results;

    public MenuScreen(GameMidlet midlet, GameCanvas canvas, boolean startUp)
    {
        super(midlet, canvas);
        page = startUp ? START : MAIN;
    }

    // Start-up progress
    public void setProgress(int percent)
    {
        progress = percent;
    }

    // The renderer for the background
    public void setRenderer(M3G3DManager renderer)
    {
        this.renderer = renderer;
    }

    // Plays the opening transition; the game loop advances it
    public Transition playTransition()
    {
        // The transition is kept so that paint can shift the page by its offset while the game
        // loop advances it.
        transition = new Transition(8);
        return transition;
    }

    // Adds Retry for the level just lost
    public void offerRetry()
    {
        retry = true;
    }

    // Shows the results of a play against the level's records before it
    public void showResults(int id, int oldEggs, int oldScore, int oldBlob, int score, int oldPrize,
                            boolean justUnlockedAll)
    {
        GameData data = midlet.gameData;
        Vector lines = new Vector();
        // Each line sets this play's value against the record held before it: eggs, score, blobs,
        // then the prize.
        lines.addElement(format(Resources.EGGS_BEFORE, data.eggs, oldEggs));
        lines.addElement(format(Resources.SCORE_BEFORE, score, oldScore));
        lines.addElement(format(Resources.BLOBS_BEFORE, data.blobs, oldBlob));
        lines.addElement(format(Resources.PRIZE_BEFORE, data.bestPrize(id), oldPrize));
        // The bonus and all-unlocked lines appear only when they apply, so the page has four to
        // six lines.
        if (midlet.bonusEnabled)
            lines.addElement(Resources.text(Resources.BONUS));
        if (justUnlockedAll)
            lines.addElement(Resources.text(Resources.ALL_UNLOCKED));
        results = new String[lines.size()];
        lines.copyInto(results);
        resultsTitle = format(Resources.LEVEL, id + 1, 0);
        page = RESULTS;
    }

    // The main menu's items, as text ids
    private int[] mainItems()
    {
        // The list changes with the state. With a retry and a catalogue URL it is Retry, Play,
        // Options, More games, Exit; with neither it is Play, Options, Exit. choose() reads
        // mainItems()[selection], so the item taken matches the one drawn.
        Vector ids = new Vector();
        if (retry)
            ids.addElement(new Integer(Resources.RETRY));
        ids.addElement(new Integer(Resources.PLAY));
        ids.addElement(new Integer(Resources.OPTIONS));
        if (midlet.catalogUrl != null)
            ids.addElement(new Integer(Resources.MORE_GAMES));
        ids.addElement(new Integer(Resources.EXIT));
        int[] rc = new int[ids.size()];
        for (int n = 0; n < rc.length; n++)
            rc[n] = ((Integer) ids.elementAt(n)).intValue();
        return rc;
    }

    /**
     * This order must match the indices that choose() tests: 0 music, 1 sound effects, 2
     * vibration, 3 fixed board, 4 training, 5 intro.
     */
    private static final int[] OPTION_IDS = {Resources.MUSIC, Resources.SOUND_EFFECTS, Resources.VIBRATION,
                                             Resources.FIXED_BOARD, Resources.TRAINING, Resources.INTRO};

    // The lines of the page on show
    public String[] lines()
    {
        String[] rc;
        if (page == MAIN)
        {
            int[] ids = mainItems();
            rc = new String[ids.length];
            for (int n = 0; n < rc.length; n++)
                rc[n] = Resources.text(ids[n]);
        }
        else if (page == LEVELS)
        {
            // One line per level, in id order; the line of a locked level is wrapped in the LOCKED
            // text.
            rc = new String[midlet.gameData.levelCount()];
            for (int n = 0; n < rc.length; n++)
            {
                rc[n] = format(Resources.LEVEL, n + 1, 0);
                if (!midlet.gameData.isUnlocked(n))
                    rc[n] = Resources.format(Resources.text(Resources.LOCKED), new Object[]{rc[n]});
            }
        }
        else if (page == OPTIONS)
        {
            rc = new String[OPTION_IDS.length];
            for (int n = 0; n < rc.length; n++)
                rc[n] = midlet.localize(Resources.text(OPTION_IDS[n]));
        }
        else if (page == RESULTS)
            rc = results;
        else
            rc = new String[]{Resources.text(Resources.HOW_TO_CATCH), Resources.text(Resources.HOW_TO_AVOID)};
        return rc;
    }

    public void tick(int delta)
    {
        // Only the start-up page uses the tick. The first tick starts the game, and the next one
        // moves to the intro or to the main page, as bInitialIntroScreen chooses.
        if (page != START)
            return;
        // The first tick starts the game; a start that fails stays at its progress.
        if (progress == 0)
        {
            midlet.startGame();
            setProgress(100);
        }
        else if (progress == 100)
            page = midlet.bInitialIntroScreen ? INTRO : MAIN;
    }

    public void keyPressed(int key)
    {
        // Keys are ignored during start-up. On the intro and results pages any key returns to the
        // main page with its first item selected.
        if (page == START)
            return;
        if (page == INTRO || page == RESULTS)
        {
            page = MAIN;
            selection = 0;
            return;
        }
        int count = lines().length;
        if (key == Canvas.UP || key == Canvas.DOWN)
        {
            // Adding count - 1 moves up with wrap-around: with 3 lines, UP from 0 gives 2, and
            // DOWN from 2 gives 0.
            selection = (selection + (key == Canvas.UP ? count - 1 : 1)) % count;
            midlet.handleKey(1);
        }
        else if (key == BACK && page != MAIN)
        {
            // BACK on any page but main returns to main and selects its first item.
            page = MAIN;
            selection = 0;
        }
        else if (key == SELECT)
            choose();
    }

    private void choose()
    {
        midlet.handleKey(1);
        if (page == MAIN)
        {
            int item = mainItems()[selection];
            if (item == Resources.RETRY)
                midlet.openLoading(false);
            else if (item == Resources.MORE_GAMES)
                midlet.showInfo();
            else if (item == Resources.EXIT)
                midlet.exitGame();
            else
            {
                page = (item == Resources.PLAY) ? LEVELS : OPTIONS;
                selection = 0;
            }
        }
        else if (page == LEVELS)
        {
            // The selection is the level id, since the list has one line per level. SELECT on a
            // locked level does nothing.
            if (midlet.gameData.isUnlocked(selection))
            {
                midlet.levelId = selection;
                midlet.openLoading(false);
            }
        }
        else if (selection == 0)
            midlet.setMusicOn(!midlet.gameSoundOn);
        else if (selection == 1)
            midlet.setSfxOn(!midlet.gameEffectsOn);
        else if (selection == 2)
            midlet.setVibrateOn(!midlet.gameVibrationOn);
        else
        {
            // Only the options page reaches this branch. Fixed board, training and intro are held
            // here rather than set through the midlet, so they are saved at once; training flips
            // between 2 (hard) and 1 (easy).
            if (selection == 3)
                midlet.gameData.fixedBoard = !midlet.gameData.fixedBoard;
            else if (selection == 4)
                midlet.trainingDifficulty = (midlet.trainingDifficulty == 2) ? 1 : 2;
            else
                midlet.bInitialIntroScreen = !midlet.bInitialIntroScreen;
            midlet.saveState();
        }
    }

    public void paint(Graphics g)
    {
        // While the transition plays, its offset shifts the whole page sideways; with no
        // transition the page sits at 0.
        int x = (transition != null) ? transition.offset(canvas.width) : 0;
        drawBackground(g, renderer, MENU_COLOUR);
        if (page == START)
        {
            g.setColor(0xFFFFFF);
            g.drawRect(10, canvas.height / 2, canvas.width - 20, 8);
            // The fill grows with progress: on a 240-pixel-wide canvas, 50 fills 110 of the bar's
            // 220 pixels.
            g.fillRect(10, canvas.height / 2, (canvas.width - 20) * progress / 100, 8);
            return;
        }
        String title;
        if (page == LEVELS)
            title = format(Resources.POINTS, midlet.gameData.points, 0);
        else if (page == OPTIONS)
            title = Resources.text(Resources.OPTIONS);
        else if (page == RESULTS)
            title = resultsTitle;
        else if (page == INTRO)
            title = Resources.text(Resources.INTRO);
        else
            title = midlet.getAppProperty("MIDlet-Name");
        // Only the list pages show a selection; the intro and results pages pass -1.
        boolean list = (page == MAIN || page == LEVELS || page == OPTIONS);
        drawPage(g, title, lines(), list ? selection : -1, x);
        // The version line is drawn only on the main page, and not when the status bar is hidden.
        if (page == MAIN && !midlet.hideStatusBar)
        {
            g.setColor(0xC0C0C0);
            g.drawString(midlet.getVersionString(), x + canvas.width / 2,
                         canvas.height - Resources.font.getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Lets go
    public void release()
    {
        renderer = null;
        transition = null;
    }
}
