package sample.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation type with one element and no default.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Tag {
    /**
     * No default, so every use must give a value.
     */
    String value();
}
