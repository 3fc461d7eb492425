package javassist;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.ProtectionDomain;

import javassist.bytecode.ClassFile;
import javassist.bytecode.Descriptor;
import javassist.bytecode.Opcode;
import javassist.expr.ExprEditor;

/**
 * A class, interface, array or primitive type, as seen through a {@link ClassPool}.
 * Most members are overridden by the class read from or made as a class file
 * ({@link CtClassType}); the defaults here suit the types without a class file.
 *
 * @see ClassPool#get(String)
 */
public abstract class CtClass {

    /** The fully qualified name, such as "java.lang.String" or "int[]". */
    protected String qualifiedName;

    /**
     * Set only by freeze(); once true, checkModify() throws for every later change, and nothing
     * here resets it.
     */
    private boolean frozen = false;

    /** The <code>boolean</code> type. */
    public static CtClass booleanType;
    /** The <code>char</code> type. */
    public static CtClass charType;
    /** The <code>byte</code> type. */
    public static CtClass byteType;
    /** The <code>short</code> type. */
    public static CtClass shortType;
    /** The <code>int</code> type. */
    public static CtClass intType;
    /** The <code>long</code> type. */
    public static CtClass longType;
    /** The <code>float</code> type. */
    public static CtClass floatType;
    /** The <code>double</code> type. */
    public static CtClass doubleType;
    /** The <code>void</code> type. */
    public static CtClass voidType;

    /**
     * Holds the nine entries below in a fixed order: boolean, char, byte, short, int, long, float,
     * double, void.
     */
    static CtClass[] primitiveTypes;

    static {
        // The size is nine: the eight primitive types plus void.
        primitiveTypes = new CtClass[9];

        // boolean, char, byte and short return with IRETURN like int, because they are int values
        // on the operand stack; only long, float, double and void use their own return opcodes.
        booleanType = new CtPrimitiveType("boolean", 'Z', "java.lang.Boolean", "booleanValue",
                "()Z", Opcode.IRETURN);
        primitiveTypes[0] = booleanType;

        charType = new CtPrimitiveType("char", 'C', "java.lang.Character", "charValue",
                "()C", Opcode.IRETURN);
        primitiveTypes[1] = charType;

        byteType = new CtPrimitiveType("byte", 'B', "java.lang.Byte", "byteValue",
                "()B", Opcode.IRETURN);
        primitiveTypes[2] = byteType;

        shortType = new CtPrimitiveType("short", 'S', "java.lang.Short", "shortValue",
                "()S", Opcode.IRETURN);
        primitiveTypes[3] = shortType;

        intType = new CtPrimitiveType("int", 'I', "java.lang.Integer", "intValue",
                "()I", Opcode.IRETURN);
        primitiveTypes[4] = intType;

        longType = new CtPrimitiveType("long", 'J', "java.lang.Long", "longValue",
                "()J", Opcode.LRETURN);
        primitiveTypes[5] = longType;

        floatType = new CtPrimitiveType("float", 'F', "java.lang.Float", "floatValue",
                "()F", Opcode.FRETURN);
        primitiveTypes[6] = floatType;

        doubleType = new CtPrimitiveType("double", 'D', "java.lang.Double", "doubleValue",
                "()D", Opcode.DRETURN);
        primitiveTypes[7] = doubleType;

        // void has no wrapper value to unbox, so the method name and descriptor are null.
        voidType = new CtPrimitiveType("void", 'V', "java.lang.Void", null, null,
                Opcode.RETURN);
        primitiveTypes[8] = voidType;
    }

    /**
     * Makes a type with the given fully qualified name.
     */
    protected CtClass(String name) {
        qualifiedName = name;
    }

    /**
     * Returns a string showing the kind, the name and the members of this type.
     */
    @Override
    public String toString() {
        // The text is the runtime class name, '@', the hex hash code, then the bracketed part from
        // extendToString.
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append('@');
        buf.append(Integer.toHexString(hashCode()));
        buf.append('[');
        extendToString(buf);
        buf.append(']');
        return buf.toString();
    }

    /**
     * Appends the text shown between the brackets of {@link #toString()}.
     */
    protected void extendToString(StringBuffer buffer) {
        buffer.append(getName());
    }

    /**
     * Returns the class pool of this type, or null for a primitive type.
     */
    public ClassPool getClassPool() {
        return null;
    }

    /**
     * Returns the class file of this class for changing it. The class must not be frozen.
     */
    public ClassFile getClassFile() {
        // checkModify() runs before the file is handed out. In CtClassType this also marks the
        // class as changed, so toBytecode writes the in-memory file even if the caller only reads
        // it.
        checkModify();
        return getClassFile2();
    }

    /**
     * Returns the class file of this class, for reading only. Null if this type has no
     * class file.
     */
    public ClassFile getClassFile2() {
        return null;
    }

