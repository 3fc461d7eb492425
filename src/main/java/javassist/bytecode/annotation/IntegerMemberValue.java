package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

/**
 * Annotation member value of <code>int</code> type ('I'). The value lives
 * in the constant pool; this object holds only its index.
 */
public class IntegerMemberValue extends MemberValue {
    /**
     * This is the index of a CONSTANT_Integer entry in cp. The value is read from the pool on each
     * access, not cached.
     */
    int valueIndex;

    /**
     * Makes an <code>int</code> value that refers to an existing constant pool entry.
     *
     * @param index     the index of the constant pool entry holding the value.
     * @param cp        the constant pool.
     */
    public IntegerMemberValue(int index, ConstPool cp) {
        super('I', cp);
        // The entry is not checked here; getValue reads it as a CONSTANT_Integer.
        this.valueIndex = index;
    }

    /**
     * Makes an <code>int</code> value set to 0; the 0 is put in the constant pool.
     *
     * @param cp        the constant pool, to which the value is added.
     */
    public IntegerMemberValue(ConstPool cp) {
        super('I', cp);
        setValue(0);
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
        // The value is boxed because the reflective annotation proxy returns objects.
        return Integer.valueOf(getValue());
    }

    @Override
    Class<?> getType(ClassLoader cl) {
        return int.class;
    }

    /**
     * Returns the value.
     */
    public int getValue() {
        return cp.getIntegerInfo(valueIndex);
    }

    /**
     * Sets the value, adding it to the constant pool.
     */
    public void setValue(int newValue) {
        // valueIndex moves to the entry that addIntegerInfo returns; no entry is removed from the
        // pool.
        valueIndex = cp.addIntegerInfo(newValue);
    }

    /**
     * Returns the value as text, written as a Java literal.
     */
    @Override
    public String toString() {
        return Integer.toString(getValue());
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Passing the int, not valueIndex, selects the 'I' overload and adds the value to the
        // writer's pool, which need not be cp.
        writer.constValueIndex(getValue());
    }

    /**
     * Accepts a visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitIntegerMemberValue(this);
    }
}
