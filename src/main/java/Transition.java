// A transition: a slide that runs for a number of ticks.
public class Transition
{
    private final int length;
    private int ticks;

    public Transition(int length)
    {
        this.length = length;
    }

    // Advances one tick; true once it has finished
    public boolean advance()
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
