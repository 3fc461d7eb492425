package javassist;


import javassist.bytecode.AccessFlag;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.FieldInfo;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;

/**
 * A field of a class.
 *
 * @see CtClass#getDeclaredFields()
 * @see CtClass#addField(CtField, CtField.Initializer)
 */
public class CtField extends CtMember {
    /** The field_info structure of this field. */
    protected FieldInfo fieldInfo;

    /**
     * Makes a field of the given type for the class <code>declaring</code>. Add it with
     * {@link CtClass#addField(CtField)}.
     *
     * @param type          the type.
     * @param name          the name.
     * @param declaring     the class that the field is going to be added to.
     */
    public CtField(CtClass type, String name, CtClass declaring)
            throws CannotCompileException {
        // The type becomes a descriptor first, so int gives "I" and String gives
        // "Ljava/lang/String;".
        this(Descriptor.of(type), name, declaring);
    }

    private CtField(String typeDesc, String name, CtClass clazz)
            throws CannotCompileException {
        super(clazz);
        ClassFile cf = clazz.getClassFile2();
        // A class without a class file has no constant pool to hold the name and descriptor, so
        // this fails here with the class name.
        if (cf == null)
            throw new CannotCompileException("no class file to add the field to: "
                                             + clazz.getName());

        fieldInfo = new FieldInfo(cf.getConstPool(), name, typeDesc);
    }

    /**
     * Makes a view over a field_info of the given class.
     */
    CtField(FieldInfo fi, CtClass clazz) {
        super(clazz);
        fieldInfo = fi;
    }

    /**
     * Returns the field_info structure, for reading only.
     */
    public FieldInfo getFieldInfo2() {
        return fieldInfo;
    }

    /**
     * Returns the name.
     */
    @Override
    public String getName() {
        return fieldInfo.getName();
    }

    /**
     * Returns the modifiers (see {@link Modifier}).
     */
    @Override
    public int getModifiers() {
        return AccessFlag.toModifier(fieldInfo.getAccessFlags());
    }

    /**
     * Sets the modifiers (see {@link Modifier}).
     */
    public void setModifiers(int mod) {
        declaringClass.checkModify();
        // Modifier bits are converted to access flags before they are stored; getModifiers
        // converts them back.
        fieldInfo.setAccessFlags(AccessFlag.of(mod));
    }

    /**
     * Returns the type.
     */
    public CtClass getType() throws NotFoundException {
        return Descriptor.toCtClass(fieldInfo.getDescriptor(), declaringClass.getClassPool());
    }

    /**
     * Returns the type descriptor, such as <code>"I"</code>.
     */
    @Override
    public String getSignature() {
        return fieldInfo.getDescriptor();
    }

    /**
     * Returns the constant value of a static field with a ConstantValue attribute, or null.
     * The value is an Integer, Long, Float, Double, Boolean, Character or String.
     */
    public Object getConstantValue() {
        int index = fieldInfo.getConstantValue();
        // Index 0 means the field has no ConstantValue attribute.
        if (index == 0)
            return null;

        ConstPool cp = fieldInfo.getConstPool();
        switch (cp.getTag(index)) {
        case ConstPool.CONST_Long :
            return Long.valueOf(cp.getLongInfo(index));
        case ConstPool.CONST_Float :
            return Float.valueOf(cp.getFloatInfo(index));
        case ConstPool.CONST_Double :
            return Double.valueOf(cp.getDoubleInfo(index));
        case ConstPool.CONST_Integer :
            // boolean, char, short and byte constants are all stored as CONST_Integer, so the
            // descriptor picks the boxed type: 1 with "Z" gives Boolean.TRUE, 65 with "C" gives
            // 'A'.
            int value = cp.getIntegerInfo(index);
            String desc = fieldInfo.getDescriptor();
            if ("Z".equals(desc))
                return Boolean.valueOf(value != 0);
            else if ("C".equals(desc))
                return Character.valueOf((char) value);
            else if ("S".equals(desc))
                return Short.valueOf((short) value);
            else if ("B".equals(desc))
                return Byte.valueOf((byte) value);
            else
                return Integer.valueOf(value);
        case ConstPool.CONST_String :
            return cp.getStringInfo(index);
        default :
            // Any other tag cannot be the constant of a field, so it fails instead of returning a
            // wrong value.
            throw new RuntimeException("constant " + index + " has unexpected tag "
                                       + cp.getTag(index));
        }
    }

    /**
     * The initial value of a field added with
     * {@link CtClass#addField(CtField, CtField.Initializer)}. The value is set by code put
     * into the class initializer (static fields) or into every constructor that does not
     * call <code>this(...)</code>, after the super constructor call (instance fields). A
     * constant for a static final field becomes a ConstantValue attribute instead.
     */
    public abstract static class Initializer {
        /**
         * An <code>int</code> (or <code>short</code>, <code>byte</code>, <code>char</code>)
         * constant.
         */
        public static Initializer constant(int i) {
            return new IntInitializer(i);
        }