    /**
     * Returns true if this class was changed.
     */
    public boolean isModified() {
        return false;
    }

    /**
     * Returns true if this class was frozen by {@link #toBytecode()}, {@link #writeFile()}
     * or {@link #toClass()} and so cannot be changed any more.
     */
    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Makes this class frozen.
     */
    public void freeze() {
        frozen = true;
    }

    /**
     * Throws a RuntimeException if this class is frozen.
     */
    void checkModify() throws RuntimeException {
        if (isFrozen())
            throw new RuntimeException(getName() + " is frozen and can no longer be changed");
    }

    /**
     * Returns true if this is a primitive type (or void).
     */
    public boolean isPrimitive() {
        return false;
    }

    /**
     * Returns true if this is an array type.
     */
    public boolean isArray() {
        return false;
    }

    /**
     * Returns true if this is an interface.
     */
    public boolean isInterface() {
        return false;
    }

    /**
     * Returns the component type of an array type, or null for other types.
     */
    public CtClass getComponentType() throws NotFoundException {
        return null;
    }

    /**
     * Returns true if this type is the given type or a subtype of it.
     */
    public boolean subtypeOf(CtClass clazz) throws NotFoundException {
        // The default matches by name alone, so two distinct objects with the same name count as
        // the same type.
        return this == clazz || getName().equals(clazz.getName());
    }

    /**
     * Returns true if this class is the given class or extends it (interfaces are not
     * considered).
     */
    public boolean subclassOf(CtClass superclass) {
        return false;
    }

    /**
     * Returns the fully qualified name, such as "java.lang.String".
     */
    public String getName() {
        return qualifiedName;
    }

    /**
     * Returns the name without the package name. A nested class keeps its outer class
     * prefix ("Outer$Inner").
     */
    public final String getSimpleName() {
        String qname = qualifiedName;
        // The last '.' splits the name: "java.util.Map$Entry" gives "Map$Entry", and a name
        // without a dot is returned whole.
        int index = qname.lastIndexOf('.');
        if (index < 0)
            return qname;
        else
            return qname.substring(index + 1);
    }

    /**
     * Returns the package name, or null if this class is in the unnamed package.
     */
    public final String getPackageName() {
        String qname = qualifiedName;
        // "java.lang.String" gives "java.lang"; a name without a dot gives null, not an empty
        // string.
        int index = qname.lastIndexOf('.');
        if (index < 0)
            return null;
        else
            return qname.substring(0, index);
    }

    /**
     * Returns the modifiers (see {@link Modifier}).
     */
    public int getModifiers() {
        return 0;
    }
    /**
     * Returns the superclass, or null for <code>java.lang.Object</code>, primitive types and
     * types without a superclass.
     */
    public CtClass getSuperclass() throws NotFoundException {
        return null;
    }

    /**
     * Returns the interfaces that this class directly implements (or that this interface
     * extends).
     */
    public CtClass[] getInterfaces() throws NotFoundException {
        return new CtClass[0];
    }

    /**
     * Sets the interfaces that this class implements.
     *
     * @param list      the interfaces, or null for none.
     */
    public void setInterfaces(CtClass[] list) {
        checkModify();
    }

    /**
     * Adds an interface that this class implements.
     */
    public void addInterface(CtClass anInterface) {
        checkModify();
    }

    /**
     * Returns the field with the given name, declared here or inherited.
     */
    public CtField getField(String name) throws NotFoundException {
        return getField(name, null);
    }

    /**
     * Returns the field with the given name and descriptor (any descriptor if null),
     * declared here or inherited.
     */
    public CtField getField(String name, String desc) throws NotFoundException {
        throw new NotFoundException(name);
    }

    /**
     * Returns the fields declared in this class.
     */
    public CtField[] getDeclaredFields() {
        return new CtField[0];
    }

    /**
     * Returns the field declared in this class with the given name.
     */
    public CtField getDeclaredField(String name) throws NotFoundException {
        throw new NotFoundException(name);
    }
    /**
     * Returns the methods and constructors declared in this class, not the class
     * initializer.
     */
    public CtBehavior[] getDeclaredBehaviors() {
        return new CtBehavior[0];
    }

    /**
     * Returns the public constructors.
     */
    public CtConstructor[] getConstructors() {
        return new CtConstructor[0];
    }

    /**
     * Returns the constructor with the given descriptor.
     */
    public CtConstructor getConstructor(String desc) throws NotFoundException {
        throw new NotFoundException("this type has no constructors");
    }

    /**
     * Returns the constructors declared in this class.
     */
    public CtConstructor[] getDeclaredConstructors() {
        return new CtConstructor[0];
    }

