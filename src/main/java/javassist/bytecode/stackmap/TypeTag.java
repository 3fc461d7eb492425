package javassist.bytecode.stackmap;

import javassist.bytecode.StackMapTable;

/**
 * The basic types of the stack map type lattice: the shared instances that the tracer and
 * {@link TypeData} compare by identity. Each carries its verification type tag and the
 * descriptor character of an array of it.
 */
public interface TypeTag {
    /** The name of the top type. */
    String TOP_TYPE = "*top*";

    /** The top type: an unusable value, or the second word of a long or a double. */
    TypeData.BasicType TOP = new TypeData.BasicType(TOP_TYPE, StackMapTable.TOP, ' ');
    /** int, and the types that the JVM computes as int (boolean, byte, char, short). */
    TypeData.BasicType INTEGER = new TypeData.BasicType("int", StackMapTable.INTEGER, 'I');
    /** float. */
    TypeData.BasicType FLOAT = new TypeData.BasicType("float", StackMapTable.FLOAT, 'F');
    /** double; its second word is {@link #TOP}. */
    TypeData.BasicType DOUBLE = new TypeData.BasicType("double", StackMapTable.DOUBLE, 'D');
    /** long; its second word is {@link #TOP}. */
    TypeData.BasicType LONG = new TypeData.BasicType("long", StackMapTable.LONG, 'J');
}
