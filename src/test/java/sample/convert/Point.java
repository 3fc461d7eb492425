package sample.convert;

/**
 * A class whose creation, field x and method move are redirected in {@link ConvSample}.
 */
public class Point {
    public int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void move(int d) {
        // Adds d to x and logs it, so a test can tell whether the call ran.
        x += d;
        Log.add("move" + d);
    }

    public static int scale(int v) {
        Log.add("scale" + v);
        // Logs and doubles, so scale(5) returns 10.
        return v * 2;
    }
}
