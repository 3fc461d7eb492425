package javassist.bytecode.annotation;

import java.io.IOException;
import java.io.OutputStream;

import javassist.bytecode.ByteArray;
import javassist.bytecode.ConstPool;

/**
 * Writes the bodies of annotation attributes
 * (<code>RuntimeVisibleAnnotations</code>,
 * <code>RuntimeInvisibleAnnotations</code>, the parameter annotation
 * attributes and <code>AnnotationDefault</code>) to an output stream.
 * Constant pool entries the values need are added to the given pool.
 *
 * <p>The calls follow the byte layout of the attribute. A body with one
 * annotation <code>@Range(min = 1)</code> takes:
 *
 * <pre>
 * w.numAnnotations(1);
 * w.annotation("Lpkg/Range;", 1);
 * w.memberValuePair("min");
 * w.constValueIndex(1);
 * w.close();
 * </pre>
 *
 * @see javassist.bytecode.AnnotationsAttribute
 * @see javassist.bytecode.ParameterAnnotationsAttribute
 */
public class AnnotationsWriter {
    /** The stream that the attribute bytes are written to. */
    protected OutputStream output;
    /**
     * Every entry the String and primitive overloads add goes into this pool, and the indexes
     * written refer to it.
     */
    private ConstPool pool;

    /**
     * Constructs a writer.
     *
     * @param os        the output stream.
     * @param cp        the constant pool the written indexes refer to.
     */
    public AnnotationsWriter(OutputStream os, ConstPool cp) {
        output = os;
        pool = cp;
    }

    /**
     * Closes the output stream.
     */
    public void close() throws IOException {
        output.close();
    }

