/*
 * Checks Javassist's class-file reader, printer and writer on a JDK class and on small sample
 * classes. Parsing and writing back must reproduce the input bytes, and edited files (compacted,
 * renamed, pruned) must still load, run and carry the right attributes. The helpers form a
 * pipeline: resource loads bytes from the class path, read parses them, write serialises a
 * ClassFile, and run defines the result in a fresh loader and calls its static run(int). Other
 * tests cover generic signature parsing, constant-pool copying and max-stack computation.
 */
package javassist.bytecode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Reads, prints and writes class files.
 */
public class ClassFileTest {
    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static ClassFile read(byte[] bytes) throws IOException {
        return new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    private static byte[] write(ClassFile cf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cf.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    private static Object run(byte[] classfile, int n) throws Exception {
        // The parent is the platform loader, which cannot see the test class path, so loadClass
        // falls through to findClass and the class is defined from the given bytes; the assertSame
        // below checks that. Any name under sample.bytecode gets these same bytes, which is what
        // lets a renamed copy load.
        ClassLoader loader = new ClassLoader(ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("sample.bytecode."))
                    return defineClass(name, classfile, 0, classfile.length);

                throw new ClassNotFoundException(name);
            }
        };
        Class<?> c = loader.loadClass(read(classfile).getName());
        assertSame(loader, c.getClassLoader());
        // run must be a public static method taking an int, so null is passed as the receiver.
        return c.getMethod("run", int.class).invoke(null, n);
    }

    @Test
    public void jdkClassIsPrintedAndWrittenBackUnchanged() throws Exception {
        byte[] orig = resource("java/lang/String.class");
        ClassFile cf = read(orig);
        StringWriter text = new StringWriter();
        ClassFilePrinter.print(cf, new PrintWriter(text, true));
        String s = text.toString();
        assertTrue(s.contains("class java.lang.String extends java.lang.Object"));
        assertTrue(s.contains("java.lang.Comparable<java.lang.String>"));
        assertTrue(s.contains("COMPACT_STRINGS"));
        assertTrue(s.contains("indexOf\t(Ljava/lang/String;)I"));
        // Writing back without changes must give exactly the original bytes, constant pool and
        // attribute order included.
        assertArrayEquals(orig, write(cf));
    }

    @Test
    public void sampleWrittenBackLoadsAndRuns() throws Exception {
        byte[] orig = resource("sample/bytecode/Sample.class");
        byte[] written = write(read(orig));
        assertArrayEquals(orig, written);
        assertEquals("abca!-nfe:8:1099511627786:1", run(written, 4));
    }

    @Test
    public void compactedAndRenamedSampleRuns() throws Exception {
        ClassFile cf = read(resource("sample/bytecode/Sample.class"));
        // compact rebuilds the constant pool, and renameClass must then update every reference.
        // This includes the generic Signature of the made field, whose List of Sample becomes List
        // of Renamed.
        cf.compact();
        cf.renameClass("sample.bytecode.Sample", "sample.bytecode.Renamed");
        assertEquals("sample.bytecode.Renamed", cf.getName());
        FieldInfo made = cf.getFields().get(2);
        assertEquals("made", made.getName());
        SignatureAttribute sig = (SignatureAttribute)made.getAttribute("Signature");
        assertEquals("Ljava/util/List<Lsample/bytecode/Renamed;>;", sig.getSignature());
        assertEquals("abca!-nfe:8:1099511627786:1", run(write(cf), 4));
    }

    @Test
    public void genericSignaturesParse() throws Exception {
        // T is bounded only by an interface (the double colon), and the parameter has an extends
        // wildcard and an unbounded argument. The signature also has a two-dimensional int array,
        // a return of T and a thrown type variable E, and the expected text shows each part
        // translated.
        String m = "<T::Ljava/lang/Comparable<-TT;>;>(Ljava/util/Map$Entry<+TT;*>;[[I)TT;^TE;";
        assertEquals("<T extends java.lang.Comparable<? super T>> "
                     + "(java.util.Map$Entry<? extends T, ?>, int[][]) T throws E",
                     SignatureAttribute.toMethodSignature(m).toString());
        assertEquals("java.util.Map$Entry[]",
                     SignatureAttribute.toTypeSignature("[Ljava/util/Map$Entry;").jvmTypeName());
        // The outer class is replaced both where it is used and in its own type argument, while
        // the nested part .Y is kept.
        assertEquals("Lq/Z<Lq/Z;>.Y;",
                     SignatureAttribute.renameClass("Lp/X<Lp/X;>.Y;", "p/X", "q/Z"));
        try {
            // The class type lacks its closing semicolon, so parsing must throw BadBytecode.
            SignatureAttribute.toClassSignature("Ljava/lang/Object");
            fail();
        }
        catch (BadBytecode e) {
            // an unterminated class type
        }
    }

    @Test
    public void packageConstantIsCopiedAsPackage() {
        ConstPool cp = new ConstPool("p.A");
        int pkg = cp.addPackageInfo(cp.addUtf8Info("p"));
        ConstPool dest = new ConstPool("q.B");
        // Copying a package constant to another pool with no class map must give an entry tagged
        // CONST_Package in that pool.
        int copied = cp.copy(pkg, dest, null);
        assertEquals(ConstPool.CONST_Package, dest.getTag(copied));
    }

    @Test
    public void pruneMovesExceptionsAndAnnotationDefault() throws Exception {
        ClassFile cf = read(resource("sample/bytecode/Limit.class"));
        MethodInfo max = cf.getMethod("max");
        ExceptionsAttribute ea = new ExceptionsAttribute(cf.getConstPool());
        ea.setExceptions(new String[] { "java.io.IOException" });
        max.setExceptionsAttribute(ea);
        // prune rebuilds the constant pool. The Exceptions attribute just added and the existing
        // AnnotationDefault must both move to the new pool, and a write and reread must still find
        // them.
        cf.prune();
        assertSame(cf.getConstPool(), max.getExceptionsAttribute().getConstPool());
        assertSame(cf.getConstPool(), max.getAttribute("AnnotationDefault").getConstPool());
        MethodInfo max2 = read(write(cf)).getMethod("max");
        assertArrayEquals(new String[] { "java.io.IOException" },
                          max2.getExceptionsAttribute().getExceptions());
        assertNotNull(max2.getAttribute("AnnotationDefault"));
    }

    @Test
    public void maxStackOfSubroutineCode() throws Exception {
        // jsr 4; return; astore_1; ret 1; pop; return: the pop after ret is not reached.
        byte[] code = { (byte)Opcode.JSR, 0, 4, (byte)Opcode.RETURN, (byte)Opcode.ASTORE_1,
                        (byte)Opcode.RET, 1, (byte)Opcode.POP, (byte)Opcode.RETURN };
        CodeAttribute ca = new CodeAttribute(new ConstPool("Sub"), 0, 2, code, null);
        // jsr pushes a return address, giving depth 1, and astore_1 pops it. The pop at 7 is left
        // out because ret does not fall through, so the maximum stays 1.
        assertEquals(1, ca.computeMaxStack());
    }
}
