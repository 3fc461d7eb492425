package sample.convert;

/**
 * Created through {@link Factory#create(int)} after CodeConverter.replaceNew(Widget, Factory,
 * "create").
 */
public class Widget {
    public int size;

    public Widget(int size) {
        // size tells how the object was made: 5 by new, 50 through Factory.create.
        this.size = size;
    }
}
