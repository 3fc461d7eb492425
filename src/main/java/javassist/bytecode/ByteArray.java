package javassist.bytecode;

/**
 * Static helpers that read and write big-endian integers inside a byte array.
 */
public class ByteArray {
    /**
     * Returns the two bytes at <code>index</code> as an unsigned value.
     */
    public static int readU16bit(byte[] code, int index) {
        return ((code[index] & 0xff) << 8) | (code[index + 1] & 0xff);
    }

    /**
     * Returns the two bytes at <code>index</code> as a sign-extended value.
     */
    public static int readS16bit(byte[] code, int index) {
        // The high byte is not masked, so its sign carries: bytes 0xFF 0xFE read as -2, where
        // readU16bit gives 65534.
        return (code[index] << 8) | (code[index + 1] & 0xff);
    }

    /**
     * Stores the low two bytes of <code>value</code> at <code>index</code>.
     */
    public static void write16bit(int value, byte[] code, int index) {
        // Only the low 16 bits are kept: 0x12345 is stored as the bytes 0x23 0x45.
        code[index] = (byte)(value >>> 8);
        code[index + 1] = (byte)value;
    }

    /**
     * Returns the four bytes at <code>index</code> as an int.
     */
    public static int read32bit(byte[] code, int index) {
        // The first byte needs no mask, because its sign bits are shifted out past bit 31.
        return (code[index] << 24) | ((code[index + 1] & 0xff) << 16)
               | ((code[index + 2] & 0xff) << 8) | (code[index + 3] & 0xff);
    }

    /**
     * Stores the four bytes of <code>value</code> at <code>index</code>.
     */
    public static void write32bit(int value, byte[] code, int index) {
        code[index] = (byte)(value >>> 24);
        code[index + 1] = (byte)(value >>> 16);
        code[index + 2] = (byte)(value >>> 8);
        code[index + 3] = (byte)value;
    }
}
