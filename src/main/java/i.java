// A transition: a slide that runs for a number of ticks.
public class i
{
    private final int length;
    private int ticks;

    public i(int length)
    {
        this.length = length;
    }

    // Advances one tick; true once it has finished
    public boolean a()
    {
        if (ticks < length)
            ticks++;
        return ticks >= length;
    }

    // How much of distance the slide still has to go
    public int offset(int distance)
    {
        return distance * (length - ticks) / length;
    }
}
