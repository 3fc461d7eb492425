package sample.annotation;

/**
 * An enum used as an annotation member value.
 */
public enum Color { RED, GREEN }
