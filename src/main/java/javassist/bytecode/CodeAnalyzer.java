/*
 * Works out the largest operand-stack depth that a method's bytecode can reach, by a data-flow
 * walk over a CodeAttribute. An int array indexed by code position holds the depth before each
 * instruction: zero means not yet reached, a negative value means reached but still to be walked,
 * and a positive value means walked. computeMaxStack seeds the entry point and the exception
 * handlers, then keeps calling visitBytecode on pending positions until none are left.
 * visitBytecode follows straight-line code through visitInst, while processBranch and checkTarget
 * mark jump targets as pending and reject inconsistent depths. The texts for the BadBytecode
 * messages come from a DES-encrypted string table that is decrypted lazily through cached
 * method-handle call sites.
 */
package javassist.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements Opcode, so opcode names such as GOTO, JSR and WIDE, and the STACK_GROW table, are
 * used unqualified.
 */
class CodeAnalyzer implements Opcode {
    /**
     * Pool used to resolve the field, method and invokedynamic descriptors named by instruction
     * operands.
     */
    private ConstPool constPool;
    private CodeAttribute codeAttr;

    /**
     * Captures the attribute and its constant pool; no analysis happens until computeMaxStack is
     * called.
     */
    public CodeAnalyzer(CodeAttribute ca) {
        this.codeAttr = ca;
        this.constPool = ca.getConstPool();
    }

    /**
     * Returns the maximum stack depth, or throws BadBytecode on underflow, on a jump outside the
     * code, or when two paths reach one target with different depths. The outer loop is a worklist
     * without a queue: each pass scans every position, and any negative entry it finds is walked.
     * A walk may create new negative entries before or after the current position. Passes stop
     * once a full scan finds nothing pending; for example, a backward goto met late in one pass
     * marks an earlier target that the next pass then picks up.
     */
    public int computeMaxStack() throws BadBytecode {
        CodeIterator ci = this.codeAttr.iterator();
        int length = ci.getCodeLength();
        int[] stack = new int[length];
        // The pool is read again here, so the pool the attribute holds at call time is the one
        // used for descriptors.
        this.constPool = this.codeAttr.getConstPool();
        initStack(stack, this.codeAttr);
        int repeat;
        do {
            // repeat is assigned FLAG_SET whenever a pending entry is walked in this pass and
            // otherwise keeps FLAG_CLEAR; the do-while runs again while it is nonzero.
            repeat = FLAG_CLEAR;
            for (int pos = FIRST_INDEX; pos < length; pos++) {
                if (stack[pos] < 0) {
                    repeat = FLAG_SET;
                    visitBytecode(ci, stack, pos);
                }
            }
        } while (repeat != 0);
        // After the passes, reached positions hold their recorded depth and unreached ones still
        // hold 0. The largest value over the whole table is taken and then reduced by EXTRA_SLOT
        // to give the result.
        int maxStack = ZERO_DEPTH;
        for (int pos = START_INDEX; pos < length; pos++) {
            if (stack[pos] > maxStack) {
                maxStack = stack[pos];
            }
        }
        return maxStack - EXTRA_SLOT;
    }

    /**
     * Seeds the worklist before the first pass: the code entry and every exception-handler start
     * receive fixed pending depths. Positions left at 0 are only reached later, through jumps or
     * fall-through.
     */
    private void initStack(int[] stack, CodeAttribute ca) {
        // negative entries mark positions that still have to be visited
        stack[ENTRY_INDEX] = ENTRY_DEPTH;
        // A method with no exception table gets only the entry seed. Each handler_pc gets
        // HANDLER_DEPTH, and several table entries sharing one handler simply write the same value
        // again.
        ExceptionTable et = ca.getExceptionTable();
        if (et != null) {
            int size = et.size();
            for (int i = HANDLER_START; i < size; i++) {
                stack[et.handlerPc(i)] = HANDLER_DEPTH;
            }
        }
    }

