/*
 * Static methods that converted code in ConvSample calls instead of the original creations, reads,
 * writes and calls. Each one either alters the value it passes along or writes to Log, so
 * converted behaviour is visible in the result.
 */
package sample.convert;

/**
 * The static methods that converted code in {@link ConvSample} calls instead.
 */
public class Factory {
    public static Widget create(int size) {
        // Scaling the size by ten tells a converted creation apart from new Widget(size).
        return new Widget(size * 10);
    }

    public static int readX(Object p) {
        // Adding 1000 marks a read of x that came through here.
        return ((Point) p).x + 1000;
    }

    public static int intRead(Object a, int i) {
        // Reads gain one and writes store double, so each converted int array access shows in the
        // value read.
        return ((int[]) a)[i] + 1;
    }

    public static void intWrite(Object a, int i, int v) {
        ((int[]) a)[i] = v * 2;
    }

    public static Object objectRead(Object a, int i) {
        return ((Object[]) a)[i];
    }

    public static void objectWrite(Object a, int i, Object v) {
        ((Object[]) a)[i] = v + "!";
    }

    public static void beforeMove(Point p, int d) {
        Log.add("before" + d);
    }

    public static void afterMove(Point p, int d) {
        Log.add("after" + d);
    }

    public static void beforeScale(int v) {
        Log.add("beforeScale" + v);
    }

    public static void badBefore(String s) {
    }
}