        /**
         * A <code>long</code> constant.
         */
        public static Initializer constant(long l) {
            return new LongInitializer(l);
        }

        /**
         * The <code>nth</code> parameter (from 0) of the constructor. Constructors with fewer
         * parameters leave the field alone; it is not usable for static fields.
         */
        public static Initializer byParameter(int nth) {
            return new ParamInitializer(nth);
        }

        /**
         * The value of a Java expression, such as <code>"new java.util.ArrayList()"</code>.
         * In a constructor, <code>$1</code>, <code>$2</code>, ... are its parameters.
         */
        public static Initializer byExpr(String source) {
            return new CodeInitializer(source);
        }

        /**
         * Package-private, so initializers come only from the factory methods above.
         */
        Initializer() {}

        /**
         * Returns true if {@link #compile} and {@link #compileIfStatic} need a compiler.
         */
        boolean needsCompiler() {
            return false;
        }

        /**
         * Checks that the initializer fits the field type (given as a descriptor).
         */
        void check(String desc) throws CannotCompileException {}

        /**
         * Adds code that sets the instance field in a constructor with the given parameters.
         * Returns the stack words that the code needs.
         *
         * @param drv   a compiler writing into <code>code</code>, or null if
         *              {@link #needsCompiler()} is false.
         */
        abstract int compile(CtClass type, String name, Bytecode code, CtClass[] parameters,
                             Javac drv) throws CannotCompileException;

        /**
         * Adds code that sets the static field in the class initializer. Returns the stack
         * words that the code needs.
         */
        abstract int compileIfStatic(CtClass type, String name, Bytecode code, Javac drv)
                throws CannotCompileException;

        /**
         * Returns the constant pool index of the constant value of a static final field of
         * the given type, or 0 if the value is not such a constant.
         */
        int getConstantValue(ConstPool cp, CtClass type) {
            return 0;
        }
    }

    /**
     * Constants share one code shape: pushValue pushes the value, and size() is the stack words it
     * takes.
     */
    abstract static class ConstInitializer extends Initializer {
        abstract void pushValue(Bytecode code);

        abstract int size();

        @Override
        int compile(CtClass type, String name, Bytecode code, CtClass[] parameters,
                    Javac drv) throws CannotCompileException {
            // The reference to this is pushed under the value for putfield, hence 1 + size(); a
            // long on an instance field needs 1 + 2 = 3 words.
            code.addAload(0);
            pushValue(code);
            code.addPutfield(Bytecode.THIS, name, Descriptor.of(type));
            return 1 + size();
        }

        @Override
        int compileIfStatic(CtClass type, String name, Bytecode code, Javac drv)
                throws CannotCompileException {
            pushValue(code);
            code.addPutstatic(Bytecode.THIS, name, Descriptor.of(type));
            // No reference to this is pushed for putstatic, so only the value's words count.
            return size();
        }
    }

    static class IntInitializer extends ConstInitializer {
        int value;

        IntInitializer(int v) {
            value = v;
        }

        @Override
        void check(String desc) throws CannotCompileException {
            char c = desc.charAt(0);
            // Only the first descriptor character is tested; array ("[") and object ("L") fields
            // are rejected. The value is not range-checked against short, byte or char here.
            if (c != 'I' && c != 'S' && c != 'B' && c != 'C' && c != 'Z')
                throw new CannotCompileException("the initial value does not suit the field type");
        }

        @Override
        void pushValue(Bytecode code) {
            code.addIconst(value);
        }

        @Override
        int size() {
            return 1;
        }

        @Override
        int getConstantValue(ConstPool cp, CtClass type) {
            return cp.addIntegerInfo(value);
        }
    }

    static class LongInitializer extends ConstInitializer {
        long value;

        LongInitializer(long v) {
            value = v;
        }

        @Override
        void check(String desc) throws CannotCompileException {
            if (!desc.equals("J"))
                throw new CannotCompileException("the initial value does not suit the field type");
        }

        @Override
        void pushValue(Bytecode code) {
            code.addLdc2w(value);
        }

        @Override
        int size() {
            return 2;
        }

        @Override
        int getConstantValue(ConstPool cp, CtClass type) {
            // Any field type other than long gets 0, so the value is set by code instead of a
            // ConstantValue attribute.
            return type == CtClass.longType ? cp.addLongInfo(value) : 0;
        }
    }

    static class ParamInitializer extends Initializer {
        int nthParam;

        ParamInitializer(int nth) {
            nthParam = nth;
        }

