package sample.bytecode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * A class read and written back by ClassFileTest. It refers only to java.* classes, so that it
 * runs alone in a fresh class loader.
 */
public class Sample {
    /**
     * A constant variable, so its uses are folded in at compile time.
     */
    static final long BIG = 1L << 40;
    static double ratio = 2.5;
    static List<Sample> made = new ArrayList<>();

    int id;

    Sample(int id) {
        this.id = id;
        // made is static and never cleared, so it counts every Sample made in this class loader.
        made.add(this);
    }

    /**
     * Uses both switch kinds, a handler, a lambda, string concatenation and long/double
     * constants.
     */
    public static String run(int n) {
        IntUnaryOperator twice = x -> x * 2;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Dense case values here, sparse ones in the switch below, giving the two switch
            // kinds.
            switch (i % 3) {
            case 0: sb.append('a'); break;
            case 1: sb.append('b'); break;
            default: sb.append('c');
            }

            switch (i * 1000) {
            // i * 1000 is 3000 only at i = 3; 70000 needs i = 70, so n above 70.
            case 3000: sb.append('!'); break;
            case 70000: sb.append('?'); break;
            default: break;
            }
        }

        try {
            // "x" + n never parses, so the handler always runs.
            Integer.parseInt("x" + n);
        }
        catch (NumberFormatException e) {
            sb.append("-nfe");
        }

        new Sample(n);
        // For n = 4 on the first call: "abca!-nfe:8:1099511627786:1", since 2.5 * 4 = 10.
        return sb + ":" + twice.applyAsInt(n) + ":" + (BIG + (long)(ratio * n)) + ":" + made.size();
    }
}
