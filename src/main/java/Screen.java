import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A screen the game canvas shows: it is ticked by the game loop, gets the keys and paints itself.
public abstract class Screen
{
    // Keys a screen gets beside the canvas game actions UP, DOWN, LEFT and RIGHT
    public static final int SELECT = Canvas.FIRE;
    public static final int BACK = -100;

    protected GameMidlet midlet;
    protected GameCanvas canvas;

    protected Screen(GameMidlet midlet, GameCanvas canvas)
    {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public abstract void tick(int delta);

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int key);

    // Text id's text with x and y in place of {0} and {1}
    protected static String format(int id, int x, int y)
    {
        return Resources.format(Resources.text(id), new Object[]{String.valueOf(x), String.valueOf(y)});
    }

    // Fills the screen through the 3D view with its background colour
    protected void drawBackground(Graphics g, M3G3DManager renderer, int colour)
    {
        if (renderer != null)
        {
            renderer.setBackgroundColor(colour);
            renderer.draw(g);
        }
        else
        {
            g.setColor(colour);
            g.fillRect(0, 0, canvas.width, canvas.height);
        }
    }

    // Draws a title, lines of text with the selected one marked, and the soft key labels
    protected void drawPage(Graphics g, String title, String[] lines, int selected, int x)
    {
        g.setColor(0xFFFFFF);
        g.setFont(Resources.titleFont);
        int y = 4;
        g.drawString(title, x + canvas.width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += Resources.titleFont.getHeight() + 6;
        g.setFont(Resources.font);
        for (int n = 0; n < lines.length; n++)
        {
            g.setColor(n == selected ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(n == selected ? "> " + lines[n] : lines[n], x + 6, y, Graphics.TOP | Graphics.LEFT);
            y += Resources.font.getHeight() + 2;
        }
        g.setColor(0xFFFFFF);
        int bottom = canvas.height - 2;
        g.drawString(Resources.leftSoftKey, x + 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Resources.rightSoftKey, x + canvas.width - 2, bottom, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
