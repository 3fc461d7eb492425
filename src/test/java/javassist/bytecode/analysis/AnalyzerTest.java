/*
 * Tests Javassist's bytecode analysis: framedump's printed frames, the Analyzer's per-offset
 * frames, the rules for merging types where paths join, the basic blocks and dominator trees of
 * ControlFlow, and hand-built subroutines using jsr and ret. Most tests use methods of
 * sample.analysis.FrameSample, so the offsets they name depend on how that class was compiled.
 * framedump writes to the standard streams, so a helper captures them; block and count then pick
 * out and measure the lines printed for one instruction. The shared default pool supplies classes,
 * and type turns class names into analysis types.
 */
package javassist.bytecode.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.tools.framedump;

public class AnalyzerTest {
    private static final ClassPool pool = ClassPool.getDefault();

    /** Runs framedump and returns what it printed on System.out and System.err. */
    private static String[] framedump(String... args) throws Exception {
        // The real streams are saved so the finally block can restore them even when main throws,
        // as it does for an unknown class.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBuf, true));
        System.setErr(new PrintStream(errBuf, true));
        try {
            framedump.main(args);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }

        return new String[] { outBuf.toString(), errBuf.toString() };
    }

    /** Returns the lines that framedump printed for the instruction at pos. */
    private static List<String> block(String out, int pos) {
        // A line opens an instruction when it starts with its offset followed by a non-digit, so
        // offset 1 does not match 10 or 12. The instruction line and the next two are returned;
        // the tests read the second as the stack and the third as the locals before that
        // instruction.
        List<String> lines = Arrays.asList(out.split("\\R"));
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).matches(pos + "\\D.*"))
                return lines.subList(i, i + 3);

        throw new AssertionError("no instruction at " + pos + " in\n" + out);
    }

    private static int count(String line, String word) {
        // The limit -1 keeps trailing empty parts, so a match at the very end still counts. For
        // example "int, int" splits into three parts and gives 2.
        return line.split(word, -1).length - 1;
    }

    private static Type type(String name) throws NotFoundException {
        // pool.get also accepts array names such as int[], which the tests rely on.
        return Type.get(pool.get(name));
    }

    @Test
    public void framedumpPrintsString() throws Exception {
        String out = framedump("java.lang.String")[0];
        assertTrue(out.contains("java.lang.String"));
        // length(): aload_0, getfield value, arraylength, aload_0, invokevirtual coder, ishr
        String length = out.substring(out.indexOf("public int length()"));
        // In length(), getfield at 1 takes three bytes, so arraylength sits at 4 with the byte
        // array on the stack. aload_0 at 5 and a three-byte invokevirtual then put ishr at 9,
        // where the stack holds two ints.
        assertTrue(block(length, 4).get(0).contains("arraylength"));
        assertTrue(block(length, 4).get(1).contains("byte[]"));
        assertEquals(2, count(block(length, 9).get(1), "int"));
    }

    @Test
    public void framedumpPrintsSampleFrames() throws Exception {
        String out = framedump("sample.analysis.FrameSample")[0];
        assertTrue(out.contains("java.util.List pick(boolean)"));
        // locals before and after istore_1 at 1: the boolean parameter, then also local 1
        assertTrue(block(out, 1).get(0).contains("istore_1"));
        assertEquals(1, count(block(out, 1).get(2), "int"));
        assertEquals(2, count(block(out, 2).get(2), "int"));
        // 26 joins a LinkedList and an ArrayList in local 2
        assertTrue(block(out, 26).get(2).contains("java.util.AbstractList"));
    }

    @Test
    public void framedumpUsageAndUnknownClass() throws Exception {
        // With no arguments framedump must print nothing on standard output and something on
        // standard error.
        String[] printed = framedump();
        assertEquals("", printed[0]);
        assertTrue(printed[1].length() > 0);
        try {
            // The NotFoundException comes out of main itself; the helper has already restored the
            // streams by the time it is caught here.
            framedump("no.such.Klass");
            fail();
        }
        catch (NotFoundException e) {
        }
    }

    @Test
    public void analyzeBranchesAndHandler() throws Exception {
        // Frames are indexed by bytecode offset and hold the state before each instruction. That
        // is why local 1 is still unset at 1 and is an int at 2. An offset that is not the start
        // of a reachable instruction has a null frame.
        Frame[] frames = new Analyzer().analyze(pool.getMethod("sample.analysis.FrameSample", "pick"));
        assertNull(frames[1].getLocal(1));
        assertSame(Type.INTEGER, frames[2].getLocal(1));
        assertSame(Type.INTEGER, frames[0].getLocal(0));   // a boolean parameter is an int
        assertNull(frames[4]);                             // inside ifeq's operand
        // A LinkedList and an ArrayList meet in local 2, and the merge gives their shared
        // superclass.
        assertEquals(type("java.util.AbstractList"), frames[26].getLocal(2));

        frames = new Analyzer().analyze(pool.getMethod("sample.analysis.FrameSample", "flow"));
        // The handler at 36 starts with only the caught exception on the stack, so the top index
        // is 0.
        Frame handler = frames[36];
        assertEquals(0, handler.getTopIndex());
        assertEquals(type("java.lang.ArithmeticException"), handler.getStack(0));
        assertSame(Type.INTEGER, handler.getLocal(1));
        assertEquals(type("int[]"), frames[4].getLocal(0));
        assertSame(Type.INTEGER, frames[20].getStack(1));
    }

    @Test
    public void mergeRules() throws Exception {
        Type string = type("java.lang.String");
        Type integer = type("java.lang.Integer");
        // Merging an int with a reference, or two different two-word primitives, gives BOGUS.
        // UNINIT yields to the other type, and a class merged with an interface it implements
        // gives the interface.
        assertSame(Type.BOGUS, Type.INTEGER.merge(string));
        assertSame(Type.BOGUS, Type.LONG.merge(Type.DOUBLE));
        assertSame(string, Type.UNINIT.merge(string));
        assertEquals(type("java.util.List"), type("java.util.ArrayList").merge(type("java.util.List")));

        // String and Integer share no class below Object, so the merge keeps a MultiType with no
        // CtClass. It is assignable to interfaces both implement, such as Serializable and
        // Comparable, but not to CharSequence, which only String implements. The result is the
        // same whichever side merges.
        Type both = string.merge(integer);
        assertTrue(both instanceof MultiType);
        assertNull(both.getCtClass());
        assertTrue(both.isAssignableTo(Type.SERIALIZABLE));
        assertTrue(both.isAssignableTo(type("java.lang.Comparable")));
        assertTrue(!both.isAssignableTo(type("java.lang.CharSequence")));
        assertEquals(both, integer.merge(string));

        // Arrays of equal depth merge into a MultiArrayType whose root component equals the String
        // and Integer merge above. An int array with String gives Serializable, which both are.
        // Serializable with Thread, which does not implement it, falls back to Object.
        Type arrays = type("java.lang.String[][]").merge(type("java.lang.Integer[][]"));
        assertTrue(arrays instanceof MultiArrayType);
        assertEquals(2, arrays.getDimensions());
        assertEquals(both, Type.getRootComponent(arrays));
        assertEquals(Type.SERIALIZABLE, type("int[]").merge(string));
        assertEquals(Type.OBJECT, Type.SERIALIZABLE.merge(type("java.lang.Thread")));
    }

    /** Returns the position of each node's parent, -1 for none. */
    private static int[] parents(ControlFlow.Node[] nodes) {
        int[] p = new int[nodes.length];
        for (int i = 0; i < p.length; i++)
            p[i] = nodes[i].parent() == null ? -1 : nodes[i].parent().block().position();

        return p;
    }

    @Test
    public void controlFlow() throws Exception {
        // blocks of flow(int[]): 0 init, 4 loop test, 10 if, 16 add, 22 i++, 28 try,
        // 33 goto past the handler, 36 handler, 39 return
        ControlFlow cf = new ControlFlow(pool.getMethod("sample.analysis.FrameSample", "flow"));
        ControlFlow.Block[] blocks = cf.basicBlocks();
        int[] pos = new int[blocks.length], len = new int[blocks.length], in = new int[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            pos[i] = blocks[i].position();
            len[i] = blocks[i].length();
            in[i] = blocks[i].incomings();
        }

        // The blocks tile the method: each one ends where the next starts, and the last, 39 plus
        // 2, ends at 41.
        assertArrayEquals(new int[] { 0, 4, 10, 16, 22, 28, 33, 36, 39 }, pos);
        assertArrayEquals(new int[] { 4, 6, 6, 6, 6, 5, 3, 3, 2 }, len);
        // The loop test at 4 is entered from 0 and from i++ at 22, while 22 is entered from the if
        // at 10 and the add at 16. 39 is entered from the goto at 33 and from the handler. The
        // handler's single incoming block is the try block at 28.
        assertArrayEquals(new int[] { 0, 2, 1, 1, 2, 1, 1, 1, 2 }, in);
        // Exit 0 of the loop test leaves the loop for 28, and exit 1 enters the body at 10; i++ at
        // 22 jumps back to the loop test.
        assertEquals(28, blocks[1].exit(0).position());
        assertEquals(10, blocks[1].exit(1).position());
        assertSame(blocks[1], blocks[4].exit(0));
        assertEquals(0, blocks[8].exits());
        assertSame(blocks[5], blocks[7].incoming(0));

        // Only the try block at 28 is covered by the handler; the goto at 33 lies outside the
        // protected range.
        ControlFlow.Catcher[] catchers = blocks[5].catchers();
        assertEquals(1, catchers.length);
        assertSame(blocks[7], catchers[0].block());
        assertEquals("java.lang.ArithmeticException", catchers[0].type());
        assertEquals(0, blocks[6].catchers().length);

        // the handler is reached by no exit, so it has no dominator; 39 is reached through 33
        assertArrayEquals(new int[] { -1, 0, 4, 10, 10, 4, 28, -1, 33 }, parents(cf.dominatorTree()));
        // In the post-dominator tree the return at 39 is the root, both sides of the if rejoin at
        // 22, and the handler leads only to 39.
        assertArrayEquals(new int[] { 4, 28, 22, 22, 4, 33, 39, 39, -1 }, parents(cf.postDominatorTree()));
        assertEquals(type("java.lang.ArithmeticException"), cf.frameAt(36).getStack(0));
    }

    /** Builds static int f(int) in built from the given code, with max stack 2, max locals 3. */
    private static MethodInfo method(CtClass built, int... code) {
        // add appends raw bytes, so operands such as jump offsets are passed inline with the
        // opcodes. The method is not added to the class; the analyzer receives the class and the
        // method separately.
        Bytecode b = new Bytecode(built.getClassFile().getConstPool(), 2, 3);
        for (int c: code)
            b.add(c);

        MethodInfo m = new MethodInfo(b.getConstPool(), "f", "(I)I");
        m.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.STATIC);
        m.setCodeAttribute(b.toCodeAttribute());
        return m;
    }

    @Test
    public void subroutine() throws Exception {
        CtClass built = pool.makeClass("sample.analysis.Jsr");
        MethodInfo m = method(built,
            Opcode.ACONST_NULL,     // 0
            Opcode.ASTORE_1,        // 1
            Opcode.JSR, 0, 6,       // 2: to 8
            Opcode.ILOAD_1,         // 5
            Opcode.IRETURN,         // 6
            Opcode.NOP,             // 7: never reached
            Opcode.ASTORE_2,        // 8
            Opcode.ICONST_5,        // 9
            Opcode.ISTORE_1,        // 10
            Opcode.RET, 2);         // 11
        // jsr at 2 with offset 6 lands at 8 and returns to 5, the instruction after it.
        Frame[] frames = new Analyzer().analyze(built, m);
        assertSame(Type.RETURN_ADDRESS, frames[8].getStack(0));
        assertSame(Type.UNINIT, frames[8].getLocal(1));
        Frame back = frames[5];
        // A top index of -1 means the stack is empty when control is back at 5.
        assertEquals(-1, back.getTopIndex());
        assertSame(Type.INTEGER, back.getLocal(0));        // untouched: from the jsr
        assertSame(Type.INTEGER, back.getLocal(1));        // set in the subroutine: from the ret
        assertSame(Type.RETURN_ADDRESS, back.getLocal(2));
        assertNull(frames[7]);
    }

    @Test
    public void retOutsideSubroutine() throws Exception {
        CtClass built = pool.makeClass("sample.analysis.Ret");
        MethodInfo m = method(built, Opcode.RET, 0);
        try {
            new Analyzer().analyze(built, m);
            fail();
        }
        catch (BadBytecode e) {
        }
    }
}
