package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

/**
 * Annotation member value of <code>short</code> type ('S'). The value lives
 * in the constant pool; this object holds only its index.
 */
public class ShortMemberValue extends MemberValue {
    /**
     * This is the index of a CONSTANT_Integer entry in cp. The short is read from the pool on each
     * access, not cached.
     */
    int valueIndex;

    /**
     * Makes a <code>short</code> value that refers to an existing constant pool entry.
     *
     * @param index     the index of the constant pool entry holding the value.
     * @param cp        the constant pool.
     */
    public ShortMemberValue(int index, ConstPool cp) {
        super('S', cp);
        // The entry is not checked here; getValue reads it as a CONSTANT_Integer.
        this.valueIndex = index;
    }

    /**
     * Makes a <code>short</code> value set to 0; the 0 is put in the constant pool.
     *
     * @param cp        the constant pool, to which the value is added.
     */
    public ShortMemberValue(ConstPool cp) {
        super('S', cp);
        setValue((short) 0);
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
        return Short.valueOf(getValue());
    }

    @Override
    Class<?> getType(ClassLoader cl) {
        return short.class;
    }

    /**
     * Returns the value.
     */
    public short getValue() {
        // The stored int is narrowed, so an entry holding 40000 reads back as -25536.
        return (short) cp.getIntegerInfo(valueIndex);
    }

    /**
     * Sets the value, adding it to the constant pool.
     */
    public void setValue(short newValue) {
        // valueIndex moves to the entry that addIntegerInfo returns; no entry is removed from the
        // pool.
        valueIndex = cp.addIntegerInfo(newValue);
    }

    /**
     * Returns the value as text, written as a Java literal.
     */
    @Override
    public String toString() {
        return Short.toString(getValue());
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Passing the short, not valueIndex, selects the 'S' overload and adds the value to the
        // writer's pool, which need not be cp.
        writer.constValueIndex(getValue());
    }

    /**
     * Accepts a visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitShortMemberValue(this);
    }
}
