package javassist.bytecode.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javassist.CtClass;
import javassist.NotFoundException;

/**
 * The type of a reference that is known to implement several interfaces, none of which
 * implies the others, and to have no class more specific than java.lang.Object. It comes from
 * merging two classes that share those interfaces (String and Integer, for example). Merging it
 * again narrows the set; a set of one interface gives that interface's plain type.
 * It has no single class, so {@link #getCtClass()} returns null.
 */
public class MultiType extends Type {
    private final List<CtClass> interfaces;

    /**
     * Makes the type of a value implementing every one of the given interfaces.
     */
    public MultiType(List<CtClass> interfaces) {
        // An empty class marks a type with no single class. Type's equality and assignability code
        // then hands the work to this subclass.
        super((CtClass)null);
        // Copied, so later changes to the caller's list do not alter this type.
        this.interfaces = new ArrayList<CtClass>(interfaces);
    }

    /**
     * Returns the interfaces that the value implements.
     */
    public List<CtClass> getInterfaces() {
        return interfaces;
    }

    /**
     * Returns true: a value of this type is a reference.
     */
    public boolean isReference() {
        return true;
    }

    /**
     * Returns true if a value of the given type implements every interface of this type.
     */
    public boolean isAssignableFrom(Type type) {
        return type.isAssignableTo(this);
    }

    /**
     * Returns true if the given type is java.lang.Object, one of the interfaces of this type
     * or one of their superinterfaces, or a multi type whose interfaces all qualify.
     */
    public boolean isAssignableTo(Type type) {
        if (type instanceof MultiType) {
            for (CtClass c: ((MultiType)type).interfaces)
                if (!isAssignableTo(Type.get(c)))
                    return false;

            return true;
        }

        CtClass target = type.getCtClass();
        // A special type or another class-less type cannot take this value. Nor can an array,
        // which needs an array value.
        if (target == null || type.isArray())
            return false;

        // Every reference fits java.lang.Object, even with an empty interface list.
        if (eq(target, OBJECT.getCtClass()))
            return true;

        try {
            for (CtClass c: interfaces)
                if (c.subtypeOf(target))
                    return true;
        }
        catch (NotFoundException e) {
            // Wrapped unchecked because this method cannot throw NotFoundException.
            throw new RuntimeException(e);
        }

        return false;
    }

    /**
     * Sorted and de-duplicated by name. Equality and hashing therefore ignore order and repeats,
     * and toString comes out alphabetical.
     */
    private Set<String> names() {
        Set<String> names = new TreeSet<String>();
        for (CtClass c: interfaces)
            names.add(c.getName());

        return names;
    }

    @Override
    public int hashCode() {
        return names().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Only another multi type can be equal. A plain interface type never equals a
        // one-interface multi type.
        return o instanceof MultiType && names().equals(((MultiType)o).names());
    }

    /**
     * Returns the interface names in braces, in alphabetical order, such as
     * "{java.io.Serializable, java.lang.Comparable}".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (String name: names()) {
            // A length above 1 means a name already follows the opening brace.
            if (sb.length() > 1)
                sb.append(", ");

            sb.append(name);
        }

        return sb.append('}').toString();
    }
}
