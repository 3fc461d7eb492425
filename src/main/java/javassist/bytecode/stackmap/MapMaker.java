package javassist.bytecode.stackmap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javassist.ClassPool;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.bytecode.StackMap;
import javassist.bytecode.StackMapTable;

/**
 * Builds the stack map of a method from its code. The code is split into basic blocks; each
 * block is traced once, from the types at its entry. The types at the entry of a block are type
 * variables that collect the types of every edge coming in; once all blocks are traced the
 * variables are solved (the common superclass of the classes merged, narrowed by the classes the
 * value is used as), and a frame is written for every block but the first.
 *
 * <p>Code that no path reaches is replaced by <code>nop</code>s ending in <code>athrow</code>,
 * and taken out of the exception table, so that the verifier accepts it.
 */
public class MapMaker extends Tracer {
    /**
     * The code attribute being mapped; fixDeadcode rewrites its code bytes and its exception
     * table.
     */
    private CodeAttribute codeAttr;

    /**
     * Builds a <code>StackMapTable</code> for the code of the given method.
     *
     * @return the table, or null if the method has no code, needs no frame, or uses
     *          <code>jsr</code>/<code>ret</code>.
     */
    public static StackMapTable make(ClassPool classes, MethodInfo minfo) throws BadBytecode {
        MapMaker mm = build(classes, minfo);
        return mm == null ? null : mm.toStackMapTable();
    }

    /**
     * Builds a <code>StackMap</code> (the J2ME CLDC form) for the code of the given method.
     *
     * @return the stack map, or null if the method has no code, needs no frame, or uses
     *          <code>jsr</code>/<code>ret</code>.
     */
    public static StackMap make2(ClassPool classes, MethodInfo minfo) throws BadBytecode {
        MapMaker mm = build(classes, minfo);
        return mm == null ? null : mm.toStackMap();
    }

    /**
     * Returns null for no code, for jsr/ret, or when BasicBlock.Maker yields no blocks; otherwise
     * a maker whose blocks have all been traced and typed.
     */
    private static MapMaker build(ClassPool classes, MethodInfo minfo) throws BadBytecode {
        CodeAttribute ca = minfo.getCodeAttribute();
        if (ca == null || usesSubroutines(ca))
            return null;

        // These overrides make every block a TypedBlock and the array a TypedBlock[], which is
        // what lets this cast, and the later casts of exits and handlers, hold.
        TypedBlock[] blocks = (TypedBlock[])new BasicBlock.Maker() {
            @Override
            protected BasicBlock makeBlock(int pos) {
                return new TypedBlock(pos);
            }

            @Override
            protected BasicBlock[] makeArray(int size) {
                return new TypedBlock[size];
            }
        }.make(minfo);
        // No blocks means no frame is needed, which callers see as null, the same as a method with
        // no code.
        if (blocks == null || blocks.length == 0)
            return null;

        MapMaker mm = new MapMaker(classes, minfo, ca);
        try {
            mm.make(blocks, minfo);
        }
        catch (BadBytecode e) {
            // Rethrown with the method attached, so the message tells which method failed.
            throw new BadBytecode(minfo, e);
        }

        return mm;
    }

    private static boolean usesSubroutines(CodeAttribute ca) throws BadBytecode {
        CodeIterator ci = ca.iterator();
        while (ci.hasNext()) {
            int pos = ci.next();
            int op = ci.byteAt(pos);
            // A wide ret is a ret with a 16-bit index, so the byte after wide is checked too; the
            // tracer cannot follow subroutines in either form.
            if (op == Opcode.JSR || op == Opcode.JSR_W || op == Opcode.RET
                || (op == Opcode.WIDE && ci.byteAt(pos + 1) == Opcode.RET))
                return true;
        }

        return false;
    }

    /* A basic block with the types at its entry; null types until a path reaches it. */
    static class TypedBlock extends BasicBlock {
        TypeData[] localsTypes;
        TypeData[] stackTypes;
        int stackTop;
        boolean traced;

