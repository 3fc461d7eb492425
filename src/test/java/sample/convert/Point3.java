package sample.convert;

/**
 * Created instead of {@link Point} after CodeConverter.replaceNew(Point, Point3).
 */
public class Point3 extends Point {
    /**
     * A subclass, so code that expects a Point still accepts it.
     */
    public Point3(int x, int y) {
        super(x, y);
    }
}
