/*
 * Each trapped field read, field write and method call first prints a line naming the field or
 * method, then passes to the superclass, which performs the access or the call.
 */
package sample.reflect;

import javassist.tools.reflect.Metaobject;

/**
 * A metaobject that prints each trapped call and field access, then runs it.
 */
public class VerboseMetaobject extends Metaobject {
    public VerboseMetaobject(Object self, Object[] args) {
        super(self, args);
        // self is the base-level object, so the printed name is its runtime class.
        System.out.println("** constructed: " + self.getClass().getName());
    }

    @Override
    public Object trapFieldRead(String name) {
        System.out.println("** field read: " + name);
        return super.trapFieldRead(name);
    }

    @Override
    public void trapFieldWrite(String name, Object value) {
        System.out.println("** field write: " + name);
        super.trapFieldWrite(name, value);
    }

    @Override
    public Object trapMethodcall(int identifier, Object[] args) throws Throwable {
        // getMethodName turns the trap identifier into the name of the called method.
        System.out.println("** trap: " + getMethodName(identifier));
        return super.trapMethodcall(identifier, args);
    }
}
