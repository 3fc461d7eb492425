package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

/**
 * Annotation member value holding a nested annotation ('@').
 */
public class AnnotationMemberValue extends MemberValue {
    Annotation value;

    /**
     * Constructs a value holding the given annotation.
     *
     * @param a     the nested annotation, built on the same constant pool.
     * @param cp    the constant pool.
     */
    public AnnotationMemberValue(Annotation a, ConstPool cp) {
        // '@' is the element_value tag of a nested annotation; write emits the same tag first.
        super('@', cp);
        value = a;
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m)
        throws ClassNotFoundException
    {
        // The type is loaded through getType first, so a null nested annotation fails with
        // ClassNotFoundException before any proxy is made.
        return AnnotationImpl.make(cl, getType(cl), cp, value);
    }

    @Override
    Class<?> getType(ClassLoader cl) throws ClassNotFoundException {
        // A null annotation has no type name to load, so it is reported as a missing class.
        if (value == null)
            throw new ClassNotFoundException("the nested annotation has no type");

        return loadClass(cl, value.getTypeName());
    }

    /**
     * Returns the nested annotation.
     */
    public Annotation getValue() {
        return value;
    }

    /**
     * Returns the nested annotation as text.
     */
    @Override
    public String toString() {
        return value.toString();
    }

    /**
     * Writes the value.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // The tag must come before the annotation structure that value.write supplies.
        writer.annotationValue();
        value.write(writer);
    }

    /**
     * Accepts a visitor.
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        visitor.visitAnnotationMemberValue(this);
    }
}
