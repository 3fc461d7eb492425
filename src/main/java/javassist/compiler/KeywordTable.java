/*
 * Maps strings to integer token codes, with one fixed code for any string not in the map.
 */
package javassist.compiler;

import java.util.HashMap;

public final class KeywordTable extends HashMap<String, Integer> {
    private static final long serialVersionUID = 1;

    private static int unknownToken = Integer.reverse(-1);

    public int lookup(String s) {
        // Integer.reverse(-1) is -1, so absent strings give -1.
        return containsKey(s) ? get(s).intValue() : unknownToken;
    }

    public void append(String s, int t) {
        put(s, t);
    }
}
