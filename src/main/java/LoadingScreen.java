import javax.microedition.lcdui.Graphics;

// The loading screen: shows its progress over a few ticks while it readies the renderer for the
// level's type, then starts the level.
public class LoadingScreen extends Screen
{
    private static final int LOADING_COLOUR = 0x101030;
    private static final int STEPS = 4;

    private M3G3DManager renderer;
    private boolean started;
    private int step;
    // The loading colour, then the level type's once the renderer is readied
    private int colour = LOADING_COLOUR;

    public LoadingScreen(GameMidlet midlet, GameCanvas canvas, M3G3DManager renderer)
    {
        super(midlet, canvas);
        this.renderer = renderer;
    }

    // Starts loading
    public void start()
    {
        started = true;
        step = 0;
    }

    public void tick(int delta)
    {
        if (!started)
            return;
        step++;
        if (step == STEPS / 2)
        {
            GameData data = midlet.gameData;
            colour = LevelScreen.TYPE_COLOURS[data.groupType(data.group(midlet.levelId))];
        }
        else if (step > STEPS)
        {
            started = false;
            midlet.startLevel(midlet.levelId, midlet.gameData.fixedBoard);
        }
    }

    public void paint(Graphics g)
    {
        drawBackground(g, renderer, colour);
        g.setColor(0xFFFFFF);
        g.setFont(Resources.font);
        g.drawString(format(Resources.LOADING, Math.min(step, STEPS) * 100 / STEPS, 0), canvas.width / 2,
                     canvas.height / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(Resources.rightSoftKey, canvas.width - 2, canvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyPressed(int key)
    {
        if (key == BACK)
        {
            started = false;
            midlet.backToMenu();
        }
    }

    // Lets go
    public void release()
    {
        started = false;
        renderer = null;
    }
}
