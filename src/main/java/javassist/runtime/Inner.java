package javassist.runtime;

/**
 * The type of the last parameter of a constructor accessor: a constructor that the compiler adds
 * to a class so that a nestmate can call one of its private constructors. The accessor is always
 * called with null for it; the type only tells the accessor from the other constructors.
 */
public class Inner {
}