        TypedBlock(int pos) {
            super(pos);
        }

        boolean alreadySet() {
            // Entry types are set the first time any path reaches the block, so unset marks code
            // that is never reached.
            return localsTypes != null;
        }
    }

    private TypedBlock[] blocks;
    private TypeData[] initialLocals;

    MapMaker(ClassPool classes, MethodInfo minfo, CodeAttribute ca) {
        // The return type is the descriptor after ')': "(I)Ljava/lang/String;" gives
        // "Ljava/lang/String;".
        super(classes, minfo.getConstPool(), ca.getMaxStack(), ca.getMaxLocals(),
              minfo.getDescriptor().substring(minfo.getDescriptor().indexOf(')') + 1));
        codeAttr = ca;
    }

    /* The types of the locals on entry to the method: this, then the parameters. */
    private TypeData[] initialLocals(MethodInfo minfo) throws BadBytecode {
        // The array has maxLocals words; this and the parameters fill it from slot 0, a long or
        // double taking two.
        TypeData[] locals = TypeData.make(localsTypes.length);
        int n = 0;
        if ((minfo.getAccessFlags() & AccessFlag.STATIC) == 0) {
            String cname = cpool.getClassName();
            // In a constructor this is uninitialized until a super or this constructor runs;
            // java.lang.Object's constructor calls none, so its this is initialized from the
            // start.
            if (minfo.isConstructor() && !cname.equals("java.lang.Object"))
                locals[n++] = new TypeData.UninitThis(cname);
            else
                locals[n++] = new TypeData.ClassName(cname);
        }

        String desc = minfo.getDescriptor();
        int i = 1;
        // Index 1 skips '('. For "(J[Ljava/lang/String;)V" the pieces are "J" at 1 and
        // "[Ljava/lang/String;" from 2, each taken as i to j inclusive.
        while (desc.charAt(i) != ')') {
            int j = i;
            while (desc.charAt(j) == '[')
                j++;

            if (desc.charAt(j) == 'L')
                j = desc.indexOf(';', j);

            TypeData t = typeOf(desc.substring(i, j + 1));
            locals[n++] = t;
            if (t.is2WordType())
                locals[n++] = TOP;

            i = j + 1;
        }

        return locals;
    }

    private void make(TypedBlock[] blocks, MethodInfo minfo) throws BadBytecode {
        this.blocks = blocks;
        byte[] code = codeAttr.getCode();
        initialLocals = initialLocals(minfo);
        TypeData[] emptyStack = TypeData.make(stackTypes.length);
        // The first block starts from the parameters with an empty stack; every other block gets
        // its entry types from mergeInto while its predecessors are traced.
        mergeInto(blocks[0], initialLocals, 0, emptyStack);

        // A block may be traced before all its predecessors are: its entry types are type
        // variables that later merges still reach, so each block is traced once.
        Deque<TypedBlock> work = new ArrayDeque<TypedBlock>();
        work.push(blocks[0]);
        while (!work.isEmpty()) {
            TypedBlock b = work.pop();
            // A block is pushed once per edge into it; only the first pop traces it.
            if (b.traced)
                continue;

            b.traced = true;
            trace(b, code);
            if (b.exit != null)
                for (BasicBlock e: b.exit)
                    work.push((TypedBlock)e);

            // Handlers are pushed as well, since trace has already merged into them. Blocks never
            // pushed keep null types and become dead code.
            for (BasicBlock.Catch c = b.toCatch; c != null; c = c.next)
                work.push((TypedBlock)c.body);
        }

        // fixTypes must follow the whole trace, because only then have all edges been merged;
        // fixDeadcode relies on alreadySet no longer changing.
        fixTypes(blocks);
        fixDeadcode(blocks, code);
    }