    /**
     * Writes <code>num_parameters</code> (a <code>u1</code>) of a parameter
     * annotations attribute.
     *
     * @param num       the number of parameters.
     */
    public void numParameters(int num) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so num must lie in 0 to 255; 256 would be
        // written as 0.
        output.write(num);
    }

    /**
     * Writes <code>num_annotations</code> (a <code>u2</code>).
     *
     * @param num       the number of annotations that follow.
     */
    public void numAnnotations(int num) throws IOException {
        write16bit(num);
    }

    /**
     * Writes the header of an <code>annotation</code> structure.
     * The member value pairs must follow.
     *
     * @param type      the type descriptor, such as <code>"Ljava/lang/Deprecated;"</code>.
     * @param numMemberValuePairs   the number of member value pairs.
     */
    public void annotation(String type, int numMemberValuePairs) throws IOException {
        // The descriptor is added as a CONSTANT_Utf8 entry, and only its index is written.
        annotation(pool.addUtf8Info(type), numMemberValuePairs);
    }

    /**
     * Writes the header of an <code>annotation</code> structure.
     *
     * @param typeIndex the index of the <code>CONSTANT_Utf8</code> entry
     *                  holding the type descriptor.
     * @param numMemberValuePairs   the number of member value pairs.
     */
    public void annotation(int typeIndex, int numMemberValuePairs) throws IOException {
        write16bit(typeIndex);
        write16bit(numMemberValuePairs);
    }

    /**
     * Writes the name of a member value pair. The value must follow.
     *
     * @param memberNameIndex   the index of the <code>CONSTANT_Utf8</code>
     *                          entry holding the name.
     */
    public void memberValuePair(int memberNameIndex) throws IOException {
        write16bit(memberNameIndex);
    }

    /**
     * Writes a <code>boolean</code> value.
     */
    public void constValueIndex(boolean value) throws IOException {
        // There is no boolean constant kind: true and false are stored as CONSTANT_Integer 1 and
        // 0, and only the 'Z' tag tells them apart from an int.
        constValueIndex('Z', pool.addIntegerInfo(value ? 1 : 0));
    }

    /**
     * Writes a <code>byte</code> value.
     */
    public void constValueIndex(byte value) throws IOException {
        // byte, char and short values also use CONSTANT_Integer entries, and the tag records the
        // narrower type. For example, 'A' is stored as 65 under tag 'C'.
        constValueIndex('B', pool.addIntegerInfo(value));
    }

    /**
     * Writes a <code>char</code> value.
     */
    public void constValueIndex(char value) throws IOException {
        constValueIndex('C', pool.addIntegerInfo(value));
    }

    /**
     * Writes a <code>short</code> value.
     */
    public void constValueIndex(short value) throws IOException {
        constValueIndex('S', pool.addIntegerInfo(value));
    }

    /**
     * Writes an <code>int</code> value.
     */
    public void constValueIndex(int value) throws IOException {
        constValueIndex('I', pool.addIntegerInfo(value));
    }

    /**
     * Writes a <code>long</code> value.
     */
    public void constValueIndex(long value) throws IOException {
        constValueIndex('J', pool.addLongInfo(value));
    }

    /**
     * Writes a <code>float</code> value.
     */
    public void constValueIndex(float value) throws IOException {
        constValueIndex('F', pool.addFloatInfo(value));
    }

    /**
     * Writes a <code>double</code> value.
     */
    public void constValueIndex(double value) throws IOException {
        constValueIndex('D', pool.addDoubleInfo(value));
    }

    /**
     * Writes a <code>String</code> value.
     */
    public void constValueIndex(String value) throws IOException {
        // Strings use a CONSTANT_Utf8 entry under tag 's', not a CONSTANT_String entry.
        constValueIndex('s', pool.addUtf8Info(value));
    }

    /**
     * Writes a constant value of any kind.
     *
     * @param tag       the tag character: B, C, D, F, I, J, S, Z or s.
     * @param index     the index of the constant pool entry holding the value.
     */
    public void constValueIndex(int tag, int index) throws IOException {
        // One byte of tag and two of index, so each constant takes three bytes.
        output.write(tag);
        write16bit(index);
    }

    /**
     * Writes an enum constant.
     *
     * @param typeName  the descriptor of the enum type, such as <code>"Lsample/Color;"</code>.
     * @param constName the name of the constant.
     */
    public void enumConstValue(String typeName, String constName) throws IOException {
        // Both names become CONSTANT_Utf8 entries. The output is 'e' followed by the two indexes,
        // five bytes in all.
        enumConstValue(pool.addUtf8Info(typeName), pool.addUtf8Info(constName));
    }

    /**
     * Writes an enum constant.
     *
     * @param typeNameIndex     the index of the type descriptor.
     * @param constNameIndex    the index of the constant name.
     */
    public void enumConstValue(int typeNameIndex, int constNameIndex) throws IOException {
        output.write('e');
        write16bit(typeNameIndex);
        write16bit(constNameIndex);
    }

    /**
     * Writes a class value.
     *
     * @param name      the return descriptor of the class, such as
     *                  <code>"Ljava/lang/String;"</code> or <code>"V"</code>.
     */
    public void classInfoIndex(String name) throws IOException {
        // The class is recorded by its descriptor in a CONSTANT_Utf8 entry, not a CONSTANT_Class
        // entry, so a return descriptor such as "V" can be written.
        classInfoIndex(pool.addUtf8Info(name));
    }

    /**
     * Writes a class value.
     *
     * @param index     the index of the <code>CONSTANT_Utf8</code> entry
     *                  holding the descriptor.
     */
    public void classInfoIndex(int index) throws IOException {
        output.write('c');
        write16bit(index);
    }

    /**
     * Writes the tag of a nested annotation. Its <code>annotation</code>
     * structure must follow.
     */
    public void annotationValue() throws IOException {
        output.write('@');
    }

    /**
     * Writes the header of an array value. The elements must follow.
     *
     * @param num       the number of elements.
     */
    public void arrayValue(int num) throws IOException {
        // Only the count is written here. Exactly num values must follow, each writing its own tag
        // and body.
        output.write('[');
        write16bit(num);
    }

    /**
     * Writes a big-endian <code>u2</code>.
     */
    protected void write16bit(int value) throws IOException {
        // For example, 300 is written as the bytes 0x01 0x2C.
        byte[] buf = new byte[2];
        ByteArray.write16bit(value, buf, 0);
        output.write(buf);
    }
}
