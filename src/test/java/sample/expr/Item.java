package sample.expr;

/**
 * A value created with new in {@link ExprSample}.
 */
public class Item {
    public int value;

    /**
     * run makes two of these: Item(n) is read only for its value, and the kept one holds n + 1.
     */
    public Item(int value) {
        this.value = value;
    }
}
