package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

/**
 * Annotation member value of <code>double</code> type ('D'). The value lives
 * in the constant pool; this object holds only its index.
 */
public class DoubleMemberValue extends MemberValue {
    /**
     * This is the index of a CONSTANT_Double entry in cp. The value is read from the pool on each
     * access, not cached.
     */
    int valueIndex;

    /**
     * Makes a <code>double</code> value that refers to an existing constant pool entry.
     *
     * @param index     the index of the constant pool entry holding the value.
     * @param cp        the constant pool.
     */
    public DoubleMemberValue(int index, ConstPool cp) {
        super('D', cp);
        // The entry is not checked here; getValue reads it as a CONSTANT_Double.
        this.valueIndex = index;
    }

    /**
     * Makes a <code>double</code> value set to 0; the 0 is put in the constant pool.
     *
     * @param cp        the constant pool, to which the value is added.
     */
    public DoubleMemberValue(ConstPool cp) {
        super('D', cp);
        setValue(0.0);
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m) {
        return Double.valueOf(getValue());
    }

    @Override
    Class<?> getType(ClassLoader cl) {
        return double.class;
    }

    /**
     * Returns the value.
     */
    public double getValue() {
        return cp.getDoubleInfo(valueIndex);
    }

    /**
     * Sets the value, adding it to the constant pool.
     */
    public void setValue(double newValue) {
        // valueIndex moves to the entry that addDoubleInfo returns; no entry is removed from the
        // pool.
        valueIndex = cp.addDoubleInfo(newValue);
    }

    /**
     * Returns the value as text, written as a Java literal.
     */
    @Override
    public String toString() {
        // For example, the default value prints as "0.0".
        return Double.toString(getValue());
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Passing the double, not valueIndex, selects the 'D' overload and adds the value to the
        // writer's pool, which need not be cp.
        writer.constValueIndex(getValue());
    }

    /**
     * Accepts a visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitDoubleMemberValue(this);
    }
}
