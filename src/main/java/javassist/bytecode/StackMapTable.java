package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javassist.CannotCompileException;

/**
 * The <code>StackMapTable</code> attribute of a <code>Code</code> attribute (class files of
 * version 50 and later): the types of the local variables and the operand stack at the targets
 * of branches and exception handlers.
 */
public class StackMapTable extends AttributeInfo {
    /**
     * The name of this attribute, <code>"StackMapTable"</code>.
     */
    public static final String tag = "StackMapTable";

    /** The tag of <code>Top_variable_info</code>. */
    public static final int TOP = 0;
    /** The tag of <code>Integer_variable_info</code>. */
    public static final int INTEGER = 1;
    /** The tag of <code>Float_variable_info</code>. */
    public static final int FLOAT = 2;
    /** The tag of <code>Double_variable_info</code>. */
    public static final int DOUBLE = 3;
    /** The tag of <code>Long_variable_info</code>. */
    public static final int LONG = 4;
    /** The tag of <code>Null_variable_info</code>. */
    public static final int NULL = 5;
    /** The tag of <code>UninitializedThis_variable_info</code>. */
    public static final int THIS = 6;
    /** The tag of <code>Object_variable_info</code>; its data is a constant pool index. */
    public static final int OBJECT = 7;
    /** The tag of <code>Uninitialized_variable_info</code>; its data is the offset of a
     * <code>new</code> instruction. */
    public static final int UNINIT = 8;

    /**
     * Makes an attribute with the given contents.
     */
    StackMapTable(ConstPool cp, byte[] newInfo) {
        super(cp, tag, newInfo);
    }

    StackMapTable(ConstPool cp, int name_id, DataInputStream in) throws IOException {
        super(cp, name_id, in);
    }

    /**
     * Makes a copy whose class entries are copied into the given constant pool.
     *
     * @param classnames    pairs of replaced and substituted class names; may be null.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        try {
            // copy cannot throw a checked exception, so a malformed table surfaces as a
            // RuntimeException that keeps the cause.
            return new StackMapTable(newCp, new Copier(this.constPool, info, newCp, classnames).doit());
        }
        catch (BadBytecode e) {
            throw new RuntimeException("cannot copy the frames: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the name of the verification type with the given tag.
     */
    static String typeName(int tag) {
        switch (tag) {
        case TOP : return "top";
        case INTEGER : return "integer";
        case FLOAT : return "float";
        case DOUBLE : return "double";
        case LONG : return "long";
        case NULL : return "null";
        case THIS : return "this";
        case OBJECT : return "object";
        case UNINIT : return "uninitialized";
        // Unknown tags yield a marker string instead of an exception, so printing goes on over bad
        // data.
        default : return "<type tag " + tag + "?>";
        }
    }

    /**
     * Reads the frames of a stack map table one after another and calls the method for the kind
     * of each frame. The data of a verification type is the constant pool index for
     * <code>OBJECT</code>, the offset for <code>UNINIT</code> and 0 otherwise.
     */
    public static class Walker {
        byte[] info;
        int numOfEntries;

        /**
         * Makes a walker over the given attribute.
         */
        public Walker(StackMapTable smt) {
            this(smt.get());
        }

        /**
         * Makes a walker over the given attribute contents.
         */
        public Walker(byte[] data) {
            info = data;
            // The count is read once here, and parse starts right after it, at position 2.
            numOfEntries = ByteArray.readU16bit(data, 0);
        }

        /**
         * Returns the number of frames.
         */
        public final int size() {
            return numOfEntries;
        }

        /**
         * Visits every frame.
         */
        public void parse() throws BadBytecode {
            int n = numOfEntries;
            int pos = 2;
            // Frames vary in length, so each one must be decoded to find where the next one
            // starts; they cannot be skipped or read out of order.
            for (int i = 0; i < n; i++)
                pos = stackMapFrames(pos, i);
        }

        int stackMapFrames(int pos, int nth) throws BadBytecode {
            int type = info[pos] & 0xff;
            // Frame type ranges: 0-63 same_frame with the delta in the type, 64-127 one stack item
            // with delta type - 64, 128-246 reserved, 247 extended one-item frame, 248-250 chop,
            // 251 extended same_frame, 252-254 append, 255 full frame.
            if (type < 64) {
                sameFrame(pos, type);
                return pos + 1;
            }
            else if (type < 128)
                return sameLocals(pos, type);
            else if (type < 247)
                throw new BadBytecode("frame kind " + type + " is reserved");
            else if (type == 247)
                return sameLocals(pos, type);
            else if (type < 251) {
                int offset = ByteArray.readU16bit(info, pos + 1);
                // Types 248 to 250 chop 3 down to 1 locals; type 250 gives k = 1.
                chopFrame(pos, offset, 251 - type);
                return pos + 3;
            }
            else if (type == 251) {
                int offset = ByteArray.readU16bit(info, pos + 1);
                // same_frame_extended is reported through sameFrame with its u2 delta, so visitors
                // cannot tell it from the one-byte form.
                sameFrame(pos, offset);
                return pos + 3;
            }
            else if (type < 255)
                return appendFrame(pos, type);
            else
                return fullFrame(pos);
        }

