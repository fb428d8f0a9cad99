// Stand-in for JSR-184 (M3G), which the phone brings and no registry serves: only what M3G3DManager calls.
package javax.microedition.m3g;

import java.util.Vector;

public class World
{
    private final Vector children = new Vector();
    private Camera camera;
    private Background background;

    public void addChild(Node child)
    {
        children.addElement(child);
    }

    public void setActiveCamera(Camera camera)
    {
        this.camera = camera;
    }

    public void setBackground(Background background)
    {
        this.background = background;
    }

    public Background getBackground()
    {
        return background;
    }
}