        @Override
        int compile(CtClass type, String name, Bytecode code, CtClass[] parameters,
                    Javac drv) throws CannotCompileException {
            // A constructor with no parameters or too few adds no code and needs no stack.
            if (parameters != null && nthParam < parameters.length) {
                code.addAload(0);
                // Local 0 holds this, and long and double parameters take two slots each: for
                // (long, int, String) with nth 2, reg is 1 + 2 + 1 = 4.
                int reg = 1;
                for (int i = 0; i < nthParam; i++)
                    reg += parameters[i] == CtClass.longType
                           || parameters[i] == CtClass.doubleType ? 2 : 1;

                int size = code.addLoad(reg, type);
                code.addPutfield(Bytecode.THIS, name, Descriptor.of(type));
                return 1 + size;
            }
            else
                return 0;
        }

        @Override
        int compileIfStatic(CtClass type, String name, Bytecode code, Javac drv)
                throws CannotCompileException {
            // There are no constructor parameters in the class initializer, so nothing is emitted.
            return 0;
        }
    }

    static class CodeInitializer extends Initializer {
        private final String expression;

        CodeInitializer(String expr) {
            expression = expr;
        }

        @Override
        boolean needsCompiler() {
            return true;
        }

        private String source(CtClass type) {
            // A primitive field gets a cast, so "1 + 2" for a short field compiles as "(short)(1 +
            // 2)".
            if (type.isPrimitive())
                return "(" + type.getName() + ")(" + expression + ")";
            else
                return expression;
        }

        @Override
        int compile(CtClass type, String name, Bytecode code, CtClass[] parameters,
                    Javac drv) throws CannotCompileException {
            try {
                code.addAload(0);
                // A null parameter list is passed as an empty array so the compiler still has a
                // list to record.
                drv.recordParams(parameters == null ? new CtClass[0] : parameters, false);
                drv.compileExpr(source(type));
                code.addPutfield(Bytecode.THIS, name, Descriptor.of(type));
                // The max stack of the whole Bytecode is returned, which covers this expression.
                return code.getMaxStack();
            }
            catch (CompileError e) {
                throw new CannotCompileException(e);
            }
        }

        @Override
        int compileIfStatic(CtClass type, String name, Bytecode code, Javac drv)
                throws CannotCompileException {
            try {
                drv.compileExpr(source(type));
                code.addPutstatic(Bytecode.THIS, name, Descriptor.of(type));
                return code.getMaxStack();
            }
            catch (CompileError e) {
                throw new CannotCompileException(e);
            }
        }

        /**
         * A literal of the field's type (a number, <code>true</code>, <code>false</code> or a
         * string without escapes) is a constant.
         */
        @Override
        int getConstantValue(ConstPool cp, CtClass type) {
            // Only a plain literal of the field's type counts; anything else returns 0 and is
            // compiled into the initializer instead.
            String s = expression.trim();
            try {
                if (type == CtClass.longType) {
                    // The optional suffix is removed before parsing, so "12L" gives 12; a value
                    // out of long range throws NumberFormatException and gives 0.
                    if (s.matches("-?[0-9]+[lL]?"))
                        return cp.addLongInfo(Long.parseLong(s.replaceAll("[lL]$", "")));
                }
                else if (type == CtClass.intType || type == CtClass.shortType
                         || type == CtClass.byteType || type == CtClass.charType) {
                    if (s.matches("-?[0-9]+")) {
                        int v = Integer.parseInt(s);
                        // The value must fit the narrower type: "200" for a byte field gives 0
                        // because (byte) 200 is -56, and "-1" for a char field gives 0.
                        if (type == CtClass.intType
                            || (type == CtClass.shortType && v == (short) v)
                            || (type == CtClass.byteType && v == (byte) v)
                            || (type == CtClass.charType && v == (char) v))
                            return cp.addIntegerInfo(v);
                    }
                }
                else if (type == CtClass.booleanType) {
                    if (s.equals("true") || s.equals("false"))
                        return cp.addIntegerInfo(s.equals("true") ? 1 : 0);
                }
                else if (type == CtClass.doubleType) {
                    // At least one digit must come before any point, so "1.5", "2e3" and "7d"
                    // match but ".5" does not.
                    if (s.matches("-?[0-9]+(\\.[0-9]*)?([eE][-+]?[0-9]+)?[dD]?"))
                        return cp.addDoubleInfo(Double.parseDouble(s));
                }
                else if (type == CtClass.floatType) {
                    // A float literal needs the f or F suffix; "1.5" alone is not taken as a float
                    // constant.
                    if (s.matches("-?[0-9]+(\\.[0-9]*)?([eE][-+]?[0-9]+)?[fF]"))
                        return cp.addFloatInfo(Float.parseFloat(s));
                }
                else if (type.getName().equals("java.lang.String")) {
                    // The literal must contain no quote or backslash; the stored string drops the
                    // quotes, so "\"abc\"" gives abc.
                    if (s.matches("\"[^\"\\\\]*\""))
                        return cp.addStringInfo(s.substring(1, s.length() - 1));
                }
            }
            catch (NumberFormatException e) {}

            return 0;
        }
    }
}
