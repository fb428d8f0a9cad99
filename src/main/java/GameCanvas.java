import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game canvas: shows one screen at a time, passes it the loop's tick and the keys, and draws a
// message over it until the next key.
public class GameCanvas extends Canvas
{
    private static final int SOFT_KEY_LEFT = -6;
    private static final int SOFT_KEY_RIGHT = -7;

    private GameMidlet midlet;
    // Drawing width and height
    public int width;
    public int height;
    private Screen screen;
    private String message;
    // The last key pressed, handed to the screen on the next tick; 0 when none
    private int pendingKey;

    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    // Forced drawing size; -1 in either keeps the device's
    public void setForcedSize(int w, int h)
    {
        if (w > 0 && h > 0)
        {
            width = w;
            height = h;
        }
    }

    // The screen to show
    public void setScreen(Screen s)
    {
        screen = s;
    }

    // The loop's tick: the screen gets the key pressed since the last tick, then the tick
    public void tick(int delta)
    {
        // Nothing runs before startApp has brought out the canvas past the demo gate (RUNNING), nor
        // while the canvas is hidden.
        if (midlet.startAppComplete < 2 || !isShown())
            return;
        int key = pendingKey;
        pendingKey = 0;
        if (key != 0 && screen != null)
            screen.keyPressed(key);
        // The key may have put up another screen; that one gets the tick.
        if (screen != null)
            screen.tick(delta);
        repaint();
    }

    // A message drawn over the screen until the next key
    public void setMessage(String text)
    {
        message = text;
    }

    // Lets go of the screen and the message
    public void release()
    {
        screen = null;
        message = null;
    }

    protected void paint(Graphics g)
    {
        g.setClip(0, 0, width, height);
        if (screen != null)
            screen.paint(g);
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        if (message != null)
        {
            Font font = Font.getDefaultFont();
            int h = font.getHeight() + 8;
            g.setColor(0x000080);
            g.fillRect(0, (height - h) / 2, width, h);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(message, width / 2, (height - h) / 2 + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode)
    {
        if (message != null)
        {
            message = null;
            repaint();
            return;
        }
        if (keyCode == SOFT_KEY_LEFT)
            pendingKey = Resources.softKeySwap ? Screen.BACK : Screen.SELECT;
        else if (keyCode == SOFT_KEY_RIGHT)
            pendingKey = Resources.softKeySwap ? Screen.SELECT : Screen.BACK;
        else
            pendingKey = getGameAction(keyCode);
    }
}
