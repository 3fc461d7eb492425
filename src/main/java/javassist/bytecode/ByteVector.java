/*
 * A growable byte array that bytecode is appended to and patched in place. Each add method first
 * calls addGap to raise size and, if needed, the capacity, then fills the newly reserved tail
 * slots counted back from size. The field size is the logical length and buffer.length is the
 * capacity. read, write and copy all respect size rather than capacity, so slots past size are
 * never exposed.
 */
package javassist.bytecode;

class ByteVector implements Cloneable {
    /* A growable buffer storing the bytes of a bytecode stream.
     */
    private byte[] buffer;
    /**
     * Number of bytes in use. Valid offsets are 0 to size-1, and buffer.length is at least size.
     */
    private int size;

    public ByteVector() {
        buffer = new byte[INITIAL_CAPACITY];
        size = INITIAL_SIZE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ByteVector bv = (ByteVector)super.clone();
        // The array is cloned as well, so writes to the copy do not show through in the original.
        bv.buffer = buffer.clone();
        return bv;
    }

    public final int getSize() {
        return size;
    }

    public final byte[] copy() {
        byte[] b = new byte[size];
        // The result is trimmed to size, so spare capacity is not included.
        System.arraycopy(buffer, COPY_SRC_POS, b, COPY_DEST_POS, size);
        return b;
    }

    public int read(int offset) {
        if (offset < 0 || size <= offset)
            throw new ArrayIndexOutOfBoundsException(offset);

        // The stored byte is sign-extended, so a byte written as 0xFF reads back as -1, not 255.
        return buffer[offset];
    }

    public void write(int offset, int value) {
        if (offset < 0 || size <= offset)
            throw new ArrayIndexOutOfBoundsException(offset);

        // Only the low 8 bits are kept, so writing 0x1A2 stores 0xA2.
        buffer[offset] = (byte)value;
    }

    public void add(int code) {
        addGap(CODE_SIZE);
        // addGap has already grown size by one, so the new byte goes in the last slot.
        buffer[size - CODE_OFFSET] = (byte)code;
    }

    public void add(int b1, int b2) {
        addGap(PAIR_SIZE);
        // After the gap, b1 lands at size-2 and b2 at size-1, which keeps the argument order in
        // the stream.
        buffer[size - PAIR_FIRST_OFFSET] = (byte)b1;
        buffer[size - PAIR_SECOND_OFFSET] = (byte)b2;
    }

    public void add(int b1, int b2, int b3, int b4) {
        addGap(QUAD_SIZE);
        buffer[size - QUAD_FIRST_OFFSET] = (byte)b1;
        buffer[size - QUAD_SECOND_OFFSET] = (byte)b2;
        buffer[size - QUAD_THIRD_OFFSET] = (byte)b3;
        buffer[size - QUAD_FOURTH_OFFSET] = (byte)b4;
    }

    public void addGap(int length) {
        if (size + length > buffer.length) {
            // double the capacity, or grow just enough when doubling does not suffice
            int newSize = size << GROWTH_SHIFT;
            if (newSize < size + length)
                newSize = size + length;

            byte[] newBuf = new byte[newSize];
            System.arraycopy(buffer, GROW_SRC_POS, newBuf, GROW_DEST_POS, size);
            buffer = newBuf;
        }
        size += length;
    }

    private static int INITIAL_CAPACITY = 64;
    private static int INITIAL_SIZE = 0;
    private static int COPY_SRC_POS = 0;
    private static int COPY_DEST_POS = 0;
    private static int CODE_SIZE = 1;
    private static int CODE_OFFSET = 1;
    private static int PAIR_SIZE = 2;
    private static int PAIR_FIRST_OFFSET = 2;
    private static int PAIR_SECOND_OFFSET = 1;
    private static int QUAD_SIZE = 4;
    private static int QUAD_FIRST_OFFSET = 4;
    private static int QUAD_SECOND_OFFSET = 3;
    private static int QUAD_THIRD_OFFSET = 2;
    private static int QUAD_FOURTH_OFFSET = 1;
    private static int GROWTH_SHIFT = 1;
    private static int GROW_SRC_POS = 0;
    private static int GROW_DEST_POS = 0;
}
