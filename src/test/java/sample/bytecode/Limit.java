package sample.bytecode;

/**
 * An annotation type whose element has a default value (an AnnotationDefault attribute).
 */
public @interface Limit {
    /**
     * Any use of Limit that does not give max gets 10.
     */
    int max() default 10;
}
