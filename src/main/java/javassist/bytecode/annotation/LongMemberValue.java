package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

/**
 * Annotation member value of <code>long</code> type ('J'). The value lives
 * in the constant pool; this object holds only its index.
 */
public class LongMemberValue extends MemberValue {
    /**
     * This is the index of a CONSTANT_Long entry in cp. The value is read from the pool on each
     * access, not cached.
     */
    int valueIndex;

    /**
     * Makes a <code>long</code> value that refers to an existing constant pool entry.
     *
     * @param index     the index of the constant pool entry holding the value.
     * @param cp        the constant pool.
     */
    public LongMemberValue(int index, ConstPool cp) {
        super('J', cp);
        // The entry is not checked here; getValue reads it as a CONSTANT_Long.
        this.valueIndex = index;
    }

    /**
     * Makes a <code>long</code> value set to 0; the 0 is put in the constant pool.
     *
     * @param cp        the constant pool, to which the value is added.
     */
    public LongMemberValue(ConstPool cp) {
        super('J', cp);
        setValue(0L);
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
        return Long.valueOf(getValue());
    }

    @Override
    Class<?> getType(ClassLoader cl) {
        return long.class;
    }

    /**
     * Returns the value.
     */
    public long getValue() {
        return cp.getLongInfo(valueIndex);
    }

    /**
     * Sets the value, adding it to the constant pool.
     */
    public void setValue(long newValue) {
        // valueIndex moves to the entry that addLongInfo returns; no entry is removed from the
        // pool.
        valueIndex = cp.addLongInfo(newValue);
    }

    /**
     * Returns the value as text, written as a Java literal.
     */
    @Override
    public String toString() {
        // The suffix marks a long literal, so 3 prints as "3L".
        return getValue() + "L";
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Passing the long, not valueIndex, selects the 'J' overload and adds the value to the
        // writer's pool, which need not be cp.
        writer.constValueIndex(getValue());
    }

    /**
     * Accepts a visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitLongMemberValue(this);
    }
}
