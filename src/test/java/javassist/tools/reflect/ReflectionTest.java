/*
 * Exercises the class-loading and reflection tools on the sample.reflect classes. In this JVM, a
 * javassist.Loader with a translator runs Main, and Reflection.makeReflective is called on a pool.
 * In child JVMs, the reflection Loader or the Compiler, which rewrites class files, is run.
 * In-process output is captured by swapping System.out. Child output is read with stderr merged
 * into stdout. Carriage returns are stripped so the expected text matches on any line separator.
 * Both child JVM paths must print exactly the TRAPPED trace.
 */
package javassist.tools.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.Translator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import sample.reflect.Launcher;
import sample.reflect.Main;

public class ReflectionTest {
    private static final String PERSON = "sample.reflect.Person";
    private static final String VERBOSE = "sample.reflect.VerboseMetaobject";
    private static final String MAIN = "sample.reflect.Main";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the reflective app prints, with the calls trapped by VerboseMetaobject. */
    private static final String TRAPPED = "** constructed: sample.reflect.Person\n"
            + "** field write: name\n** trap: getAge\nage 30\n"
            + "** trap: greet\n** field read: name\nHello Bob, I am X\n"
            + "** field write: name\n** field read: name\nname Eve\n"
            + "** constructed: sample.reflect.Person\n** field write: name\n** trap: getAge\n"
            + "new 7 of sample.reflect.Person\ncount 2\n";

    private interface Run {
        void run() throws Throwable;
    }

    /** Runs the code and returns what it printed on System.out. */
    private static String output(Run r) throws Throwable {
        // System.out is global, so the previous stream is restored in finally even when the code
        // throws; the capture stream and the decoding below both use UTF-8.
        PrintStream old = System.out;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bout, true, "UTF-8"));
        try {
            r.run();
        }
        finally {
            System.setOut(old);
        }
        return bout.toString("UTF-8").replace("\r", "");
    }

    @Test
    public void loaderRunsTranslatedClasses() throws Throwable {
        ClassPool pool = new ClassPool(true);
        javassist.Loader cl = new javassist.Loader(pool);
        // Rewrites getAge of Person as the loader loads it, so Main prints age 99; other classes
        // load unchanged.
        cl.addTranslator(pool, new Translator() {
            public void start(ClassPool p) {}

            public void onLoad(ClassPool p, String name) throws CannotCompileException {
                try {
                    if (name.equals(PERSON))
                        p.get(name).getDeclaredMethod("getAge").setBody("{ return 99; }");
                }
                catch (javassist.NotFoundException e) {
                    throw new CannotCompileException(e);
                }
            }
        });
        // The translating loader loads Main and calls its main with "X".
        String out = output(() -> cl.run(MAIN, new String[] { "X" }));
        assertEquals("age 99\nHello Bob, I am X\nname Eve\ncount 1\n", out);

        CtClass made = pool.makeClass("sample.reflect.Made");
        // A class made only in the pool, never written out, can be defined directly by a
        // Loader.Simple created with no parent argument.
        assertEquals("sample.reflect.Made",
                     new javassist.Loader.Simple().invokeDefineClass(made).getName());
    }

    @Test
    public void makeReflectiveOnlyOnce() throws Exception {
        ClassPool pool = new ClassPool(true);
        Reflection r = new Reflection();
        r.start(pool);
        // Returns true the first time and false for a class already made reflective; an interface
        // instead raises CannotCompileException.
        assertTrue(r.makeReflective(PERSON, VERBOSE, ClassMetaobject.class.getName()));
        assertFalse(r.makeReflective(PERSON, VERBOSE, ClassMetaobject.class.getName()));
        try {
            r.makeReflective(Run.class.getName(), VERBOSE, ClassMetaobject.class.getName());
            throw new AssertionError("an interface was made reflective");
        }
        catch (CannotCompileException e) {}

        // Serializable is added so that writeObject can accept bob; the write throws if bob or
        // anything it refers to cannot be serialized.
        pool.get(PERSON).addInterface(pool.get("java.io.Serializable"));
        Object bob = new javassist.Loader(pool).loadClass(PERSON)
                .getConstructor(String.class, int.class).newInstance("Bob", 30);
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(bob);   // and its metaobject
    }

    /** Runs a class's main in a child JVM in the folder and returns what it printed. */
    private static String java(File dir, String classpath, String... args) throws Exception {
        // The running JDK's java launcher, then -cp and the class path, then the main class and
        // its arguments copied after them.
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = classpath;
        System.arraycopy(args, 0, cmd, 3, args.length);
        // stderr is merged into stdout and read to end of stream before waitFor, so the child
        // cannot block on a full output pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code must be 0; the whole output is the failure message, so a child's stack
        // trace shows in the report.
        assertEquals(out, 0, p.waitFor());
        return out.replace("\r", "");
    }

    /** The library's classes and the test classes. */
    private static String classpath() throws Exception {
        // Joins the code-source locations of the library, where Reflection lives, and of the
        // sample classes, where Main lives, with the platform path separator.
        return new File(Reflection.class.getProtectionDomain().getCodeSource().getLocation()
                        .toURI()).getPath()
               + File.pathSeparator
               + new File(Main.class.getProtectionDomain().getCodeSource().getLocation()
                          .toURI()).getPath();
    }

    @Test
    public void reflectionLoaderTrapsCalls() throws Exception {
        // The reflection Loader is the child's main class, with Launcher and "X" as its arguments;
        // its output must match TRAPPED exactly.
        String out = java(tmp.getRoot(), classpath(), Loader.class.getName(),
                          Launcher.class.getName(), "X");
        assertEquals(TRAPPED, out);
    }

    @Test
    public void compilerRewritesClassFiles() throws Exception {
        File dir = tmp.getRoot();
        String cp = classpath();
        // The Compiler runs in the temporary folder, making Person reflective with VERBOSE as
        // metaobject (-m) and MAIN as a further argument; the rewritten Person.class is expected
        // under its package path.
        java(dir, cp, Compiler.class.getName(), PERSON, "-m", VERBOSE, MAIN);
        assertTrue(new File(dir, "sample/reflect/Person.class").exists());
        // The folder comes first on the class path, so the rewritten Person.class is found before
        // the original among the test classes.
        String out = java(dir, dir.getPath() + File.pathSeparator + cp, MAIN, "X");
        assertEquals(TRAPPED, out);
    }

    @Test
    public void compilerMissingValueEndsWithMessage() throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bout, true));
        try {
            // Each call leaves an option without its value; neither may throw, and together they
            // must print exactly two lines to System.err.
            Compiler.main(new String[] { PERSON, "-m" });
            Compiler.main(new String[] { PERSON, "-c" });
        }
        finally {
            System.setErr(old);
        }
        String[] lines = bout.toString().trim().split("\n");
        assertEquals(2, lines.length);
    }
}
