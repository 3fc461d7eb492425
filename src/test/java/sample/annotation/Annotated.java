package sample.annotation;

/**
 * A class annotated on itself, a field, a method and its parameters.
 */
@AllKinds(z = false, b = -7, c = 'x', s = 300, i = 70000, j = 1L << 40, f = 1.25f, d = -2.5,
          str = "hello", e = Color.GREEN, cls = String[].class, anno = @Tag("inner"),
          arr = { 1, 2 }, strs = { "p", "q" })
@Hidden(42)
public class Annotated {
    // Only i is given; every other element takes its default.
    @AllKinds(i = 9)
    @Tag("field")
    public int field;

    @AllKinds(cls = int.class, e = Color.RED)
    public void method(@Tag("p0") int a, @AllKinds(j = -1) @Tag("p1") String b) {
    }
}