    private void trace(TypedBlock b, byte[] code) throws BadBytecode {
        // Cloned so that tracing leaves the block's entry types alone, since other edges still
        // merge into them.
        localsTypes = b.localsTypes.clone();
        stackTypes = b.stackTypes.clone();
        stackTop = b.stackTop;
        // Null forces the handlers to be merged before the first instruction.
        TypeData[] merged = null;
        int end = b.position + b.length;
        CodeIterator ci = codeAttr.iterator();
        ci.move(b.position);
        while (ci.lookAhead() < end) {
            // A handler may be entered before any instruction of the block, with the locals
            // as they are then.
            if (b.toCatch != null && !sameObjects(merged, localsTypes)) {
                for (BasicBlock.Catch c = b.toCatch; c != null; c = c.next)
                    mergeHandler(c);

                // Remembers the locals last merged, so the handlers are merged again only after a
                // store has replaced some local object.
                merged = localsTypes.clone();
            }

            int pos = ci.next();
            doOpcode(pos, code);
        }

        // Exits get the types after the last instruction; doOpcode only popped the branch
        // operands.
        if (b.exit != null)
            for (BasicBlock e: b.exit)
                mergeInto((TypedBlock)e, localsTypes, stackTop, stackTypes);
    }

    /**
     * Compares by identity, entry by entry; a null first array never matches. Both arrays have
     * maxLocals entries.
     */
    private static boolean sameObjects(TypeData[] a, TypeData[] b) {
        if (a == null)
            return false;

        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;

        return true;
    }

    private void mergeHandler(BasicBlock.Catch c) throws BadBytecode {
        TypedBlock handler = (TypedBlock)c.body;
        // Catch type index 0 is a handler for any exception, such as a finally block, so Throwable
        // is used.
        String name = c.typeIndex == 0 ? "java.lang.Throwable" : cpool.getClassInfo(c.typeIndex);
        // A handler starts with only the exception on the stack, so top is 1.
        TypeData[] stack = TypeData.make(stackTypes.length);
        stack[0] = new TypeData.ClassName(name);
        mergeInto(handler, localsTypes, 1, stack);
    }

    /* Joins the given types into the entry types of the block. */
    private static void mergeInto(TypedBlock b, TypeData[] locals, int top, TypeData[] stack)
        throws BadBytecode
    {
        // The first path to arrive sets the entry types through join(); later paths merge into
        // them.
        if (!b.alreadySet()) {
            b.localsTypes = new TypeData[locals.length];
            for (int i = 0; i < locals.length; i++)
                b.localsTypes[i] = locals[i].join();

            b.stackTypes = TypeData.make(stack.length);
            for (int i = 0; i < top; i++)
                b.stackTypes[i] = stack[i].join();

            b.stackTop = top;
        }
        else {
            // Every path must bring the same stack depth; for example, 1 word on one edge and 2 on
            // another is rejected.
            if (b.stackTop != top)
                throw new BadBytecode("paths reach " + b.position + " with " + top + " and "
                                      + b.stackTop + " stack words");

            for (int i = 0; i < locals.length; i++)
                merge(b.localsTypes[i], locals[i]);

            for (int i = 0; i < top; i++)
                merge(b.stackTypes[i], stack[i]);
        }
    }

    private static void merge(TypeData target, TypeData t) {
        if (target instanceof TypeData.AbsTypeVar)
            ((TypeData.AbsTypeVar)target).merge(t);
        // else target is TOP, which stays TOP
    }

    private void fixTypes(TypedBlock[] blocks) throws BadBytecode {
        // dfs numbers the types in preorder, and index carries on across blocks so no number
        // repeats. Only reached blocks, and only the live part of each stack, are visited.
        List<TypeData> preOrder = new ArrayList<TypeData>();
        int index = 0;
        try {
            for (TypedBlock b: blocks)
                if (b.alreadySet()) {
                    for (TypeData t: b.localsTypes)
                        index = t.dfs(preOrder, index, classPool);

                    for (int i = 0; i < b.stackTop; i++)
                        index = b.stackTypes[i].dfs(preOrder, index, classPool);
                }
        }
        catch (NotFoundException e) {
            // A class lookup that fails while solving types surfaces as BadBytecode, with the
            // cause kept.
            throw new BadBytecode("cannot work out the frame types: " + e.getMessage(), e);
        }
    }

