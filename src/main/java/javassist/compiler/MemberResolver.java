package javassist.compiler;

import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.ClassFile;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;

/**
 * Finds the classes, fields and methods that names in source text refer to.
 */
public class MemberResolver {
    private ClassPool classPool;

    /**
     * Makes a resolver looking classes up in {@code cp}.
     */
    public MemberResolver(ClassPool cp) {
        classPool = cp;
    }

    /**
     * A method found by {@link #lookupMethod}.
     */
    public static class Method {
        /** The class declaring the method. */
        public CtClass declaring;
        /** The method. */
        public MethodInfo info;

        /**
         * Makes a result.
         */
        public Method(CtClass c, MethodInfo i) {
            declaring = c;
            info = i;
        }

        /**
         * Returns true if the method is static.
         */
        public boolean isStatic() {
            return (info.getAccessFlags() & AccessFlag.STATIC) != 0;
        }
    }

    /**
     * Returns the class with the given Java name.
     */
    public CtClass lookupClass(String name) throws CompileError {
        try {
            return classPool.get(name);
        }
        catch (NotFoundException e) {
            throw new CompileError("class not found: " + name);
        }
    }

    /**
     * Returns the class with the given name, or null.
     */
    public CtClass getOrNull(String name) {
        try {
            return classPool.get(name);
        }
        catch (NotFoundException e) {
            return null;
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Resolves a class name as written in source (dotted, maybe not qualified, maybe naming a
     * nested class) seen from {@code thisClass}.
     *
     * @return the class, or null if none.
     */
    public CtClass resolveClassName(String name, CtClass thisClass) {
        if (name.indexOf('/') >= 0)
            name = name.replace('/', '.');

        CtClass c = tryNested(name);
        if (c != null)
            return c;

        if (thisClass != null) {
            String self = thisClass.getName();
            c = tryNested(self + "$" + name);
            if (c != null)
                return c;

            int i = self.indexOf('$');
            if (i > 0) {
                // The part before the first '$' is the outermost class, so from "p.Outer$Inner"
                // the name is looked up as a member of "p.Outer".
                c = tryNested(self.substring(0, i) + "$" + name);
                if (c != null)
                    return c;
            }

            String pkg = thisClass.getPackageName();
            if (pkg != null && pkg.length() > 0) {
                c = tryNested(pkg + "." + name);
                if (c != null)
                    return c;
            }
        }

        // java.lang is tried only after every nearer scope has failed.
        return tryNested("java.lang." + name);
    }

    /* Tries a.b.C.D as a.b.C.D, a.b.C$D, a.b$C$D, ... */
    private CtClass tryNested(String name) {
        String n = name;
        while (true) {
            CtClass c = getOrNull(n);
            if (c != null)
                return c;

            int i = n.lastIndexOf('.');
            if (i < 0)
                return null;

            // Turns the last remaining dot into '$', so "a.b.C.D" is tried as "a.b.C$D", then
            // "a.b$C$D", then "a$b$C$D", giving null once no dot is left.
            n = n.substring(0, i) + "$" + n.substring(i + 1);
        }
    }

    /**
     * Finds a field of a class or of its superclasses and interfaces.
     *
     * @return the field, or null.
     */
    public CtField lookupField(CtClass clazz, String name) {
        try {
            return clazz.getField(name);
        }
        catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the type of a field.
     */
    public CtClass fieldType(CtField f) throws CompileError {
        return descToClass(f.getFieldInfo2().getDescriptor());
    }

    /**
     * Returns the type a descriptor names.
     */
    public CtClass descToClass(String desc) throws CompileError {
        try {
            return Descriptor.toCtClass(desc, classPool);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /**
     * Returns the parameter types of a method descriptor.
     */
    public CtClass[] paramTypes(String desc) throws CompileError {
        try {
            return Descriptor.getParameterTypes(desc, classPool);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /**
     * Returns the return type of a method descriptor.
     */
    public CtClass returnType(String desc) throws CompileError {
        try {
            return Descriptor.getReturnType(desc, classPool);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /**
     * Finds the method of a class (or of its superclasses and interfaces) that best fits the
     * argument types: an exact match if there is one, otherwise the applicable method needing
     * the fewest conversions, the most specific of those. A constructor is looked up in the
     * class only.
     *
     * @param argTypes  the argument types (null for the null literal).
     * @return the method, or null.
     */
    public Method lookupMethod(CtClass clazz, String name, CtClass[] argTypes) throws CompileError {
        // One-element arrays act as the shared best result and score across all recursive calls;
        // MAX_VALUE lets the first applicable method win.
        Method[] best = new Method[1];
        int[] score = { Integer.MAX_VALUE };
        lookupMethod(clazz, name, argTypes, best, score, "<init>".equals(name));
        return best[0];
    }

    private void lookupMethod(CtClass clazz, String name, CtClass[] argTypes, Method[] best,
                              int[] bestScore, boolean onlyHere) throws CompileError {
        if (clazz == null)
            return;

        if (clazz.isArray()) {
            // Arrays are searched as java.lang.Object.
            lookupMethod(lookupClass("java.lang.Object"), name, argTypes, best, bestScore, false);
            return;
        }

        ClassFile cf = clazz.getClassFile2();
        if (cf == null)
            return;

        List<MethodInfo> methods = cf.getMethods();
        for (MethodInfo m: methods) {
            if (!m.getName().equals(name))
                continue;

            // Bridge methods are skipped, leaving only the method they forward to as a candidate.
            if ((m.getAccessFlags() & AccessFlag.BRIDGE) != 0)
                continue;

            int s = matchScore(m.getDescriptor(), argTypes);
            // A lower score wins; on a tie the earlier candidate stays unless the new one is
            // strictly more specific, so methods seen first keep priority.
            if (s >= 0 && (s < bestScore[0] || s == bestScore[0] && moreSpecific(m, best[0]))) {
                bestScore[0] = s;
                best[0] = new Method(clazz, m);
                // An exact match cannot be beaten, and bestScore 0 also stops the callers from
                // searching further.
                if (s == 0)
                    return;
            }
        }

        // Constructors are not inherited, so the search stops at the class itself.
        if (onlyHere || bestScore[0] == 0)
            return;

        try {
            CtClass sup = clazz.getSuperclass();
            if (sup != null)
                lookupMethod(sup, name, argTypes, best, bestScore, false);

            // The superclass is searched before the interfaces, so on a tie a class method stays
            // ahead of an interface method.
            if (bestScore[0] == 0)
                return;

            for (CtClass i: clazz.getInterfaces())
                lookupMethod(i, name, argTypes, best, bestScore, false);

            // Lets an interface still reach the methods of Object when nothing else applied.
            if (clazz.isInterface() && best[0] == null)
                lookupMethod(lookupClass("java.lang.Object"), name, argTypes, best, bestScore, false);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /* Of two methods needing as many conversions, the one whose parameters all fit the other's,
     * and differ, is taken, as Java picks the most specific method. With the same parameters
     * (an override seen again in a superclass), the one found first stays.
     */
    private boolean moreSpecific(MethodInfo m, Method other) throws CompileError {
        String desc = m.getDescriptor();
        String otherDesc = other.info.getDescriptor();
        // The descriptor text up to ')' holds the parameter list, so equal prefixes mean identical
        // parameters.
        String params0 = desc.substring(0, desc.indexOf(')'));
        if (params0.equals(otherDesc.substring(0, otherDesc.indexOf(')'))))
            return false;

        CtClass[] params = paramTypes(desc);
        CtClass[] others = paramTypes(otherDesc);
        // Both methods matched the same argument count, so the arrays have equal length.
        for (int i = 0; i < params.length; i++)
            if (params[i] != others[i] && !isAssignable(params[i], others[i]))
                return false;

        return true;
    }

    /* 0 for an exact match, the number of converted arguments if applicable, -1 if not. */
    private int matchScore(String desc, CtClass[] argTypes) throws CompileError {
        CtClass[] params = paramTypes(desc);
        if (params.length != argTypes.length)
            return -1;

        int score = 0;
        for (int i = 0; i < params.length; i++) {
            CtClass a = argTypes[i];
            CtClass p = params[i];
            // Types are also compared by name, since two distinct CtClass objects can name the
            // same type. A null argument is never exact and counts as one conversion.
            if (a == p || (a != null && p.getName().equals(a.getName())))
                continue;
            if (!isAssignable(a, p))
                return -1;
            ++score;
        }

        return score;
    }

    /**
     * Returns true if a value of type {@code from} (null for the null literal) can be passed
     * where {@code to} is expected, by identity, primitive widening or a reference subtype.
     */
    public boolean isAssignable(CtClass from, CtClass to) throws CompileError {
        // The null literal fits any reference type but no primitive.
        if (from == null)
            return !to.isPrimitive();

        if (from.isPrimitive() || to.isPrimitive()) {
            if (!from.isPrimitive() || !to.isPrimitive())
                return false;

            if (from == to)
                return true;

            String order = "BSIJFD";
            char f = ((javassist.CtPrimitiveType)from).getDescriptor();
            char t = ((javassist.CtPrimitiveType)to).getDescriptor();
            // char widens to int, long, float and double only.
            if (f == 'C')
                return "IJFD".indexOf(t) >= 0;
            int fi = order.indexOf(f);
            int ti = order.indexOf(t);
            if (fi < 0 || ti < 0)
                return false;
            // Widening goes rightward in order; for example 'S' (1) to 'J' (3) is true, while 'J'
            // to 'I' is false. Boolean and char targets are not in order and give false.
            return fi < ti && !(f == 'B' && t == 'C') && !(f == 'S' && t == 'C');
        }

        // Every reference type, arrays and interfaces included, fits Object.
        if (to.getName().equals("java.lang.Object"))
            return true;

        try {
            return from.subtypeOf(to);
        }
        catch (NotFoundException e) {
            // A supertype that cannot be found counts as not assignable.
            return false;
        }
    }
}
