package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>Signature_attribute</code>: the generic signature of a class, a method or a field.
 * The static methods parse such signatures into objects.
 */
public class SignatureAttribute extends AttributeInfo {
    /**
     * The name of this attribute <code>"Signature"</code>.
     */
    public static final String tag = "Signature";

    SignatureAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    /**
     * Constructs a <code>Signature</code> attribute.
     *
     * @param cp                a constant pool table.
     * @param signature         the signature represented by this attribute.
     */
    public SignatureAttribute(ConstPool cp, String signature) {
        super(cp, tag);
        int index = cp.addUtf8Info(signature);
        byte[] bvalue = new byte[2];
        ByteArray.write16bit(index, bvalue, 0);
        set(bvalue);
    }

    /**
     * Returns the generic signature indicated by <code>signature_index</code>.
     *
     * @see #toClassSignature(String)
     * @see #toMethodSignature(String)
     * @see #toFieldSignature(String)
     */
    public String getSignature() {
        return getConstPool().getUtf8Info(ByteArray.readU16bit(get(), 0));
    }

    /**
     * Sets <code>signature_index</code> to the index of the given generic signature, which is
     * added to a constant pool.
     *
     * @param sig       new signature.
     */
    public void setSignature(String sig) {
        int index = getConstPool().addUtf8Info(sig);
        ByteArray.write16bit(index, info, 0);
    }

    /**
     * Makes a copy. Class names are replaced according to the given <code>Map</code> object.
     *
     * @param newCp     the constant pool table used by the new copy.
     * @param classnames        pairs of replaced and substituted class names (JVM form), or
     *                          null.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        return new SignatureAttribute(newCp, renameClass(getSignature(), classnames));
    }

    @Override
    void renameClass(String oldname, String newname) {
        String sig = renameClass(getSignature(), oldname, newname);
        setSignature(sig);
    }

    /**
     * Replaces a class name in a generic signature.
     *
     * @param desc      the signature.
     * @param oldname   the replaced class name (JVM form, such as <code>java/lang/Object</code>).
     * @param newname   the substituted class name (JVM form).
     * @return the new signature, or <code>desc</code> itself if nothing is replaced.
     */
    static String renameClass(String desc, String oldname, String newname) {
        Map<String,String> map = new HashMap<String,String>();
        map.put(oldname, newname);
        return renameClass(desc, map);
    }

    /**
     * Replaces the class names given by the map in a generic signature. The name of a class
     * type (the part before its type arguments or nested classes) is replaced; a signature that
     * cannot be parsed is returned as it is.
     *
     * @param desc      the signature.
     * @param map       pairs of replaced and substituted class names (JVM form), or null.
     * @return the new signature, or <code>desc</code> itself if nothing is replaced.
     */
    static String renameClass(String desc, Map<String,String> map) {
        if (map == null)
            return desc;

        Cursor cur = new Cursor();
        cur.spans = new ArrayList<int[]>();
        try {
            parseTypeParams(desc, cur);
            if (cur.position < desc.length() && desc.charAt(cur.position) == '(')
                parseMethodRest(desc, cur, null);
            else
                while (cur.position < desc.length())
                    parseType(desc, cur);
        }
        catch (BadBytecode | IndexOutOfBoundsException e) {
            return desc;
        }

        StringBuilder newdesc = null;
        int head = 0;
        for (int[] span: cur.spans) {
            String name = desc.substring(span[0], span[1]);
            String name2 = map.get(name);
            if (name2 != null && !name2.equals(name)) {
                if (newdesc == null)
                    newdesc = new StringBuilder();

                newdesc.append(desc, head, span[0]).append(name2);
                head = span[1];
            }
        }

        if (newdesc == null)
            return desc;

        newdesc.append(desc, head, desc.length());
        return newdesc.toString();
    }

