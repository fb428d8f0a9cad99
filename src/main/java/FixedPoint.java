// Fixed-point maths: 12 fraction bits, so 4096 is 1.0.
public class FixedPoint
{
    // 1.0 in fixed point
    public static final int ONE = 4096;

    // Parses a decimal such as "0.2" or "20"
    public static int parse(String value)
    {
        String s = value.trim();
        boolean negative = s.startsWith("-");
        if (negative)
            s = s.substring(1);
        int dot = s.indexOf('.');
        int whole = Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
        int rc = whole << 12;
        if (dot >= 0)
        {
            String digits = s.substring(dot + 1);
            int scale = 1;
            for (int n = 0; n < digits.length(); n++)
                scale *= 10;
            rc += (int) (((long) Integer.parseInt(digits) << 12) / scale);
        }
        return negative ? -rc : rc;
    }

    // int to fixed
    public static int toFixed(int value)
    {
        return value << 12;
    }

    // fixed to int
    public static int toInt(int value)
    {
        return value >> 12;
    }

    // x * y
    public static int mul(int x, int y)
    {
        return (int) (((long) x * y) >> 12);
    }

    // x / y
    public static int div(int x, int y)
    {
        return (int) (((long) x << 12) / y);
    }
}
