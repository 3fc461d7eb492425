package sample.convert;

/**
 * Code that CodeConverterTest converts: object creation, a field read, array reads and
 * writes, and calls to Point.move and Point.scale.
 */
public class ConvSample {
    public static String run() {
        StringBuilder sb = new StringBuilder();
        Point p = new Point(1, 2);
        // The simple name shows whether creation of Point was replaced.
        sb.append(p.getClass().getSimpleName()).append(' ');
        Widget w = new Widget(5);
        sb.append(w.size).append(' ');
        sb.append(p.x).append(' ');
        int[] a = new int[2];
        a[1] = 7;
        sb.append(a[1]).append(' ');
        String[] names = new String[1];
        names[0] = "n";
        sb.append(names[0].length()).append(' ');
        // move changes nothing in the returned text; its effect shows only in Log.
        p.move(3);
        return sb.toString();
    }

    public static int calls() {
        Point3 p = new Point3(0, 0);
        p.move(4);
        // Unconverted, scale(5) returns 10.
        return Point.scale(5);
    }
}