    /**
     * Parses the given signature string as a class signature.
     *
     * @param sig       the signature obtained from the <code>SignatureAttribute</code> of a
     *                  <code>ClassFile</code>.
     * @return a tree-like data structure representing a class signature.
     * @throws BadBytecode thrown when a syntactical error is found.
     */
    public static ClassSignature toClassSignature(String sig) throws BadBytecode {
        try {
            Cursor cur = new Cursor();
            TypeParameter[] tp = parseTypeParams(sig, cur);
            ClassType superClass = parseClassType(sig, cur);
            List<ClassType> ifs = new ArrayList<ClassType>();
            while (cur.position < sig.length())
                ifs.add(parseClassType(sig, cur));

            return new ClassSignature(tp, superClass, ifs.toArray(new ClassType[ifs.size()]));
        }
        catch (IndexOutOfBoundsException e) {
            throw error(sig);
        }
    }

    /**
     * Parses the given signature string as a method type signature.
     *
     * @param sig       the signature obtained from the <code>SignatureAttribute</code> of a
     *                  <code>MethodInfo</code>.
     * @return a tree-like data structure representing a method signature.
     * @throws BadBytecode thrown when a syntactical error is found.
     */
    public static MethodSignature toMethodSignature(String sig) throws BadBytecode {
        try {
            Cursor cur = new Cursor();
            TypeParameter[] tp = parseTypeParams(sig, cur);
            if (sig.charAt(cur.position) != '(')
                throw error(sig);

            return parseMethodRest(sig, cur, tp);
        }
        catch (IndexOutOfBoundsException e) {
            throw error(sig);
        }
    }

    /**
     * Parses the given signature string as a field type signature.
     *
     * @param sig       the signature string obtained from the <code>SignatureAttribute</code>
     *                  of a <code>FieldInfo</code>.
     * @return the field type signature.
     * @throws BadBytecode thrown when a syntactical error is found.
     */
    public static ObjectType toFieldSignature(String sig) throws BadBytecode {
        try {
            Cursor cur = new Cursor();
            ObjectType t = parseObjectType(sig, cur, false);
            if (cur.position != sig.length())
                throw error(sig);

            return t;
        }
        catch (IndexOutOfBoundsException e) {
            throw error(sig);
        }
    }

    /**
     * Parses the given signature string as a type signature. The type may be a primitive type
     * or <code>void</code>.
     *
     * @throws BadBytecode thrown when a syntactical error is found.
     */
    public static Type toTypeSignature(String sig) throws BadBytecode {
        try {
            Cursor cur = new Cursor();
            Type t = parseType(sig, cur);
            if (cur.position != sig.length())
                throw error(sig);

            return t;
        }
        catch (IndexOutOfBoundsException e) {
            throw error(sig);
        }
    }

    /* Where the parser is; spans, if not null, collects the positions of class names. */
    private static class Cursor {
        int position = 0;
        List<int[]> spans = null;
    }

    private static BadBytecode error(String sig) {
        return new BadBytecode("bad signature: " + sig);
    }

    private static TypeParameter[] parseTypeParams(String sig, Cursor cur) throws BadBytecode {
        List<TypeParameter> typeParam = new ArrayList<TypeParameter>();
        if (sig.charAt(cur.position) == '<') {
            cur.position++;
            while (sig.charAt(cur.position) != '>') {
                int nameBegin = cur.position;
                int nameEnd = sig.indexOf(':', nameBegin);
                if (nameEnd < 0)
                    throw error(sig);

                cur.position = nameEnd + 1;
                ObjectType klass = null;
                if (sig.charAt(cur.position) != ':')
                    klass = parseObjectType(sig, cur, false);

                List<ObjectType> ifs = new ArrayList<ObjectType>();
                while (sig.charAt(cur.position) == ':') {
                    cur.position++;
                    ifs.add(parseObjectType(sig, cur, false));
                }

                typeParam.add(new TypeParameter(sig.substring(nameBegin, nameEnd), klass,
                                                ifs.toArray(new ObjectType[ifs.size()])));
            }

            cur.position++;
        }

        return typeParam.toArray(new TypeParameter[typeParam.size()]);
    }