    /* Code that no path reaches becomes nop ... athrow, outside every exception range. */
    private void fixDeadcode(TypedBlock[] blocks, byte[] code) throws BadBytecode {
        // Runs only after the trace, when every block no path reaches still has no entry types.
        ExceptionTable et = codeAttr.getExceptionTable();
        for (TypedBlock b: blocks) {
            if (b.alreadySet())
                continue;

            int end = b.position + b.length;
            // All but the last byte become nop and the last becomes athrow, so a one-byte block is
            // just athrow. frameOf gives these blocks empty locals and a Throwable on the stack,
            // which is what athrow needs.
            for (int k = b.position; k < end - 1; k++)
                code[k] = (byte)Opcode.NOP;

            code[end - 1] = (byte)Opcode.ATHROW;
            // Walks the table backwards, so that removing entry i or adding one at i + 1 leaves
            // the entries not yet visited at their indexes.
            for (int i = et.size() - 1; i >= 0; i--) {
                int s = et.startPc(i), e = et.endPc(i);
                // Only ranges that cover the whole block are changed.
                if (s <= b.position && end <= e) {
                    if (s == b.position && e == end)
                        et.remove(i);
                    else if (s == b.position)
                        et.setStartPc(i, end);
                    else if (e == end)
                        et.setEndPc(i, b.position);
                    else {
                        // A range around the block is split. With the range [0, 20) and the block
                        // [8, 12), this adds [12, 20) with the same handler and catch type, and
                        // the next line cuts the first to [0, 8).
                        et.add(i + 1, end, e, et.handlerPc(i), et.catchType(i));
                        et.setEndPc(i, b.position);
                    }
                }
            }
        }
    }

    /* The verification types of a frame: tags and data, one entry for a long or double. */
    private static class Frame {
        /**
         * Parallel arrays: entry i of data belongs to tag i.
         */
        int[] tags, data;

        Frame(int[] tags, int[] data) {
            this.tags = tags;
            this.data = data;
        }

        int size() {
            return tags.length;
        }

        /* True if the first n entries of both are the same. */
        boolean samePrefix(Frame f, int n) {
            // Both frames must have at least n entries.
            for (int i = 0; i < n; i++)
                if (tags[i] != f.tags[i] || data[i] != f.data[i])
                    return false;

            return true;
        }

        Frame tail(int from) {
            // The entries from index from on: a frame of 5 with from 3 gives 2.
            int n = tags.length - from;
            int[] t = new int[n], d = new int[n];
            System.arraycopy(tags, from, t, 0, n);
            System.arraycopy(data, from, d, 0, n);
            return new Frame(t, d);
        }
    }

    /**
     * Skips the TOP word after each long or double, so the frame has one entry for each. With
     * trimTop, trailing TOPs are dropped: locals int, long, TOP, TOP, TOP give int, long.
     */
    private Frame toFrame(TypeData[] types, int n, boolean trimTop) {
        List<TypeData> list = new ArrayList<TypeData>();
        for (int i = 0; i < n; i++) {
            TypeData t = types[i];
            list.add(t);
            if (t.is2WordType())
                i++;
        }

        int size = list.size();
        if (trimTop)
            while (size > 0 && list.get(size - 1).getTypeTag() == StackMapTable.TOP)
                size--;

        int[] tags = new int[size], data = new int[size];
        for (int i = 0; i < size; i++) {
            TypeData t = list.get(i);
            tags[i] = t.getTypeTag();
            data[i] = t.getTypeData(cpool);
        }

        return new Frame(tags, data);
    }

