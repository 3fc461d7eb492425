package javassist.tools.reflect;

/**
 * A class named on the command line of {@link Compiler}, with the metaobject and class
 * metaobject given for it.
 */
class CompiledClass {
    /** The name of the class to make reflective. */
    public String classname;
    /** The class name of its metaobject, or null if none was given. */
    public String metaobject;
    /** The class name of its class metaobject, or null if none was given. */
    public String classobject;
}
