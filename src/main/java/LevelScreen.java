/*
 * Runs one level. start() shows the intro (state 0) or goes straight to play(), which puts the
 * first item in its column. Each tick moves the falling item down by speed times the tick. Once it
 * has fallen ROWS rows it is settled against the basket column: it adds to the eggs, score and
 * blobs kept in midlet.gameData, or ends the level when an enemy is caught outside training. Keys
 * move the basket or pause, and once the level is over any key calls finish(), which passes the
 * score and whole seconds played to midlet.finishLevel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The level screen: the level's items fall down their columns one after the other, and the basket
// catches the eggs and must miss the enemies.
public class LevelScreen extends Screen
{
    // Background colour of each level type
    public static final int[] TYPE_COLOURS = {0x205090, 0x206030};
    // Rows an item falls through before it reaches the basket
    private static final int ROWS = 6;
    /**
     * Points added to the play's score for each egg caught.
     */
    private static final int EGG_POINTS = 100;

    // 0 intro, 1 playing, 2 complete, 3 killed
    public int state;
    // The level is over and shows its outcome
    public boolean over;
    public boolean paused;
    private int pauseSelection;

    private M3G3DManager renderer;
    private int[] levelData;
    private int id;
    private int type;
    private int speed;
    private int columns;
    private int numEnemies;
    private boolean trainingEnabled;
    private boolean inhibitIntro;
    private int oldEggs;
    private int oldScore;
    private int oldBlobs;

    // The item falling, its column and how far it has fallen in rows (fixed point)
    public int drop;
    public int dropColumn;
    private int dropY;
    public int basket;
    // Seconds played (fixed point)
    private int time;

    public LevelScreen(GameMidlet midlet, GameCanvas canvas, M3G3DManager renderer, int[] levelData, int id,
                       int type, int difficulty, int complexity, int numEnemies, boolean trainingEnabled,
                       boolean inhibitIntro, boolean fixed)
    {
        super(midlet, canvas);
        this.renderer = renderer;
        this.levelData = levelData;
        this.id = id;
        this.type = type;
        this.numEnemies = numEnemies;
        this.trainingEnabled = trainingEnabled;
        this.inhibitIntro = inhibitIntro;
        // With a fixed board, the modulo in play() and tick() folds every column in the level data
        // onto 3 columns, so column 4 lands in column 1.
        columns = fixed ? 3 : complexity;
        // Training levels fall at the speed chosen in the options: 2 hard, 1 easy.
        speed = trainingEnabled ? FixedPoint.toFixed(midlet.trainingDifficulty * 3) : difficulty;
        GameData data = midlet.gameData;
        // The records are read here, before this play is recorded, so the results page can show
        // them as the values from before.
        oldEggs = data.bestEggs[id];
        oldScore = data.bestScore[id];
        oldBlobs = data.bestBlobs[id];
    }

    // Starts the level: the intro first unless it is inhibited
    public void start()
    {
        if (inhibitIntro)
            play();
        else
        {
            state = 0;
            midlet.setHudHidden(true);
        }
    }

    private void play()
    {
        state = 1;
        midlet.setHudHidden(false);
        midlet.setBonusEnabled(false);
        midlet.setSceneDirty(true);
        drop = 0;
        dropY = 0;
        dropColumn = levelData[0] % columns;
        midlet.handleKey(8);
    }

    public boolean isEnemy(int n)
    {
        // Every (item count / enemies)-th item is an enemy, counting from 1. With 9 items and 3
        // enemies the period is 3, so items 2, 5 and 8 are enemies; with no enemies, no item is
        // one.
        return numEnemies > 0 && (n + 1) % (levelData.length / numEnemies) == 0;
    }

    public void tick(int delta)
    {
        if (state != 1 || paused)
            return;
        time += delta;
        // At 6 rows a second (24576), a tick of 204 adds 24576 * 204 >> 12 = 1224, about 0.3 row,
        // so an item reaches ROWS (24576) in about one second.
        dropY += FixedPoint.mul(speed, delta);
        if (dropY < FixedPoint.toFixed(ROWS))
            return;

        GameData data = midlet.gameData;
        // A caught egg scores and a missed egg counts as a blob. A missed enemy counts for
        // nothing, and a caught one ends the level as lost, except in training, where it is passed
        // over.
        boolean caught = (basket == dropColumn);
        if (isEnemy(drop))
        {
            if (caught && !trainingEnabled)
            {
                state = 3;
                over = true;
                midlet.handleKey(-1);
                return;
            }
        }
        else if (caught)
        {
            data.eggs++;
            data.score += EGG_POINTS;
            midlet.handleKey(2);
        }
        else
        {
            data.blobs++;
            midlet.handleKey(3);
        }

        drop++;
        if (drop == levelData.length)
        {
            state = 2;
            over = true;
            data.completed = true;
            // The bonus is switched on only for a level finished with no blob.
            if (data.blobs == 0)
                midlet.setBonusEnabled(true);
        }
        else
        {
            dropY = 0;
            dropColumn = levelData[drop] % columns;
        }
    }

    /**
     * Keys are taken in this order: the outcome, the pause page, the intro, then play. In play the
     * basket stays within 0 to columns - 1, and BACK pauses.
     */
    public void keyPressed(int key)
    {
        if (over)
            finish();
        else if (paused)
        {
            // The pause page has Resume at 0 and Quit at 1, so UP and DOWN just flip between them.
            if (key == Canvas.UP || key == Canvas.DOWN)
                pauseSelection = 1 - pauseSelection;
            else if (key == BACK || (key == SELECT && pauseSelection == 0))
                paused = false;
            else if (key == SELECT)
                midlet.backToMenu();
        }
        else if (state == 0)
        {
            if (key == SELECT)
                play();
        }
        else if (key == Canvas.LEFT && basket > 0)
            basket--;
        else if (key == Canvas.RIGHT && basket < columns - 1)
            basket++;
        else if (key == BACK)
            pause();
    }

    // Hands the outcome over
    public void finish()
    {
        midlet.finishLevel(id, midlet.gameData.score, FixedPoint.toInt(time), false);
    }

    // Pauses: the pause page with Resume and Quit
    public void pause()
    {
        paused = true;
        pauseSelection = 0;
    }

    public int getOldEggs()
    {
        return oldEggs;
    }

    public int getOldScore()
    {
        return oldScore;
    }

    public int getOldBlobs()
    {
        return oldBlobs;
    }

    public void paint(Graphics g)
    {
        drawBackground(g, renderer, TYPE_COLOURS[type]);
        int w = canvas.width;
        int top = Resources.font.getHeight() + 4;
        // The space between the top text line and a bottom text line is split into ROWS + 1 rows;
        // the last row holds the basket.
        int rowHeight = (canvas.height - top - Resources.font.getHeight() - 4) / (ROWS + 1);
        int columnWidth = w / columns;
        if (state == 1)
        {
            // dropY is rows in fixed point, so multiplying it by the pixel row height gives pixels
            // in fixed point: 2.5 rows (10240) at 30 pixels a row is 307200 >> 12 = 75 pixels
            // below top.
            int y = top + FixedPoint.toInt(dropY * rowHeight);
            g.setColor(isEnemy(drop) ? 0xE02020 : 0xFFFFF0);
            g.fillArc(dropColumn * columnWidth + columnWidth / 4, y, columnWidth / 2, rowHeight, 0, 360);
        }
        g.setColor(0xC08040);
        g.fillRect(basket * columnWidth + 2, top + ROWS * rowHeight, columnWidth - 4, rowHeight);

        g.setFont(Resources.font);
        g.setColor(0xFFFFFF);
        if (!midlet.hasEnemies)
            g.drawString(format(Resources.HUD, midlet.gameData.eggs, midlet.gameData.score), 2, 2,
                         Graphics.TOP | Graphics.LEFT);
        // The pause page is drawn over everything else. The intro page shows the level number and
        // the two hints, with nothing selected.
        if (paused)
            drawPage(g, Resources.text(Resources.PAUSED),
                     new String[]{Resources.text(Resources.RESUME), Resources.text(Resources.QUIT)}, pauseSelection, 0);
        else if (state == 0)
            drawPage(g, format(Resources.LEVEL, id + 1, 0),
                     new String[]{Resources.text(Resources.HOW_TO_CATCH), Resources.text(Resources.HOW_TO_AVOID)}, -1, 0);
        else if (over)
            g.drawString(Resources.text(state == 3 ? Resources.LEVEL_LOST : Resources.LEVEL_COMPLETE), w / 2,
                         canvas.height / 2, Graphics.BASELINE | Graphics.HCENTER);
    }

    // Lets go
    public void release()
    {
        renderer = null;
    }
}
