package sample.analysis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Methods whose frames and control flow AnalyzerTest checks by hand.
 */
public class FrameSample {
    /**
     * Sets an int local with istore and joins two list classes in one local.
     */
    public static List<String> pick(boolean linked) {
        int n = 3;
        List<String> list;
        // The branches store different classes into list, so the frame at the return must merge
        // LinkedList and ArrayList.
        if (linked)
            list = new LinkedList<String>();
        else
            list = new ArrayList<String>(n);

        return list;
    }

    /**
     * A loop with a branch in it, then an exception handler.
     */
    public static int flow(int[] a) {
        int sum = 0;
        for (int i = 0; i < a.length; i++)
            if (a[i] > 0)
                sum += a[i];

        try {
            // If no element is positive, sum is 0 and the division throws; {5, -2, 5} gives 100 /
            // 10 = 10, {-1} gives -1.
            sum = 100 / sum;
        }
        catch (ArithmeticException e) {
            sum = -1;
        }

        return sum;
    }
}