    /* Parses from '(' to the end of a method signature. */
    private static MethodSignature parseMethodRest(String sig, Cursor cur, TypeParameter[] tp)
        throws BadBytecode
    {
        cur.position++;     // '('
        List<Type> params = new ArrayList<Type>();
        while (sig.charAt(cur.position) != ')')
            params.add(parseType(sig, cur));

        cur.position++;
        Type ret = parseType(sig, cur);
        List<ObjectType> exceptions = new ArrayList<ObjectType>();
        while (cur.position < sig.length() && sig.charAt(cur.position) == '^') {
            cur.position++;
            ObjectType t = parseObjectType(sig, cur, false);
            if (t instanceof ArrayType)
                throw error(sig);

            exceptions.add(t);
        }

        return new MethodSignature(tp, params.toArray(new Type[params.size()]), ret,
                                   exceptions.toArray(new ObjectType[exceptions.size()]));
    }

    private static ObjectType parseObjectType(String sig, Cursor c, boolean dontThrow)
        throws BadBytecode
    {
        int begin = c.position;
        switch (sig.charAt(begin)) {
        case 'L' :
            return parseClassType2(sig, c, null);
        case 'T' : {
            int i = sig.indexOf(';', begin);
            if (i < 0)
                throw error(sig);

            c.position = i + 1;
            return new TypeVariable(sig.substring(begin + 1, i));
        }
        case '[' :
            return parseArray(sig, c);
        default :
            if (dontThrow)
                return null;
            else
                throw error(sig);
        }
    }

    private static ClassType parseClassType(String sig, Cursor c) throws BadBytecode {
        if (sig.charAt(c.position) == 'L')
            return parseClassType2(sig, c, null);
        else
            throw error(sig);
    }

    /* c.position is at 'L' or at the '.' before a nested class. */
    private static ClassType parseClassType2(String sig, Cursor c, ClassType parent)
        throws BadBytecode
    {
        int start = ++c.position;
        char ch;
        do {
            ch = sig.charAt(c.position++);
        } while (ch != '<' && ch != '.' && ch != ';');

        int end = c.position - 1;
        if (parent == null && c.spans != null)
            c.spans.add(new int[] { start, end });

        TypeArgument[] args = null;
        if (ch == '<') {
            args = parseTypeArgs(sig, c);
            ch = sig.charAt(c.position++);
        }

        String name = Descriptor.toJavaName(sig.substring(start, end));
        ClassType thisClass = parent == null ? new ClassType(name, args)
                                             : new NestedClassType(name, args, parent);
        if (ch == '.') {
            c.position--;
            return parseClassType2(sig, c, thisClass);
        }
        else if (ch == ';')
            return thisClass;
        else
            throw error(sig);
    }

    /* Parses after '<' up to and including '>'. */
    private static TypeArgument[] parseTypeArgs(String sig, Cursor c) throws BadBytecode {
        List<TypeArgument> args = new ArrayList<TypeArgument>();
        char ch;
        while ((ch = sig.charAt(c.position++)) != '>') {
            if (ch == '*')
                args.add(new TypeArgument(null, '*'));
            else {
                if (ch != '+' && ch != '-') {
                    ch = ' ';
                    c.position--;
                }

                args.add(new TypeArgument(parseObjectType(sig, c, false), ch));
            }
        }

        return args.toArray(new TypeArgument[args.size()]);
    }

    private static ObjectType parseArray(String sig, Cursor c) throws BadBytecode {
        int dim = 1;
        while (sig.charAt(++c.position) == '[')
            dim++;

        return new ArrayType(dim, parseType(sig, c));
    }

    private static Type parseType(String sig, Cursor c) throws BadBytecode {
        Type t = parseObjectType(sig, c, true);
        if (t == null) {
            char ch = sig.charAt(c.position++);
            if ("ZBCSIJFDV".indexOf(ch) < 0)
                throw error(sig);

            t = new BaseType(ch);
        }

        return t;
    }

    private static void appendAll(StringBuilder sbuf, Object[] list) {
        for (int i = 0; i < list.length; i++) {
            if (i > 0)
                sbuf.append(", ");

            sbuf.append(list[i]);
        }
    }

    /**
     * Class signature.
     */
    public static class ClassSignature {
        TypeParameter[] params;
        ClassType superClass;
        ClassType[] interfaces;

