/*
 * Checks CodeConverter: a sample class is instrumented, its changed bytes are defined in a loader
 * of its own, and a static method is run, with the redirected calls recorded in Log.text. Each
 * test takes the class from a new ClassPool, so one test's instrumenting does not carry into the
 * next.
 */
package javassist.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CodeConverter;
import javassist.CtClass;
import javassist.Loader;

import org.junit.Test;

import sample.convert.Log;

public class CodeConverterTest {
    /** Calls the static method of the converted class, loaded in a loader of its own. */
    private static Object call(CtClass cc, String method) throws Exception {
        Loader.Simple loader = new Loader.Simple(CodeConverterTest.class.getClassLoader());
        Class<?> c = loader.invokeDefineClass(cc);
        // Log.text is cleared after the class is defined and just before the call, so it holds
        // only what this call logs.
        Log.text.setLength(0);
        return c.getMethod(method).invoke(null);
    }

    /** The names of the Factory methods replacing array reads and writes. */
    static class Names implements CodeConverter.ArrayAccessReplacementMethodNames {
        public String byteOrBooleanRead() { return "byteRead"; }
        public String byteOrBooleanWrite() { return "byteWrite"; }
        public String charRead() { return "charRead"; }
        public String charWrite() { return "charWrite"; }
        public String doubleRead() { return "doubleRead"; }
        public String doubleWrite() { return "doubleWrite"; }
        public String floatRead() { return "floatRead"; }
        public String floatWrite() { return "floatWrite"; }
        public String intRead() { return "intRead"; }
        public String intWrite() { return "intWrite"; }
        public String longRead() { return "longRead"; }
        public String longWrite() { return "longWrite"; }
        public String objectRead() { return "objectRead"; }
        public String objectWrite() { return "objectWrite"; }
        public String shortRead() { return "shortRead"; }
        public String shortWrite() { return "shortWrite"; }
    }

    @Test
    public void redirectsWhatTheConverterSays() throws Exception {
        // A fresh pool yields an unmodified ConvSample, since instrument changes the CtClass held
        // by its pool.
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.get("sample.convert.ConvSample");
        CtClass point = pool.get("sample.convert.Point");
        CtClass factory = pool.get("sample.convert.Factory");
        CodeConverter conv = new CodeConverter();
        // Taken together: new Point becomes new Point3, new Widget becomes a call to
        // Factory.create, reads of Point.x go through readX, array loads and stores go through the
        // Names methods, and calls to move get Factory hooks before and after.
        conv.replaceNew(point, pool.get("sample.convert.Point3"));
        conv.replaceNew(pool.get("sample.convert.Widget"), factory, "create");
        conv.replaceFieldRead(point.getField("x"), factory, "readX");
        conv.replaceArrayAccess(factory, new Names());
        conv.insertBeforeMethod(point.getDeclaredMethod("move"), factory.getDeclaredMethod("beforeMove"));
        conv.insertAfterMethod(point.getDeclaredMethod("move"), factory.getDeclaredMethod("afterMove"));
        // instrument applies the registered rules to the method bodies of ConvSample.
        cc.instrument(conv);

        // Point3, Widget(5 * 10), x + 1000, (7 * 2) + 1, "n" + "!"
        assertEquals("Point3 50 1001 15 2 ", call(cc, "run"));
        assertEquals("before3 move3 after3 ", Log.text.toString());
    }

    @Test
    public void insertsBeforeStaticCallsAndCallsThroughSubclasses() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.get("sample.convert.ConvSample");
        CtClass point = pool.get("sample.convert.Point");
        CtClass factory = pool.get("sample.convert.Factory");
        CodeConverter conv = new CodeConverter();
        conv.insertBeforeMethod(point.getDeclaredMethod("move"), factory.getDeclaredMethod("beforeMove"));
        conv.insertBeforeMethod(point.getDeclaredMethod("scale"), factory.getDeclaredMethod("beforeScale"));
        cc.instrument(conv);

        // calls returns 10, and the log shows the matching hook ahead of each call to move and to
        // scale.
        assertEquals(10, call(cc, "calls"));
        assertEquals("before4 move4 beforeScale5 scale5 ", Log.text.toString());
    }

    @Test
    public void rejectsABeforeMethodWithOtherParameters() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass factory = pool.get("sample.convert.Factory");
        try {
            // The mismatch is rejected when the rule is registered, before any class is
            // instrumented.
            new CodeConverter().insertBeforeMethod(pool.get("sample.convert.Point").getDeclaredMethod("move"),
                                                   factory.getDeclaredMethod("badBefore"));
            fail();
        }
        catch (CannotCompileException e) {
            // expected: badBefore does not take (Point, int)
        }
    }
}
