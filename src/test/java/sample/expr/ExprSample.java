/*
 * Builds one of each kind of expression inside run and joins every result into one space-separated
 * string, along with the inherited tag and the shared notes, so a change to any one expression
 * shows in the output.
 */
package sample.expr;

/**
 * Holds one of each expression that ExprEditorTest edits: object and array creation, a cast,
 * an instanceof, method calls, a try/catch and a super(...) call.
 */
public class ExprSample extends ExprBase {
    /**
     * Static and shared by all instances; only note appends to it, so run reports everything noted
     * so far.
     */
    public static StringBuilder notes = new StringBuilder();

    public ExprSample() {
        super("base");
    }

    public static int twice(int i) {
        return i * 2;
    }

    public static void note(String s) {
        notes.append('[').append(s).append(']');
    }

    public static void fail(int n) {
        throw new IllegalStateException("boom" + n);
    }

    public String run(Object o, int n) throws java.io.IOException {
        // With n = 4 the inner Item holds 4 and the outer one holds 5.
        Item item = new Item(new Item(n).value + 1);
        // Any non-null o that is not a String throws ClassCastException here, so isInt is false
        // whenever run goes past this line.
        String s = (String) o;
        boolean isInt = o instanceof Integer;
        int[] ints = new int[n];
        String[][] grid = new String[2][3];
        CharSequence cs = s;
        String caught = "none";
        try {
            // fail always throws, so caught becomes "boom" followed by n, such as "boom4".
            fail(n);
        }
        catch (IllegalStateException e) {
            caught = e.getMessage();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(item.value).append(' ').append(s).append(' ').append(isInt);
        sb.append(' ').append(ints.length).append(' ').append(grid[1].length);
        sb.append(' ').append(caught).append(' ').append(twice(n)).append(' ').append(cs.length());
        sb.append(' ').append(tag).append(' ').append(notes);
        return sb.toString();
    }
}
