import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Levels and progress: the level table, the play under way, each level's best records and prize,
// the unlocks and the total points.
public class GameData
{
    // The drop columns of each level, in order
    private static final int[][] LEVEL_DATA = {
        {0, 2, 1, 0, 2, 1},
        {1, 3, 0, 2, 3, 1, 0, 2},
        {0, 1, 2, 3, 2, 1, 0, 3},
        {4, 0, 3, 1, 2, 4, 0, 3, 1},
        {2, 4, 0, 3, 1, 4, 2, 0, 3, 1},
        {0, 1, 2, 3, 4, 3, 2, 1},
    };
    // Per level: group, version, complexity (board width), difficulty (fall speed in rows a second),
    // enemies
    private static final int[][] LEVELS = {
        {0, 0, 3, 6, 1},
        {0, 0, 4, 7, 2},
        {1, 0, 4, 6, 2},
        {1, 0, 5, 7, 3},
        {0, 0, 5, 8, 3},
        {0, 2, 5, 8, 2},
    };
    // Per group: type (its look), training
    private static final int[][] GROUPS = {
        {0, 0},
        {1, 1},
    };

    // Total points: best scores plus bonuses
    public int a_5;
    // Fixed board: levels are played 3 columns wide
    public boolean a_6;
    // The first locked level, or -3 once all are unlocked
    public int g_3 = 1;

    // The play under way, written by the level screen
    public int current;
    public int eggs;
    public int score;
    public int blobs;
    public boolean completed;

    // Best records of each level
    public int[] bestEggs = new int[LEVELS.length];
    public int[] bestScore = new int[LEVELS.length];
    public int[] bestBlobs = new int[LEVELS.length];
    private int[] prize = new int[LEVELS.length];

    public int[] a_10(int id)
    {
        return LEVEL_DATA[id];
    }

    public int k_2(int id)
    {
        return LEVELS[id][0];
    }

    public int e_3(int id)
    {
        return LEVELS[id][1];
    }

    public int l(int id)
    {
        return LEVELS[id][2];
    }

    public int m(int id)
    {
        return FixedPoint.a(LEVELS[id][3]);
    }

    public int n(int id)
    {
        return LEVELS[id][4];
    }

    public int t(int group)
    {
        return GROUPS[group][0];
    }

    public boolean n_2(int group)
    {
        return GROUPS[group][1] != 0;
    }

    // The level counts toward unlocking
    public boolean d(int id)
    {
        return e_3(id) == 0;
    }

    public boolean isUnlocked(int id)
    {
        return g_3 == -3 || id < g_3;
    }

    // The level's best prize, 0 to 3
    public int q(int id)
    {
        return prize[id];
    }

    public int levelCount()
    {
        return LEVELS.length;
    }

    // A play of level id begins
    public void a(int id, boolean fixed)
    {
        current = id;
        b();
    }

    // The scene was rebuilt: the play's results start afresh
    public void b()
    {
        eggs = score = blobs = 0;
        completed = false;
    }

    // Folds the play into the level's records and unlocks the next level when it was completed
    public void a(boolean forceUnlock)
    {
        int id = current;
        if (score > bestScore[id])
        {
            a_5 += score - bestScore[id];
            bestEggs[id] = eggs;
            bestScore[id] = score;
            bestBlobs[id] = blobs;
        }
        int total = LEVEL_DATA[id].length - n(id);
        int playPrize = total > 0 ? eggs * 3 / total : 0;
        if (playPrize > prize[id])
            prize[id] = playPrize;

        if (forceUnlock)
            g_3 = -3;
        else if (completed && d(id) && g_3 != -3 && id + 2 > g_3)
            g_3 = id + 2 >= LEVELS.length ? -3 : id + 2;
    }

    public void a(DataOutputStream dos) throws IOException
    {
        dos.writeInt(g_3);
        dos.writeInt(a_5);
        dos.writeBoolean(a_6);
        for (int id = 0; id < LEVELS.length; id++)
        {
            dos.writeInt(bestEggs[id]);
            dos.writeInt(bestScore[id]);
            dos.writeInt(bestBlobs[id]);
            dos.writeInt(prize[id]);
        }
    }

    public void a(DataInputStream dis) throws IOException
    {
        g_3 = dis.readInt();
        a_5 = dis.readInt();
        a_6 = dis.readBoolean();
        for (int id = 0; id < LEVELS.length; id++)
        {
            bestEggs[id] = dis.readInt();
            bestScore[id] = dis.readInt();
            bestBlobs[id] = dis.readInt();
            prize[id] = dis.readInt();
        }
    }

    // Lets go of the tables
    public void a()
    {
        bestEggs = bestScore = bestBlobs = prize = null;
    }
}