        private int sameLocals(int pos, int type) throws BadBytecode {
            // Keeps the frame's start for the visitor before pos is moved past an extended delta.
            int top = pos;
            int offset;
            if (type < 128)
                offset = type - 64;
            else {
                offset = ByteArray.readU16bit(info, pos + 1);
                pos += 2;
            }

            // pos + 1 is the tag in both forms, since pos was moved by two for the extended one.
            // Lengths: the one-byte form with INTEGER takes 2 bytes and with OBJECT 4, and the
            // extended form with OBJECT takes 6.
            int tag = info[pos + 1] & 0xff;
            int data = 0;
            if (tag == OBJECT || tag == UNINIT) {
                data = ByteArray.readU16bit(info, pos + 2);
                pos += 2;
            }

            sameLocals(top, offset, tag, data);
            return pos + 2;
        }

        private int appendFrame(int pos, int type) throws BadBytecode {
            // Type 252 appends one local and 254 appends three.
            int k = type - 251;
            int offset = ByteArray.readU16bit(info, pos + 1);
            int[] tags = new int[k];
            int[] data = new int[k];
            int p = pos + 3;
            for (int i = 0; i < k; i++)
                p = verifyTypeInfo(p, tags, data, i);

            appendFrame(pos, offset, tags, data);
            return p;
        }

        private int fullFrame(int pos) throws BadBytecode {
            int offset = ByteArray.readU16bit(info, pos + 1);
            int numOfLocals = ByteArray.readU16bit(info, pos + 3);
            int[] localsTags = new int[numOfLocals];
            int[] localsData = new int[numOfLocals];
            // Skips the type byte, the u2 delta and the u2 local count.
            int p = pos + 5;
            for (int i = 0; i < numOfLocals; i++)
                p = verifyTypeInfo(p, localsTags, localsData, i);

            int numOfItems = ByteArray.readU16bit(info, p);
            int[] itemsTags = new int[numOfItems];
            int[] itemsData = new int[numOfItems];
            p += 2;
            for (int i = 0; i < numOfItems; i++)
                p = verifyTypeInfo(p, itemsTags, itemsData, i);

            fullFrame(pos, offset, localsTags, localsData, itemsTags, itemsData);
            return p;
        }

        private int verifyTypeInfo(int pos, int[] tags, int[] data, int i) {
            int tag = info[pos] & 0xff;
            tags[i] = tag;
            if (tag == OBJECT || tag == UNINIT) {
                data[i] = ByteArray.readU16bit(info, pos + 1);
                return pos + 3;
            }

            data[i] = 0;
            return pos + 1;
        }

        /**
         * Visits a <code>same_frame</code> or a <code>same_frame_extended</code>.
         *
         * @param pos           the index of the frame in the attribute.
         * @param offsetDelta   the offset delta of the frame.
         */
        public void sameFrame(int pos, int offsetDelta) throws BadBytecode {}

        /**
         * Visits a <code>same_locals_1_stack_item_frame</code> or its extended form.
         */
        public void sameLocals(int pos, int offsetDelta, int stackTag, int stackData)
            throws BadBytecode {}

        /**
         * Visits a <code>chop_frame</code> that removes <code>k</code> locals.
         */
        public void chopFrame(int pos, int offsetDelta, int k) throws BadBytecode {}

        /**
         * Visits an <code>append_frame</code>.
         */
        public void appendFrame(int pos, int offsetDelta, int[] tags, int[] data)
            throws BadBytecode {}

        /**
         * Visits a <code>full_frame</code>.
         */
        public void fullFrame(int pos, int offsetDelta, int[] localTags, int[] localData,
                              int[] stackTags, int[] stackData)
            throws BadBytecode {}
    }

    /**
     * Builds the contents of a stack map table, frame by frame. Each method picks the shortest
     * encoding for its kind of frame.
     */
    public static class Writer {
        ByteArrayOutputStream output;
        int numOfEntries;

