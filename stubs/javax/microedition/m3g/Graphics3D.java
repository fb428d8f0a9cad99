// Stand-in for JSR-184 (M3G), which the phone brings and no registry serves: only what M3G3DManager calls.
// It renders no 3D: render fills the bound target with the world's Background colour, a blank placeholder.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance()
    {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target)
    {
        this.target = (Graphics) target;
    }

    public void render(World world)
    {
        Background background = world.getBackground();
        target.setColor(background == null ? 0 : background.getColor());
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void releaseTarget()
    {
        target = null;
    }
}
