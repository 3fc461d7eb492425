package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

/**
 * Annotation member value of <code>float</code> type ('F'). The value lives
 * in the constant pool; this object holds only its index.
 */
public class FloatMemberValue extends MemberValue {
    /**
     * This is the index of a CONSTANT_Float entry in cp. The value is read from the pool on each
     * access, not cached.
     */
    int valueIndex;

    /**
     * Makes a <code>float</code> value that refers to an existing constant pool entry.
     *
     * @param index     the index of the constant pool entry holding the value.
     * @param cp        the constant pool.
     */
    public FloatMemberValue(int index, ConstPool cp) {
        super('F', cp);
        // The entry is not checked here; getValue reads it as a CONSTANT_Float.
        this.valueIndex = index;
    }

    /**
     * Makes a <code>float</code> value set to 0; the 0 is put in the constant pool.
     *
     * @param cp        the constant pool, to which the value is added.
     */
    public FloatMemberValue(ConstPool cp) {
        super('F', cp);
        setValue(0.0F);
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
        return Float.valueOf(getValue());
    }

    @Override
    Class<?> getType(ClassLoader cl) {
        return float.class;
    }

    /**
     * Returns the value.
     */
    public float getValue() {
        return cp.getFloatInfo(valueIndex);
    }

    /**
     * Sets the value, adding it to the constant pool.
     */
    public void setValue(float newValue) {
        // valueIndex moves to the entry that addFloatInfo returns; no entry is removed from the
        // pool.
        valueIndex = cp.addFloatInfo(newValue);
    }

    /**
     * Returns the value as text, written as a Java literal.
     */
    @Override
    public String toString() {
        // The suffix marks a float literal, so 1.5 prints as "1.5f".
        return getValue() + "f";
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Passing the float, not valueIndex, selects the 'F' overload and adds the value to the
        // writer's pool, which need not be cp.
        writer.constValueIndex(getValue());
    }

    /**
     * Accepts a visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitFloatMemberValue(this);
    }
}
