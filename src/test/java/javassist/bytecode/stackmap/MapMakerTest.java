/*
 * Tests javassist's stack map building and gap insertion on hand-assembled bytecode. Methods are
 * written with Bytecode: branch reserves a two-byte offset, and patch fills it in once the target
 * pc is known. addRun wraps the code as a public static run(int) with its max stack computed. Most
 * tests call rebuildStackMapIf6 on a Java 8 class, define it in a fresh Loader and invoke run by
 * reflection, so the JVM verifier checks the frames and the return value checks the behaviour. The
 * gap tests edit code through CodeIterator and check the shifted offsets, the switch padding and
 * the widened jumps.
 */
package javassist.bytecode.stackmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import javassist.ClassPool;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.bytecode.StackMapTable;

public class MapMakerTest implements Opcode {
    /**
     * Suffix for generated class names, incremented on each use so each test defines a differently
     * named class.
     */
    private static int counter = 0;

    /**
     * Exposes the protected defineClass. A new Loader per call lets the same class name be defined
     * more than once, as verifierAcceptsBuiltStackMap does by running one ClassFile twice.
     */
    static class Loader extends ClassLoader {
        Class<?> define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    /* Jumps from the branch at "at" (the opcode's index) to "target". */
    private static void patch(Bytecode b, int at, int target) {
        // The 16-bit operand starts one byte after the opcode, and the offset counts from the
        // opcode's own pc; for example, a branch at 10 to 4 stores -6.
        b.write16bit(at + 1, target - at);
    }

    /**
     * Emits the opcode with a zero placeholder offset and returns the opcode's pc, which patch
     * needs once the target is known.
     */
    private static int branch(Bytecode b, int opcode) {
        int at = b.currentPc();
        b.addOpcode(opcode);
        b.addIndex(0);
        return at;
    }

    private static ClassFile newClass(String name) {
        // The false argument makes a class rather than an interface. Major version 8 is at least
        // 6, so rebuildStackMapIf6 does build a StackMapTable for these classes.
        ClassFile cf = new ClassFile(false, name, "java.lang.Object");
        cf.setMajorVersion(ClassFile.JAVA_8);
        cf.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.SUPER);
        return cf;
    }

