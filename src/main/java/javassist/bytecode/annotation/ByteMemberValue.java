package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

/**
 * Annotation member value of <code>byte</code> type ('B'). The value lives
 * in the constant pool; this object holds only its index.
 */
public class ByteMemberValue extends MemberValue {
    /**
     * This is the index of a CONSTANT_Integer entry in cp. The byte is read from the pool on each
     * access, not cached.
     */
    int valueIndex;

    /**
     * Makes a <code>byte</code> value that refers to an existing constant pool entry.
     *
     * @param index     the index of the constant pool entry holding the value.
     * @param cp        the constant pool.
     */
    public ByteMemberValue(int index, ConstPool cp) {
        super('B', cp);
        // The entry is not checked here; getValue reads it as a CONSTANT_Integer.
        this.valueIndex = index;
    }

    /**
     * Makes a <code>byte</code> value set to 0; the 0 is put in the constant pool.
     *
     * @param cp        the constant pool, to which the value is added.
     */
    public ByteMemberValue(ConstPool cp) {
        super('B', cp);
        setValue((byte) 0);
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
        return Byte.valueOf(getValue());
    }

    @Override
    Class<?> getType(ClassLoader cl) {
        return byte.class;
    }

    /**
     * Returns the value.
     */
    public byte getValue() {
        // The stored int is narrowed, so an entry holding 200 reads back as -56.
        return (byte) cp.getIntegerInfo(valueIndex);
    }

    /**
     * Sets the value, adding it to the constant pool.
     */
    public void setValue(byte newValue) {
        // valueIndex moves to the entry that addIntegerInfo returns; no entry is removed from the
        // pool.
        valueIndex = cp.addIntegerInfo(newValue);
    }

    /**
     * Returns the value as text, written as a Java literal.
     */
    @Override
    public String toString() {
        return Byte.toString(getValue());
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Passing the byte, not valueIndex, selects the 'B' overload and adds the value to the
        // writer's pool, which need not be cp.
        writer.constValueIndex(getValue());
    }

    /**
     * Accepts a visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitByteMemberValue(this);
    }
}
