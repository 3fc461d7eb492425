package javassist.convert;

import javassist.CtClass;
import javassist.CtField;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;

/**
 * Turns each <code>putfield</code> or <code>putstatic</code> of one field into an
 * <code>invokestatic</code> of a void method that receives the owner object (typed
 * <code>java.lang.Object</code>, and null for a static field) followed by the value that
 * was to be stored. For an int field the called descriptor is
 * <code>(Ljava/lang/Object;I)V</code>.
 */
public class TransformWriteField extends TransformReadField {
    /**
     * Makes the transformer.
     *
     * @param next              the following transformer in the chain, or null.
     * @param field             the field whose writes are replaced.
     * @param methodClassname   the name of the class declaring the static method.
     * @param methodName        the name of the static method.
     */
    public TransformWriteField(Transformer next, CtField field,
                               String methodClassname, String methodName) {
        super(next, field, methodClassname, methodName);
    }

    @Override
    public int transform(CtClass tclazz, int pos, CodeIterator iterator,
                         ConstPool cp) throws BadBytecode {
        int c = iterator.byteAt(pos);
        // putfield leaves (owner, value) on the stack, which already matches the method's
        // parameters. putstatic leaves only the value, so a null owner is put below it.
        if (c == PUTFIELD || c == PUTSTATIC) {
            int index = iterator.u16bitAt(pos + 1);
            String typedesc = isField(tclazz.getClassPool(), cp, fieldClass, fieldname,
                                      isPrivate, index);
            // Null means the instruction writes some other field.
            if (typedesc != null) {
                if (c == PUTSTATIC) {
                    // put a null object reference below the value: for a two-word value,
                    // aconst_null dup_x2 pop; else aconst_null swap
                    char c0 = typedesc.charAt(0);
                    iterator.move(pos);
                    // A long or double takes two stack words, which swap cannot move. aconst_null
                    // gives (v, null), dup_x2 gives (null, v, null), and pop leaves (null, v).
                    if (c0 == 'J' || c0 == 'D') {
                        int pos1 = iterator.insertGap(3);
                        iterator.writeByte(ACONST_NULL, pos1);
                        iterator.writeByte(DUP_X2, pos1 + 1);
                        iterator.writeByte(POP, pos1 + 2);
                    }
                    else {
                        int pos1 = iterator.insertGap(2);
                        iterator.writeByte(ACONST_NULL, pos1);
                        iterator.writeByte(SWAP, pos1 + 1);
                    }

                    // next() returns the put instruction, now after the inserted bytes.
                    pos = iterator.next();
                }

                int mi = cp.addClassInfo(methodClassname);
                String type = "(Ljava/lang/Object;" + typedesc + ")V";
                int methodref = cp.addMethodrefInfo(mi, methodName, type);
                // The put and the invokestatic are both 3 bytes long, so the rewrite fits in place
                // and pos stays valid.
                iterator.writeByte(INVOKESTATIC, pos);
                iterator.write16bit(methodref, pos + 1);
            }
        }

        return pos;
    }
}
