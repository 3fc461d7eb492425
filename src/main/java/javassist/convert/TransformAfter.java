/*
 * Rewrites a position matched by TransformBefore so the replacement call runs after the matched
 * instruction. It uses the saveCode, loadCode and newIndex that the parent class prepares.
 */
package javassist.convert;

import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;

public class TransformAfter extends TransformBefore {
    private static int gapLength = Integer.reverse(-1073741824);
    private static int operandOffset = (128 >>> 7 | 128 << -7) & -1;
    private static int jumpFixOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int invokestaticOpcode = 736 >>> 194 | 736 << (~194 + 1);
    private static int newIndexOffset = Integer.reverse(Integer.MIN_VALUE);

    public TransformAfter(Transformer next, CtMethod origMethod, CtMethod afterMethod) throws NotFoundException {
        super(next, origMethod, afterMethod);
    }

    @Override
    protected int match2(int pos, CodeIterator iterator) throws BadBytecode {
        iterator.move(pos);
        iterator.insert(this.saveCode);
        iterator.insert(this.loadCode);
        int p2 = iterator.insertGap(gapLength);
        // Marking the gap lets its position be read back after the next insert shifts the code.
        iterator.setMark(p2);
        iterator.insert(this.loadCode);
        int pos2 = iterator.next();
        int p3 = iterator.getMark();
        // next() yields the instruction that was at pos. Its opcode and two-byte operand are
        // copied into the gap, then its own slot becomes invokestaticOpcode with newIndex, so the
        // copied instruction runs first.
        iterator.writeByte(iterator.byteAt(pos2), p3);
        iterator.write16bit(iterator.u16bitAt(operandOffset + pos2), jumpFixOffset + p3);
        iterator.writeByte(invokestaticOpcode, pos2);
        iterator.write16bit(this.newIndex, newIndexOffset + pos2);
        iterator.move(p3);
        return iterator.next();
    }
}
