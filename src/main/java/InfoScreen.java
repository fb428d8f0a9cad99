// The info screen: hands the game catalogue's URL to the phone.
public class InfoScreen
{
    private GameMidlet midlet;

    public InfoScreen(GameMidlet midlet)
    {
        this.midlet = midlet;
    }

    public void open(String url)
    {
        try
        {
            midlet.platformRequest(url);
        }
        catch (Exception e)
        {
            // The phone cannot open it; the game goes on to exit all the same.
        }
    }

    public void release()
    {
        midlet = null;
    }
}
