/**
 * A small counter kept in a byte array: [0] the value, which moves by step every period calls
 * between min and max, turning at the ends (or starting again at min when loop is set) and
 * resting delay calls there.
 */
public final class Animator
{
    static byte[] create(int value, int min, int max, int step, int delay, boolean loop, int tick, int period)
    {
        return new byte[] { (byte) value, (byte) min, (byte) max, (byte) step, (byte) delay, (byte) (loop ? 1 : 0),
                (byte) tick, (byte) period };
    }

    static void step(byte[] a)
    {
        if (++a[6] < a[7])
            return;
        a[6] = 0;
        a[0] += a[3];
        if (a[0] <= a[1] || a[0] >= a[2])
        {
            if (a[5] != 0)
                a[0] = a[1];
            else
                a[3] = (byte) -a[3];
            a[6] = (byte) -a[4];
        }
    }
}
