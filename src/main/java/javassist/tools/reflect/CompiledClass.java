package javassist.tools.reflect;

/**
 * A class named on the command line of {@link Compiler}, with the metaobject and class
 * metaobject given for it.
 */
class CompiledClass {
    public String classname;
    public String metaobject;
    public String classobject;
}