    /**
     * Walks one straight-line run of code from a pending position, recording the depth before each
     * instruction and updating it with visitInst. The run stops when processBranch reports that
     * control does not fall through, or when isEnd sees a method exit; otherwise it goes on until
     * the iterator runs out. Entries it overwrites become positive, so later passes skip them.
     */
    private void visitBytecode(CodeIterator ci, int[] stack, int index) throws BadBytecode {
        int codeLength = stack.length;
        ci.move(index);
        // Pending entries are stored negated, so a stored -3 starts this walk at depth 3.
        int stackDepth = -stack[index];
        // Holds the depth seen at jsr and ret within this one walk. It is created fresh for each
        // walk, so subroutine checks never span two walks. processBranch treats a negative value
        // in it as not yet recorded.
        int[] jsrDepth = new int[JSR_DEPTH_SIZE];
        jsrDepth[JSR_INDEX] = JSR_UNSET;
        while (ci.hasNext()) {
            int opIndex = ci.next();
            // Recording the depth before the instruction also turns this position from pending
            // (negative) into visited (positive).
            stack[opIndex] = stackDepth;
            int op = ci.byteAt(opIndex);
            stackDepth = visitInst(op, ci, opIndex, stackDepth);
            // A depth below MIN_STACK_DEPTH means more values were popped than pushed; the message
            // carries the offending code position.
            if (stackDepth < MIN_STACK_DEPTH) {
                throw new BadBytecode(text0(UNDERFLOW_ID, UNDERFLOW_KEY_A ^ UNDERFLOW_KEY_B) + opIndex);
            }
            // Branch targets are queued even for the last instruction of the run; the walk then
            // ends at an unconditional transfer or at a method exit.
            if (processBranch(op, ci, opIndex, codeLength, stack, stackDepth, jsrDepth) || isEnd(op)) {
                break;
            }
            // For the jsr opcodes whose walk continues, one slot is dropped before the next
            // instruction, so the pushed return address is not counted for the fall-through code.
            if (op == JSR_OPCODE_A || op == JSR_W_OPCODE_A) {
                stackDepth--;
            }
        }
    }

