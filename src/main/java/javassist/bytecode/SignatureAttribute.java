package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>Signature</code> attribute, which holds the generic type text of a class, method or
 * field. Static methods here turn such text into objects.
 */
public class SignatureAttribute extends AttributeInfo {
    /**
     * Attribute name under which this kind is stored.
     */
    public static final String tag = "Signature";

    SignatureAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    /**
     * Makes the attribute and adds the signature text to the pool.
     *
     * @param cp         the pool.
     * @param signature  the generic signature text.
     */
    public SignatureAttribute(ConstPool cp, String signature) {
        super(cp, tag);
        int index = cp.addUtf8Info(signature);
        byte[] bvalue = new byte[2];
        // The whole attribute body is the 2-byte pool index of the text.
        ByteArray.write16bit(index, bvalue, 0);
        set(bvalue);
    }

    /**
     * Returns the generic signature text.
     *
     * @see #toClassSignature(String)
     * @see #toMethodSignature(String)
     * @see #toFieldSignature(String)
     */
    public String getSignature() {
        return getConstPool().getUtf8Info(ByteArray.readU16bit(get(), 0));
    }

    /**
     * Points this attribute at new signature text, which is added to the pool.
     *
     * @param sig  the new text.
     */
    public void setSignature(String sig) {
        int index = getConstPool().addUtf8Info(sig);
        // Overwrites the index in place; nothing here removes the old Utf8 entry.
        ByteArray.write16bit(index, info, 0);
    }

    /**
     * Copies this attribute into <code>newCp</code>, renaming classes in the text through the map.
     *
     * @param newCp       the pool for the copy.
     * @param classnames  old to new class names (slash form), or null.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        // The text is always added again to newCp, even when the map is null.
        return new SignatureAttribute(newCp, renameClass(getSignature(), classnames));
    }

    @Override
    void renameClass(String oldname, String newname) {
        // setSignature runs even when the text is unchanged, adding it to the pool and rewriting
        // the index.
        String sig = renameClass(getSignature(), oldname, newname);
        setSignature(sig);
    }

    /**
     * Renames one class in signature text.
     *
     * @param desc     the text.
     * @param oldname  the name to replace, in slash form such as <code>java/lang/Object</code>.
     * @param newname  the new name, in slash form.
     * @return the changed text, or <code>desc</code> itself when nothing changed.
     */
    static String renameClass(String desc, String oldname, String newname) {
        Map<String,String> map = new HashMap<String,String>();
        map.put(oldname, newname);
        return renameClass(desc, map);
    }

    /**
     * Renames the classes found in the map throughout signature text. Only the outer class name of
     * each class type is looked up (not the parts after a dot); text that does not parse comes back
     * unchanged.
     *
     * @param desc  the text.
     * @param map   old to new class names (slash form), or null.
     * @return the changed text, or <code>desc</code> itself when nothing changed.
     */
    static String renameClass(String desc, Map<String,String> map) {
        // A null map means no renaming at all.
        if (map == null)
            return desc;

        // Spans of outer class names are gathered during a full parse and replaced afterwards, so
        // renaming never splits a name by textual search.
        Cursor cur = new Cursor();
        cur.spans = new ArrayList<int[]>();
        try {
            // Empty text makes charAt throw inside parseTypeParams, so it comes back unchanged.
            parseTypeParams(desc, cur);
            // A '(' after the optional type parameters marks method text; otherwise the text is
            // read as a run of types, which covers class text (super class plus interfaces) and
            // field text.
            if (cur.position < desc.length() && desc.charAt(cur.position) == '(')
                parseMethodRest(desc, cur, null);
            else
                while (cur.position < desc.length())
                    parseType(desc, cur);
        }
        catch (BadBytecode | IndexOutOfBoundsException e) {
            // Malformed text is returned as is instead of failing the rename.
            return desc;
        }

        StringBuilder newdesc = null;
        int head = 0;
        // The parse goes left to right, so spans come in increasing order and head only moves
        // forward. For example, "Ljava/util/List<La/B;>;" with a/B mapped to c/D has spans [1,15)
        // and [17,20); only the second matches, giving "Ljava/util/List<Lc/D;>;".
        for (int[] span: cur.spans) {
            String name = desc.substring(span[0], span[1]);
            String name2 = map.get(name);
            // A name mapped to itself is not a change, so desc itself can still come back.
            if (name2 != null && !name2.equals(name)) {
                if (newdesc == null)
                    newdesc = new StringBuilder();

                newdesc.append(desc, head, span[0]).append(name2);
                head = span[1];
            }
        }

        // Nothing was replaced, so the very same instance is returned.
        if (newdesc == null)
            return desc;

        newdesc.append(desc, head, desc.length());
        return newdesc.toString();
    }

