/*
 * Checks how ExprEditor rewrites expressions in a sample class. Each test loads the class into a
 * fresh ClassPool and passes an anonymous editor to instrument. Each editor either replaces or
 * inspects expressions of one kind, or expects CannotCompileException. The run helper defines the
 * edited class through a new Loader.Simple and calls its run(Object, int) reflectively with "str"
 * and 3, so the edited bytecode really executes. Because every test builds its own pool, edits
 * made in one test never reach the class another test sees.
 */
package javassist.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.Loader;

import org.junit.Test;

public class ExprEditorTest {
    private static final String SAMPLE = "sample.expr.ExprSample";

    /** Loads the edited class in a loader of its own and calls run("str", 3). */
    private static Object run(CtClass cc) throws Exception {
        // A new Loader.Simple per call, with the test's loader as parent, so the edited CtClass is
        // defined fresh each time.
        Loader.Simple loader = new Loader.Simple(ExprEditorTest.class.getClassLoader());
        Class<?> c = loader.invokeDefineClass(cc);
        Object obj = c.getConstructor().newInstance();
        // run must be public and take (Object, int); assertEquals later passes only if its result
        // equals the expected String.
        return c.getMethod("run", Object.class, int.class).invoke(obj, "str", 3);
    }

    @Test
    public void editsEachKindOfExpression() throws Exception {
        CtClass cc = new ClassPool(true).get(SAMPLE);
        final StringBuilder ctor = new StringBuilder();
        cc.instrument(new ExprEditor() {
            public void edit(NewExpr e) throws CannotCompileException {
                // Only creations of sample.expr.Item are rewritten, with the first constructor
                // argument multiplied before $proceed builds the object; every other new
                // expression keeps its code.
                if (e.getClassName().equals("sample.expr.Item"))
                    e.replace("{ $_ = $proceed($1 * 10); }");
            }

            public void edit(Cast c) throws CannotCompileException {
                // $$ passes the cast's operand unchanged, and "!" is appended to the String
                // result, which is why "str!" appears in the expected output.
                c.replace("$_ = $proceed($$).concat(\"!\");");
            }

            public void edit(Instanceof i) throws CannotCompileException {
                // $1 is the tested value, so the check turns true for any non-null operand
                // whatever its type.
                i.replace("$_ = $proceed($$) || $1 != null;");
            }

            public void edit(NewArray a) throws CannotCompileException {
                // A two-dimension creation gets only its second size $2 raised by one; every other
                // creation gets its first size $1 raised by one.
                if (a.getCreatedDimensions() == 2)
                    a.replace("$_ = $proceed($1, $2 + 1);");
                else
                    a.replace("$_ = $proceed($1 + 1);");
            }

            public void edit(MethodCall m) throws CannotCompileException {
                // Only calls named twice or length are replaced, one reached by a static and one
                // by an interface invoke; all other calls stay as they are.
                if (m.getMethodName().equals("twice"))          // invokestatic
                    m.replace("$_ = $proceed($$) + 1;");
                else if (m.getMethodName().equals("length"))    // invokeinterface
                    m.replace("$_ = $proceed($$) * 100;");
            }

            public void edit(ConstructorCall c) throws CannotCompileException {
                try {
                    // Records name, super flag and descriptor of each constructor call; the last
                    // assertion expects exactly one, a super call taking a String, since any
                    // further call would append more text.
                    ctor.append(c.getMethodName()).append(c.isSuper())
                        .append(c.getConstructor().getSignature());
                }
                catch (javassist.NotFoundException e) {
                    // getConstructor may throw NotFoundException, which edit cannot declare, so it
                    // is wrapped in CannotCompileException.
                    throw new CannotCompileException(e);
                }
            }

            public void edit(Handler h) throws CannotCompileException {
                // insertBefore keeps the handler's own code and runs note first, with $1 bound to
                // the caught exception.
                h.insertBefore("sample.expr.ExprSample.note($1.getMessage());");
            }
        });

        // new Item(new Item(3).value + 1): 30, then (30 + 1) * 10
        assertEquals("310 str! true 4 4 boom3 7 400 base [boom3]", run(cc));
        assertEquals("supertrue(Ljava/lang/String;)V", ctor.toString());
    }

    @Test
    public void replacesACallOfAPrivateMethodOfTheEnclosingInterface() throws Exception {
        // One pool supplies both Greeter and its nested Loud, so the two definitions belong
        // together.
        ClassPool pool = new ClassPool(true);
        CtClass loud = pool.get("sample.expr.Greeter$Loud");
        loud.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Every call inside Loud is replaced, including the call of Greeter's private
                // method, and "!" is appended to its result.
                m.replace("$_ = $proceed($$) + \"!\";");
            }
        });
        // both in one loader, so that they stay nestmates; an interface can hold no accessor
        Loader.Simple loader = new Loader.Simple(ExprEditorTest.class.getClassLoader());
        loader.invokeDefineClass(pool.get("sample.expr.Greeter"));
        // Greeter is defined before Loud in the same loader, so Loud's reference resolves to this
        // copy rather than to one from the parent loader.
        Object g = loader.invokeDefineClass(loud).getConstructor().newInstance();
        assertEquals("HI!", g.getClass().getMethod("greet").invoke(g));
    }

    @Test
    public void answersForThePlace() throws Exception {
        CtClass cc = new ClassPool(true).get(SAMPLE);
        final StringBuilder place = new StringBuilder();
        cc.instrument(new ExprEditor() {
            public void edit(MethodCall m) {
                // Only the call of fail is inspected. where() names the enclosing method. The
                // check needs both exception types among those mayThrow lists, not an exact list.
                if (m.getMethodName().equals("fail")) {
                    List<String> names = new ArrayList<String>();
                    for (CtClass t : m.mayThrow())
                        names.add(t.getName());

                    place.append(m.where().getName()).append(' ').append(m.getFileName())
                         .append(' ').append(m.getLineNumber() > 0).append(' ')
                         .append(names.containsAll(Arrays.asList("java.lang.IllegalStateException",
                                                                 "java.io.IOException")));
                }
            }
        });
        // A second call of fail would append more text, so this also requires exactly one such
        // call in the class.
        assertEquals("run ExprSample.java true true", place.toString());
    }

    @Test
    public void rejectsWrongReplacements() throws Exception {
        // Each source must make instrument throw CannotCompileException; fail(src) reports the one
        // that wrongly compiled.
        String[] wrong = { "$proceed($$);",     // the cast result is never stored in $_
                           "$_ = 1;" };         // an int is no String
        for (final String src : wrong) {
            // A fresh pool per attempt, so each attempt starts from the unedited class.
            CtClass cc = new ClassPool(true).get(SAMPLE);
            try {
                cc.instrument(new ExprEditor() {
                    public void edit(Cast c) throws CannotCompileException {
                        c.replace(src);
                    }
                });
                fail(src);
            }
            catch (CannotCompileException e) {
                // expected
            }
        }

        // $proceed of a super call (an invokespecial) with one argument too many
        ClassPool pool = new ClassPool(true);
        CtClass made = pool.makeClass("sample.expr.Same");
        // super.equals(o) compiles to an invokespecial of Object.equals, which takes one argument,
        // so $proceed($1, $1) cannot match it.
        made.addMethod(CtNewMethod.make("public boolean same(Object o) { return super.equals(o); }", made));
        try {
            made.instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    m.replace("$_ = $proceed($1, $1);");
                }
            });
            fail();
        }
        catch (CannotCompileException e) {
            // expected
        }
    }
}