    /**
     * Returns true when control does not fall through to the next instruction, after passing every
     * target of the instruction at index to checkTarget. Conditional branches in the
     * BRANCH_FIRST_OP..BRANCH_LAST_OP range, ifnull and ifnonnull queue their single target and
     * fall through. Opcodes not listed in the switch yield DEFAULT_RETURN.
     */
    private boolean processBranch(int opcode, CodeIterator ci, int index, int codeLength, int[] stack, int stackDepth, int[] jsrDepth) throws BadBytecode {
        if ((BRANCH_FIRST_OP <= opcode && opcode <= BRANCH_LAST_OP) || opcode == IFNULL_OP || opcode == IFNONNULL_OP) {
            // The offset is a signed 16-bit value after the opcode and is taken relative to the
            // opcode's own position, so an offset of -10 at position 40 targets position 30.
            int target = index + ci.s16bitAt(index + BRANCH_OFFSET);
            checkTarget(index, target, codeLength, stack, stackDepth);
        } else {
            switch (opcode) {
                case GOTO /* 167 */:
                    int target = index + ci.s16bitAt(index + GOTO_OFFSET);
                    checkTarget(index, target, codeLength, stack, stackDepth);
                    // goto ends the straight-line run; code after it is reached only if something
                    // else jumps there.
                    return GOTO_RETURN_FLAG != 0;
                case JSR /* 168 */:
                case JSR_W /* 201 */:
                    // jsr carries a 16-bit offset and jsr_w a 32-bit one; both are relative to the
                    // opcode position.
                    if (opcode == JSR_OPCODE) {
                        target = index + ci.s16bitAt(index + JSR_OFFSET);
                    } else {
                        target = index + ci.s32bitAt(index + JSR_W_OFFSET);
                    }
                    checkTarget(index, target, codeLength, stack, stackDepth);
                    // The first jsr in a walk stores the current depth, and a later jsr must
                    // arrive with the same depth, otherwise BadBytecode reports both depths. For
                    // example, a first jsr at depth 2 followed by one at depth 3 throws.
                    if (jsrDepth[JSR_CHECK_SLOT] < 0) {
                        jsrDepth[JSR_SAVE_SLOT] = stackDepth;
                        return JSR_RETURN != 0;
                    } else if (stackDepth == jsrDepth[JSR_MATCH_SLOT]) {
                        return JSR_MATCH_RESULT != 0;
                    } else {
                        throw new BadBytecode(text1(JSR_MISMATCH_ID, JSR_MISMATCH_KEY_A ^ JSR_MISMATCH_KEY_B) + stackDepth + text2(JSR_MISMATCH_ARG, JSR_MISMATCH_KEY_C ^ JSR_MISMATCH_KEY_D) + jsrDepth[JSR_MISMATCH_SLOT]);
                    }
                case RET /* 169 */:
                    // ret stores its depth plus RET_DEPTH_BIAS the first time, and later rets in
                    // the same walk must match it after adding RET_MATCH_BIAS. The array is shared
                    // with the jsr case, so a jsr and a ret in one walk are checked against the
                    // same stored value.
                    if (jsrDepth[RET_CHECK_SLOT] < 0) {
                        jsrDepth[RET_SAVE_SLOT] = stackDepth + RET_DEPTH_BIAS;
                        return RET_RETURN != 0;
                    } else if (stackDepth + RET_MATCH_BIAS == jsrDepth[RET_MATCH_SLOT]) {
                        return RET_MATCH_RESULT != 0;
                    } else {
                        throw new BadBytecode(text3(RET_MISMATCH_ID, RET_MISMATCH_KEY_A ^ RET_MISMATCH_KEY_B) + stackDepth + text4(RET_MISMATCH_ID2, RET_MISMATCH_KEY_C ^ RET_MISMATCH_KEY_D) + jsrDepth[RET_MISMATCH_SLOT]);
                    }
                case LOOKUPSWITCH /* 171 */:
                case TABLESWITCH /* 170 */:
                    // The JVM pads switch operands to a four-byte boundary. index2, derived from
                    // the opcode position with SWITCH_ALIGN_MASK and SWITCH_BASE_OFFSET, points at
                    // the default offset, whose target is queued first.
                    int index2 = (index & SWITCH_ALIGN_MASK) + SWITCH_BASE_OFFSET;
                    target = index + ci.s32bitAt(index2);
                    checkTarget(index, target, codeLength, stack, stackDepth);
                    if (opcode == LOOKUPSWITCH_OP) {
                        // For lookupswitch, npairs and then match/offset pairs follow the default.
                        // Skipping 12 bytes lands on the first offset, and each step of 8 moves to
                        // the next pair's offset. A zero or negative npairs queues only the
                        // default.
                        int npairs = ci.s32bitAt(index2 + NPAIRS_OFFSET);
                        index2 += 12;
                        for (int i = PAIR_LOOP_START; i < npairs; i++) {
                            target = index + ci.s32bitAt(index2);
                            checkTarget(index, target, codeLength, stack, stackDepth);
                            index2 += 8;
                        }
                    } else {
                        // For tableswitch, low and high follow the default, then the jump offsets,
                        // four bytes apart; skipping 12 bytes passes the default, low and high.
                        // With low 1 and high 3, the layout has three offsets.
                        int low = ci.s32bitAt(index2 + LOW_OFFSET);
                        int high = ci.s32bitAt(index2 + HIGH_OFFSET);
                        int n = (high - low) + RANGE_BIAS;
                        index2 += 12;
                        for (int i = TABLE_LOOP_START; i < n; i++) {
                            target = index + ci.s32bitAt(index2);
                            checkTarget(index, target, codeLength, stack, stackDepth);
                            index2 += 4;
                        }
                    }
                    // Both switches always transfer control, so the straight-line run ends here.
                    return SWITCH_RETURN != 0;
                case GOTO_W /* 200 */:
                    // goto_w is handled like goto, but its offset is read as 32 bits.
                    int target2 = index + ci.s32bitAt(index + GOTO_W_OFFSET);
                    checkTarget(index, target2, codeLength, stack, stackDepth);
                    return GOTO_W_RETURN != 0;
            }
        }
        return DEFAULT_RETURN != 0;
    }

    /**
     * Validates one jump target and merges the incoming depth. A target outside 0..codeLength-1
     * throws with the source position. An unreached target (0) becomes pending with -stackDepth. A
     * target that is already pending or visited must hold the same depth in either sign, or
     * BadBytecode names both depths and the source. For example, depth 3 reaching an unreached
     * target stores -3; a later arrival at depth 3 is accepted, while one at depth 2 throws.
     */
    private void checkTarget(int opIndex, int target, int codeLength, int[] stack, int stackDepth) throws BadBytecode {
        if (target < 0 || codeLength <= target) {
            throw new BadBytecode(text8(BAD_TARGET_ID, BAD_TARGET_KEY_A ^ BAD_TARGET_KEY_B) + opIndex);
        }
        int d = stack[target];
        if (d == 0) {
            stack[target] = -stackDepth;
        } else if (d != stackDepth && d != (-stackDepth)) {
            throw new BadBytecode(text5(TARGET_MISMATCH_ID, TARGET_MISMATCH_KEY_A) + stackDepth + text6(TARGET_MISMATCH_ID2, TARGET_MISMATCH_KEY_B) + d + text7(TARGET_MISMATCH_ID3 & TARGET_MASK, TARGET_MISMATCH_KEY_C) + opIndex);
        }
    }

