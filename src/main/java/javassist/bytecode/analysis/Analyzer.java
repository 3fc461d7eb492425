package javassist.bytecode.analysis;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.MethodInfo;

/**
 * Works out the types of the local variables and of the operand stack before every
 * instruction of a method body, by data flow over the control flow graph. Where paths meet,
 * the types are merged ({@link Type#merge(Type)}): a local that holds a String on one path and
 * an Integer on another holds their common type after the join, and one that holds an int on
 * one path and a reference on another becomes {@link Type#BOGUS}.
 *
 * <p>Exception handlers receive the locals of every instruction they cover, with the caught
 * type alone on the stack. A subroutine (jsr/ret) returns to the instruction after each jsr
 * that calls it, with the locals it touches taken from the ret and the others from the jsr.</p>
 *
 * <pre>
 * Frame[] frames = new Analyzer().analyze(ctMethod);
 * Frame f = frames[pos];      // null if no path reaches pos
 * Type t = f.getLocal(1);
 * </pre>
 */
public class Analyzer {
    /**
     * Set up afresh by each call to analyze, so one Analyzer must not run two analyses at once.
     */
    private CodeIterator iter;
    /**
     * For each position where an instruction starts, the position of the instruction after it.
     * Elsewhere the entry is 0, which checkTarget uses to reject jumps into the middle of an
     * instruction.
     */
    private int[] next;
    private Frame[] frames;
    private Deque<Integer> queue;
    /**
     * Mirrors the queue so a position is never queued twice. The bit is cleared when the position
     * is taken off, so a later change queues it again.
     */
    private BitSet queued;

    /**
     * Analyzes the body of the given method.
     *
     * @see #analyze(CtClass, MethodInfo)
     */
    public Frame[] analyze(CtMethod method) throws BadBytecode {
        return analyze(method.getDeclaringClass(), method.getMethodInfo2());
    }

    /**
     * Analyzes a method body.
     *
     * @param clazz     the class declaring the method; its class pool resolves the classes
     *                  the code names.
     * @param method    the method.
     * @return          the frame before each instruction, indexed by the position of the
     *                  instruction in the code; null at a position that no path reaches or
     *                  where no instruction starts. null if the method has no code.
     * @throws BadBytecode  if the code is broken or names a class that is not found.
     */
    public Frame[] analyze(CtClass clazz, MethodInfo method) throws BadBytecode {
        CodeAttribute code = method.getCodeAttribute();
        if (code == null)
            return null;

        int length = code.getCodeLength();
        iter = code.iterator();
        next = new int[length];
        iter.begin();
        // Every lookAhead is greater than pos, so next is nonzero exactly at the start of each
        // instruction.
        while (iter.hasNext()) {
            int pos = iter.next();
            next[pos] = iter.lookAhead();
        }

        // Subroutines and their callers must be known before the flow starts, because a ret is
        // routed back through the callers of its subroutine.
        SubroutineScanner scanner = new SubroutineScanner(iter, next);
        Subroutine[] owners = scanner.scan();
        Map<Subroutine, Frame> retFrames = new HashMap<Subroutine, Frame>();

        ClassPool pool = clazz.getClassPool();
        ConstPool cp = method.getConstPool();
        Executor executor = new Executor(pool, cp);
        ExceptionTable handlers = code.getExceptionTable();
        // Resolved once per method rather than once per visit of a covered instruction.
        Type[] caught = caughtTypes(handlers, cp, pool);

        frames = new Frame[length];
        queue = new ArrayDeque<Integer>();
        queued = new BitSet(length);
        // Positions taken off the queue at least once. A frame merged in but never processed is
        // dropped at the end.
        BitSet done = new BitSet(length);
        merge(0, firstFrame(clazz, method, code));

        while (!queue.isEmpty()) {
            int pos = queue.removeFirst();
            queued.clear(pos);
            done.set(pos);
            // The executor changes the frame it is given, so the stored frame before this
            // instruction is kept intact for later merges.
            Frame frame = frames[pos].copy();
            // A handler covers startPc inclusive to endPc exclusive. It receives the locals as
            // they are before the instruction, since the instruction may throw before it changes
            // them.
            for (int i = 0; i < caught.length; i++)
                if (handlers.startPc(i) <= pos && pos < handlers.endPc(i)) {
                    Frame f = frame.copy();
                    f.clearStack();
                    f.push(caught[i]);
                    merge(handlers.handlerPc(i), f);
                }

            executor.execute(iter, pos, frame);
            int op = iter.byteAt(pos);
            if (Util.isJsr(op)) {
                // The frame now has the return address on top, which the subroutine's entry
                // receives.
                int target = Util.targets(iter, pos)[0];
                merge(target, frame);
                Subroutine sub = scanner.subroutineAt(target);
                // The jsr side of the return point uses the frame before the jsr, with its stack
                // and the locals the subroutine does not touch.
                mergeReturn(next[pos], onlyLocals(frames[pos], sub, false), true);
                Frame ret = retFrames.get(sub);
                // If the subroutine has already returned, the ret side is supplied now. Otherwise
                // the ret branch supplies it when the subroutine reaches its ret.
                if (ret != null)
                    mergeReturn(next[pos], onlyLocals(ret, sub, true), false);
            }
            else if (Util.isRet(iter, pos)) {
                // owners is null when the scanner found no subroutine, and then any ret is an
                // error.
                Subroutine sub = owners == null ? null : owners[pos];
                if (sub == null)
                    throw new BadBytecode("the ret at " + pos + " belongs to no subroutine");

                // All rets of one subroutine, over all visits, are merged here, so a caller that
                // arrives later gets the combined ret side.
                Frame ret = retFrames.get(sub);
                if (ret == null)
                    retFrames.put(sub, frame.copy());
                else
                    ret.merge(frame);

                // A ret returns to the instruction after every jsr that calls this subroutine.
                for (int caller: sub.callers())
                    mergeReturn(next[caller], onlyLocals(frame, sub, true), false);
            }
            else {
                for (int target: Util.targets(iter, pos))
                    merge(target, frame);

                // Returns, athrow and unconditional jumps do not fall through to the next
                // instruction.
                if (!Util.isEnd(op))
                    merge(next[pos], frame);
            }
        }

        // a return point whose subroutine was never called or never returned is not reached
        for (int pos = 0; pos < length; pos++)
            if (!done.get(pos))
                frames[pos] = null;

        return frames;
    }

