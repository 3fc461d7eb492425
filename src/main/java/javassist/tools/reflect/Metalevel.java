package javassist.tools.reflect;

/**
 * Gives access to the metaobject of an instance and to the class metaobject.
 * {@link Reflection} adds this interface to each class it makes reflective.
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
