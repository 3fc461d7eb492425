package sample.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation type with an element of every member value kind, each with a default.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AllKinds {
    boolean z() default true;
    byte b() default 1;
    char c() default 'c';
    short s() default 2;
    int i() default 3;
    long j() default 4L;
    float f() default 5.5f;
    double d() default 6.5;
    String str() default "def";
    Color e() default Color.RED;
    Class<?> cls() default Object.class;
    /**
     * A nested annotation as a default value.
     */
    Tag anno() default @Tag("dflt");
    /**
     * An empty array default, unlike strs, which has one element.
     */
    int[] arr() default {};
    String[] strs() default { "a" };
}