    /* Adds the code as static int run(int). */
    private static ClassFile addRun(ClassFile cf, Bytecode b) throws Exception {
        MethodInfo minfo = new MethodInfo(cf.getConstPool(), "run", "(I)I");
        minfo.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.STATIC);
        CodeAttribute ca = b.toCodeAttribute();
        // The Bytecode objects are created with stack sizes that may be too small (makeClass
        // passes 0), so the real maximum is computed from the finished code before it is attached.
        ca.setMaxStack(ca.computeMaxStack());
        minfo.setCodeAttribute(ca);
        cf.addMethod(minfo);
        return cf;
    }

    /*
     * static int run(int n): a loop, a merge of String and StringBuilder, a new whose
     * constructor argument is chosen by a branch, a try/catch, a long and a tableswitch.
     * run(5) == -22, run(0) == -4.
     */
    private static ClassFile makeClass(String name) throws Exception {
        ClassFile cf = newClass(name);
        // Seven locals: n, sum, i, o, the caught exception, and a long that takes slots 5 and 6.
        Bytecode b = new Bytecode(cf.getConstPool(), 0, 7);
        b.addIconst(0);
        b.addIstore(1);                 // sum = 0
        b.addIconst(0);
        b.addIstore(2);                 // i = 0
        int loop = b.currentPc();
        b.addIload(2);
        b.addIload(0);
        // The loop exits when i >= n; the exit offset is patched only after the backward goto is
        // written.
        int toEnd = branch(b, IF_ICMPGE);
        b.addIload(1);
        b.addIload(2);
        b.addOpcode(IADD);
        b.addIstore(1);                 // sum += i
        b.addOpcode(IINC);
        b.add(2, 1);                    // i++
        // The backward goto makes loop a branch target, so the stack map needs a frame there.
        patch(b, branch(b, GOTO), loop);
        patch(b, toEnd, b.currentPc());

        b.addIload(1);
        b.addIconst(10);
        // Local 3 gets a StringBuilder on one path and a String on the other, so the frame at the
        // join must give one type for both.
        int toElse = branch(b, IF_ICMPLE);
        b.addNew("java.lang.StringBuilder");
        b.addOpcode(DUP);
        b.addLdc("x");
        b.addInvokespecial("java.lang.StringBuilder", "<init>", "(Ljava/lang/String;)V");
        b.addAstore(3);                 // o = new StringBuilder("x")
        int toJoin = branch(b, GOTO);
        patch(b, toElse, b.currentPc());
        b.addLdc("y");
        b.addAstore(3);                 // o = "y"
        patch(b, toJoin, b.currentPc());

        // The uninitialized Integer and its dup stay on the stack across the IFEQ and the GOTO, so
        // the frames at both targets carry items made by this new.
        b.addNew("java.lang.Integer");
        b.addOpcode(DUP);
        b.addIload(0);
        int toTwo = branch(b, IFEQ);
        b.addIconst(1);
        int toCall = branch(b, GOTO);
        patch(b, toTwo, b.currentPc());
        b.addIconst(2);
        patch(b, toCall, b.currentPc());
        b.addInvokespecial("java.lang.Integer", "<init>", "(I)V");
        b.addInvokevirtual("java.lang.Integer", "intValue", "()I");
        b.addIload(1);
        b.addOpcode(IADD);
        b.addIstore(1);                 // sum += new Integer(n == 0 ? 2 : 1).intValue()

        // For both sample arguments sum is at most 10, so o is "y", parseInt throws, and the
        // handler negates sum.
        int tryStart = b.currentPc();
        b.addAload(3);
        b.addInvokeinterface("java.lang.CharSequence", "toString", "()Ljava/lang/String;", 1);
        b.addInvokestatic("java.lang.Integer", "parseInt", "(Ljava/lang/String;)I");
        b.addOpcode(POP);
        int tryEnd = b.currentPc();
        int toAfter = branch(b, GOTO);
        int handler = b.currentPc();
        // On entry to the handler the exception is on the stack; it is stored in local 4 and not
        // used again.
        b.addAstore(4);
        b.addIload(1);
        b.addOpcode(INEG);
        b.addIstore(1);                 // catch (NumberFormatException e) { sum = -sum; }
        patch(b, toAfter, b.currentPc());
        // The protected range ends before the goto, so only the call sequence is covered.
        b.addExceptionHandler(tryStart, tryEnd, handler, "java.lang.NumberFormatException");

        // The tableswitch on n has a default and a single case (7 to 7), and both jump to the next
        // instruction. The switch adds padding and four-byte offsets that the stack map and gap
        // insertion must handle.
        b.addIload(0);
        int sw = b.currentPc();
        b.addOpcode(TABLESWITCH);
        // Zero bytes pad until the default offset sits at a multiple of four from the start of the
        // code, as the JVM requires.
        while (b.currentPc() % 4 != 0)
            b.add(0);

        int table = b.currentPc();
        b.addGap(16);                   // default, low, high, one offset
        int next = b.currentPc();
        // Like patch's offsets, these are relative to the switch opcode at sw.
        b.write32bit(table, next - sw);
        b.write32bit(table + 4, 7);
        b.write32bit(table + 8, 7);
        b.write32bit(table + 12, next - sw);

        // For run(5), the loop sums 0 to 4 to get 10, the "y" path is taken, adding 1 gives 11,
        // the handler makes it -11, and run returns -22. For run(0), sum starts at 0, adding 2
        // gives 2, the handler makes it -2, and run returns -4.
        b.addIload(1);
        b.addOpcode(I2L);
        b.addLstore(5);
        b.addLload(5);
        b.addLdc2w(2L);
        b.addOpcode(LMUL);
        b.addLstore(5);
        b.addLload(5);
        b.addOpcode(L2I);
        b.addOpcode(IRETURN);           // return (int)(sum * 2L)
        return addRun(cf, b);
    }

    /**
     * Writes the class bytes, defines them in a new Loader and invokes the static run with a null
     * receiver, unboxing the Integer result.
     */
    private static int run(ClassFile cf, int arg) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        cf.write(new DataOutputStream(bout));
        Class<?> c = new Loader().define(cf.getName(), bout.toByteArray());
        Method m = c.getMethod("run", int.class);
        return (Integer)m.invoke(null, arg);
    }

    private static MethodInfo runMethod(ClassFile cf) {
        return cf.getMethod("run");
    }

    @Test
    public void verifierAcceptsBuiltStackMap() throws Exception {
        // The JVM checks version 52 classes against their StackMapTable, so defining and running
        // the class is what tests the rebuilt frames.
        ClassFile cf = makeClass("test.stackmap.Gen" + counter++);
        MethodInfo minfo = runMethod(cf);
        minfo.rebuildStackMapIf6(ClassPool.getDefault(), cf);
        assertNotNull(minfo.getCodeAttribute().getAttribute(StackMapTable.tag));
        assertEquals(-22, run(cf, 5));
        assertEquals(-4, run(cf, 0));
    }

    @Test
    public void constructorBranchesAfterSuper() throws Exception {
        String name = "test.stackmap.Ctor" + counter++;
        ClassFile cf = newClass(name);
        // Two locals: this and the int. this is pushed while still uninitialized and carried
        // across the branch, so each path calls Object.<init> on its own, and the frame at the
        // join must account for both paths.
        Bytecode b = new Bytecode(cf.getConstPool(), 0, 2);
        b.addAload(0);
        b.addIload(1);
        int toSkip = branch(b, IFEQ);
        b.addInvokespecial("java.lang.Object", "<init>", "()V");
        int toEnd = branch(b, GOTO);
        patch(b, toSkip, b.currentPc());
        b.addInvokespecial("java.lang.Object", "<init>", "()V");
        patch(b, toEnd, b.currentPc());
        b.addAload(0);
        b.addInvokevirtual("java.lang.Object", "hashCode", "()I");
        b.addOpcode(POP);
        b.addOpcode(RETURN);
        MethodInfo minfo = new MethodInfo(cf.getConstPool(), MethodInfo.nameInit, "(I)V");
        minfo.setAccessFlags(AccessFlag.PUBLIC);
        minfo.setCodeAttribute(b.toCodeAttribute());
        cf.addMethod(minfo);
        minfo.rebuildStackMapIf6(ClassPool.getDefault(), cf);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        cf.write(new DataOutputStream(bout));
        Class<?> c = new Loader().define(name, bout.toByteArray());
        // With 1 the IFEQ is not taken, so the first super call runs.
        assertNotNull(c.getConstructor(int.class).newInstance(1));
    }

    @Test
    public void deadCodeIsReplaced() throws Exception {
        ClassFile cf = newClass("test.stackmap.Dead" + counter++);
        // Stack size 2 and one local, n; addRun recomputes the stack size anyway.
        Bytecode b = new Bytecode(cf.getConstPool(), 2, 1);
        b.addIload(0);
        b.addOpcode(IRETURN);
        int dead = b.currentPc();
        b.addIconst(1);             // never reached, and inside a try range
        b.addOpcode(IRETURN);
        int handler = b.currentPc();
        b.addOpcode(ATHROW);
        // A catch-all handler (null type) covers everything before it, including the unreachable
        // block, and rethrows whatever it receives.
        b.addExceptionHandler(0, handler, handler, (String)null);
        MethodInfo minfo = addRun(cf, b).getMethod("run");
        minfo.rebuildStackMapIf6(ClassPool.getDefault(), cf);
        // The unreachable bytes are rewritten so the block ends in athrow, and the handler range
        // is cut so it ends where the dead block starts.
        assertEquals(ATHROW, minfo.getCodeAttribute().getCode()[handler - 1] & 0xff);
        assertEquals(dead, minfo.getCodeAttribute().getExceptionTable().endPc(0));
        assertEquals(3, run(cf, 3));
    }

    /* The element of an array variable whose first merged value is null is still a class. */
    @Test
    public void elementOfArrayMergedWithNull() throws Exception {
        ClassFile cf = newClass("test.stackmap.Elem" + counter++);
        // Locals are n, a and s.
        Bytecode b = new Bytecode(cf.getConstPool(), 4, 3);
        b.addOpcode(ACONST_NULL);
        b.addAstore(1);                 // String[] a = null
        b.addIload(0);
        int toJ = branch(b, IFEQ);
        b.addIconst(1);
        b.addAnewarray("java.lang.String");
        b.addOpcode(DUP);
        b.addIconst(0);
        b.addLdc("s");
        b.addOpcode(AASTORE);
        b.addAstore(1);                 // if (n != 0) a = new String[] { "s" }
        patch(b, toJ, b.currentPc());
        b.addAload(1);
        int toZero = branch(b, IFNULL);
        b.addAload(1);
        b.addIconst(0);
        b.addOpcode(AALOAD);
        b.addAstore(2);                 // String s = a[0]
        b.addAload(2);
        // s merges a value loaded from the array with the String "t", so both must be typed String
        // for the length call to verify.
        int toK = branch(b, IFNONNULL);
        b.addLdc("t");
        b.addAstore(2);
        patch(b, toK, b.currentPc());
        b.addAload(2);
        b.addInvokevirtual("java.lang.String", "length", "()I");
        b.addOpcode(IRETURN);           // return s.length()
        patch(b, toZero, b.currentPc());
        b.addIconst(0);
        b.addOpcode(IRETURN);
        addRun(cf, b);
        runMethod(cf).rebuildStackMapIf6(ClassPool.getDefault(), cf);
        // run(1) builds the array, so a[0] is "s" and the length is 1. run(0) leaves a null and
        // returns 0 through the IFNULL path.
        assertEquals(1, run(cf, 1));
        assertEquals(0, run(cf, 0));
    }

    @Test
    public void exclusiveGapKeepsBranchOnInstruction() throws Exception {
        // Only code offsets are inspected; this class is never loaded.
        ClassFile cf = newClass("test.stackmap.Ex");
        Bytecode b = new Bytecode(cf.getConstPool(), 1, 1);
        b.addIload(0);
        int toL = branch(b, IFEQ);
        b.addIconst(1);
        b.addOpcode(IRETURN);
        int target = b.currentPc();
        patch(b, toL, target);
        b.addIconst(2);
        b.addOpcode(IRETURN);
        addRun(cf, b);
        CodeIterator it = runMethod(cf).getCodeAttribute().iterator();
        // Both calls return the inserted length, 2. After insertGap, a branch to target still
        // lands at target, which is now the first gap byte. insertExGap instead moves such
        // branches past its new gap, to target + 2, where the first gap now starts.
        assertEquals(2, it.insertGap(target, 2));
        assertEquals(target - toL, it.s16bitAt(toL + 1));        // into the gap
        assertEquals(2, it.insertExGap(target, 2));
        assertEquals(target + 2 - toL, it.s16bitAt(toL + 1));    // past the new gap
    }

    @Test
    public void removeNewDropsUninitializedStackItems() throws Exception {
        // makeClass holds one new Integer whose constructor argument is chosen by a branch, so
        // frames in the middle of that construction have uninitialized items on the stack.
        ClassFile cf = makeClass("test.stackmap.New" + counter++);
        MethodInfo minfo = runMethod(cf);
        minfo.rebuildStackMapIf6(ClassPool.getDefault(), cf);
        StackMapTable smt = (StackMapTable)minfo.getCodeAttribute().getAttribute(StackMapTable.tag);
        int newPos = 0;
        CodeIterator it = minfo.getCodeAttribute().iterator();
        // Finds the pc of the new whose operand is the constant-pool index of java.lang.Integer;
        // the StringBuilder new does not match.
        while (it.hasNext()) {
            int pos = it.next();
            if (it.byteAt(pos) == NEW && it.u16bitAt(pos + 1) == cf.getConstPool().addClassInfo("java.lang.Integer"))
                newPos = pos;
        }

        assertEquals(6, stackItems(smt, newPos));   // two in each of three frames
        assertEquals(7, stackItems(smt, -1));
        // removeNew deletes the uninitialized entries made by the new at newPos from the frames'
        // stacks and leaves the other stack items.
        smt.removeNew(newPos);
        assertEquals(0, stackItems(smt, newPos));
        assertEquals(1, stackItems(smt, -1));       // only the int argument is left
    }

    /* Counts the stack items of the full frames: all, or those made by the new at "where". */
    private static int stackItems(StackMapTable smt, int where) throws Exception {
        // A one-element array, because the anonymous Walker can only capture effectively final
        // locals. A negative where counts every stack item in full frames.
        int[] count = new int[1];
        new StackMapTable.Walker(smt) {
            @Override
            public void fullFrame(int pos, int offsetDelta, int[] localTags, int[] localData,
                                  int[] stackTags, int[] stackData) {
                for (int i = 0; i < stackTags.length; i++)
                    if (where < 0 || (stackTags[i] == StackMapTable.UNINIT && stackData[i] == where))
                        count[0]++;
            }
        }.parse();
        return count[0];
    }

    /* Inserts a gap before the first conditional branch (the loop test). */
    private static int insertBeforeFirstBranch(ClassFile cf, int length) throws Exception {
        CodeIterator it = runMethod(cf).getCodeAttribute().iterator();
        while (it.hasNext()) {
            int pos = it.next();
            if (it.byteAt(pos) == IF_ICMPGE) {
                // move sets the iterator's position, so insertGap(length) inserts right before the
                // branch. The value returned is the index of the gap's first byte, which the
                // caller reads.
                it.move(pos);
                return it.insertGap(length);
            }
        }

        throw new AssertionError("no branch");
    }

    @Test
    public void insertGapShiftsBranchesAndTables() throws Exception {
        ClassFile cf = makeClass("test.stackmap.Gap" + counter++);
        MethodInfo minfo = runMethod(cf);
        minfo.rebuildStackMapIf6(ClassPool.getDefault(), cf);
        // The handler pc is read before the gap so the shift can be measured afterwards; the
        // handler lies after the gap, so it moves by the whole gap length.
        int handler = minfo.getCodeAttribute().getExceptionTable().handlerPc(0);
        int pos = insertBeforeFirstBranch(cf, 3);
        // the stack map is shifted, not rebuilt, so the verifier checks the shifting too
        int gap = minfo.getCodeAttribute().getExceptionTable().handlerPc(0) - handler;
        assertTrue(gap >= 3 && gap % 4 == 0);   // rounded up for the switch padding
        // The gap is filled with nop and sits inside the loop, so it runs on every pass before the
        // test.
        assertEquals(NOP, minfo.getCodeAttribute().getCode()[pos] & 0xff);
        assertEquals(-22, run(cf, 5));
        assertEquals(-4, run(cf, 0));
    }

    @Test
    public void insertGapWidensFarBranches() throws Exception {
        ClassFile cf = makeClass("test.stackmap.Wide" + counter++);
        MethodInfo minfo = runMethod(cf);
        // A 40000-byte gap inside the loop puts the backward goto more than 32767 bytes, the
        // largest 16-bit offset, from its target, so a goto_w must appear.
        insertBeforeFirstBranch(cf, 40000);
        byte[] code = minfo.getCodeAttribute().getCode();
        boolean hasGotoW = false;
        CodeIterator it = minfo.getCodeAttribute().iterator();
        while (it.hasNext())
            if (it.byteAt(it.next()) == GOTO_W)
                hasGotoW = true;

        assertTrue(hasGotoW);
        assertTrue(code.length > 40000);
        // Frames are built only after the widening, on the final code layout.
        minfo.rebuildStackMapIf6(ClassPool.getDefault(), cf);
        assertEquals(-22, run(cf, 5));
        assertEquals(-4, run(cf, 0));
    }
}