    /**
     * Turns the signature text of a class into an object.
     *
     * @param sig  the text from a class's <code>Signature</code> attribute.
     * @return type parameters, super class and interfaces.
     * @throws BadBytecode if the text is malformed.
     */
    public static ClassSignature toClassSignature(String sig) throws BadBytecode {
        try {
            Cursor cur = new Cursor();
            TypeParameter[] tp = parseTypeParams(sig, cur);
            ClassType superClass = parseClassType(sig, cur);
            List<ClassType> ifs = new ArrayList<ClassType>();
            // Interfaces follow the super class with no separator, so every remaining class type
            // is taken as one.
            while (cur.position < sig.length())
                ifs.add(parseClassType(sig, cur));

            return new ClassSignature(tp, superClass, ifs.toArray(new ClassType[ifs.size()]));
        }
        catch (IndexOutOfBoundsException e) {
            throw error(sig);
        }
    }

    /**
     * Turns the signature text of a method into an object.
     *
     * @param sig  the text from a method's <code>Signature</code> attribute.
     * @return type parameters, parameter types, return type and thrown types.
     * @throws BadBytecode if the text is malformed.
     */
    public static MethodSignature toMethodSignature(String sig) throws BadBytecode {
        try {
            Cursor cur = new Cursor();
            TypeParameter[] tp = parseTypeParams(sig, cur);
            // The parameter list must follow the type parameters directly.
            if (sig.charAt(cur.position) != '(')
                throw error(sig);

            return parseMethodRest(sig, cur, tp);
        }
        catch (IndexOutOfBoundsException e) {
            throw error(sig);
        }
    }

    /**
     * Turns the signature text of a field into an object.
     *
     * @param sig  the text from a field's <code>Signature</code> attribute.
     * @return the field type.
     * @throws BadBytecode if the text is malformed.
     */
    public static ObjectType toFieldSignature(String sig) throws BadBytecode {
        try {
            Cursor cur = new Cursor();
            // dontThrow is false, so a primitive field type fails here.
            ObjectType t = parseObjectType(sig, cur, false);
            // Anything after one complete type makes the text malformed.
            if (cur.position != sig.length())
                throw error(sig);

            return t;
        }
        catch (IndexOutOfBoundsException e) {
            throw error(sig);
        }
    }

    /**
     * Turns the text of a single type into an object; primitive types and <code>void</code> are
     * allowed.
     *
     * @throws BadBytecode if the text is malformed.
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

    /*
     * Parser position; when spans is set, the start and end of each outer class name are added to
     * it.
     */
    private static class Cursor {
        int position = 0;
        List<int[]> spans = null;
    }

    private static BadBytecode error(String sig) {
        return new BadBytecode("malformed signature: " + sig);
    }