    /* Does block i need a frame?  Every block but the first does, and the first one when a
     * branch goes back to it. */
    private boolean needsFrame(int i) {
        // The first block's frame is implied by the method descriptor, so it is written only when
        // some branch comes back to it.
        return i > 0 || blocks[0].incoming > 0;
    }

    /**
     * A block no path reaches gets empty locals and a Throwable on the stack, matching the nop ...
     * athrow that fixDeadcode put there.
     */
    private Frame[] frameOf(TypedBlock b) {
        if (!b.alreadySet()) {
            Frame locals = new Frame(new int[0], new int[0]);
            Frame stack = new Frame(new int[] { StackMapTable.OBJECT },
                                    new int[] { cpool.addClassInfo("java.lang.Throwable") });
            return new Frame[] { locals, stack };
        }

        return new Frame[] { toFrame(b.localsTypes, b.localsTypes.length, true),
                             toFrame(b.stackTypes, b.stackTop, false) };
    }

    private StackMapTable toStackMapTable() {
        StackMapTable.Writer writer = new StackMapTable.Writer(32);
        // The implicit frame from the parameters is the base for the first frame written.
        Frame prev = toFrame(initialLocals, initialLocals.length, true);
        // With -1 the first offsetDelta is the block's own position; after that it is the distance
        // less one, so frames at 5 and 12 give 5 and 6.
        int prevPos = -1;
        int count = 0;
        for (int i = 0; i < blocks.length; i++) {
            if (!needsFrame(i))
                continue;

            TypedBlock b = blocks[i];
            Frame[] f = frameOf(b);
            Frame locals = f[0], stack = f[1];
            int offsetDelta = b.position - prevPos - 1;
            int diff = locals.size() - prev.size();
            boolean sameLocals = diff == 0 && locals.samePrefix(prev, locals.size());
            // The compact chop and append forms can only remove or add up to three locals and need
            // the remaining locals unchanged; anything else is written as a full frame.
            if (sameLocals && stack.size() == 0)
                writer.sameFrame(offsetDelta);
            else if (sameLocals && stack.size() == 1)
                writer.sameLocals(offsetDelta, stack.tags[0], stack.data[0]);
            else if (stack.size() == 0 && -3 <= diff && diff < 0
                     && locals.samePrefix(prev, locals.size()))
                writer.chopFrame(offsetDelta, -diff);
            else if (stack.size() == 0 && 0 < diff && diff <= 3
                     && locals.samePrefix(prev, prev.size())) {
                Frame added = locals.tail(prev.size());
                writer.appendFrame(offsetDelta, added.tags, added.data);
            }
            else
                writer.fullFrame(offsetDelta, locals.tags, locals.data, stack.tags, stack.data);

            // Only the locals carry over to the next frame; the stack is written in full each
            // time.
            prev = locals;
            prevPos = b.position;
            count++;
        }

        // When no frame is written, as for a method of one block, the method gets no table.
        return count == 0 ? null : writer.toStackMapTable(cpool);
    }

    /**
     * CLDC StackMap frames are always full and use absolute positions: for each frame, the
     * position, then a count and the types for the locals and for the stack.
     */
    private StackMap toStackMap() {
        StackMap.Writer writer = new StackMap.Writer();
        List<Integer> frames = new ArrayList<Integer>();
        for (int i = 0; i < blocks.length; i++)
            if (needsFrame(i))
                frames.add(i);

        if (frames.isEmpty())
            return null;

        writer.write16bit(frames.size());
        for (int i: frames) {
            TypedBlock b = blocks[i];
            Frame[] f = frameOf(b);
            writer.write16bit(b.position);
            for (Frame part: f) {
                writer.write16bit(part.size());
                for (int k = 0; k < part.size(); k++)
                    writer.writeVerifyTypeInfo(part.tags[k], part.data[k]);
            }
        }

        return writer.toStackMap(cpool);
    }
}
