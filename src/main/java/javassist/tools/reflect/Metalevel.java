package javassist.tools.reflect;

/**
 * An interface to access a metaobject and a class metaobject.
 * Every class that {@link Reflection} makes reflective implements it.
 */
public interface Metalevel {
    /**
     * Returns the class metaobject of the reflective class.
     */
    ClassMetaobject _getClass();

    /**
     * Returns the metaobject of this object.
     */
    Metaobject _getMetaobject();
}