        /**
         * Constructs a class signature.
         *
         * @param params        type parameters.
         * @param superClass    the super class.
         * @param interfaces    the interface types.
         */
        public ClassSignature(TypeParameter[] params, ClassType superClass,
                              ClassType[] interfaces) {
            this.params = params == null ? new TypeParameter[0] : params;
            this.superClass = superClass == null ? ClassType.OBJECT : superClass;
            this.interfaces = interfaces == null ? new ClassType[0] : interfaces;
        }

        /**
         * Returns the string representation, such as
         * <code>&lt;T&gt; extends java.lang.Object implements java.lang.Comparable&lt;T&gt;</code>.
         */
        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder();
            TypeParameter.toString(sbuf, params);
            sbuf.append(" extends ").append(superClass);
            if (interfaces.length > 0) {
                sbuf.append(" implements ");
                appendAll(sbuf, interfaces);
            }

            return sbuf.toString();
        }
    }

    /**
     * Method type signature.
     */
    public static class MethodSignature {
        TypeParameter[] typeParams;
        Type[] params;
        Type retType;
        ObjectType[] exceptions;

        /**
         * Constructs a method type signature. Any parameter can be null to represent
         * <code>void</code> or nothing.
         *
         * @param tp        type parameters.
         * @param params    parameter types.
         * @param ret       a return type, or null if the return type is <code>void</code>.
         * @param ex        exception types.
         */
        public MethodSignature(TypeParameter[] tp, Type[] params, Type ret, ObjectType[] ex) {
            typeParams = tp == null ? new TypeParameter[0] : tp;
            this.params = params == null ? new Type[0] : params;
            retType = ret == null ? new BaseType('V') : ret;
            exceptions = ex == null ? new ObjectType[0] : ex;
        }

        /**
         * Returns the string representation, such as
         * <code>&lt;T&gt; (java.util.List&lt;T&gt;, int) T throws E</code>.
         */
        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder();
            TypeParameter.toString(sbuf, typeParams);
            sbuf.append(" (");
            appendAll(sbuf, params);
            sbuf.append(") ");
            sbuf.append(retType);
            if (exceptions.length > 0) {
                sbuf.append(" throws ");
                appendAll(sbuf, exceptions);
            }

            return sbuf.toString();
        }
    }

    /**
     * Formal type parameters.
     */
    public static class TypeParameter {
        String name;
        ObjectType superClass;
        ObjectType[] superInterfaces;

        TypeParameter(String name, ObjectType superClass, ObjectType[] superInterfaces) {
            this.name = name;
            this.superClass = superClass;
            this.superInterfaces = superInterfaces;
        }

        /**
         * Returns the string representation, such as
         * <code>T extends java.lang.Number &amp; java.lang.Comparable&lt;T&gt;</code>.
         * A bound of <code>java.lang.Object</code> alone is not shown.
         */
        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder(name);
            boolean first = true;
            if (superClass != null && !superClass.jvmTypeName().equals("java.lang.Object")) {
                sbuf.append(" extends ").append(superClass);
                first = false;
            }

            for (ObjectType t: superInterfaces) {
                sbuf.append(first ? " extends " : " & ").append(t);
                first = false;
            }

            return sbuf.toString();
        }

        static void toString(StringBuilder sbuf, TypeParameter[] tp) {
            if (tp.length > 0) {
                sbuf.append('<');
                appendAll(sbuf, tp);
                sbuf.append('>');
            }
        }
    }

    /**
     * Type argument.
     */
    public static class TypeArgument {
        ObjectType arg;
        char wildcard;

        TypeArgument(ObjectType a, char w) {
            arg = a;
            wildcard = w;
        }

        /**
         * Returns the string representation, such as <code>? extends T</code>.
         */
        @Override
        public String toString() {
            if (wildcard == '*')
                return "?";

            String type = arg.toString();
            if (wildcard == ' ')
                return type;
            else if (wildcard == '+')
                return "? extends " + type;
            else
                return "? super " + type;
        }
    }

    /**
     * Primitive types and object types.
     */
    public static abstract class Type {
        /**
         * Returns the type name in the JVM internal style. For example, if the type is a nested
         * class <code>foo.Bar.Baz</code>, then <code>foo.Bar$Baz</code> is returned.
         */
        public String jvmTypeName() {
            return toString();
        }
    }

    /**
     * Primitive types and <code>void</code>.
     */
    public static class BaseType extends Type {
        char descriptor;

        BaseType(char c) {
            descriptor = c;
        }

        /**
         * Returns the Java name of this type, such as <code>int</code>.
         */
        @Override
        public String toString() {
            switch (descriptor) {
            case 'Z' :
                return "boolean";
            case 'B' :
                return "byte";
            case 'C' :
                return "char";
            case 'S' :
                return "short";
            case 'I' :
                return "int";
            case 'J' :
                return "long";
            case 'F' :
                return "float";
            case 'D' :
                return "double";
            default :
                return "void";
            }
        }
    }

    /**
     * Class types, array types, and type variables. This class is also used for representing
     * a field type.
     */
    public static abstract class ObjectType extends Type {
    }

    /**
     * Class types.
     */
    public static class ClassType extends ObjectType {
        String name;
        TypeArgument[] arguments;

        /**
         * A class type representing <code>java.lang.Object</code>.
         */
        public static ClassType OBJECT = new ClassType("java.lang.Object", null);

        /**
         * Constructs a <code>ClassType</code>.
         *
         * @param className         a fully qualified class name (with dots).
         * @param args              type arguments, or null.
         */
        public ClassType(String className, TypeArgument[] args) {
            name = className;
            arguments = args;
        }

        /**
         * If this class is a member of another class, returns the class in which this class
         * is declared.
         *
         * @return null if this class is not a member of another class.
         */
        public ClassType getDeclaringClass() {
            return null;
        }

        /**
         * Returns the string representation, such as
         * <code>java.util.Map&lt;K, V&gt;</code>.
         */
        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder();
            ClassType parent = getDeclaringClass();
            if (parent != null)
                sbuf.append(parent.toString()).append('.');

            sbuf.append(name);
            if (arguments != null) {
                sbuf.append('<');
                appendAll(sbuf, arguments);
                sbuf.append('>');
            }

            return sbuf.toString();
        }

        /**
         * Returns the class name with dots, <code>$</code> before a nested class, and no type
         * arguments.
         */
        @Override
        public String jvmTypeName() {
            ClassType parent = getDeclaringClass();
            if (parent != null)
                return parent.jvmTypeName() + "$" + name;
            else
                return name;
        }
    }

    /**
     * Nested class types.
     */
    public static class NestedClassType extends ClassType {
        ClassType parent;

        /**
         * Constructs a <code>NestedClassType</code>.
         *
         * @param className         a simple class name.
         * @param args              type arguments, or null.
         * @param parent            the class type in which this class is declared.
         */
        public NestedClassType(String className, TypeArgument[] args, ClassType parent) {
            super(className, args);
            this.parent = parent;
        }

        /**
         * Returns the class that declares this nested class.
         */
        @Override
        public ClassType getDeclaringClass() {
            return parent;
        }
    }

    /**
     * Array types.
     */
    public static class ArrayType extends ObjectType {
        int dim;
        Type componentType;

        /**
         * Constructs an <code>ArrayType</code>.
         *
         * @param d         dimension.
         * @param comp      the component type.
         */
        public ArrayType(int d, Type comp) {
            dim = d;
            componentType = comp;
        }

        /**
         * Returns the string representation, such as <code>int[][]</code>.
         */
        @Override
        public String toString() {
            return componentType.toString() + brackets();
        }

        /**
         * Returns the component's JVM type name followed by the brackets.
         */
        @Override
        public String jvmTypeName() {
            return componentType.jvmTypeName() + brackets();
        }

        private String brackets() {
            StringBuilder sbuf = new StringBuilder();
            for (int i = 0; i < dim; i++)
                sbuf.append("[]");

            return sbuf.toString();
        }
    }

    /**
     * Type variables.
     */
    public static class TypeVariable extends ObjectType {
        String name;

        /**
         * Constructs a <code>TypeVariable</code>.
         *
         * @param name      the name of a type variable.
         */
        public TypeVariable(String name) {
            this.name = name;
        }

        /**
         * Returns the variable name.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
