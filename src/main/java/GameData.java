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
    public int points;
    // Fixed board: levels are played 3 columns wide
    public boolean fixedBoard;
    // The first locked level, or -3 once all are unlocked
    public int firstLocked = 1;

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

    public int[] levelData(int id)
    {
        return LEVEL_DATA[id];
    }

    public int group(int id)
    {
        return LEVELS[id][0];
    }

    public int version(int id)
    {
        return LEVELS[id][1];
    }

    public int complexity(int id)
    {
        return LEVELS[id][2];
    }

    public int difficulty(int id)
    {
        return FixedPoint.toFixed(LEVELS[id][3]);
    }

    public int numEnemies(int id)
    {
        return LEVELS[id][4];
    }

    public int groupType(int group)
    {
        return GROUPS[group][0];
    }

    public boolean isTraining(int group)
    {
        return GROUPS[group][1] != 0;
    }

    // The level counts toward unlocking
    public boolean isNormal(int id)
    {
        return version(id) == 0;
    }

    public boolean isUnlocked(int id)
    {
        return firstLocked == -3 || id < firstLocked;
    }

    // The level's best prize, 0 to 3
    public int bestPrize(int id)
    {
        return prize[id];
    }

    public int levelCount()
    {
        return LEVELS.length;
    }

    // A play of level id begins
    public void beginPlay(int id, boolean fixed)
    {
        current = id;
        resetPlay();
    }

    // The scene was rebuilt: the play's results start afresh
    public void resetPlay()
    {
        eggs = score = blobs = 0;
        completed = false;
    }

    // Folds the play into the level's records and unlocks the next level when it was completed
    public void recordPlay(boolean forceUnlock)
    {
        int id = current;
        if (score > bestScore[id])
        {
            points += score - bestScore[id];
            bestEggs[id] = eggs;
            bestScore[id] = score;
            bestBlobs[id] = blobs;
        }
        int total = LEVEL_DATA[id].length - numEnemies(id);
        int playPrize = total > 0 ? eggs * 3 / total : 0;
        if (playPrize > prize[id])
            prize[id] = playPrize;

        if (forceUnlock)
            firstLocked = -3;
        else if (completed && isNormal(id) && firstLocked != -3 && id + 2 > firstLocked)
            firstLocked = id + 2 >= LEVELS.length ? -3 : id + 2;
    }

    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(firstLocked);
        dos.writeInt(points);
        dos.writeBoolean(fixedBoard);
        for (int id = 0; id < LEVELS.length; id++)
        {
            dos.writeInt(bestEggs[id]);
            dos.writeInt(bestScore[id]);
            dos.writeInt(bestBlobs[id]);
            dos.writeInt(prize[id]);
        }
    }

    public void read(DataInputStream dis) throws IOException
    {
        firstLocked = dis.readInt();
        points = dis.readInt();
        fixedBoard = dis.readBoolean();
        for (int id = 0; id < LEVELS.length; id++)
        {
            bestEggs[id] = dis.readInt();
            bestScore[id] = dis.readInt();
            bestBlobs[id] = dis.readInt();
            prize[id] = dis.readInt();
        }
    }

    // Lets go of the tables
    public void release()
    {
        bestEggs = bestScore = bestBlobs = prize = null;
    }
}
