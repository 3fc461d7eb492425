package sample.annotation;

/**
 * An annotation kept in the class file only (RuntimeInvisibleAnnotations).
 */
public @interface Hidden {
    int value();
}
