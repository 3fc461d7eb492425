/*
 * Checks javassist's source compiler: method and constructor bodies given as Java source are
 * compiled into new classes, which are then loaded and run, and their results are checked. make
 * compiles each given static method into a new class from a fresh ClassPool, names it with the seq
 * counter and defines it next to Helper. f finds and calls the static method named f by
 * reflection. Other tests build classes by hand to cover constructors, compile errors, nestmate
 * access, super calls and the $-names of method bodies.
 */
package javassist.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.compiler.Helper;

/**
 * Members compiled from source text into made classes, which are written, loaded (with the
 * verifier on) and run.
 */
public class JavacTest {
    /**
     * Gives each test a fresh directory for class files, deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int seq = 0;

    /* Makes a class with the given static methods compiled from source. */
    private static Class<?> make(String... methods) throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.makeClass("sample.compiler.Made" + seq++);
        for (String m : methods)
            cc.addMethod(CtNewMethod.make(m, cc));

        // With Helper as the neighbor, the class is defined in Helper's package and loader, which
        // is why every made name starts with sample.compiler.
        return cc.toClass(Helper.class);
    }

    /* Calls the static method f of c. */
    private static Object f(Class<?> c, Object... args) throws Exception {
        for (java.lang.reflect.Method m : c.getDeclaredMethods())
            if (m.getName().equals("f")) {
                // Methods compiled without public are package-private in another package, so
                // reflection needs setAccessible.
                m.setAccessible(true);
                return m.invoke(null, args);
            }

        throw new AssertionError("no f");
    }

    @Test
    public void sourceMembersAreCompiledWrittenAndRun() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.makeClass("sample.compiler.Point");
        // Implementing Helper.Task lets the test call run through the interface after the class is
        // loaded by another loader.
        cc.addInterface(pool.get("sample.compiler.Helper$Task"));
        cc.addField(new CtField(CtClass.intType, "x", cc));
        cc.addField(new CtField(CtClass.intType, "y", cc));
        cc.addConstructor(CtNewConstructor.make(
                "public Point(int x, int y) { this.x = x; this.y = y; }", cc));
        // $1 is the first parameter, and $args boxes the parameters into an Object[]. For new
        // Point(5), this(5, -10) runs first, then y += 5 gives y = -5.
        cc.addConstructor(CtNewConstructor.make(new CtClass[] {CtClass.intType}, null,
                "{ this($1, -$1 * 2); Object[] a = $args; y += ((Integer)a[0]).intValue(); }", cc));
        cc.addMethod(CtNewMethod.make(
                "public String run(int n) {"
                + "  String s = \"\"; int sum = 0;"
                + "  for (int i = 0; i < n; i++) {"
                + "    switch (i % 3) { case 0: sum += i; break; case 1: sum--; break; default: s = s + i; }"
                + "  }"
                + "  try { Object o = null; o.hashCode(); }"
                + "  catch (NullPointerException e) { synchronized (this) { s += \"!\"; } }"
                + "  return \"sum=\" + sum + \" s=\" + s + \" at \" + x + ',' + y + \" \" + Helper.count()"
                + "         + super.equals(this); }",
                cc));
        // The native method is declared with no body and is never called.
        cc.addMethod(CtNewMethod.make("public native int f(int v);", cc));

        File dir = tmp.newFolder();
        // The file goes to disk and is loaded by a URLClassLoader whose parent is the test's
        // loader, so Helper and its static calls counter are the ones the test sees.
        cc.writeFile(dir.getPath());
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()},
                                                       getClass().getClassLoader())) {
            Class<?> c = loader.loadClass("sample.compiler.Point");
            Helper.calls = 0;
            Helper.Task p = (Helper.Task)c.getConstructor(int.class, int.class).newInstance(3, 4);
            // Trace for run(7) on (3, 4): the i % 3 == 0 case adds 0, 3 and 6, and the i % 3 == 1
            // case subtracts twice, giving 7. The default case appends 2 and 5, and the caught
            // null dereference adds "!".
            assertEquals("sum=7 s=25! at 3,4 1true", p.run(7));
            Helper.Task q = (Helper.Task)c.getConstructor(int.class).newInstance(5);
            // q.run(2): sum is 0 - 1 = -1, and no default case runs, so s is only "!". y is -5
            // from the one-argument constructor.
            assertEquals("sum=-1 s=! at 5,-5 2true", q.run(2));
        }
    }

    @Test
    public void syntaxAndTypeErrorsGiveCannotCompileException() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.makeClass("sample.compiler.Broken");
        try {
            CtNewMethod.make("public int f() { int a = 1; return a + ; }", cc);
            fail();
        }
        catch (CannotCompileException e) {
            // The message quotes the faulty source text, and the cause is a SyntaxError; the next
            // two cases are checked only by their messages.
            assertTrue(e.getMessage(), e.getMessage().contains("a + ;"));
            assertTrue(e.getCause() instanceof SyntaxError);
        }

        try {
            CtNewMethod.make("public int f() { return \"s\"; }", cc);
            fail();
        }
        catch (CannotCompileException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cannot convert"));
        }

        try {
            CtNewMethod.make("public int f(int a) { if (a > 0) return 1; }", cc);
            fail();
        }
        catch (CannotCompileException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing return"));
        }
    }

    @Test
    public void numericPromotionAndStringConcatenation() throws Exception {
        // Trace: 7 / 2 is integer 3, and adding 0.5 gives 3.5. (byte)200 is -56. Integer.MAX_VALUE
        // + 1L widens to long, while + 1 wraps. 1 + 2 is added before "x", but the later 1 and 2
        // are appended. c += 2 narrows back to char 'c', and c + 1 is int 100. -16 >>> 28 is 15,
        // and ~7L is -8.
        assertEquals("3.5,-55,2147483648,-2147483648,3x12,c10011.5falsenull,15,-8", f(make(
                "static String f() { char c = 'a'; Object o = null; c += 2;"
                + " return (7 / 2 + 0.5) + \",\" + ((byte)200 + 1) + \",\" + (Integer.MAX_VALUE + 1L)"
                + " + \",\" + (Integer.MAX_VALUE + 1) + \",\" + (1 + 2 + \"x\" + 1 + 2)"
                + " + \",\" + c + (c + 1) + 1L + 1.5f + (c < 'b') + o + \",\" + (-16 >>> 28) + \",\" + ~7L; }")));
    }

    /**
     * Every ordered comparison with NaN is false, and so is its negation: both n < 1.0 and n >=
     * 1.0 are false. A jump on the negated operator must still reach the else branch, giving "f"
     * four times, and !(n < 1.0) is true.
     */
    @Test
    public void comparisonsWithNaNAreFalse() throws Exception {
        // as branches (whose jumps test the negated operator) and as values
        assertEquals("ffff true", f(make(
                "static String f() { double n = Double.NaN; float m = Float.NaN; String s = \"\";"
                + " if (n < 1.0) s += \"t\"; else s += \"f\";"
                + " if (m > 1.0f) s += \"t\"; else s += \"f\";"
                + " return s + (n <= 1.0 ? \"t\" : \"f\") + (m >= 1.0f ? \"t\" : \"f\")"
                + "        + \" \" + !(n < 1.0); }")));
    }

    /**
     * g(Integer) picks Number over Object as the more specific overload. (short)1 widens to int
     * before long, so h(int) wins. (byte)7 selects append(int) and prints 7.
     */
    @Test
    public void theMostSpecificOverloadIsCalled() throws Exception {
        // append(int) of StringBuilder, not the one it overrides in its package-private superclass
        assertEquals("Number int7", f(make(
                "static String g(Object o) { return \"Object\"; }",
                "static String g(Number n) { return \"Number\"; }",
                "static String h(long n) { return \"long\"; }",
                "static String h(int n) { return \"int\"; }",
                "static String f() { return g(new Integer(1)) + \" \" + h((short)1)"
                + "        + new StringBuilder().append((byte)7); }")));
    }

    /**
     * 130 longs take two slots each, 260 in all, so x lives past slot 255 and its iinc needs the
     * wide form. x goes from 5 to 6, then 7, then back to 6.
     */
    @Test
    public void incrementsALocalPastSlot255() throws Exception {
        StringBuilder src = new StringBuilder("static int f() {");
        for (int i = 0; i < 130; i++)
            src.append(" long l").append(i).append(" = 0;");   // 260 slots

        assertEquals(6, f(make(src.append(" int x = 5; x++; ++x; x--; return x; }").toString())));
    }

    @Test
    public void arraysCastsAndInstanceof() throws Exception {
        Class<?> c = make("static String f(Object o) { int[][] g = new int[2][3]; g[1][2] = 5;"
                + " long[] l = {1, 2L}; String[] s = {\"a\", null};"
                + " return g[1].length + \",\" + g[1][2] + \",\" + (l[0] + l[1]) + \",\""
                + "        + (o instanceof String) + (s[1] instanceof String) + \",\" + ((String)o).length(); }");
        // For "abc": g[1] has length 3, the longs sum to 3, and a null element is not an instance
        // of String.
        assertEquals("3,5,3,truefalse,3", f(c, "abc"));
        try {
            // For an Integer, instanceof gives false, but the cast then fails, and reflection
            // wraps the ClassCastException in InvocationTargetException.
            f(c, Integer.valueOf(1));
            fail();
        }
        catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof ClassCastException);
        }
    }

    @Test
    public void breakContinueAndFinally() throws Exception {
        // Trace: continue when i == 1 still runs j++, so j reaches 2 and breaks with no output.
        // The do loop takes k to 12, and doubling stops at 24.
        assertEquals("00 01 20 21 30 31 |24", f(make(
                "static String f() { StringBuffer sb = new StringBuffer();"
                + " for (int i = 0; i < 4; i++)"
                + "   for (int j = 0; ; j++) { if (j == 2) break; if (i == 1) continue;"
                + "                            sb.append(i).append(j).append(' '); }"
                + " int k = 0; do { k += 3; } while (k < 10); while (k <= 20) k *= 2;"
                + " return sb + \"|\" + k; }")));
        // continue and break inside try both run the finally: i = 0 gives "0" then "f", and i = 1
        // and i = 2 each add only "f".
        assertEquals("0fff", f(make(
                "static String f() { String s = \"\"; for (int i = 0; i < 3; i++) {"
                + " try { if (i == 1) continue; if (i == 2) break; s += i; } finally { s += \"f\"; } }"
                + " return s; }")));
        // finally runs on return (after the value is taken) and when an exception leaves
        Class<?> c = make(
                "static int g(java.util.List log) { int x = 1;"
                + " try { log.add(\"try\"); return x; } finally { x = 2; log.add(\"finally\"); } }",
                "static void h(java.util.List log) {"
                + " try { throw new IllegalStateException(); } finally { log.add(\"finally\"); } }",
                "static String f(java.util.List log) { int r = g(log);"
                + " try { h(log); } catch (RuntimeException e) { log.add(\"caught\"); }"
                + " return r + \" \" + log; }");
        // The log order is try and finally from g, finally from h, then caught in f, and r is 1,
        // not 2.
        assertEquals("1 [try, finally, finally, caught]", f(c, new java.util.ArrayList<Object>()));
    }

    @Test
    public void privateMembersOfANestmateGoThroughAccessors() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass host = pool.makeClass("sample.compiler.Host");
        CtField secret = new CtField(CtClass.intType, "secret", host);
        secret.setModifiers(Modifier.PRIVATE);
        // The field is given the initializer 42.
        host.addField(secret, "42");
        host.addMethod(CtNewMethod.make("private int twice() { return secret * 2; }", host));
        CtClass guest = pool.makeClass("sample.compiler.Host$Guest");
        guest.addMethod(CtNewMethod.make(
                "public static String peek(Host h) { h.secret += 1; return h.secret + \",\" + h.twice(); }",
                guest));
        // host becomes a class only after peek is compiled, so the accessors added to host by that
        // compile are in the loaded class. Incrementing 42 gives 43, and twice gives 86.
        Class<?> hc = host.toClass(Helper.class);
        Class<?> gc = guest.toClass(Helper.class);
        assertEquals("43,86", gc.getMethod("peek", hc).invoke(null, hc.getConstructor().newInstance()));
    }

    @Test
    public void privateConstructorOfANestmateIsCalledAgain() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass host = pool.makeClass("sample.compiler.Outer");
        CtField v = new CtField(CtClass.intType, "v", host);
        v.setModifiers(Modifier.PUBLIC);
        host.addField(v);
        // The int literals in a() and b() widen to the long parameter; b() returns the 2 it
        // passes.
        host.addConstructor(CtNewConstructor.make("private Outer(long n) { v = (int)n; }", host));
        CtClass guest = pool.makeClass("sample.compiler.Outer$Guest");
        guest.addMethod(CtNewMethod.make("public static int a() { return new Outer(1).v; }", guest));
        // the second lookup also meets the accessor constructor made for the first
        guest.addMethod(CtNewMethod.make("public static int b() { return new Outer(2).v; }", guest));
        // host is loaded only after both guest methods are compiled.
        host.toClass(Helper.class);
        assertEquals(2, guest.toClass(Helper.class).getMethod("b").invoke(null));
    }

    @Test
    public void superCallOfADefaultMethodInheritedByTheSuperclass() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.makeClass("sample.compiler.Listed", pool.get("java.util.ArrayList"));
        // super.stream() names a default method that ArrayList inherits; add puts in one element,
        // so count is 1.
        cc.addMethod(CtNewMethod.make(
                "public long f() { add(\"x\"); return super.stream().count(); }", cc));   // Collection's
        Class<?> c = cc.toClass(Helper.class);
        assertEquals(1L, c.getMethod("f").invoke(c.getConstructor().newInstance()));
    }

    @Test
    public void dollarNamesAndProceedInABody() throws Exception {
        ClassPool pool = new ClassPool(true);
        CtClass cc = pool.makeClass("sample.compiler.Delegating");
        cc.addMethod(CtNewMethod.make("public static String target(String s, int n) { return s + n; }", cc));
        CtMethod m = CtNewMethod.make("public String call(String s, int n) { return null; }", cc);
        cc.addMethod(m);
        // Given a class name and a method name, setBody makes $proceed call that static target
        // with $$, the full parameter list. $0 is this, $sig holds the 2 parameter types and $type
        // is the return type String. The result is "x7", ":", 7, "x", the class name, 2, then
        // java.lang.String.
        m.setBody("{ Object[] a = $args; return $proceed($$) + \":\" + a[1] + $1 + $0.getClass().getName()"
                  + " + $sig.length + $type.getName(); }", "sample.compiler.Delegating", "target");
        Class<?> c = cc.toClass(Helper.class);
        assertEquals("x7:7xsample.compiler.Delegating2java.lang.String",
                     c.getMethod("call", String.class, int.class).invoke(c.getConstructor().newInstance(), "x", 7));
    }
}
