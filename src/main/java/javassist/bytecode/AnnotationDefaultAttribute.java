package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import javassist.bytecode.annotation.AnnotationsWriter;
import javassist.bytecode.annotation.MemberValue;

/**
 * <code>AnnotationDefault_attribute</code>: the default value of an
 * element of an annotation type. It is an attribute of the method that
 * declares the element, and its body is one <code>element_value</code>.
 *
 * @see AnnotationsAttribute
 * @see javassist.bytecode.annotation.MemberValue
 */
public class AnnotationDefaultAttribute extends AttributeInfo {
    /**
     * The name of the <code>AnnotationDefault</code> attribute.
     */
    public static final String tag = "AnnotationDefault";

    /**
     * Makes the attribute from its body.
     *
     * @param cp            the constant pool the body refers to.
     * @param info          the attribute body, the six header bytes
     *                      (name index and length) left out.
     */
    public AnnotationDefaultAttribute(ConstPool cp, byte[] info) {
        super(cp, tag, info);
    }

    /**
     * Reads the attribute body from a class file.
     */
    AnnotationDefaultAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    /**
     * Copies this attribute into <code>newCp</code>, renaming the classes
     * that <code>classnames</code> maps (old name to new name; may be null).
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
        // The body is a single element_value, so the walk starts with memberValue at position 0
        // rather than with an annotation count.
        AnnotationsAttribute.Copier copier
            = new AnnotationsAttribute.Copier(info, constPool, newCp, classnames);
        try {
            copier.memberValue(0);
            // close flushes the writer, so the bytes are taken only after it.
            return new AnnotationDefaultAttribute(newCp, copier.close());
        } catch (Exception e) {
            // Checked failures from the walk become RuntimeException, so the method keeps the
            // signature of AttributeInfo.copy.
            throw new RuntimeException(e);
        }
    }

    @Override
    void renameClass(Map<String, String> classnames) {
        // The Renamer changes info in place. It adds the new names to this attribute's constant
        // pool.
        AnnotationsAttribute.Renamer renamer
            = new AnnotationsAttribute.Renamer(info, getConstPool(), classnames);
        try {
            renamer.memberValue(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the body and returns the default value.
     */
    public MemberValue getDefaultValue() {
        try {
            // The body is parsed on every call. Changing the returned value has no effect until it
            // is passed to setDefaultValue.
            return new AnnotationsAttribute.Parser(info, constPool).parseMemberValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the default value. The value must be built on the
     * constant pool of this attribute.
     *
     * @param value     the new default value.
     */
    public void setDefaultValue(MemberValue value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AnnotationsWriter writer = new AnnotationsWriter(output, constPool);
        try {
            // The value is written with indexes into this attribute's pool. A value built on
            // another pool would point at the wrong entries.
            value.write(writer);
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        set(output.toByteArray());
    }

    /**
     * Returns the default value as text.
     */
    @Override
    public String toString() {
        // Parses the body each time, so a malformed body throws a RuntimeException here.
        return getDefaultValue().toString();
    }
}