        /**
         * Makes a writer; <code>size</code> is a guess of the length in bytes.
         */
        public Writer(int size) {
            output = new ByteArrayOutputStream(size);
            numOfEntries = 0;
            output.write(0);        // u2 number_of_entries, filled in by toByteArray
            output.write(0);
        }

        /**
         * Returns the contents written so far.
         */
        public byte[] toByteArray() {
            byte[] b = output.toByteArray();
            // The count is patched into the returned copy, so toByteArray may be called again
            // after more frames are written.
            ByteArray.write16bit(numOfEntries, b, 0);
            return b;
        }

        /**
         * Returns a <code>StackMapTable</code> holding the contents written so far.
         */
        public StackMapTable toStackMapTable(ConstPool cp) {
            return new StackMapTable(cp, toByteArray());
        }

        /**
         * Writes a frame with the same locals as the previous one and an empty stack.
         */
        public void sameFrame(int offsetDelta) {
            numOfEntries++;
            // Deltas up to 63 fit in the type byte itself; larger ones take type 251 plus a u2,
            // e.g. delta 70 is written as 251, 0, 70.
            if (offsetDelta < 64)
                output.write(offsetDelta);
            else {
                output.write(251);
                write16(offsetDelta);
            }
        }

        /**
         * Writes a frame with the same locals as the previous one and one stack item.
         */
        public void sameLocals(int offsetDelta, int tag, int data) {
            numOfEntries++;
            // The one-byte form uses types 64 to 127, so delta 63 becomes 127. Larger deltas use
            // 247 plus a u2.
            if (offsetDelta < 64)
                output.write(offsetDelta + 64);
            else {
                output.write(247);
                write16(offsetDelta);
            }

            writeTypeInfo(tag, data);
        }

        /**
         * Writes a frame that drops the last <code>k</code> (1 to 3) locals of the previous one
         * and has an empty stack.
         */
        public void chopFrame(int offsetDelta, int k) {
            numOfEntries++;
            // k must be 1 to 3, so k = 1 writes 250 and k = 3 writes 248. Any other value would
            // produce the type byte of a different frame kind.
            output.write(251 - k);
            write16(offsetDelta);
        }

        /**
         * Writes a frame that adds one to three locals to the previous one and has an empty
         * stack.
         */
        public void appendFrame(int offsetDelta, int[] tags, int[] data) {
            numOfEntries++;
            int k = tags.length;
            // tags.length must be 1 to 3 (types 252-254), and data needs at least as many entries.
            output.write(k + 251);
            write16(offsetDelta);
            for (int i = 0; i < k; i++)
                writeTypeInfo(tags[i], data[i]);
        }

        /**
         * Writes a frame that lists all locals and stack items.
         */
        public void fullFrame(int offsetDelta, int[] localTags, int[] localData,
                              int[] stackTags, int[] stackData) {
            numOfEntries++;
            // Always the long form, even for small deltas.
            output.write(255);
            write16(offsetDelta);
            int n = localTags.length;
            write16(n);
            for (int i = 0; i < n; i++)
                writeTypeInfo(localTags[i], localData[i]);

            n = stackTags.length;
            write16(n);
            for (int i = 0; i < n; i++)
                writeTypeInfo(stackTags[i], stackData[i]);
        }

        private void writeTypeInfo(int tag, int data) {
            output.write(tag);
            if (tag == OBJECT || tag == UNINIT)
                write16(data);
        }

        private void write16(int value) {
            output.write((value >>> 8) & 0xff);
            output.write(value & 0xff);
        }
    }

    /* Walks the frames and writes each one again, through hooks that may change it. */
    static class SimpleCopy extends Walker {
        final Writer writer;

        SimpleCopy(byte[] data) {
            super(data);
            // The copy is about as long as the input, so the input length serves as the initial
            // buffer size.
            writer = new Writer(data.length);
        }

        byte[] doit() throws BadBytecode {
            parse();
            return writer.toByteArray();
        }

        int copyData(int tag, int data) {
            return data;
        }

        /**
         * The data gets a fresh array, while the tags array is passed on unchanged.
         */
        int[] copyData(int[] tags, int[] data) {
            int[] newData = new int[data.length];
            for (int i = 0; i < data.length; i++)
                newData[i] = copyData(tags[i], data[i]);

            return newData;
        }

        @Override
        public void sameFrame(int pos, int offsetDelta) {
            writer.sameFrame(offsetDelta);
        }

        @Override
        public void sameLocals(int pos, int offsetDelta, int stackTag, int stackData) {
            writer.sameLocals(offsetDelta, stackTag, copyData(stackTag, stackData));
        }

        @Override
        public void chopFrame(int pos, int offsetDelta, int k) {
            writer.chopFrame(offsetDelta, k);
        }