    private static TypeParameter[] parseTypeParams(String sig, Cursor cur) throws BadBytecode {
        List<TypeParameter> typeParam = new ArrayList<TypeParameter>();
        // Without a '<' the cursor does not move and an empty array comes back.
        if (sig.charAt(cur.position) == '<') {
            cur.position++;
            while (sig.charAt(cur.position) != '>') {
                int nameBegin = cur.position;
                // The name runs to the next ':' anywhere in the rest of the text, not only within
                // this parameter.
                int nameEnd = sig.indexOf(':', nameBegin);
                if (nameEnd < 0)
                    throw error(sig);

                cur.position = nameEnd + 1;
                ObjectType klass = null;
                // A second ':' right after the first means no class bound, as in
                // "T::Ljava/lang/Runnable;"; klass then stays null and only interface bounds are
                // read.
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

            // Skips the closing '>'.
            cur.position++;
        }

        return typeParam.toArray(new TypeParameter[typeParam.size()]);
    }

    /* Parses a method signature from its '(' to the end. */
    private static MethodSignature parseMethodRest(String sig, Cursor cur, TypeParameter[] tp)
        throws BadBytecode
    {
        cur.position++;     // skip the '('
        List<Type> params = new ArrayList<Type>();
        while (sig.charAt(cur.position) != ')')
            params.add(parseType(sig, cur));

        // Skips the ')'; the return type may be 'V', since parseType accepts it.
        cur.position++;
        Type ret = parseType(sig, cur);
        List<ObjectType> exceptions = new ArrayList<ObjectType>();
        // Each thrown type is introduced by '^'; class types and type variables pass, array types
        // do not.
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
            // A type variable runs to the next ';': "TT;" gives the name "T" and leaves the cursor
            // past the ';'.
            int i = sig.indexOf(';', begin);
            if (i < 0)
                throw error(sig);

            c.position = i + 1;
            return new TypeVariable(sig.substring(begin + 1, i));
        }
        case '[' :
            return parseArray(sig, c);
        default :
            // Returning null leaves the cursor unmoved, so parseType can try the primitive letters
            // without catching an exception.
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

    /* Entered with c.position on the 'L', or on the '.' that starts an inner class name. */
    private static ClassType parseClassType2(String sig, Cursor c, ClassType parent)
        throws BadBytecode
    {
        // Skips the 'L' or the '.', so start is the first character of the name.
        int start = ++c.position;
        char ch;
        // Stops at the first '<', '.' or ';'; end excludes that character, and the name keeps its
        // slashes.
        do {
            ch = sig.charAt(c.position++);
        } while (ch != '<' && ch != '.' && ch != ';');

        int end = c.position - 1;
        // Only outer names (parent == null) are recorded, so names after a '.' are never looked up
        // in a rename map.
        if (parent == null && c.spans != null)
            c.spans.add(new int[] { start, end });

        TypeArgument[] args = null;
        if (ch == '<') {
            args = parseTypeArgs(sig, c);
            // After the type arguments the next character must be '.' or ';'.
            ch = sig.charAt(c.position++);
        }

        String name = Descriptor.toJavaName(sig.substring(start, end));
        ClassType thisClass = parent == null ? new ClassType(name, args)
                                             : new NestedClassType(name, args, parent);
        if (ch == '.') {
            // Steps back onto the '.' because the recursive call skips its first character.
            // "LOuter<TT;>.Inner;" yields Inner nested in Outer<T>.
            c.position--;
            return parseClassType2(sig, c, thisClass);
        }
        else if (ch == ';')
            return thisClass;
        else
            throw error(sig);
    }

    /* Parses the type arguments after a '<', consuming the closing '>'. */
    private static TypeArgument[] parseTypeArgs(String sig, Cursor c) throws BadBytecode {
        List<TypeArgument> args = new ArrayList<TypeArgument>();
        char ch;
        while ((ch = sig.charAt(c.position++)) != '>') {
            if (ch == '*')
                args.add(new TypeArgument(null, '*'));
            else {
                // An argument without '+' or '-' gets wildcard ' ' (the exact type), and the
                // cursor steps back so its first character is read again.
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
        // Counts consecutive '[': "[[I" gives dim 2 with component int; the component may be
        // primitive since parseType is used.
        while (sig.charAt(++c.position) == '[')
            dim++;

        return new ArrayType(dim, parseType(sig, c));
    }

    private static Type parseType(String sig, Cursor c) throws BadBytecode {
        Type t = parseObjectType(sig, c, true);
        if (t == null) {
            char ch = sig.charAt(c.position++);
            // Only the eight primitive letters and 'V' are accepted here.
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
     * The parsed signature of a class.
     */
    public static class ClassSignature {
        TypeParameter[] params;
        ClassType superClass;
        ClassType[] interfaces;

        /**
         * Makes a class signature; null arguments stand for none (and for
         * <code>java.lang.Object</code> as super class).
         *
         * @param params      type parameters.
         * @param superClass  the super class.
         * @param interfaces  the interfaces.
         */
        public ClassSignature(TypeParameter[] params, ClassType superClass,
                              ClassType[] interfaces) {
            // Nulls are replaced so toString never meets a null array or super class.
            this.params = params == null ? new TypeParameter[0] : params;
            this.superClass = superClass == null ? ClassType.OBJECT : superClass;
            this.interfaces = interfaces == null ? new ClassType[0] : interfaces;
        }

        /**
         * Returns readable text such as <code>&lt;T&gt; extends java.lang.Object implements
         * java.lang.Comparable&lt;T&gt;</code>.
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
     * The parsed signature of a method.
     */
    public static class MethodSignature {
        TypeParameter[] typeParams;
        Type[] params;
        Type retType;
        ObjectType[] exceptions;

        /**
         * Makes a method signature; null arguments stand for none, and a null return type for
         * <code>void</code>.
         *
         * @param tp      type parameters.
         * @param params  parameter types.
         * @param ret     return type, or null for <code>void</code>.
         * @param ex      thrown types.
         */
        public MethodSignature(TypeParameter[] tp, Type[] params, Type ret, ObjectType[] ex) {
            typeParams = tp == null ? new TypeParameter[0] : tp;
            this.params = params == null ? new Type[0] : params;
            // A null return type becomes void, so toString always has one to print.
            retType = ret == null ? new BaseType('V') : ret;
            exceptions = ex == null ? new ObjectType[0] : ex;
        }

        /**
         * Returns readable text such as <code>&lt;T&gt; (java.util.List&lt;T&gt;, int) T throws
         * E</code>.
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
     * A declared type parameter with its bounds.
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
         * Returns readable text such as <code>T extends java.lang.Number &amp;
         * java.lang.Comparable&lt;T&gt;</code>; a class bound of <code>java.lang.Object</code> is
         * left out.
         */
        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder(name);
            boolean first = true;
            // An explicit Object class bound is left out of the text, just like a missing one.
            if (superClass != null && !superClass.jvmTypeName().equals("java.lang.Object")) {
                sbuf.append(" extends ").append(superClass);
                first = false;
            }

            for (ObjectType t: superInterfaces) {
                // The first bound printed gets " extends ", every later one " & ".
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
     * A type argument, possibly a wildcard.
     */
    public static class TypeArgument {
        ObjectType arg;
        char wildcard;

        TypeArgument(ObjectType a, char w) {
            arg = a;
            wildcard = w;
        }

        /**
         * Returns readable text such as <code>? extends T</code>.
         */
        @Override
        public String toString() {
            if (wildcard == '*')
                return "?";

            // arg is null only for '*', which returned above.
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
     * Any type found in a signature.
     */
    public static abstract class Type {
        /**
         * Returns the name as the runtime spells it, with <code>$</code> between outer and inner
         * class names; this default gives the same as <code>toString()</code>.
         */
        public String jvmTypeName() {
            return toString();
        }
    }

    /**
     * A primitive type or <code>void</code>.
     */
    public static class BaseType extends Type {
        char descriptor;

        BaseType(char c) {
            descriptor = c;
        }

        /**
         * Returns the keyword for this type, such as <code>int</code>.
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
                // Any letter other than the eight primitive ones prints as void.
                return "void";
            }
        }
    }

    /**
     * A reference type: class, array or type variable. Field signatures parse to one of these.
     */
    public static abstract class ObjectType extends Type {
    }

    /**
     * A class type, with type arguments if it has any.
     */
    public static class ClassType extends ObjectType {
        String name;
        TypeArgument[] arguments;

        /**
         * The type <code>java.lang.Object</code>.
         */
        public static ClassType OBJECT = new ClassType("java.lang.Object", null);

        /**
         * Makes a class type.
         *
         * @param className  dotted class name.
         * @param args       type arguments, or null.
         */
        public ClassType(String className, TypeArgument[] args) {
            name = className;
            arguments = args;
        }

        /**
         * Returns the enclosing class type when this is an inner class.
         *
         * @return null here; inner class types override it.
         */
        public ClassType getDeclaringClass() {
            return null;
        }

        /**
         * Returns readable text such as <code>java.util.Map&lt;K, V&gt;</code>.
         */
        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder();
            ClassType parent = getDeclaringClass();
            // The enclosing types print first, joined by '.', as in "Outer<T>.Inner".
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
         * Returns the dotted class name with <code>$</code> before each inner class name and
         * without type arguments.
         */
        @Override
        public String jvmTypeName() {
            ClassType parent = getDeclaringClass();
            // Type arguments are dropped at every level: Outer<T>.Inner gives "Outer$Inner".
            if (parent != null)
                return parent.jvmTypeName() + "$" + name;
            else
                return name;
        }
    }

    /**
     * A class type written inside another class type, as in <code>Outer&lt;T&gt;.Inner</code>.
     */
    public static class NestedClassType extends ClassType {
        ClassType parent;

        /**
         * Makes an inner class type.
         *
         * @param className  the simple name.
         * @param args       type arguments, or null.
         * @param parent     the enclosing class type.
         */
        public NestedClassType(String className, TypeArgument[] args, ClassType parent) {
            super(className, args);
            this.parent = parent;
        }

        /**
         * Returns the enclosing class type.
         */
        @Override
        public ClassType getDeclaringClass() {
            return parent;
        }
    }

    /**
     * An array type.
     */
    public static class ArrayType extends ObjectType {
        int dim;
        Type componentType;

        /**
         * Makes an array type.
         *
         * @param d     number of dimensions.
         * @param comp  the element type.
         */
        public ArrayType(int d, Type comp) {
            dim = d;
            componentType = comp;
        }

        /**
         * Returns readable text such as <code>int[][]</code>.
         */
        @Override
        public String toString() {
            // Dimension 2 with component int gives "int[][]".
            return componentType.toString() + brackets();
        }

        /**
         * Returns the runtime name of the element type followed by one <code>[]</code> per
         * dimension.
         */
        @Override
        public String jvmTypeName() {
            return componentType.jvmTypeName() + brackets();
        }

        private String brackets() {
            StringBuilder sbuf = new StringBuilder();
            // A dimension of 0 or less gives no brackets.
            for (int i = 0; i < dim; i++)
                sbuf.append("[]");

            return sbuf.toString();
        }
    }

    /**
     * A use of a type variable.
     */
    public static class TypeVariable extends ObjectType {
        String name;

        /**
         * Makes a type variable use.
         *
         * @param name  the variable name.
         */
        public TypeVariable(String name) {
            this.name = name;
        }

        /**
         * Returns the name of the variable.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