    /**
     * True for the opcodes from RETURN_OP_FIRST to RETURN_OP_LAST and for ATHROW_OP, after which
     * the walk stops. The result is the low bit of END_FLAG_ON or END_FLAG_OFF.
     */
    private static boolean isEnd(int opcode) {
        if ((RETURN_OP_FIRST <= opcode && opcode <= RETURN_OP_LAST) || opcode == ATHROW_OP) {
            return (END_FLAG_ON & 1) != 0;
        }
        return (END_FLAG_OFF & 1) != 0;
    }

    /**
     * Returns the depth after the instruction at index, given the depth before it. Field and
     * invoke instructions depend on constant-pool descriptors, athrow resets the depth, and
     * multianewarray depends on its dimension byte. Every other opcode uses its fixed STACK_GROW
     * entry.
     */
    private int visitInst(int op, CodeIterator ci, int index, int stack) throws BadBytecode {
        switch (op) {
            case GETSTATIC /* 178 */:
                // Field cases read the 16-bit pool index after the opcode and size its descriptor.
                // getfield and putfield also account for the object reference on the stack,
                // through FIELD_GET_ADJUST and FIELD_PUT_ADJUST.
                stack += getFieldSize(ci, index);
                break;
            case PUTSTATIC /* 179 */:
                stack -= getFieldSize(ci, index);
                break;
            case GETFIELD /* 180 */:
                stack += getFieldSize(ci, index) - FIELD_GET_ADJUST;
                break;
            case PUTFIELD /* 181 */:
                stack -= getFieldSize(ci, index) + FIELD_PUT_ADJUST;
                break;
            case INVOKEVIRTUAL /* 182 */:
            case INVOKESPECIAL /* 183 */:
                // invokevirtual and invokespecial also pop the receiver, which
                // INVOKEVIRTUAL_ADJUST removes from the descriptor size; invokestatic and
                // invokedynamic use the descriptor size alone.
                String desc = this.constPool.getMethodrefType(ci.u16bitAt(index + INVOKEVIRTUAL_INDEX));
                stack += Descriptor.dataSize(desc) - INVOKEVIRTUAL_ADJUST;
                break;
            case INVOKESTATIC /* 184 */:
                String desc2 = this.constPool.getMethodrefType(ci.u16bitAt(index + INVOKESTATIC_INDEX));
                stack += Descriptor.dataSize(desc2);
                break;
            case INVOKEINTERFACE /* 185 */:
                // Interface calls are resolved through the pool's interface-method entry kind.
                String desc3 = this.constPool.getInterfaceMethodrefType(ci.u16bitAt(index + INVOKEINTERFACE_INDEX));
                stack += Descriptor.dataSize(desc3) - INVOKEINTERFACE_ADJUST;
                break;
            case INVOKEDYNAMIC /* 186 */:
                String desc4 = this.constPool.getInvokeDynamicType(ci.u16bitAt(index + INVOKEDYNAMIC_INDEX));
                stack += Descriptor.dataSize(desc4);
                break;
            case ATHROW /* 191 */:
                // athrow leaves only the thrown reference, so the depth is set outright instead of
                // adjusted.
                stack = ATHROW_DEPTH;
                break;
            // wide has no STACK_GROW effect of its own: op is replaced by the widened opcode that
            // follows it, and control falls into default, so wide iload counts as iload.
            case WIDE /* 196 */:
                op = ci.byteAt(index + WIDE_OP_OFFSET);
            default:
                stack += STACK_GROW[op];
                break;
            case MULTIANEWARRAY /* 197 */:
                // The dimension-count byte is subtracted, since that many counts are popped and
                // one array reference is pushed.
                stack += MULTIANEW_BASE - ci.byteAt(index + MULTIANEW_DIMS);
                break;
        }
        return stack;
    }

    /**
     * Resolves the field reference at the 16-bit operand after the opcode and returns the size
     * Descriptor.dataSize gives for its type.
     */
    private int getFieldSize(CodeIterator ci, int index) {
        String desc = this.constPool.getFieldrefType(ci.u16bitAt(index + FIELDREF_INDEX));
        return Descriptor.dataSize(desc);
    }

