package javassist.bytecode.annotation;

/**
 * Visitor of the member values of an annotation, one method per kind.
 *
 * @see MemberValue#accept(MemberValueVisitor)
 */
public interface MemberValueVisitor {
    /** Visits a nested annotation. */
    void visitAnnotationMemberValue(AnnotationMemberValue node);

    /** Visits an array. */
    void visitArrayMemberValue(ArrayMemberValue node);

    /** Visits a <code>boolean</code>. */
    void visitBooleanMemberValue(BooleanMemberValue node);

    /** Visits a <code>byte</code>. */
    void visitByteMemberValue(ByteMemberValue node);

    /** Visits a <code>char</code>. */
    void visitCharMemberValue(CharMemberValue node);

    /** Visits a <code>double</code>. */
    void visitDoubleMemberValue(DoubleMemberValue node);

    /** Visits an enum constant. */
    void visitEnumMemberValue(EnumMemberValue node);

    /** Visits a <code>float</code>. */
    void visitFloatMemberValue(FloatMemberValue node);

    /** Visits an <code>int</code>. */
    void visitIntegerMemberValue(IntegerMemberValue node);

    /** Visits a <code>long</code>. */
    void visitLongMemberValue(LongMemberValue node);

    /** Visits a <code>short</code>. */
    void visitShortMemberValue(ShortMemberValue node);

    /** Visits a <code>String</code>. */
    void visitStringMemberValue(StringMemberValue node);

    /** Visits a class. */
    void visitClassMemberValue(ClassMemberValue node);
}