        @Override
        public void appendFrame(int pos, int offsetDelta, int[] tags, int[] data) {
            writer.appendFrame(offsetDelta, tags, copyData(tags, data));
        }

        @Override
        public void fullFrame(int pos, int offsetDelta, int[] localTags, int[] localData,
                              int[] stackTags, int[] stackData) {
            writer.fullFrame(offsetDelta, localTags, copyData(localTags, localData),
                             stackTags, copyData(stackTags, stackData));
        }
    }

    /* Copies the table into another constant pool. */
    static class Copier extends SimpleCopy {
        private ConstPool srcPool, destPool;
        private Map<String,String> classnames;

        Copier(ConstPool src, byte[] data, ConstPool dest, Map<String,String> names) {
            super(data);
            srcPool = src;
            destPool = dest;
            classnames = names;
        }

        @Override
        int copyData(int tag, int data) {
            // UNINIT data is a code offset, not a pool index, so only OBJECT entries are copied
            // into destPool.
            if (tag == OBJECT)
                return srcPool.copy(data, destPool, classnames);
            else
                return data;
        }
    }

    /**
     * Moves the offsets after a gap of <code>gapLength</code> bytes was opened in the code at
     * <code>where</code>. A frame at <code>where</code> moves only when <code>exclusive</code>
     * is true; the offset of a <code>new</code> at or after <code>where</code> always moves.
     */
    void shiftPc(int where, int gapLength, boolean exclusive) {
        try {
            set(new Shifter(info, where, gapLength, exclusive).doit());
        }
        catch (BadBytecode e) {
            throw new RuntimeException("cannot move the frames: " + e.getMessage(), e);
        }
    }

    /**
     * Frame offsets in this table are deltas: a frame lies at the previous offset + delta + 1, and
     * the first one at its delta. Shifting must therefore rebuild every delta from absolute
     * positions, old and new.
     */
    static class Shifter extends SimpleCopy {
        private int where, gap, position, newPosition;
        private boolean exclusive;

        Shifter(byte[] data, int where, int gap, boolean exclusive) {
            super(data);
            this.where = where;
            this.gap = gap;
            this.exclusive = exclusive;
            // Starting at -1 makes the first frame's delta equal its absolute offset under the
            // same + 1 rule.
            this.position = -1;
            this.newPosition = -1;
        }

        /**
         * Must be called exactly once per frame, in order, since position and newPosition carry
         * over from frame to frame. Example: where 5, gap 4, not exclusive, deltas 3 and 4
         * (offsets 3 and 8). The first frame stays at 3; the second moves to 12 and its delta
         * becomes 12 - 3 - 1 = 8.
         */
        private int update(int offsetDelta) {
            position = position + offsetDelta + 1;
            int newPos = position;
            if (position > where || (exclusive && position == where))
                newPos += gap;

            int newDelta = newPos - newPosition - 1;
            newPosition = newPos;
            return newDelta;
        }

        @Override
        int copyData(int tag, int data) {
            // A new at where itself moves even when exclusive is false, whereas a frame at where
            // does not.
            if (tag == UNINIT && data >= where)
                return data + gap;
            else
                return data;
        }

        @Override
        public void sameFrame(int pos, int offsetDelta) {
            // A changed delta may need another encoding, e.g. 63 grows past the one-byte form.
            // Writer picks the encoding anew, so the output can be longer than the input.
            super.sameFrame(pos, update(offsetDelta));
        }

        @Override
        public void sameLocals(int pos, int offsetDelta, int stackTag, int stackData) {
            super.sameLocals(pos, update(offsetDelta), stackTag, stackData);
        }

        @Override
        public void chopFrame(int pos, int offsetDelta, int k) {
            super.chopFrame(pos, update(offsetDelta), k);
        }

        @Override
        public void appendFrame(int pos, int offsetDelta, int[] tags, int[] data) {
            super.appendFrame(pos, update(offsetDelta), tags, data);
        }

        @Override
        public void fullFrame(int pos, int offsetDelta, int[] localTags, int[] localData,
                              int[] stackTags, int[] stackData) {
            super.fullFrame(pos, update(offsetDelta), localTags, localData, stackTags, stackData);
        }
    }

    /**
     * Updates the table after the <code>new</code> instruction at <code>where</code> (and the
     * <code>dup</code> after it) was removed from the code: the operand stack of every frame
     * loses the items that the removed instruction made.
     */
    public void removeNew(int where) throws CannotCompileException {
        try {
            set(new NewRemover(info, where).doit());
        }
        catch (BadBytecode e) {
            throw new CannotCompileException("cannot update the frames: " + e.getMessage());
        }
    }