    /**
     * The constants from here down are computed once during class initialisation from rotations
     * and bit reversals; the code above refers to each one by its name.
     */
    private static int FLAG_CLEAR = Integer.reverse(0);
    private static int FIRST_INDEX = Integer.reverse(0);
    private static int FLAG_SET = Integer.reverse(Integer.MIN_VALUE);
    private static int ZERO_DEPTH = (2097152 >>> 245 | 2097152 << ~245 + 1) & ~0;
    private static int START_INDEX = (0 >>> 251 | 0 << -251) & ~0;
    private static int EXTRA_SLOT = (524288 >>> 211 | 524288 << ~211 + 1) & ~0;
    private static int ENTRY_INDEX = Integer.reverse(0);
    private static int ENTRY_DEPTH = (-1 >>> 182 | -1 << ~182 + 1) & ~0;
    private static int HANDLER_START = Integer.reverse(0);
    private static int HANDLER_DEPTH = Integer.reverse(Integer.MAX_VALUE);
    private static int JSR_DEPTH_SIZE = 16777216 >>> 184 | 16777216 << ~184 + 1;
    private static int JSR_INDEX = (0 >>> 107 | 0 << -107) & ~0;
    private static int JSR_UNSET = Integer.reverse(-1);
    private static int MIN_STACK_DEPTH = 536870912 >>> 29 | 536870912 << ~29 + 1;
    private static int UNDERFLOW_ID = Integer.reverse(0);
    private static long UNDERFLOW_KEY_A = Long.reverse(6981780636241119153L);
    private static long UNDERFLOW_KEY_B = Long.reverse(-720575940379279360L);
    private static int JSR_OPCODE_A = (5505024 >>> 175 | 5505024 << -175) & ~0;
    private static int JSR_W_OPCODE_A = Integer.reverse(-1828716544);
    private static int BRANCH_FIRST_OP = 306 >>> 65 | 306 << ~65 + 1;
    private static int BRANCH_LAST_OP = (10878976 >>> 208 | 10878976 << -208) & ~0;
    private static int IFNULL_OP = (805306374 >>> 123 | 805306374 << ~123 + 1) & ~0;
    private static int IFNONNULL_OP = (939524102 >>> 27 | 939524102 << ~27 + 1) & ~0;
    private static int BRANCH_OFFSET = Integer.reverse(Integer.MIN_VALUE);
    private static int GOTO_OFFSET = (32 >>> 69 | 32 << ~69 + 1) & ~0;
    private static int GOTO_RETURN_FLAG = Integer.reverse(Integer.MIN_VALUE);
    private static int JSR_OPCODE = 688128 >>> 12 | 688128 << -12;
    private static int JSR_OFFSET = 1048576 >>> 116 | 1048576 << -116;
    private static int JSR_W_OFFSET = 131072 >>> 209 | 131072 << ~209 + 1;
    private static int JSR_CHECK_SLOT = Integer.reverse(0);
    private static int JSR_SAVE_SLOT = (0 >>> 24 | 0 << ~24 + 1) & ~0;
    private static int JSR_RETURN = 0 >>> 90 | 0 << -90;
    private static int JSR_MATCH_SLOT = Integer.reverse(0);
    private static int JSR_MATCH_RESULT = Integer.reverse(0);
    private static int JSR_MISMATCH_ID = Integer.reverse(Integer.MIN_VALUE);
    private static long JSR_MISMATCH_KEY_A = Long.reverse(6981780636241119153L);
    private static long JSR_MISMATCH_KEY_B = Long.reverse(-720575940379279360L);
    private static int JSR_MISMATCH_ARG = Integer.reverse(1073741824);
    private static long JSR_MISMATCH_KEY_C = Long.reverse(6981780636241119153L);
    private static long JSR_MISMATCH_KEY_D = Long.reverse(-720575940379279360L);
    private static int JSR_MISMATCH_SLOT = Integer.reverse(0);
    private static int RET_CHECK_SLOT = (0 >>> 85 | 0 << ~85 + 1) & ~0;
    private static int RET_SAVE_SLOT = (0 >>> 75 | 0 << -75) & ~0;
    private static int RET_DEPTH_BIAS = Integer.reverse(Integer.MIN_VALUE);
    private static int RET_RETURN = Integer.reverse(Integer.MIN_VALUE);
    private static int RET_MATCH_BIAS = (512 >>> 41 | 512 << -41) & ~0;
    private static int RET_MATCH_SLOT = 0 >>> 55 | 0 << -55;
    private static int RET_MATCH_RESULT = 4 >>> 194 | 4 << ~194 + 1;
    private static int RET_MISMATCH_ID = Integer.reverse(-1073741824);
    private static long RET_MISMATCH_KEY_A = Long.reverse(6981780636241119153L);
    private static long RET_MISMATCH_KEY_B = Long.reverse(-720575940379279360L);
    private static int RET_MISMATCH_ID2 = Integer.reverse(536870912);
    private static long RET_MISMATCH_KEY_C = Long.reverse(6981780636241119153L);
    private static long RET_MISMATCH_KEY_D = Long.reverse(-720575940379279360L);
    private static int RET_MISMATCH_SLOT = (0 >>> 228 | 0 << ~228 + 1) & ~0;
    private static int SWITCH_ALIGN_MASK = Integer.reverse(1073741823);
    private static int SWITCH_BASE_OFFSET = Integer.reverse(536870912);
    private static int LOOKUPSWITCH_OP = (-1342177270 >>> 60 | -1342177270 << -60) & ~0;
    private static int NPAIRS_OFFSET = Integer.reverse(536870912);
    private static int PAIR_LOOP_START = 0 >>> 78 | 0 << ~78 + 1;
    private static int LOW_OFFSET = Integer.reverse(536870912);
    private static int HIGH_OFFSET = 4194304 >>> 83 | 4194304 << ~83 + 1;
    private static int RANGE_BIAS = 2 >>> 1 | 2 << ~1 + 1;
    private static int TABLE_LOOP_START = (0 >>> 139 | 0 << -139) & ~0;
    private static int SWITCH_RETURN = Integer.reverse(Integer.MIN_VALUE);
    private static int DEFAULT_RETURN = Integer.reverse(0);
    private static int BAD_TARGET_ID = 10 >>> 33 | 10 << -33;
    private static long BAD_TARGET_KEY_A = Long.reverse(6981780636241119153L);
    private static long BAD_TARGET_KEY_B = Long.reverse(-720575940379279360L);
    private static int TARGET_MISMATCH_ID = 12288 >>> 43 | 12288 << ~43 + 1;
    private static long TARGET_MISMATCH_KEY_A = Long.reverse(-7573853359420323919L);
    private static int TARGET_MISMATCH_ID2 = 28 >>> 2 | 28 << -2;
    private static long TARGET_MISMATCH_KEY_B = Long.reverse(-7573853359420323919L);
    private static int TARGET_MISMATCH_ID3 = 16384 >>> 107 | 16384 << -107;
    private static int TARGET_MASK = Integer.reverse(-1);
    private static long TARGET_MISMATCH_KEY_C = Long.reverse(-7573853359420323919L);
    private static int RETURN_OP_FIRST = 5504 >>> 5 | 5504 << -5;
    private static int RETURN_OP_LAST = 177 >>> 224 | 177 << ~224 + 1;
    private static int ATHROW_OP = Integer.reverse(-50331648);
    private static int END_FLAG_ON = (512 >>> 73 | 512 << -73) & ~0;
    private static int END_FLAG_OFF = (0 >>> 96 | 0 << -96) & ~0;
    private static int FIELD_GET_ADJUST = Integer.reverse(Integer.MIN_VALUE);
    private static int FIELD_PUT_ADJUST = Integer.reverse(Integer.MIN_VALUE);
    private static int INVOKEVIRTUAL_INDEX = 67108864 >>> 26 | 67108864 << -26;
    private static int INVOKEVIRTUAL_ADJUST = (32 >>> 37 | 32 << -37) & ~0;
    private static int INVOKESTATIC_INDEX = Integer.reverse(Integer.MIN_VALUE);
    private static int INVOKEINTERFACE_INDEX = (134217728 >>> 27 | 134217728 << -27) & ~0;
    private static int INVOKEINTERFACE_ADJUST = 67108864 >>> 58 | 67108864 << ~58 + 1;
    private static int INVOKEDYNAMIC_INDEX = 2097152 >>> 117 | 2097152 << ~117 + 1;
    private static int ATHROW_DEPTH = Integer.reverse(Integer.MIN_VALUE);
    private static int MULTIANEW_BASE = (16 >>> 196 | 16 << -196) & ~0;
    private static int MULTIANEW_DIMS = Integer.reverse(-1073741824);
    private static int WIDE_OP_OFFSET = 512 >>> 41 | 512 << ~41 + 1;
    private static int FIELDREF_INDEX = (16 >>> 164 | 16 << -164) & ~0;
    /**
     * Static fields initialise in textual order, so CACHE_SIZE and ENCRYPTED_SIZE have their
     * values before the arrays sized from them are created.
     */
    private static int CACHE_SIZE = 147456 >>> 174 | 147456 << -174;
    /**
     * Plaintexts filled in lazily, one slot per encrypted entry index; null means not yet
     * decrypted.
     */
    private static String[] decryptedCache = new String[CACHE_SIZE];
    private static int ENCRYPTED_SIZE = 1207959552 >>> 155 | 1207959552 << ~155 + 1;
    /**
     * Base64 ciphertexts written by initEncryptedStrings and read by _2024738717.
     */
    private static String[] encryptedStrings = new String[ENCRYPTED_SIZE];
    /**
     * Set in initEncryptedStrings and XORed there with a fixed mask to derive its DES key.
     */
    private static long cipherKey;
    private static int GOTO_W_OFFSET = (524288 >>> 147 | 524288 << -147) & ~0;
    private static int GOTO_W_RETURN = Integer.reverse(Integer.MIN_VALUE);