    private static Type[] caughtTypes(ExceptionTable handlers, ConstPool cp, ClassPool pool)
        throws BadBytecode
    {
        Type[] types = new Type[handlers.size()];
        for (int i = 0; i < types.length; i++) {
            int type = handlers.catchType(i);
            try {
                // A catch type of 0 marks a handler that catches everything, as for finally, so
                // its type is Throwable.
                types[i] = type == 0 ? Type.THROWABLE : Type.get(pool.get(cp.getClassInfo(type)));
            }
            catch (NotFoundException e) {
                throw new BadBytecode("missing caught class " + cp.getClassInfo(type), e);
            }
        }

        return types;
    }

    /**
     * Makes the frame at the start of the method: this (unless the method is static) and the
     * parameters in the locals, and an empty stack.
     */
    private static Frame firstFrame(CtClass clazz, MethodInfo method, CodeAttribute code)
        throws BadBytecode
    {
        Frame frame = new Frame(code.getMaxLocals(), code.getMaxStack());
        int index = 0;
        // An instance method has this in local 0, and its parameters start at local 1.
        if ((method.getAccessFlags() & AccessFlag.STATIC) == 0)
            frame.setLocal(index++, Type.get(clazz));

        CtClass[] params;
        try {
            params = Descriptor.getParameterTypes(method.getDescriptor(), clazz.getClassPool());
        }
        catch (NotFoundException e) {
            throw new BadBytecode("a parameter type of " + method.getName() + " is missing", e);
        }

        for (CtClass param: params) {
            Type type = Type.get(param);
            // The small integral types are ints in a frame, the same as in the executor.
            if (type == Type.BOOLEAN || type == Type.BYTE || type == Type.CHAR
                || type == Type.SHORT)
                type = Type.INTEGER;

            frame.setLocal(index++, type);
            // For example, the descriptor (JI)V of an instance method gives this at 0, long at 1,
            // TOP at 2 and int at 3.
            if (type.getSize() == 2)
                frame.setLocal(index++, Type.TOP);
        }

        return frame;
    }

    /**
     * Returns a copy of the frame keeping the locals the subroutine touches (if touched is
     * true) or the others (if false); the rest are null, so a merge takes them from the other
     * side.
     */
    private static Frame onlyLocals(Frame frame, Subroutine sub, boolean touched) {
        Frame copy = frame.copy();
        // A local set to null does not count in the merge, so the other side decides its type at
        // the return point.
        for (int i = 0; i < copy.localsLength(); i++)
            if (sub.isAccessed(i) != touched)
                copy.setLocal(i, null);

        return copy;
    }

    /**
     * Merges a frame into the frame at pos, and queues pos if that changed it.
     */
    private void merge(int pos, Frame frame) throws BadBytecode {
        checkTarget(pos);
        if (frames[pos] == null) {
            frames[pos] = frame.copy();
            enqueue(pos);
        }
        else if (frames[pos].merge(frame))
            enqueue(pos);
    }

    /**
     * Merges one side of a subroutine return into the frame at pos: the jsr side or the ret
     * side. pos is queued only once both sides have arrived.
     */
    private void mergeReturn(int pos, Frame frame, boolean jsrSide) throws BadBytecode {
        checkTarget(pos);
        Frame target = frames[pos];
        boolean changed;
        if (target == null) {
            frames[pos] = target = frame.copy();
            changed = true;
        }
        else
            changed = target.merge(frame);

        // Records whether the return point was already complete before this arrival.
        boolean wasComplete = target.isJsrMerged() && target.isRetMerged();
        if (jsrSide)
            target.setJsrMerged(true);
        else
            target.setRetMerged(true);

        // The first arrival creates the frame without queueing it. When the second arrival
        // completes the pair, it must queue the point even if its merge changed nothing.
        if (target.isJsrMerged() && target.isRetMerged() && (changed || !wasComplete))
            enqueue(pos);
    }

    private void checkTarget(int pos) throws BadBytecode {
        // Rejects positions outside the code as well as positions inside an instruction.
        if (pos < 0 || pos >= next.length || next[pos] == 0)
            throw new BadBytecode("execution can reach " + pos + ", inside an instruction");
    }

    private void enqueue(int pos) {
        if (!queued.get(pos)) {
            queued.set(pos);
            queue.addLast(pos);
        }
    }
}