    /**
     * Only one-item and full frames can carry stack items, so only they change; append, chop and
     * same frames pass through as they are. Deltas are kept.
     */
    static class NewRemover extends SimpleCopy {
        private int where;

        NewRemover(byte[] data, int where) {
            super(data);
            this.where = where;
        }

        @Override
        public void sameLocals(int pos, int offsetDelta, int stackTag, int stackData) {
            // Dropping the only stack item leaves an empty stack, so the frame becomes a
            // same_frame with the same delta.
            if (stackTag == UNINIT && stackData == where)
                super.sameFrame(pos, offsetDelta);
            else
                super.sameLocals(pos, offsetDelta, stackTag, stackData);
        }

        @Override
        public void fullFrame(int pos, int offsetDelta, int[] localTags, int[] localData,
                              int[] stackTags, int[] stackData) {
            // Every matching item goes, not just the first, while locals holding the same type are
            // kept.
            int n = 0;
            for (int i = 0; i < stackTags.length; i++)
                if (!(stackTags[i] == UNINIT && stackData[i] == where))
                    n++;

            // Counted first so the arrays have the exact size, since fullFrame writes the array
            // length as the count.
            int[] tags = new int[n];
            int[] data = new int[n];
            int j = 0;
            for (int i = 0; i < stackTags.length; i++)
                if (!(stackTags[i] == UNINIT && stackData[i] == where)) {
                    tags[j] = stackTags[i];
                    data[j++] = stackData[i];
                }

            super.fullFrame(pos, offsetDelta, localTags, localData, tags, data);
        }
    }

    /**
     * Prints the frames of a stack map table, one line per frame with its bytecode offset.
     */
    public static class Printer extends Walker {
        private PrintWriter writer;
        private ConstPool cpool;
        private int offset;

        /**
         * Prints the frames of the given table.
         */
        public static void print(StackMapTable smt, PrintWriter writer) {
            try {
                new Printer(smt.get(), smt.getConstPool(), writer).parse();
            }
            catch (BadBytecode e) {
                // Frames before the bad one have already been printed, and the message ends the
                // output.
                writer.println(e.getMessage());
            }
        }

        Printer(byte[] data, ConstPool cp, PrintWriter pw) {
            super(data);
            writer = pw;
            cpool = cp;
            // Starting at -1 and adding delta + 1 gives absolute offsets, so deltas 3 then 4 print
            // @3 and @8.
            offset = -1;
        }

        @Override
        public void sameFrame(int pos, int offsetDelta) {
            offset += offsetDelta + 1;
            writer.println("@" + offset + " (+" + offsetDelta + ") same locals, no stack");
        }

        @Override
        public void sameLocals(int pos, int offsetDelta, int tag, int data) {
            offset += offsetDelta + 1;
            writer.println("@" + offset + " (+" + offsetDelta + ") same locals, one stack item:");
            printTypeInfo(tag, data);
        }

        @Override
        public void chopFrame(int pos, int offsetDelta, int k) {
            offset += offsetDelta + 1;
            writer.println("@" + offset + " (+" + offsetDelta + ") " + k + " locals fewer");
        }

        @Override
        public void appendFrame(int pos, int offsetDelta, int[] tags, int[] data) {
            offset += offsetDelta + 1;
            writer.println("@" + offset + " (+" + offsetDelta + ") locals added, no stack:");
            for (int i = 0; i < tags.length; i++)
                printTypeInfo(tags[i], data[i]);
        }

        @Override
        public void fullFrame(int pos, int offsetDelta, int[] localTags, int[] localData,
                              int[] stackTags, int[] stackData) {
            offset += offsetDelta + 1;
            writer.println("@" + offset + " (+" + offsetDelta + ") every local and stack item");
            writer.println("  locals:");
            for (int i = 0; i < localTags.length; i++)
                printTypeInfo(localTags[i], localData[i]);

            writer.println("  stack:");
            for (int i = 0; i < stackTags.length; i++)
                printTypeInfo(stackTags[i], stackData[i]);
        }

        private void printTypeInfo(int tag, int data) {
            writer.println("    " + typeString(cpool, tag, data));
        }
    }

    /* A verification type as text, e.g. "object java.lang.String" or "uninitialized 12". */
    static String typeString(ConstPool cp, int tag, int data) {
        // OBJECT data is shown through the class entry in cp, so cp must be the pool the table
        // refers to.
        if (tag == OBJECT)
            return "object " + cp.getClassInfo(data);
        else if (tag == UNINIT)
            return "uninitialized " + data;
        else
            return typeName(tag);
    }
}
