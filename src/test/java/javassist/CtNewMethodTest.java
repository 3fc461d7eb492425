/*
 * Builds a subclass of sample.pool.Base from ready-made Javassist pieces instead of source text: a
 * private int field set from a constructor's first parameter, four constructors of different
 * kinds, a getter, and two methods wrapped around Base's forward method. The class is then defined
 * next to Base and driven through reflection, so each expected value checks both the generated
 * bytecode and how the pieces fit together. A second class receives a copy of one constructor. A
 * second test checks that wrapping fails when the constant does not fit the body method.
 */
package javassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import org.junit.Test;
import sample.pool.Base;

/**
 * Constructors and methods made from parts, without source text, in a class that is then
 * loaded (with the verifier on) and run.
 */
public class CtNewMethodTest {
    @Test
    public void madeConstructorsAndMethodsRun() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass base = pool.get("sample.pool.Base");
        CtClass cc = pool.makeClass("sample.pool.Built", base);
        CtField f = new CtField(CtClass.intType, "value", cc);
        f.setModifiers(Modifier.PRIVATE);
        // byParameter(0) copies the first constructor argument into value. The no-argument
        // constructor leaves it at 0 and the (int, boolean) one stores 4, as the assertions below
        // expect.
        cc.addField(f, CtField.Initializer.byParameter(0));
        CtClass[] intParam = {CtClass.intType};
        CtMethod forward = base.getDeclaredMethod("forward");

        cc.addConstructor(CtNewConstructor.defaultConstructor(cc));
        // A skeleton takes (int, boolean) but calls the superclass constructor without them, which
        // is why made stays "none" below while value still comes from the first argument.
        CtConstructor skeleton = CtNewConstructor.skeleton(
                new CtClass[] {CtClass.intType, CtClass.booleanType}, null, cc);
        cc.addConstructor(skeleton);
        // With no body this constructor passes its int on to the matching superclass constructor,
        // and the test expects Base(int) to leave made as "int 3".
        cc.addConstructor(CtNewConstructor.make(intParam, null, cc));
        cc.addConstructor(CtNewConstructor.make(
                new CtClass[] {CtClass.intType, CtClass.longType}, null,
                CtNewConstructor.PASS_ARRAY, forward, CtMethod.ConstParameter.integer(5), cc));
        cc.addMethod(CtNewMethod.getter("getValue", f));
        CtMethod call = CtNewMethod.wrapped(CtClass.intType, "call", intParam, null, forward,
                                            CtMethod.ConstParameter.integer(7), cc);
        call.setModifiers(Modifier.PUBLIC);
        cc.addMethod(call);
        CtMethod boxed = CtNewMethod.wrapped(pool.get("java.lang.Object"), "boxed", intParam,
                null, forward, CtMethod.ConstParameter.integer(2), cc);
        cc.addMethod(boxed);

        CtClass other = pool.makeClass("sample.pool.Copied");
        other.addConstructor(CtNewConstructor.copy(skeleton, other, null));

        // toClass(Base.class) defines the class beside Base, so the new instances can be cast to
        // Base and its made field read directly.
        Class<?> c = cc.toClass(Base.class);
        Base b = (Base) c.getConstructor().newInstance();
        assertEquals("none", b.made);
        assertEquals(0, c.getMethod("getValue").invoke(b));
        b = (Base) c.getConstructor(int.class, boolean.class).newInstance(4, true);
        assertEquals("none", b.made);
        assertEquals(4, c.getMethod("getValue").invoke(b));
        b = (Base) c.getConstructor(int.class).newInstance(3);
        assertEquals("int 3", b.made);
        assertEquals(3, c.getMethod("getValue").invoke(b));
        b = (Base) c.getConstructor(int.class, long.class).newInstance(6, 9L);
        assertEquals("array 2 5", b.made);
        assertEquals(6, c.getMethod("getValue").invoke(b));
        assertEquals(47, c.getMethod("call", int.class).invoke(b, 4));
        assertEquals(12, c.getMethod("boxed", int.class).invoke(b, 1));
        // The wrapped methods are expected to leave a synthetic method in the class. The loop
        // keeps the last synthetic method it finds, and the test requires it to be private.
        Method hidden = null;
        for (Method m : c.getDeclaredMethods())
            if (m.isSynthetic())
                hidden = m;

        assertTrue(java.lang.reflect.Modifier.isPrivate(hidden.getModifiers()));

        // Copied extends Object, yet the copied skeleton must still load and construct an instance
        // whose class is Copied itself.
        Class<?> o = other.toClass(Base.class);
        assertEquals(o, o.getConstructor(int.class, boolean.class).newInstance(1, false).getClass());
    }

    @Test
    public void wrappedBodyNeedsTheConstantSignature() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.makeClass("sample.pool.Bad");
        CtMethod forward = pool.get("sample.pool.Base").getDeclaredMethod("forward");
        try {
            // A String constant is given to a wrapper around forward, and building it must fail
            // with a message that names forward.
            CtNewMethod.wrapped(CtClass.intType, "m", null, null, forward,
                                CtMethod.ConstParameter.string("s"), cc);
            fail();
        }
        catch (CannotCompileException e) {
            assertTrue(e.getMessage().contains("forward"));
        }
    }
}
