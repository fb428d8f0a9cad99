import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

// The 3D view the screens draw through: an M3G world with a camera and a background.
public class M3G3DManager
{
    private Graphics3D graphics3d;
    private World world;
    private Background background;

    public void init(GameMidlet midlet, int w, int h)
    {
        graphics3d = Graphics3D.getInstance();
        world = new World();
        Camera camera = new Camera();
        camera.setPerspective(60.0f, (float) w / h, 1.0f, 100.0f);
        world.addChild(camera);
        world.setActiveCamera(camera);
        background = new Background();
        world.setBackground(background);
    }

    public void release()
    {
        world = null;
        background = null;
        graphics3d = null;
    }

    public void setBackgroundColor(int colour)
    {
        background.setColor(0xFF000000 | colour);
    }

    // Binds the Graphics, renders the world and releases it
    public void draw(Graphics g)
    {
        try
        {
            graphics3d.bindTarget(g);
            graphics3d.render(world);
        }
        finally
        {
            graphics3d.releaseTarget();
        }
    }
}