    static {
        // Runs after every static field above has its value, so the string array exists when it is
        // filled.
        initEncryptedStrings();
    }

    // bootstrap that binds the string call sites to _2024738717
    private static Object _724691738(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Returns a MutableCallSite whose target is _2024738717 adapted to the requested type. A
        // lookup failure is rethrown as a RuntimeException naming the class, the site name and its
        // type.
        try {
            return new MutableCallSite(lookup.findStatic(CodeAnalyzer.class, "_2024738717", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CodeAnalyzer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/CodeAnalyzer:" + name + ":" + type.toString(), e);
        }
    }

    // decrypts the string at index i on first use and caches it
    private static String _2024738717(int i, long key) {
        try {
            // Derives the working key by XOR with two fixed values; only its eight bytes feed the
            // DES key.
            long mixedKey = key ^ 111 ^ 0xe0705847d01d642cL;
            // Decryption happens once per index; later calls return the cached plaintext.
            if (decryptedCache[i] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A missing cipher or key factory is reported as a RuntimeException naming
                    // only the class.
                    throw new RuntimeException("javassist/bytecode/CodeAnalyzer");
                }
                byte[] keyBytes = new byte[8];
                // Splits the 64-bit key big-endian into eight bytes: the top byte first, then each
                // lower byte shifted to the top and taken with >>> 56.
                keyBytes[0] = (byte) (mixedKey >>> 56);
                for (int b = 1; b < 8; b++) {
                    keyBytes[b] = (byte) (mixedKey << b * 8 >>> 56);
                }
                // Mode 2 is Cipher.DECRYPT_MODE; CBC is initialised with a fresh zero-filled
                // eight-byte IV.
                cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // The entry is Base64-decoded, decrypted and turned into a String with the
                // platform default charset.
                decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedCache[i];
        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown unchanged through CallSiteLink.pass.
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Builds a DES cipher from cipherKey in the same way as _2024738717, then loads the Base64
     * ciphertexts into encryptedStrings.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKey = -8222909609155614970L;
            long key = cipherKey ^ 0xe0705847d01d642cL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] key2 = new byte[8];
            key2[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key2[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            int subState = 1;
            // Each state from 0 up to subState - 1 is visited in turn, and the matching case
            // writes its table entries.
            for (int state = 0; state < subState; ++state) {
                switch (state) {
                    case 0: {
                        encryptedStrings[0] = "hsi64JiRS76kmurEPEh/FkTENBOrq5PV";
                        encryptedStrings[1] = "VakezFRLjRbpcal3KZevbZ+9k3U/u4iLggLfiiC34LXOy7NQqhki9MvX9QqxQ1PQzJYUusR9hoM=";
                        encryptedStrings[2] = "qchyureqmZ0=";
                        encryptedStrings[3] = "VakezFRLjRbpcal3KZevbZ+9k3U/u4iLggLfiiC34LXOy7NQqhki9Bl+R24c0UsRe4fomeRLXY4=";
                        encryptedStrings[4] = "qchyureqmZ0=";
                        encryptedStrings[5] = "lNeJ/a66ACKDA3zYIXyEiZVe6Abp2IPN";
                        encryptedStrings[6] = "lpQrBlanbGZL6ukyd96CWosRr66WbAK5";
                        encryptedStrings[7] = "qchyureqmZ0=";
                        encryptedStrings[8] = "MC5qqbyYKso=";
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = "hsi64JiRS76kmurEPEh/FgHuRhxaBy6c";
                        encryptedStrings[1] = "VakezFRLjRbpcal3KZevbZ+9k3U/u4iLggLfiiC34LXOy7NQqhki9MvX9QqxQ1PQzvRi7FMo6i4=";
                        encryptedStrings[2] = "8ZuwZgA3ALI=";
                        encryptedStrings[3] = "VakezFRLjRbpcal3KZevbZ+9k3U/u4iLggLfiiC34LXOy7NQqhki9Bl+R24c0UsR94/+a5g5JBc=";
                        encryptedStrings[4] = "IrP0qqA9LOg=";
                        encryptedStrings[5] = "lNeJ/a66ACKDA3zYIXyEiVB0TJO0yylZ";
                        encryptedStrings[6] = "lpQrBlanbGZL6ukyd96CWmRnr3bgPoIjitMUlbsaO1U=";
                        encryptedStrings[7] = "YMTkcCu2puQ=";
                        encryptedStrings[8] = "gpwsZdu36Kq9QvzH3WJpBA==";
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = "K3y4LUblsaU=";
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = "7nrLx25PM36DLjBqbqiPcA==";
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any exception during class initialisation escapes unchanged through
            // CallSiteLink.pass.
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Returns the message text for an encrypted-table index. On first use it links a call site
     * through the bootstrap handle and stores it in cell 0, or stores the LinkageError if linking
     * fails. Later calls reuse that cell, so a failure is thrown again each time.
     */
    private static String text0(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "-581181259", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types int, long and String to match the target type
            // exactly; the cast to String is part of that match.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method _724691738 once and caches the handle in cell 1. A reflective
     * failure is turned into the matching LinkageError by CallSiteLink.failure and kept, so every
     * later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(CodeAnalyzer.class, "_724691738", CodeAnalyzer.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape that the bootstrap method declares; findStatic
     * fails if it differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape that each string call site must have; CallSiteLink.site rejects
     * a site whose target differs.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as text0, cached in cell 2; the name argument appears only in the
     * bootstrap's error message.
     */
    private static String text1(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "-375301259", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy linking as text0, cached in cell 3.
     */
    private static String text2(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "-863762185", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy linking as text0, cached in cell 4.
     */
    private static String text3(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "1805454062", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy linking as text0, cached in cell 5.
     */
    private static String text4(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "175232118", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy linking as text0, cached in cell 6.
     */
    private static String text5(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "361861351", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy linking as text0, cached in cell 7.
     */
    private static String text6(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "1440412541", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy linking as text0, cached in cell 8.
     */
    private static String text7(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(8, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "-557736754", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy linking as text0, cached in cell 9.
     */
    private static String text8(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(9, CallSiteLink.site(CodeAnalyzer.bootstrapHandle(), MethodHandles.lookup(), "646271294", CodeAnalyzer.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Holds one link result per numbered cell: either a value, or the LinkageError produced while
     * computing it. Cells 0 and 2 to 9 hold string call sites, and cell 1 holds the bootstrap
     * handle.
     */
    private static final class CallSiteLink {
        /**
         * Ten cells, indexes 0 to 9, matching the indexes used by text0 to text8 and
         * bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * Only the first link stored in a cell wins. If two threads link at once, the loser's
         * result is dropped and both return whatever the cell now holds.
         */
        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type at arguments[2]. The ClassCastException and
         * WrongMethodTypeException raised here are wrapped in BootstrapMethodError like any other
         * non-Error, while Errors pass through.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with Lookup first. It invokes
         * the bootstrap and passes the result through an identity handle for the class at
         * arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure onto a LinkageError. A LinkageError cause is returned
         * as is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become the matching Error, and anything else becomes IncompatibleClassChangeError. The
         * new error's cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without wrapping and without a checked-exception declaration,
         * because the cast to the erased type T is unchecked. It never returns normally; callers
         * write throw pass(...) so the compiler treats the path as ending.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