    /**
     * Returns the constructor with the given parameter types (none if null).
     */
    public CtConstructor getDeclaredConstructor(CtClass[] params) throws NotFoundException {
        // The parameter types become a constructor descriptor ending in "V". For example, {
        // intType } gives "(I)V", which getConstructor compares against.
        String desc = Descriptor.ofConstructor(params);
        return getConstructor(desc);
    }

    /**
     * Returns the class initializer (static initializer), or null.
     */
    public CtConstructor getClassInitializer() {
        return null;
    }

    /**
     * Returns the methods, including the inherited ones.
     */
    public CtMethod[] getMethods() {
        return new CtMethod[0];
    }

    /**
     * Returns the method with the given name and descriptor, declared here or inherited.
     */
    public CtMethod getMethod(String name, String desc) throws NotFoundException {
        throw new NotFoundException(name);
    }

    /**
     * Returns the methods declared in this class.
     */
    public CtMethod[] getDeclaredMethods() {
        return new CtMethod[0];
    }

    /**
     * Returns a method declared in this class with the given name.
     */
    public CtMethod getDeclaredMethod(String name) throws NotFoundException {
        throw new NotFoundException(name);
    }

    /**
     * Adds a constructor.
     */
    public void addConstructor(CtConstructor c) throws CannotCompileException {
        checkModify();
    }

    /**
     * Adds a method.
     */
    public void addMethod(CtMethod m) throws CannotCompileException {
        checkModify();
    }

    /**
     * Adds a field. An instance field without initializer starts with the default value.
     */
    public void addField(CtField f) throws CannotCompileException {
        // The cast selects the Initializer overload, because a bare null would be ambiguous
        // between String and CtField.Initializer.
        addField(f, (CtField.Initializer) null);
    }

    /**
     * Adds a field with an initial value given as a Java expression, such as
     * <code>"10L"</code> or <code>"new java.util.ArrayList()"</code>.
     */
    public void addField(CtField f, String init) throws CannotCompileException {
        checkModify();
    }

    /**
     * Adds a field with the given initializer (null for none).
     */
    public void addField(CtField f, CtField.Initializer init) throws CannotCompileException {
        checkModify();
    }

    /**
     * Changes the method bodies of this class by the converter.
     */
    public void instrument(CodeConverter converter) throws CannotCompileException {
        checkModify();
    }

    /**
     * Changes the method bodies of this class by the editor.
     */
    public void instrument(ExprEditor editor) throws CannotCompileException {
        checkModify();
    }

    /**
     * Loads this class with the context class loader (see
     * {@link ClassPool#toClass(CtClass, ClassLoader, ProtectionDomain)}). The class is frozen
     * afterwards.
     */
    public Class<?> toClass() throws CannotCompileException {
        return getClassPool().toClass(this);
    }

    /**
     * Loads this class with the loader of <code>neighbor</code>, a class in the same package,
     * through <code>MethodHandles.Lookup.defineClass</code>. The class is frozen afterwards.
     */
    public Class<?> toClass(Class<?> neighbor) throws CannotCompileException {
        return getClassPool().toClass(this, neighbor);
    }

    /**
     * Writes the class file into the current directory. The class is frozen afterwards.
     */
    public void writeFile() throws NotFoundException, IOException, CannotCompileException {
        writeFile(".");
    }

    /**
     * Writes the class file under the given directory, in the folders of its package.
     * The class is frozen afterwards.
     */
    public void writeFile(String directoryName)
            throws CannotCompileException, IOException {
        String classname = getName();
        // For directory "out" and class "a.b.C" on a '/' platform, this gives "out/a/b/C.class".
        String filename = directoryName + File.separatorChar
                + classname.replace('.', File.separatorChar) + ".class";
        int pos = filename.lastIndexOf(File.separatorChar);
        // The parent directories are made only when the path holds a separator. The plain "."
        // directory is skipped because it already exists.
        if (pos > 0) {
            String dir = filename.substring(0, pos);
            if (!dir.equals("."))
                new File(dir).mkdirs();
        }

        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(filename)));
        // Closing in finally releases the file even when toBytecode throws; in that case a partly
        // written file can be left behind.
        try {
            toBytecode(out);
        }
        finally {
            out.close();
        }
    }

    /**
     * Returns the class file as bytes. The class is frozen afterwards.
     */
    public byte[] toBytecode() throws IOException, CannotCompileException {
        ByteArrayOutputStream barray = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(barray);
        try {
            toBytecode(out);
        }
        finally {
            // The stream is closed before the array is taken, so everything written through it has
            // been flushed into barray.
            out.close();
        }

        return barray.toByteArray();
    }

    /**
     * Writes the class file to the stream. The class is frozen afterwards.
     */
    public void toBytecode(DataOutputStream out) throws CannotCompileException, IOException {
        // Types without a class file always fail here; CtClassType overrides this method.
        throw new CannotCompileException("this type has no class file");
    }
}
