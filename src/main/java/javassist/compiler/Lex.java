/*
 * Splits one source string into integer token ids on demand. It keeps one pushed-back character in
 * lastChar and a linked chain of already-scanned Token objects for lookahead. get() and
 * lookAhead() both feed get(Token), which skips blanks and comments and hands the first
 * significant character to a reader for character literals, strings, numbers, operators or
 * identifiers; getString, getLong and getDouble then report fields of whichever Token is current.
 * Identifiers are checked against the static KeywordTable and operators against the static
 * equalOps table, both built once in the static initializer. The keyword spellings come from
 * keywordName0 through keywordName50, each of which lazily links a MutableCallSite to _1134323531,
 * which DES-decrypts one Base64 entry of encryptedStrings and caches the result.
 */
package javassist.compiler;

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
 * Each instance scans its input string forward once, since nothing in the class moves position
 * backwards. Position, line count, pushback, current and lookahead tokens and the scratch buffer
 * are per instance, while the operator and keyword tables and the string caches are static and
 * shared by all instances.
 */
public class Lex implements TokenId {

    /**
     * Single-character pushback slot, written by ungetc and drained by getc; getc treats any
     * negative value here as an empty slot, resets the slot to UNGET_CLEARED after handing a value
     * out, and the slot starts at NO_CHAR.
     */
    private int lastChar = NO_CHAR;
    /**
     * Scratch buffer shared by readStringL, readIdentifier, readNumber and the dot path of
     * readLine; each of them truncates it with setLength before appending, and only its toString
     * copy reaches a Token or Double.parseDouble, so reusing it never changes text already handed
     * out.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Token whose fields getString, getLong and getDouble report; with no pending lookahead, get()
     * scans straight into this same object, so its fields are overwritten in place rather than
     * replaced by a new Token.
     */
    private Token currentToken = new Token();
    /**
     * Head of a singly linked chain of tokens scanned by lookAhead but not yet consumed; get()
     * pops from the head, and null means the chain is empty.
     */
    private Token lookAheadTokens = null;

    /**
     * Source text, the index of the next unread character and the text's length; getc reads input
     * at position and stops returning characters once position reaches maxlen, and getTextAround
     * slices input around position.
     */
    private String input;
    private int position;
    private int maxlen;

    /**
     * Starts at START_LINE_NUMBER and is increased by the newline handling in readLine,
     * readCharConst, readEscapeChar and readStringL; nothing in this class decreases it.
     */
    private int lineNumber;
    /**
     * Token ids indexed by character code minus OPERATOR_CHAR_BASE; a zero entry makes
     * readSeparator return the character alone, and a nonzero entry is the id returned when that
     * character is followed by EQUALS_AFTER_OP.
     */
    private static final int[] equalOps;
    /**
     * Keyword names mapped to token ids; readIdentifier returns the lookup result whenever it is
     * non-negative, so a name found here is never reported as IDENTIFIER_TOKEN.
     */
    private static final KeywordTable ktable;
    /**
     * Per-index cache of decoded strings filled lazily by _1134323531; a null slot means that
     * index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initEncryptedStrings; _1134323531 reads the slot at its index
     * argument, so this array must be filled before any keywordName method runs.
     */
    private static String[] encryptedStrings;
    /**
     * Assigned in initEncryptedStrings and combined there by XOR with a fixed mask to form that
     * method's DES key bytes.
     */
    private static long stringKey;
    /**
     * Character codes and token ids used by the scanner; each is a plain static int fixed by its
     * initializer expression, and the readers compare characters and return ids only through these
     * names, so changing one changes what the lexer accepts or emits.
     */
    private static int NO_CHAR = (-1 >>> 93 | -1 << -93) & ~0;
    private static int START_POSITION = Integer.reverse(0);
    private static int START_LINE_NUMBER = (0 >>> 94 | 0 << -94) & ~0;
    private static int NO_LOOKAHEAD_OFFSET = Integer.reverse(0);
    /**
     * Id that get(Token) treats as producing nothing: while readLine returns it, scanning simply
     * starts over at the next character.
     */
    private static int SKIP_TOKEN = (327680 >>> 207 | 327680 << ~207 + 1) & ~0;
    /**
     * readLine compares the first significant character with NEWLINE_CHAR, adds NEWLINE_LINE_STEP
     * to lineNumber on a match and returns NEWLINE_TOKEN.
     */
    private static int NEWLINE_CHAR = 2621440 >>> 18 | 2621440 << ~18 + 1;
    private static int NEWLINE_LINE_STEP = Integer.reverse(Integer.MIN_VALUE);
    private static int NEWLINE_TOKEN = 5242880 >>> 179 | 5242880 << -179;
    /**
     * Opening characters that send readLine to readCharConst and readStringL; both are tested
     * before the number, dot and identifier tests.
     */
    private static int CHAR_LITERAL_START = 163577856 >>> 22 | 163577856 << ~22 + 1;
    private static int STRING_QUOTE = 139264 >>> 236 | 139264 << ~236 + 1;
    /**
     * Inclusive range of first characters that start readNumber; it is tested before the
     * identifier test in readLine.
     */
    private static int DIGIT_LOW = Integer.reverse(201326592);
    private static int DIGIT_HIGH = Integer.reverse(-1677721600);
    /**
     * DOT_CHAR is judged with one character of lookahead: a following character in
     * FRACTION_DIGIT_LOW..FRACTION_DIGIT_HIGH starts a floating number whose text begins with
     * DOT_TEXT_CHAR, and otherwise DOT_SEPARATOR is passed to readSeparator.
     */
    private static int DOT_CHAR = Integer.reverse(1946157056);
    private static int FRACTION_DIGIT_LOW = Integer.reverse(201326592);
    private static int FRACTION_DIGIT_HIGH = Integer.reverse(-1677721600);
    private static int ZERO_LENGTH = Integer.reverse(0);
    private static int DOT_TEXT_CHAR = 192937984 >>> 54 | 192937984 << -54;
    private static int DOT_SEPARATOR = (5888 >>> 71 | 5888 << -71) & ~0;
    /**
     * Comment recognition in getNextNonWhiteChar: SLASH_CHAR opens, SLASH_COMMENT_CHAR or
     * ASTERISK_CHAR as the second character picks the line or block form, and a line comment stops
     * at LF_CHAR, CR_CHAR or EOF_IN_LINE_COMMENT.
     */
    private static int SLASH_CHAR = Integer.reverse(-201326592);
    private static int SLASH_COMMENT_CHAR = (12032 >>> 200 | 12032 << ~200 + 1) & ~0;
    private static int LF_CHAR = 1073741825 >>> 61 | 1073741825 << ~61 + 1;
    private static int CR_CHAR = 53248 >>> 172 | 53248 << -172;
    private static int EOF_IN_LINE_COMMENT = -1 >>> 91 | -1 << ~91 + 1;
    private static int ASTERISK_CHAR = (176160768 >>> 150 | 176160768 << -150) & ~0;
    /**
     * EOF_IN_BLOCK_COMMENT ends an unterminated block comment, ASTERISK_CLOSE_CHAR then
     * SLASH_CLOSE_CHAR end a terminated one, which is then replaced by SPACE_CHAR, and SLASH_TOKEN
     * stands for a slash that opens no comment.
     */
    private static int EOF_IN_BLOCK_COMMENT = Integer.reverse(-1);
    private static int ASTERISK_CLOSE_CHAR = (5376 >>> 39 | 5376 << ~39 + 1) & ~0;
    private static int SLASH_CLOSE_CHAR = Integer.reverse(-201326592);
    private static int SPACE_CHAR = 64 >>> 1 | 64 << -1;
    private static int SLASH_TOKEN = (12032 >>> 40 | 12032 << ~40 + 1) & ~0;
    /**
     * Character literal settings: value starts at INITIAL_CHAR_VALUE, CHAR_LITERAL_END closes,
     * BACKSLASH_CHAR starts an escape, codes below FIRST_PRINTABLE_CHAR give ERROR_TOKEN
     * (NEWLINE_IN_CHAR also adding CHAR_LINE_STEP to lineNumber), and CHAR_TOKEN is the success
     * id.
     */
    private static int INITIAL_CHAR_VALUE = 0 >>> 253 | 0 << ~253 + 1;
    private static int CHAR_LITERAL_END = Integer.reverse(-469762048);
    private static int BACKSLASH_CHAR = Integer.reverse(973078528);
    private static int FIRST_PRINTABLE_CHAR = (2 >>> 252 | 2 << -252) & ~0;
    private static int NEWLINE_IN_CHAR = (20971520 >>> 149 | 20971520 << -149) & ~0;
    private static int CHAR_LINE_STEP = (256 >>> 72 | 256 << -72) & ~0;
    private static int ERROR_TOKEN = Integer.reverse(796917760);
    private static int CHAR_TOKEN = Integer.reverse(-1988100096);
    /**
     * Four source/value pairs applied by readEscapeChar, tested in order so the first match wins;
     * ESCAPE_NEWLINE_CHAR is returned as itself after ESCAPE_NEWLINE_STEP is added to lineNumber.
     */
    private static int ESCAPE_SOURCE_1 = Integer.reverse(1979711488);
    private static int ESCAPE_VALUE_1 = Integer.reverse(1342177280);
    private static int ESCAPE_SOURCE_2 = Integer.reverse(771751936);
    private static int ESCAPE_VALUE_2 = -2147483644 >>> 255 | -2147483644 << -255;
    private static int ESCAPE_SOURCE_3 = 58368 >>> 201 | 58368 << ~201 + 1;
    private static int ESCAPE_VALUE_3 = -1610612735 >>> 93 | -1610612735 << ~93 + 1;
    private static int ESCAPE_SOURCE_4 = 6684672 >>> 48 | 6684672 << ~48 + 1;
    private static int ESCAPE_VALUE_4 = Integer.reverse(805306368);
    private static int ESCAPE_NEWLINE_CHAR = (640 >>> 6 | 640 << -6) & ~0;
    private static int ESCAPE_NEWLINE_STEP = (1048576 >>> 84 | 1048576 << -84) & ~0;
    /**
     * String literal settings for readStringL: STRING_CLOSE_CHAR ends one literal,
     * STRING_BACKSLASH starts an escape, STRING_NEWLINE_CHAR is an error, and between literals
     * CONT_NEWLINE_CHAR lines are counted and STRING_CONTINUE_CHAR opens the next joined literal.
     */
    private static int EMPTY_STRING_LENGTH = (0 >>> 170 | 0 << -170) & ~0;
    private static int STRING_CLOSE_CHAR = (557056 >>> 206 | 557056 << ~206 + 1) & ~0;
    private static int STRING_BACKSLASH = (5888 >>> 38 | 5888 << -38) & ~0;
    private static int STRING_NEWLINE_CHAR = 1073741825 >>> 93 | 1073741825 << ~93 + 1;
    private static int STRING_LINE_STEP = 1073741824 >>> 30 | 1073741824 << -30;
    private static int STRING_ERROR_TOKEN = Integer.reverse(796917760);
    private static int CONT_NEWLINE_CHAR = (640 >>> 230 | 640 << ~230 + 1) & ~0;
    private static int CONT_LINE_STEP = Integer.reverse(Integer.MIN_VALUE);
    private static int STRING_CONTINUE_CHAR = Integer.reverse(1140850688);
    private static int STRING_TOKEN = -889192448 >>> 55 | -889192448 << ~55 + 1;
    /**
     * Hex prefix and digit classes for readNumber: each class has an inclusive range, a long radix
     * and a base subtracted from the character code, and the two letter classes add an offset
     * after subtracting the base, so a letter digit is worth its code minus base plus offset.
     */
    private static int ZERO_DIGIT = Integer.reverse(201326592);
    private static int LOWER_X_CHAR = Integer.reverse(436207616);
    private static int UPPER_X_CHAR = (480 >>> 98 | 480 << ~98 + 1) & ~0;
    private static int HEX_DIGIT_MIN = Integer.reverse(201326592);
    private static int HEX_DIGIT_MAX = 956301312 >>> 248 | 956301312 << ~248 + 1;
    private static long DIGIT_HEX_RADIX = Long.reverse(576460752303423488L);
    private static int HEX_DIGIT_BASE = 48 >>> 160 | 48 << ~160 + 1;
    private static int UPPER_HEX_MIN = Integer.reverse(-2113929216);
    private static int UPPER_HEX_MAX = (2293760 >>> 15 | 2293760 << ~15 + 1) & ~0;
    private static long UPPER_HEX_RADIX = Long.reverse(576460752303423488L);
    private static int UPPER_HEX_BASE = Integer.reverse(-2113929216);
    private static int UPPER_HEX_OFFSET = 83886080 >>> 247 | 83886080 << -247;
    private static int LOWER_HEX_MIN = 397312 >>> 12 | 397312 << -12;
    private static int LOWER_HEX_MAX = 1711276032 >>> 24 | 1711276032 << -24;
    private static long LOWER_HEX_RADIX = Long.reverse(576460752303423488L);
    private static int LOWER_HEX_BASE = Integer.reverse(-2046820352);
    private static int LOWER_HEX_OFFSET = 160 >>> 36 | 160 << -36;
    /**
     * A HEX_LONG suffix after hex digits is consumed and gives HEX_LONG_TOKEN; without it the
     * result is HEX_TOKEN.
     */
    private static int HEX_LONG_UPPER = Integer.reverse(838860800);
    private static int HEX_LONG_LOWER = 14155776 >>> 177 | 14155776 << ~177 + 1;
    private static int HEX_LONG_TOKEN = Integer.reverse(-914358272);
    private static int HEX_TOKEN = (804 >>> 97 | 804 << ~97 + 1) & ~0;
    /**
     * LEADING_DIGIT range decides whether the character after ZERO_DIGIT starts the octal form;
     * the octal loop then uses its own OCTAL_DIGIT range, radix and base, with OCTAL_LONG suffixes
     * and ids working as for hex.
     */
    private static int LEADING_DIGIT_MIN = Integer.reverse(201326592);
    private static int LEADING_DIGIT_MAX = (922746880 >>> 120 | 922746880 << -120) & ~0;
    private static int LEADING_DIGIT_BASE = (768 >>> 100 | 768 << -100) & ~0;
    private static int OCTAL_DIGIT_MIN = Integer.reverse(201326592);
    private static int OCTAL_DIGIT_MAX = (220 >>> 98 | 220 << -98) & ~0;
    private static long OCTAL_RADIX = Long.reverse(1152921504606846976L);
    private static int OCTAL_DIGIT_BASE = Integer.reverse(201326592);
    private static int OCTAL_LONG_UPPER = (152 >>> 1 | 152 << ~1 + 1) & ~0;
    private static int OCTAL_LONG_LOWER = Integer.reverse(905969664);
    private static int OCTAL_LONG_TOKEN = (1612 >>> 66 | 1612 << -66) & ~0;
    private static int OCTAL_TOKEN = Integer.reverse(1233125376);
    /**
     * Decimal accumulation settings; DECIMAL_RADIX and DECIMAL_DIGIT_BASE are long, so every step
     * value * radix + t - base is carried out in long arithmetic.
     */
    private static int FIRST_DIGIT_BASE = Integer.reverse(201326592);
    private static int DECIMAL_DIGIT_MIN = (6291456 >>> 241 | 6291456 << ~241 + 1) & ~0;
    private static int DECIMAL_DIGIT_MAX = Integer.reverse(-1677721600);
    private static long DECIMAL_RADIX = Long.reverse(5764607523034234880L);
    private static long DECIMAL_DIGIT_BASE = Long.reverse(864691128455135232L);
    /**
     * Characters tested right after decimal digits: DOUBLE_SUFFIX gives DOUBLE_TOKEN, any of the
     * five DECIMAL_FLOAT characters hands over to readDouble, DECIMAL_LONG suffixes give
     * DECIMAL_LONG_TOKEN, and DECIMAL_INT_TOKEN is the fallback.
     */
    private static int DOUBLE_SUFFIX_UPPER = -1946157056 >>> 25 | -1946157056 << ~25 + 1;
    private static int DOUBLE_SUFFIX_LOWER = Integer.reverse(1711276032);
    private static int DOUBLE_TOKEN = (808 >>> 97 | 808 << -97) & ~0;
    private static int DECIMAL_FLOAT_CHAR_1 = 70656 >>> 106 | 70656 << ~106 + 1;
    private static int DECIMAL_FLOAT_CHAR_2 = Integer.reverse(-1509949440);
    private static int DECIMAL_FLOAT_CHAR_3 = 68 >>> 32 | 68 << -32;
    private static int DECIMAL_FLOAT_CHAR_4 = Integer.reverse(637534208);
    private static int DECIMAL_FLOAT_CHAR_5 = 23 >>> 159 | 23 << ~159 + 1;
    private static int EMPTY_NUMBER_LENGTH = (0 >>> 1 | 0 << -1) & ~0;
    private static int DECIMAL_LONG_UPPER = Integer.reverse(838860800);
    private static int DECIMAL_LONG_LOWER = (-1342177279 >>> 250 | -1342177279 << -250) & ~0;
    private static int DECIMAL_LONG_TOKEN = Integer.reverse(-914358272);
    private static int DECIMAL_INT_TOKEN = Integer.reverse(1233125376);
    /**
     * readDouble settings: a DOUBLE_SKIP character is not appended as the start of fraction
     * digits, EXPONENT characters and an optional EXPONENT_PLUS or EXPONENT_MINUS open the
     * exponent, and FLOAT or kept DOUBLE suffixes are consumed at the end.
     */
    private static int DOUBLE_SKIP_CHAR_1 = Integer.reverse(-1577058304);
    private static int DOUBLE_SKIP_CHAR_2 = -905969664 >>> 57 | -905969664 << -57;
    private static int DOUBLE_SKIP_CHAR_3 = Integer.reverse(570425344);
    private static int DOUBLE_SKIP_CHAR_4 = 200 >>> 193 | 200 << ~193 + 1;
    private static int DOUBLE_DIGIT_MIN = Integer.reverse(201326592);
    private static int DOUBLE_DIGIT_MAX = (912 >>> 196 | 912 << -196) & ~0;
    private static int EXPONENT_UPPER = Integer.reverse(-1577058304);
    private static int EXPONENT_LOWER = (671088643 >>> 187 | 671088643 << ~187 + 1) & ~0;
    private static int EXPONENT_PLUS = 88064 >>> 107 | 88064 << ~107 + 1;
    private static int EXPONENT_MINUS = (45 >>> 0 | 45 << ~0 + 1) & ~0;
    private static int EXPONENT_DIGIT_MIN = -1073741824 >>> 58 | -1073741824 << ~58 + 1;
    private static int EXPONENT_DIGIT_MAX = (7471104 >>> 241 | 7471104 << ~241 + 1) & ~0;
    private static int DOUBLE_ERROR_TOKEN = Integer.reverse(796917760);
    private static int FLOAT_SUFFIX_UPPER = 1120 >>> 228 | 1120 << ~228 + 1;
    private static int FLOAT_SUFFIX_LOWER = Integer.reverse(1711276032);
    private static int FLOAT_TOKEN = Integer.reverse(696254464);
    private static int DOUBLE_SUFFIX_UPPER_KEPT = Integer.reverse(570425344);
    private static int DOUBLE_SUFFIX_LOWER_KEPT = Integer.reverse(637534208);
    private static int PLAIN_DOUBLE_TOKEN = -1476394996 >>> 59 | -1476394996 << ~59 + 1;
    /**
     * readSeparator's table window: characters OPERATOR_CHAR_MIN..OPERATOR_CHAR_MAX index equalOps
     * after subtracting OPERATOR_CHAR_BASE; the token constants that follow are the ids of the
     * longer operators it assembles.
     */
    private static int OPERATOR_CHAR_MIN = Integer.reverse(-2080374784);
    private static int OPERATOR_CHAR_MAX = Integer.reverse(-67108864);
    private static int OPERATOR_CHAR_BASE = Integer.reverse(-2080374784);
    private static int EQUAL_TOKEN = Integer.reverse(1719664640);
    private static int PLUS_PLUS_TOKEN = 1448 >>> 226 | 1448 << ~226 + 1;
    private static int MINUS_MINUS_TOKEN = 1452 >>> 98 | 1452 << -98;
    private static int AND_AND_TOKEN = Integer.reverse(-1904214016);
    private static int LSHIFT_ASSIGN_CHAR = Integer.reverse(-1140850688);
    private static int LSHIFT_ASSIGN_TOKEN = (1828716545 >>> 56 | 1828716545 << ~56 + 1) & ~0;
    private static int LSHIFT_TOKEN = Integer.reverse(914358272);
    private static int RSHIFT_ASSIGN_CHAR = Integer.reverse(-1140850688);
    private static int RSHIFT_ASSIGN_TOKEN = (96206848 >>> 242 | 96206848 << ~242 + 1) & ~0;
    private static int RSHIFT_THIRD_CHAR = (1040187392 >>> 56 | 1040187392 << -56) & ~0;
    private static int URSHIFT_ASSIGN_CHAR = Integer.reverse(-1140850688);
    private static int URSHIFT_ASSIGN_TOKEN = (379904 >>> 106 | 379904 << -106) & ~0;
    private static int URSHIFT_TOKEN = (3031040 >>> 205 | 3031040 << ~205 + 1) & ~0;
    private static int RSHIFT_TOKEN = Integer.reverse(1988100096);
    /**
     * EQUALS_AFTER_OP is the follower that turns a table character into its equalOps id.
     */
    private static int EQUALS_AFTER_OP = Integer.reverse(-1140850688);
    /**
     * XOR and PAIR characters have their own branches in readSeparator, with one and two accepted
     * second characters respectively.
     */
    private static int XOR_FIRST_CHAR = Integer.reverse(2046820352);
    private static int XOR_SECOND_CHAR = (-1610612729 >>> 253 | -1610612729 << -253) & ~0;
    private static int XOR_ASSIGN_TOKEN = Integer.reverse(377487360);
    private static int PAIR_FIRST_CHAR = (32505856 >>> 210 | 32505856 << ~210 + 1) & ~0;
    private static int PAIR_SECOND_CHAR_1 = Integer.reverse(-1140850688);
    private static int PAIR_TOKEN_1 = 94633984 >>> 82 | 94633984 << ~82 + 1;
    private static int PAIR_SECOND_CHAR_2 = -134217728 >>> 89 | -134217728 << -89;
    private static int PAIR_TOKEN_2 = Integer.reverse(243269632);
    /**
     * readIdentifier truncates the scratch buffer to EMPTY_IDENT_LENGTH before collecting and
     * returns IDENTIFIER_TOKEN for names ktable does not know.
     */
    private static int EMPTY_IDENT_LENGTH = Integer.reverse(0);
    private static int IDENTIFIER_TOKEN = Integer.reverse(159383552);
    /**
     * The five codes isBlank accepts; its boolean result is taken from the low bit of BLANK_FLAG
     * or NOT_BLANK_FLAG.
     */
    private static int BLANK_CHAR_1 = Integer.reverse(67108864);
    private static int BLANK_CHAR_2 = Integer.reverse(-1879048192);
    private static int BLANK_CHAR_3 = Integer.reverse(805306368);
    private static int BLANK_CHAR_4 = Integer.reverse(-1342177280);
    private static int BLANK_CHAR_5 = Integer.reverse(1342177280);
    private static int BLANK_FLAG = 4096 >>> 108 | 4096 << -108;
    private static int NOT_BLANK_FLAG = Integer.reverse(0);
    /**
     * Inclusive range isDigit tests, with its result taken from the low bit of one of the two
     * flags that follow.
     */
    private static int DIGIT_RANGE_MIN = Integer.reverse(201326592);
    private static int DIGIT_RANGE_MAX = Integer.reverse(-1677721600);
    private static int IN_DIGIT_RANGE_FLAG = 67108864 >>> 90 | 67108864 << ~90 + 1;
    private static int OUT_DIGIT_RANGE_FLAG = Integer.reverse(0);
    /**
     * Characters kept before and after position by getTextAround, and the lowest start index it
     * clamps to.
     */
    private static int CONTEXT_BEFORE = Integer.reverse(1342177280);
    private static int MIN_BEGIN_INDEX = Integer.reverse(0);
    private static int CONTEXT_AFTER = Integer.reverse(1342177280);
    /**
     * POSITION_STEP is added to position per character read, END_OF_INPUT is what getc returns
     * once position reaches maxlen, and UNGET_CLEARED empties the pushback slot.
     */
    private static int POSITION_STEP = (512 >>> 41 | 512 << -41) & ~0;
    private static int END_OF_INPUT = -1 >>> 162 | -1 << ~162 + 1;
    private static int UNGET_CLEARED = Integer.reverse(-1);
    /**
     * Sizes of decryptedStrings and encryptedStrings, allocated in the static initializer before
     * initEncryptedStrings writes slots 0 through 50 of the latter.
     */
    private static int DECRYPTED_STRING_COUNT = 1610612742 >>> 125 | 1610612742 << -125;
    private static int ENCRYPTED_STRING_COUNT = Integer.reverse(-872415232);
    /**
     * EQUAL_OPS_LENGTH sizes equalOps; each EQ_OP_SLOT/EQ_OP_CODE pair sets one entry in the
     * static initializer, and a pair whose code is zero leaves the no-operator marker in its slot.
     */
    private static int EQUAL_OPS_LENGTH = (248 >>> 195 | 248 << ~195 + 1) & ~0;
    private static int EQ_OP_SLOT_1 = Integer.reverse(0);
    private static int EQ_OP_CODE_1 = 700 >>> 1 | 700 << ~1 + 1;
    private static int EQ_OP_SLOT_2 = 64 >>> 6 | 64 << -6;
    private static int EQ_OP_CODE_2 = 0 >>> 83 | 0 << -83;
    private static int EQ_OP_SLOT_3 = (128 >>> 6 | 128 << ~6 + 1) & ~0;
    private static int EQ_OP_CODE_3 = (0 >>> 241 | 0 << -241) & ~0;
    private static int EQ_OP_SLOT_4 = (786432 >>> 82 | 786432 << -82) & ~0;
    private static int EQ_OP_CODE_4 = Integer.reverse(0);
    private static int EQ_OP_SLOT_5 = (1073741824 >>> 156 | 1073741824 << ~156 + 1) & ~0;
    private static int EQ_OP_CODE_5 = Integer.reverse(-92274688);
    private static int EQ_OP_SLOT_6 = 671088640 >>> 155 | 671088640 << ~155 + 1;
    private static int EQ_OP_CODE_6 = 23068672 >>> 208 | 23068672 << ~208 + 1;
    private static int EQ_OP_SLOT_7 = Integer.reverse(1610612736);
    private static int EQ_OP_CODE_7 = Integer.reverse(0);
    private static int EQ_OP_SLOT_8 = Integer.reverse(-536870912);
    private static int EQ_OP_CODE_8 = 0 >>> 186 | 0 << -186;
    private static int EQ_OP_SLOT_9 = 262144 >>> 79 | 262144 << ~79 + 1;
    private static int EQ_OP_CODE_9 = Integer.reverse(0);
    private static int EQ_OP_SLOT_10 = 301989888 >>> 121 | 301989888 << -121;
    private static int EQ_OP_CODE_10 = (536870956 >>> 93 | 536870956 << -93) & ~0;
    private static int EQ_OP_SLOT_11 = 10240 >>> 202 | 10240 << -202;
    private static int EQ_OP_CODE_11 = (362496 >>> 74 | 362496 << ~74 + 1) & ~0;
    private static int EQ_OP_SLOT_12 = 22528 >>> 235 | 22528 << -235;
    private static int EQ_OP_CODE_12 = Integer.reverse(0);
    private static int EQ_OP_SLOT_13 = Integer.reverse(805306368);
    private static int EQ_OP_CODE_13 = Integer.reverse(-964689920);
    private static int EQ_OP_SLOT_14 = 1664 >>> 39 | 1664 << -39;
    private static int EQ_OP_CODE_14 = Integer.reverse(0);
    private static int EQ_OP_SLOT_15 = Integer.reverse(1879048192);
    private static int EQ_OP_CODE_15 = Integer.reverse(645922816);
    private static int EQ_OP_SLOT_16 = 1920 >>> 167 | 1920 << -167;
    private static int EQ_OP_CODE_16 = Integer.reverse(0);
    private static int EQ_OP_SLOT_17 = Integer.reverse(134217728);
    private static int EQ_OP_CODE_17 = 0 >>> 203 | 0 << -203;
    private static int EQ_OP_SLOT_18 = 4456448 >>> 114 | 4456448 << -114;
    private static int EQ_OP_CODE_18 = Integer.reverse(0);
    private static int EQ_OP_SLOT_19 = Integer.reverse(1207959552);
    private static int EQ_OP_CODE_19 = Integer.reverse(0);
    private static int EQ_OP_SLOT_20 = (77824 >>> 172 | 77824 << -172) & ~0;
    private static int EQ_OP_CODE_20 = 0 >>> 5 | 0 << -5;
    private static int EQ_OP_SLOT_21 = Integer.reverse(671088640);
    private static int EQ_OP_CODE_21 = (0 >>> 217 | 0 << -217) & ~0;
    private static int EQ_OP_SLOT_22 = Integer.reverse(-1476395008);
    private static int EQ_OP_CODE_22 = Integer.reverse(0);
    private static int EQ_OP_SLOT_23 = (1610612737 >>> 156 | 1610612737 << ~156 + 1) & ~0;
    private static int EQ_OP_CODE_23 = Integer.reverse(0);
    private static int EQ_OP_SLOT_24 = 376832 >>> 110 | 376832 << -110;
    private static int EQ_OP_CODE_24 = (0 >>> 35 | 0 << ~35 + 1) & ~0;
    private static int EQ_OP_SLOT_25 = (100663296 >>> 182 | 100663296 << ~182 + 1) & ~0;
    private static int EQ_OP_CODE_25 = (0 >>> 208 | 0 << ~208 + 1) & ~0;
    private static int EQ_OP_SLOT_26 = Integer.reverse(-1744830464);
    private static int EQ_OP_CODE_26 = Integer.reverse(0);
    private static int EQ_OP_SLOT_27 = Integer.reverse(1476395008);
    private static int EQ_OP_CODE_27 = 0 >>> 153 | 0 << -153;
    private static int EQ_OP_SLOT_28 = Integer.reverse(-671088640);
    private static int EQ_OP_CODE_28 = (-905969662 >>> 249 | -905969662 << -249) & ~0;
    private static int EQ_OP_SLOT_29 = 58720256 >>> 213 | 58720256 << -213;
    private static int EQ_OP_CODE_29 = 46923776 >>> 241 | 46923776 << -241;
    private static int EQ_OP_SLOT_30 = 928 >>> 5 | 928 << -5;
    private static int EQ_OP_CODE_30 = Integer.reverse(-427819008);
    private static int EQ_OP_SLOT_31 = -2147483641 >>> 158 | -2147483641 << ~158 + 1;
    private static int EQ_OP_CODE_31 = 0 >>> 26 | 0 << ~26 + 1;
    /**
     * Arguments for the keyword entries: for entry n the index is KEYWORD_n_INDEX or the AND of
     * its _A and _B halves, the key is KEYWORD_n_KEY or the XOR of its _A and _B halves, and
     * KEYWORD_n_TOKEN is the id ktable maps the resulting name to.
     */
    private static long KEYWORD_0_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_0_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_0_TOKEN = (629145600 >>> 21 | 629145600 << ~21 + 1) & ~0;
    private static int KEYWORD_0_INDEX = Integer.reverse(0);
    private static int KEYWORD_1_INDEX = Integer.reverse(Integer.MIN_VALUE);
    private static long KEYWORD_1_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_1_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_1_TOKEN = Integer.reverse(-1266679808);
    private static int KEYWORD_2_INDEX_A = Integer.reverse(1073741824);
    private static int KEYWORD_2_INDEX_B = (-1 >>> 69 | -1 << ~69 + 1) & ~0;
    private static long KEYWORD_2_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_2_TOKEN = Integer.reverse(1954545664);
    private static int KEYWORD_3_INDEX_A = 1572864 >>> 19 | 1572864 << ~19 + 1;
    private static int KEYWORD_3_INDEX_B = -1 >>> 81 | -1 << -81;
    private static long KEYWORD_3_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_3_TOKEN = (1577058306 >>> 217 | 1577058306 << ~217 + 1) & ~0;
    private static int KEYWORD_4_INDEX = Integer.reverse(536870912);
    private static long KEYWORD_4_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_4_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_4_TOKEN = Integer.reverse(209715200);
    private static int KEYWORD_5_INDEX = Integer.reverse(-1610612736);
    private static long KEYWORD_5_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_5_TOKEN = (4880 >>> 68 | 4880 << ~68 + 1) & ~0;
    private static int KEYWORD_6_INDEX = (1536 >>> 8 | 1536 << -8) & ~0;
    private static long KEYWORD_6_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_6_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_6_TOKEN = (5013504 >>> 110 | 5013504 << -110) & ~0;
    private static int KEYWORD_7_INDEX_A = Integer.reverse(-536870912);
    private static int KEYWORD_7_INDEX_B = (-1 >>> 57 | -1 << -57) & ~0;
    private static long KEYWORD_7_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_7_TOKEN = 19648 >>> 6 | 19648 << ~6 + 1;
    private static int KEYWORD_8_INDEX_A = Integer.reverse(268435456);
    private static int KEYWORD_8_INDEX_B = Integer.reverse(-1);
    private static long KEYWORD_8_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_8_TOKEN = Integer.reverse(746586112);
    private static int KEYWORD_9_INDEX = Integer.reverse(-1879048192);
    private static long KEYWORD_9_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_9_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_9_TOKEN = 1265664 >>> 12 | 1265664 << ~12 + 1;
    private static int KEYWORD_10_INDEX = Integer.reverse(1342177280);
    private static long KEYWORD_10_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_10_TOKEN = 155 >>> 159 | 155 << ~159 + 1;
    private static int KEYWORD_11_INDEX = Integer.reverse(-805306368);
    private static long KEYWORD_11_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_11_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_11_TOKEN = 318464 >>> 74 | 318464 << ~74 + 1;
    private static int KEYWORD_12_INDEX = Integer.reverse(805306368);
    private static long KEYWORD_12_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_12_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_12_TOKEN = Integer.reverse(478150656);
    private static int KEYWORD_13_INDEX = Integer.reverse(-1342177280);
    private static long KEYWORD_13_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_13_TOKEN = Integer.reverse(-1669332992);
    private static int KEYWORD_14_INDEX = 3670016 >>> 50 | 3670016 << ~50 + 1;
    private static long KEYWORD_14_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_14_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_14_TOKEN = Integer.reverse(1551892480);
    private static int KEYWORD_15_INDEX = 125829120 >>> 119 | 125829120 << -119;
    private static long KEYWORD_15_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_15_TOKEN = (-1342177255 >>> 156 | -1342177255 << -156) & ~0;
    private static int KEYWORD_16_INDEX = Integer.reverse(134217728);
    private static long KEYWORD_16_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_16_TOKEN = Integer.reverse(-595591168);
    private static int KEYWORD_17_INDEX = 1140850688 >>> 186 | 1140850688 << -186;
    private static long KEYWORD_17_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_17_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_17_TOKEN = (10112 >>> 197 | 10112 << ~197 + 1) & ~0;
    private static int KEYWORD_18_INDEX = 73728 >>> 204 | 73728 << ~204 + 1;
    private static long KEYWORD_18_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_18_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_18_TOKEN = (-2147483490 >>> 127 | -2147483490 << ~127 + 1) & ~0;
    private static int KEYWORD_19_INDEX = -2147483639 >>> 127 | -2147483639 << ~127 + 1;
    private static long KEYWORD_19_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_19_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_19_TOKEN = 5210112 >>> 78 | 5210112 << -78;
    private static int KEYWORD_20_INDEX = (40960 >>> 43 | 40960 << ~43 + 1) & ~0;
    private static long KEYWORD_20_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_20_TOKEN = -1619001344 >>> 151 | -1619001344 << ~151 + 1;
    private static int KEYWORD_21_INDEX = Integer.reverse(-1476395008);
    private static long KEYWORD_21_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_21_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_21_TOKEN = Integer.reverse(41943040);
    private static int KEYWORD_22_INDEX_A = Integer.reverse(1744830464);
    private static int KEYWORD_22_INDEX_B = Integer.reverse(-1);
    private static long KEYWORD_22_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_22_TOKEN = Integer.reverse(-2105540608);
    private static int KEYWORD_23_INDEX = Integer.reverse(-402653184);
    private static long KEYWORD_23_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_23_TOKEN = 41216 >>> 71 | 41216 << ~71 + 1;
    private static int KEYWORD_24_INDEX = Integer.reverse(402653184);
    private static long KEYWORD_24_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_24_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_24_TOKEN = Integer.reverse(-1031798784);
    private static int KEYWORD_25_INDEX_A = 200 >>> 35 | 200 << -35;
    private static int KEYWORD_25_INDEX_B = Integer.reverse(-1);
    private static long KEYWORD_25_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_25_TOKEN = -1577058304 >>> 151 | -1577058304 << ~151 + 1;
    private static int KEYWORD_26_INDEX = Integer.reverse(1476395008);
    private static long KEYWORD_26_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_26_TOKEN = 5200 >>> 228 | 5200 << -228;
    private static int KEYWORD_27_INDEX = -1342177279 >>> 252 | -1342177279 << -252;
    private static long KEYWORD_27_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_27_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_27_TOKEN = 2608 >>> 67 | 2608 << -67;
    private static int KEYWORD_28_INDEX = Integer.reverse(939524096);
    private static long KEYWORD_28_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_28_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_28_TOKEN = (21430272 >>> 176 | 21430272 << ~176 + 1) & ~0;
    private static int KEYWORD_29_INDEX = Integer.reverse(-1207959552);
    private static long KEYWORD_29_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_29_TOKEN = Integer.reverse(310378496);
    private static int KEYWORD_30_INDEX = Integer.reverse(2013265920);
    private static long KEYWORD_30_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_30_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_30_TOKEN = Integer.reverse(964689920);
    private static int KEYWORD_31_INDEX_A = Integer.reverse(-134217728);
    private static int KEYWORD_31_INDEX_B = Integer.reverse(-1);
    private static long KEYWORD_31_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_31_TOKEN = 2695168 >>> 173 | 2695168 << ~173 + 1;
    private static int KEYWORD_32_INDEX = (268435456 >>> 183 | 268435456 << ~183 + 1) & ~0;
    private static long KEYWORD_32_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_32_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_32_TOKEN = Integer.reverse(1384120320);
    private static int KEYWORD_33_INDEX_A = 34603008 >>> 20 | 34603008 << -20;
    private static int KEYWORD_33_INDEX_B = (-1 >>> 34 | -1 << ~34 + 1) & ~0;
    private static long KEYWORD_33_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_33_TOKEN = 338944 >>> 202 | 338944 << -202;
    private static int KEYWORD_34_INDEX = Integer.reverse(1140850688);
    private static long KEYWORD_34_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_34_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_34_TOKEN = Integer.reverse(847249408);
    private static int KEYWORD_35_INDEX = 35 >>> 192 | 35 << ~192 + 1;
    private static long KEYWORD_35_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_35_TOKEN = Integer.reverse(-1300234240);
    private static int KEYWORD_36_INDEX = Integer.reverse(603979776);
    private static long KEYWORD_36_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_36_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_36_TOKEN = 350224384 >>> 84 | 350224384 << -84;
    private static int KEYWORD_37_INDEX = 303104 >>> 45 | 303104 << -45;
    private static long KEYWORD_37_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_37_TOKEN = 1325400065 >>> 184 | 1325400065 << -184;
    private static int KEYWORD_38_INDEX = Integer.reverse(1677721600);
    private static long KEYWORD_38_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_38_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_38_TOKEN = (11370496 >>> 175 | 11370496 << ~175 + 1) & ~0;
    private static int KEYWORD_39_INDEX_A = (2496 >>> 70 | 2496 << ~70 + 1) & ~0;
    private static int KEYWORD_39_INDEX_B = -1 >>> 109 | -1 << -109;
    private static long KEYWORD_39_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_39_TOKEN = (1409286144 >>> 214 | 1409286144 << -214) & ~0;
    private static int KEYWORD_40_INDEX = (167772160 >>> 182 | 167772160 << -182) & ~0;
    private static long KEYWORD_40_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_40_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_40_TOKEN = 10784 >>> 197 | 10784 << -197;
    private static int KEYWORD_41_INDEX_A = Integer.reverse(-1811939328);
    private static int KEYWORD_41_INDEX_B = (-1 >>> 189 | -1 << ~189 + 1) & ~0;
    private static long KEYWORD_41_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_41_TOKEN = Integer.reverse(1249902592);
    private static int KEYWORD_42_INDEX = 1409286144 >>> 89 | 1409286144 << ~89 + 1;
    private static long KEYWORD_42_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_42_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_42_TOKEN = Integer.reverse(-897581056);
    private static int KEYWORD_43_INDEX = Integer.reverse(-738197504);
    private static long KEYWORD_43_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_43_TOKEN = (340 >>> 0 | 340 << ~0 + 1) & ~0;
    private static int KEYWORD_44_INDEX = (-1073741822 >>> 124 | -1073741822 << ~124 + 1) & ~0;
    private static long KEYWORD_44_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_44_TOKEN = Integer.reverse(-1434451968);
    private static int KEYWORD_45_INDEX_A = Integer.reverse(-1275068416);
    private static int KEYWORD_45_INDEX_B = Integer.reverse(-1);
    private static long KEYWORD_45_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_45_TOKEN = Integer.reverse(1786773504);
    private static int KEYWORD_46_INDEX = (46 >>> 0 | 46 << -0) & ~0;
    private static long KEYWORD_46_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_46_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_46_TOKEN = -855638016 >>> 151 | -855638016 << ~151 + 1;
    private static int KEYWORD_47_INDEX = Integer.reverse(-201326592);
    private static long KEYWORD_47_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_47_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_47_TOKEN = (44957696 >>> 209 | 44957696 << -209) & ~0;
    private static int KEYWORD_48_INDEX = Integer.reverse(201326592);
    private static long KEYWORD_48_KEY_A = Long.reverse(-7078031446033831147L);
    private static long KEYWORD_48_KEY_B = Long.reverse(2017612633061982208L);
    private static int KEYWORD_48_TOKEN = (-1342177278 >>> 89 | -1342177278 << -89) & ~0;
    private static int KEYWORD_49_INDEX_A = Integer.reverse(-1946157056);
    private static int KEYWORD_49_INDEX_B = Integer.reverse(-1);
    private static long KEYWORD_49_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_49_TOKEN = Integer.reverse(-1702887424);
    private static int KEYWORD_50_INDEX_A = (26214400 >>> 51 | 26214400 << ~51 + 1) & ~0;
    private static int KEYWORD_50_INDEX_B = -1 >>> 73 | -1 << -73;
    private static long KEYWORD_50_KEY = Long.reverse(-9095644079095813355L);
    private static int KEYWORD_50_TOKEN = (2768 >>> 131 | 2768 << ~131 + 1) & ~0;

    /**
     * Places the scanner at START_POSITION on line START_LINE_NUMBER; the length is read once, so
     * the input string fixes the scan limit, and a null input throws NullPointerException here.
     */
    public Lex(String input) {
        this.input = input;
        position = START_POSITION;
        maxlen = input.length();
        lineNumber = START_LINE_NUMBER;
    }

    /**
     * Returns the next token id and makes its Token current. With no pending lookahead it scans
     * into currentToken in place; otherwise it pops the chain head, so tokens already seen by
     * lookAhead come out in the same order without being scanned again.
     */
    public int get() {
        if (lookAheadTokens == null)
            return get(currentToken);
        else {
            Token t;
            // The popped token becomes current so getString, getLong and getDouble describe it.
            currentToken = t = lookAheadTokens;
            lookAheadTokens = lookAheadTokens.next;
            return t.tokenId;
        }
    }

    /**
     * Peeks at the id get() would return next, without consuming it, by delegating with offset
     * NO_LOOKAHEAD_OFFSET.
     */
    public int lookAhead() {
        return lookAhead(NO_LOOKAHEAD_OFFSET);
    }

    /**
     * Returns the id of the token i places past the next one, with i of zero or less meaning the
     * next token, scanning only tokens not yet in the chain. Example: with an empty chain,
     * lookAhead(2) scans into currentToken and makes it the head, appends two new Tokens and
     * returns the third; a later lookAhead(1) walks head and second without scanning anything.
     */
    public int lookAhead(int i) {
        Token tk = lookAheadTokens;
        if (tk == null) {
            // The current Token object is reused as the chain head, so the fields of the token
            // last returned by get() are overwritten here; callers must read getString, getLong or
            // getDouble before peeking. Its link is cleared so the chain holds exactly this token
            // before the walk.
            lookAheadTokens = tk = currentToken;
            tk.next = null;
            get(tk);
        }

        // Each step moves one token on and scans a new Token only at the end of the chain, so
        // repeated peeks never rescan.
        while (i-- > 0) {
            if (tk.next == null) {
                Token tk2;
                tk.next = tk2 = new Token();
                get(tk2);
            }
            tk = tk.next;
        }

        // The peeked token becomes current so a caller can read its value right after lookAhead;
        // the next get() still begins at the chain head, not at this token.
        currentToken = tk;
        return tk.tokenId;
    }

    /**
     * Text of the current token, set for identifiers and string literals; for other kinds it is
     * whatever an earlier scan left in this Token object, because each reader writes only the
     * fields it produces.
     */
    public String getString() {
        return currentToken.textValue;
    }

    /**
     * Integer value of the current token, written by readCharConst and by every integer path of
     * readNumber, including the path that hands off to readDouble.
     */
    public long getLong() {
        return currentToken.longValue;
    }

    /**
     * Floating value of the current token, written by readDouble after a successful parse and by
     * the DOUBLE_SUFFIX path of readNumber.
     */
    public double getDouble() {
        return currentToken.doubleValue;
    }

    /**
     * Scans one token into token and records its id there; the loop repeats while readLine yields
     * SKIP_TOKEN, so that id never reaches a caller.
     */
    private int get(Token token) {
        int t;
        do {
            t = readLine(token);
        } while (t == SKIP_TOKEN);
        token.tokenId = t;
        return t;
    }

    /**
     * Reads the first significant character and dispatches on it in a fixed order: negative code,
     * newline, character literal, string literal, digit, dot, identifier start, and finally
     * separator for everything else. A negative code from getNextNonWhiteChar is passed up
     * unchanged as the token id.
     */
    private int readLine(Token token) {
        int t = getNextNonWhiteChar();
        if (t < 0)
            return t;

        if (t == NEWLINE_CHAR) {
            lineNumber += NEWLINE_LINE_STEP;
            return NEWLINE_TOKEN;
        }

        if (t == CHAR_LITERAL_START)
            return readCharConst(token);

        // string literals
        if (t == STRING_QUOTE)
            return readStringL(token);

        if (DIGIT_LOW <= t && t <= DIGIT_HIGH)
            return readNumber(t, token);
        else if (t == DOT_CHAR) {
            // One character of lookahead decides between a floating number and a separator; a
            // non-digit is pushed back so the following token starts with it.
            t = getc();
            if (FRACTION_DIGIT_LOW <= t && t <= FRACTION_DIGIT_HIGH) {
                StringBuffer tbuf = textBuffer;
                tbuf.setLength(ZERO_LENGTH);
                // The dot character is written first so Double.parseDouble receives the whole
                // text, dot followed by the digits readDouble collects.
                tbuf.append((char)DOT_TEXT_CHAR);
                return readDouble(tbuf, t, token);
            }
            else {
                ungetc(t);
                return readSeparator(DOT_SEPARATOR);
            }
        }
        // identifiers
        else if (Character.isJavaIdentifierStart((char)t))
            return readIdentifier(t, token);
        else
            return readSeparator(t);
    }

    /**
     * Returns the next character that is neither blank nor part of a comment. A line comment is
     * consumed through its terminating LF_CHAR, CR_CHAR or end value, and that terminator is not
     * pushed back, so readLine never sees it and lineNumber is not increased for it. An
     * unterminated block comment ends with EOF_IN_BLOCK_COMMENT, which is returned unless isBlank
     * accepts it.
     */
    private int getNextNonWhiteChar() {
        while (true) {
            int t = getc();
            if (t == SLASH_CHAR) {
                t = getc();
                if (t == SLASH_COMMENT_CHAR) {
                    do {
                        t = getc();
                    } while (t != LF_CHAR && t != CR_CHAR && t != EOF_IN_LINE_COMMENT);
                    continue;
                }
                else if (t == ASTERISK_CHAR) {
                    // Inside a block comment every character is discarded, newlines included, so
                    // lineNumber does not change here.
                    while (true) {
                        t = getc();
                        if (t == EOF_IN_BLOCK_COMMENT)
                            break; // unterminated comment
                        else if (t == ASTERISK_CLOSE_CHAR) {
                            // If the character after ASTERISK_CLOSE_CHAR is not the closer it is
                            // pushed back and examined again, so a run of ASTERISK_CLOSE_CHAR
                            // characters can still end the comment.
                            t = getc();
                            if (t == SLASH_CLOSE_CHAR) {
                                // A closed comment is replaced by SPACE_CHAR, which then goes
                                // through the same isBlank test as any other character.
                                t = SPACE_CHAR;
                                break;
                            }
                            else
                                ungetc(t);
                        }
                    }
                }
                else {
                    // A slash that opens no comment: the peeked character goes back and
                    // SLASH_TOKEN is returned, again only if isBlank rejects it.
                    ungetc(t);
                    t = SLASH_TOKEN;
                }
            }
            if (isBlank(t))
                continue;
            else
                return t;
        }
    }

    /**
     * Scans a character literal after its opening character up to CHAR_LITERAL_END and stores the
     * code in token.longValue. Each accepted character overwrites value, so with several
     * characters the last one wins and with none value stays INITIAL_CHAR_VALUE. A code below
     * FIRST_PRINTABLE_CHAR aborts with ERROR_TOKEN, and the rest of the literal is then scanned as
     * ordinary tokens.
     */
    private int readCharConst(Token token) {
        int value = INITIAL_CHAR_VALUE;
        while (true) {
            int t = getc();
            if (t == CHAR_LITERAL_END)
                break;
            else if (t == BACKSLASH_CHAR)
                value = readEscapeChar();
            else if (t < FIRST_PRINTABLE_CHAR) {
                // unprintable character
                if (t == NEWLINE_IN_CHAR)
                    lineNumber += CHAR_LINE_STEP;

                return ERROR_TOKEN;
            } else
                value = t;
        }
        token.longValue = value;
        return CHAR_TOKEN;
    }

    /**
     * Reads the character after a backslash and maps the four ESCAPE_SOURCE codes to their
     * ESCAPE_VALUE codes; any other character, ESCAPE_NEWLINE_CHAR included, is returned
     * unchanged, so each escape consumes exactly one character.
     */
    private int readEscapeChar()
    {
        int t = getc();
        if (t == ESCAPE_SOURCE_1)
            t = ESCAPE_VALUE_1;
        else if (t == ESCAPE_SOURCE_2)
            t = ESCAPE_VALUE_2;
        else if (t == ESCAPE_SOURCE_3)
            t = ESCAPE_VALUE_3;
        else if (t == ESCAPE_SOURCE_4)
            t = ESCAPE_VALUE_4;
        else if (t == ESCAPE_NEWLINE_CHAR)
            lineNumber += ESCAPE_NEWLINE_STEP;
        return t;
    }

    /**
     * Collects a string literal into textBuffer after its opening character. After each
     * STRING_CLOSE_CHAR it skips blanks, counting CONT_NEWLINE_CHAR lines, and when the next
     * significant character is STRING_CONTINUE_CHAR it keeps appending to the same buffer.
     * Example: a literal holding ab, a line break, then STRING_CONTINUE_CHAR, cd and
     * STRING_CLOSE_CHAR yield one STRING_TOKEN with text abcd, with lineNumber increased once.
     */
    private int readStringL(Token token)
    {
        StringBuffer tbuf = textBuffer;
        tbuf.setLength(EMPTY_STRING_LENGTH);
        int t;
        do
        {
            while (true)
            {
                t = getc();
                if (t == STRING_CLOSE_CHAR)
                    break;

                if (t == STRING_BACKSLASH)
                    t = readEscapeChar();
                else if (t == STRING_NEWLINE_CHAR || t < 0)
                {
                    lineNumber += STRING_LINE_STEP;
                    return STRING_ERROR_TOKEN;
                }
                // The char cast keeps only the low 16 bits, so each character or escape result is
                // stored as one UTF-16 unit.
                tbuf.append((char)t);
            }

            while (true)
            {
                // Only blanks and newlines may separate joined literals; a comment between them
                // ends the joining because its first character is not blank.
                t = getc();
                if (t == CONT_NEWLINE_CHAR)
                    lineNumber += CONT_LINE_STEP;
                else if (!isBlank(t))
                    break;
            }
        } while (t == STRING_CONTINUE_CHAR);     // adjacent string literals are joined

        // The first significant character after the last literal is pushed back so the next token
        // starts with it.
        ungetc(t);
        token.textValue = tbuf.toString();
        return STRING_TOKEN;
    }

    /**
     * Reads an integer, or the integer part of a floating number, whose first digit is t. The
     * second character picks the form: ZERO_DIGIT then LOWER_X_CHAR or UPPER_X_CHAR selects hex,
     * ZERO_DIGIT then a LEADING_DIGIT selects octal, and anything else is decimal. Values
     * accumulate in a long with no overflow check, so too many digits wrap modulo 2^64.
     */
    private int readNumber(int t, Token token) {
        long value = 0;
        int t2 = getc();

        if (t == ZERO_DIGIT && (t2 == LOWER_X_CHAR || t2 == UPPER_X_CHAR)) {
            while (true) {  // hex
                // Each hex digit is folded in as value * radix plus its digit value. Trace for
                // three digits worth v1, v2, v3 with radix R: value goes 0, v1, v1*R + v2, (v1*R +
                // v2)*R + v3; a prefix with no digits leaves value at 0.
                t = getc();
                if (HEX_DIGIT_MIN <= t && t <= HEX_DIGIT_MAX)
                    value = value * DIGIT_HEX_RADIX + t - HEX_DIGIT_BASE;
                else if (UPPER_HEX_MIN <= t && t <= UPPER_HEX_MAX)
                    value = value * UPPER_HEX_RADIX + t - UPPER_HEX_BASE + UPPER_HEX_OFFSET;
                else if (LOWER_HEX_MIN <= t && t <= LOWER_HEX_MAX)
                    value = value * LOWER_HEX_RADIX + t - LOWER_HEX_BASE + LOWER_HEX_OFFSET;
                else
                    break;
            }
            token.longValue = value;
            // A HEX_LONG suffix is consumed; any other character that stopped the loop is pushed
            // back for the next token.
            if (t == HEX_LONG_UPPER || t == HEX_LONG_LOWER)
                return HEX_LONG_TOKEN;
            else {
                ungetc(t);
                return HEX_TOKEN;
            }
        }
        else if (ZERO_DIGIT == t && LEADING_DIGIT_MIN <= t2 && t2 <= LEADING_DIGIT_MAX) {
            // The octal value starts from t2, the digit already read after ZERO_DIGIT, so that
            // digit is not lost; the loop then stops at the first character outside
            // OCTAL_DIGIT_MIN..OCTAL_DIGIT_MAX.
            value = t2 - LEADING_DIGIT_BASE;
            while (true) {
                t = getc();     // octal
                if (OCTAL_DIGIT_MIN <= t && t <= OCTAL_DIGIT_MAX)
                    value = value * OCTAL_RADIX + t - OCTAL_DIGIT_BASE;
                else
                    break;
            }
            token.longValue = value;
            // Suffix handling mirrors the hex branch: OCTAL_LONG suffixes are consumed, anything
            // else is pushed back.
            if (t == OCTAL_LONG_UPPER || t == OCTAL_LONG_LOWER)
                return OCTAL_LONG_TOKEN;
            else {
                ungetc(t);
                return OCTAL_TOKEN;
            }
        }
        else
            value = t - FIRST_DIGIT_BASE;

        // t2 was read ahead for the prefix tests, so the decimal loop resumes from it instead of
        // calling getc again.
        t = t2;
        // Trace for digits d1, d2, d3 with R = DECIMAL_RADIX: value is d1 from the first digit,
        // then d1*R + d2, then (d1*R + d2)*R + d3, each digit taken as its code minus
        // DECIMAL_DIGIT_BASE; the loop leaves t on the first non-digit.
        while (DECIMAL_DIGIT_MIN <= t && t <= DECIMAL_DIGIT_MAX) {
            value = value * DECIMAL_RADIX + t - DECIMAL_DIGIT_BASE;
            t = getc();
        }

        // longValue is set before the suffix tests, so every decimal outcome, the floating
        // hand-off included, carries the integer part.
        token.longValue = value;
        // A DOUBLE_SUFFIX directly after the digits is consumed and doubleValue becomes the long
        // converted to double; no text is parsed on this path.
        if (t == DOUBLE_SUFFIX_UPPER || t == DOUBLE_SUFFIX_LOWER) {
            token.doubleValue = value;
            return DOUBLE_TOKEN;
        }

        // A DECIMAL_FLOAT character means the literal continues as a floating number: textBuffer
        // is refilled with the decimal form of value rather than the original characters, and
        // readDouble carries on from t.
        if (t == DECIMAL_FLOAT_CHAR_1 || t == DECIMAL_FLOAT_CHAR_2 ||
            t == DECIMAL_FLOAT_CHAR_3 || t == DECIMAL_FLOAT_CHAR_4 || t == DECIMAL_FLOAT_CHAR_5) {
            StringBuffer tbuf = textBuffer;
            tbuf.setLength(EMPTY_NUMBER_LENGTH);
            tbuf.append(value);
            return readDouble(tbuf, t, token);
        }

        // A DECIMAL_LONG suffix is consumed; otherwise t is pushed back and DECIMAL_INT_TOKEN is
        // returned with no check that the value fits in an int.
        if (t == DECIMAL_LONG_UPPER || t == DECIMAL_LONG_LOWER)
            return DECIMAL_LONG_TOKEN;
        else {
            ungetc(t);
            return DECIMAL_INT_TOKEN;
        }
    }

    /**
     * Finishes a floating literal whose text so far is in sbuf and whose next character is t, then
     * parses the whole text with Double.parseDouble. Unless t is a DOUBLE_SKIP character it is
     * appended along with the digits after it; then an optional exponent part is appended; finally
     * a FLOAT suffix or a kept DOUBLE suffix is consumed and any other character is pushed back.
     */
    private int readDouble(StringBuffer sbuf, int t, Token token) {
        // A DOUBLE_SKIP character is not taken as the start of fraction digits, so it stays in t
        // for the exponent and suffix tests below.
        if (t != DOUBLE_SKIP_CHAR_1 && t != DOUBLE_SKIP_CHAR_2 && t != DOUBLE_SKIP_CHAR_3 && t != DOUBLE_SKIP_CHAR_4) {
            sbuf.append((char)t);
            while (true) {
                t = getc();
                if (DOUBLE_DIGIT_MIN <= t && t <= DOUBLE_DIGIT_MAX)
                    sbuf.append((char)t);
                else
                    break;
            }
        }

        // The exponent part is an EXPONENT character, an optional EXPONENT_PLUS or EXPONENT_MINUS,
        // then digits in EXPONENT_DIGIT_MIN..EXPONENT_DIGIT_MAX; parseDouble decides whether the
        // result is valid.
        if (t == EXPONENT_UPPER || t == EXPONENT_LOWER) {
            sbuf.append((char)t);
            t = getc();
            if (t == EXPONENT_PLUS || t == EXPONENT_MINUS) {
                sbuf.append((char)t);
                t = getc();
            }

            while (EXPONENT_DIGIT_MIN <= t && t <= EXPONENT_DIGIT_MAX) {
                sbuf.append((char)t);
                t = getc();
            }
        }

        // Text that Double.parseDouble rejects gives DOUBLE_ERROR_TOKEN; the character in t is
        // then neither part of a token nor pushed back, and doubleValue keeps its previous value.
        try {
            token.doubleValue = Double.parseDouble(sbuf.toString());
        } catch (NumberFormatException e) {
            return DOUBLE_ERROR_TOKEN;
        }

        // A FLOAT suffix is consumed and reported as FLOAT_TOKEN; the value is stored as the
        // parsed double, with no rounding to float here.
        if (t == FLOAT_SUFFIX_UPPER || t == FLOAT_SUFFIX_LOWER)
            return FLOAT_TOKEN;
        else {
            // The kept DOUBLE suffix characters are swallowed; any other character goes back to
            // the stream.
            if (t != DOUBLE_SUFFIX_UPPER_KEPT && t != DOUBLE_SUFFIX_LOWER_KEPT)
                ungetc(t);
            return PLAIN_DOUBLE_TOKEN;
        }
    }

    /**
     * Turns the operator or separator starting with t into a token id, reading at most three more
     * characters. Codes outside the table window, and codes inside it with a zero equalOps entry,
     * are returned as themselves without reading further. Each path pushes back at most the last
     * character read, which the one-slot ungetc requires; the XOR and PAIR branches are reached
     * only for codes outside the window.
     */
    private int readSeparator(int t) {
        int t2;
        if (OPERATOR_CHAR_MIN <= t && t <= OPERATOR_CHAR_MAX) {
            // The index stays within equalOps only while OPERATOR_CHAR_MAX minus
            // OPERATOR_CHAR_BASE is below EQUAL_OPS_LENGTH.
            int op = equalOps[t - OPERATOR_CHAR_BASE];
            if (op == 0)
                return t;

            t2 = getc();
            // A doubled character is matched by its literal value; a doubled character with no
            // case here leaves the switch and reaches the shared exit, so the first one is
            // returned alone and the second is scanned again.
            if (t == t2) {
                switch (t) {
                case '+':           // ++
                    return PLUS_PLUS_TOKEN;
                case '-':           // --
                    return MINUS_MINUS_TOKEN;
                case '&':           // &&
                    return AND_AND_TOKEN;
                case '=':           // ==
                    return EQUAL_TOKEN;
                // For a doubled character, a third one decides between the shift and its compound
                // assignment, and is pushed back when it is not LSHIFT_ASSIGN_CHAR.
                case '<':           // << <<=
                    t = getc();
                    if (t == LSHIFT_ASSIGN_CHAR)
                        return LSHIFT_ASSIGN_TOKEN;
                    else {
                        ungetc(t);
                        return LSHIFT_TOKEN; // <<
                    }
                // After the doubled character, RSHIFT_ASSIGN_CHAR ends the token,
                // RSHIFT_THIRD_CHAR asks for one more character to choose between the unsigned
                // assignment and the unsigned shift, and anything else is pushed back.
                case '>':           // >> >>= >>> >>>=
                    t = getc();
                    if (t == RSHIFT_ASSIGN_CHAR)
                        return RSHIFT_ASSIGN_TOKEN;
                    else if (t == RSHIFT_THIRD_CHAR) {
                        t = getc();
                        if (t == URSHIFT_ASSIGN_CHAR)
                            return URSHIFT_ASSIGN_TOKEN;
                        else {
                            ungetc(t);
                            return URSHIFT_TOKEN;
                        }
                    } else {
                        ungetc(t);
                        return RSHIFT_TOKEN;
                    }
                }
            } else if (t2 == EQUALS_AFTER_OP)
                return op; // operator followed by '='
        } else if (t == XOR_FIRST_CHAR) {
            // XOR_FIRST_CHAR combines only with XOR_SECOND_CHAR; any other follower reaches the
            // shared exit below.
            t2 = getc();
            if (t2 == XOR_SECOND_CHAR)    // ^=
                return XOR_ASSIGN_TOKEN;
        } else if (t == PAIR_FIRST_CHAR) {
            // PAIR_FIRST_CHAR has two accepted partners, each with its own id.
            t2 = getc();
            if (t2 == PAIR_SECOND_CHAR_1)   // |=
                return PAIR_TOKEN_1;
            else if (t2 == PAIR_SECOND_CHAR_2) // ||
                return PAIR_TOKEN_2;
        } else
            return t;

        // Shared exit: t2 was read but not used, so it goes back to the stream and t is returned
        // as a one-character token.
        ungetc(t2);
        return t;
    }

    /**
     * Collects t and every following character for which Character.isJavaIdentifierPart holds,
     * then pushes the first other character back. A name known to ktable returns its keyword id
     * and leaves textValue untouched, so getString then reports older text; any other name is
     * stored in textValue with IDENTIFIER_TOKEN.
     */
    private int readIdentifier(int t, Token token) {
        int t2;
        StringBuffer tbuf = textBuffer;
        tbuf.setLength(EMPTY_IDENT_LENGTH);

        do {
            tbuf.append((char)t);
            t2 = getc();
            t = t2;
        } while (Character.isJavaIdentifierPart((char)t2));

        ungetc(t2);
        String name = tbuf.toString();
        // Keyword lookup happens after the whole name is read, so a keyword followed by more
        // identifier characters is an ordinary identifier.
        int t3 = ktable.lookup(name);
        if (t3 >= 0)
            return t3;
        else {
            token.textValue = name;
            return IDENTIFIER_TOKEN;
        }
    }

    /**
     * True only for the five BLANK_CHAR codes; the boolean is the low bit of BLANK_FLAG or
     * NOT_BLANK_FLAG, so those constants, not the comparison alone, decide the result.
     */
    private static boolean isBlank(int c) {
        return (c == BLANK_CHAR_1 || c == BLANK_CHAR_2 || c == BLANK_CHAR_3 || c == BLANK_CHAR_4 || c == BLANK_CHAR_5)
            ? (BLANK_FLAG & 1) != 0 : (NOT_BLANK_FLAG & 1) != 0;
    }

    /**
     * Inclusive range test over DIGIT_RANGE_MIN..DIGIT_RANGE_MAX, its boolean again taken from the
     * low bit of one of two flag constants.
     */
    private static boolean isDigit(int c) {
        return DIGIT_RANGE_MIN <= c && c <= DIGIT_RANGE_MAX
            ? (IN_DIGIT_RANGE_FLAG & 1) != 0 : (OUT_DIGIT_RANGE_FLAG & 1) != 0;
    }

    /**
     * Pushes back one character by overwriting the single slot, so a second ungetc before the next
     * getc loses the first. getc treats a negative code as an empty slot, so pushing back a
     * negative code has the effect of clearing the slot.
     */
    private void ungetc(int c) {
        lastChar = c;
    }

    /**
     * Returns the input from CONTEXT_BEFORE characters before position to CONTEXT_AFTER characters
     * after it, cut to the string. Example: when position is smaller than CONTEXT_BEFORE, begin
     * becomes MIN_BEGIN_INDEX; when position plus CONTEXT_AFTER passes maxlen, end becomes maxlen.
     * position counts characters already taken from input, including one held in the pushback
     * slot.
     */
    public String getTextAround() {
        int begin = position - CONTEXT_BEFORE;
        if (begin < 0) {
            begin = MIN_BEGIN_INDEX;
        }

        int end = position + CONTEXT_AFTER;
        if (end > maxlen) {
            end = maxlen;
        }

        return input.substring(begin, end);
    }

    /**
     * Returns the pushed-back character when the slot holds a non-negative value, clearing the
     * slot to UNGET_CLEARED; otherwise returns the character at position and adds POSITION_STEP,
     * or END_OF_INPUT once position reaches maxlen. Characters from the string are 0 to 65535
     * because charAt returns a char, so only the constants can be negative.
     */
    private int getc() {
        if (lastChar < 0) {
            if (position < maxlen) {
                String input = this.input;
                int p = position;
                position = p + POSITION_STEP;
                return input.charAt(p);
            } else
                return END_OF_INPUT;
        } else {
            int t = lastChar;
            lastChar = UNGET_CLEARED;
            return t;
        }
    }

    static {

        // Order matters here: every static constant is assigned before this block runs because its
        // declaration comes earlier in the source, and both string arrays must exist and
        // initEncryptedStrings must run before the keywordName calls below read them.
        decryptedStrings = new String[DECRYPTED_STRING_COUNT];
        encryptedStrings = new String[ENCRYPTED_STRING_COUNT];
        initEncryptedStrings();
        // token ids of operators that may be followed by '=', indexed from OPERATOR_CHAR_BASE
        int[] table = new int[EQUAL_OPS_LENGTH];
        // Each slot/code pair sets one entry; entries not named stay 0, the marker readSeparator
        // treats as a character with no operator form. equalOps is assigned only after the table
        // is complete.
        table[EQ_OP_SLOT_1] = EQ_OP_CODE_1;
        table[EQ_OP_SLOT_2] = EQ_OP_CODE_2;
        table[EQ_OP_SLOT_3] = EQ_OP_CODE_3;
        table[EQ_OP_SLOT_4] = EQ_OP_CODE_4;
        table[EQ_OP_SLOT_5] = EQ_OP_CODE_5;
        table[EQ_OP_SLOT_6] = EQ_OP_CODE_6;
        table[EQ_OP_SLOT_7] = EQ_OP_CODE_7;
        table[EQ_OP_SLOT_8] = EQ_OP_CODE_8;
        table[EQ_OP_SLOT_9] = EQ_OP_CODE_9;
        table[EQ_OP_SLOT_10] = EQ_OP_CODE_10;
        table[EQ_OP_SLOT_11] = EQ_OP_CODE_11;
        table[EQ_OP_SLOT_12] = EQ_OP_CODE_12;
        table[EQ_OP_SLOT_13] = EQ_OP_CODE_13;
        table[EQ_OP_SLOT_14] = EQ_OP_CODE_14;
        table[EQ_OP_SLOT_15] = EQ_OP_CODE_15;
        table[EQ_OP_SLOT_16] = EQ_OP_CODE_16;
        table[EQ_OP_SLOT_17] = EQ_OP_CODE_17;
        table[EQ_OP_SLOT_18] = EQ_OP_CODE_18;
        table[EQ_OP_SLOT_19] = EQ_OP_CODE_19;
        table[EQ_OP_SLOT_20] = EQ_OP_CODE_20;
        table[EQ_OP_SLOT_21] = EQ_OP_CODE_21;
        table[EQ_OP_SLOT_22] = EQ_OP_CODE_22;
        table[EQ_OP_SLOT_23] = EQ_OP_CODE_23;
        table[EQ_OP_SLOT_24] = EQ_OP_CODE_24;
        table[EQ_OP_SLOT_25] = EQ_OP_CODE_25;
        table[EQ_OP_SLOT_26] = EQ_OP_CODE_26;
        table[EQ_OP_SLOT_27] = EQ_OP_CODE_27;
        table[EQ_OP_SLOT_28] = EQ_OP_CODE_28;
        table[EQ_OP_SLOT_29] = EQ_OP_CODE_29;
        table[EQ_OP_SLOT_30] = EQ_OP_CODE_30;
        table[EQ_OP_SLOT_31] = EQ_OP_CODE_31;
        equalOps = table;
        // Fifty-one entries follow, each pairing the name returned by one keywordName method with
        // its token id. An exception while producing any name escapes class initialization as
        // ExceptionInInitializerError, after which the class cannot be used.
        ktable = new KeywordTable();
        // keywordName0 receives a single index and a key formed by XOR of two constants.
        ktable.append(keywordName0(KEYWORD_0_INDEX, KEYWORD_0_KEY_A ^ KEYWORD_0_KEY_B), KEYWORD_0_TOKEN);
        ktable.append(keywordName1(KEYWORD_1_INDEX, KEYWORD_1_KEY_A ^ KEYWORD_1_KEY_B), KEYWORD_1_TOKEN);
        // This entry uses the opposite split: the index is the AND of two constants and the key is
        // a single constant.
        ktable.append(keywordName2(KEYWORD_2_INDEX_A & KEYWORD_2_INDEX_B, KEYWORD_2_KEY), KEYWORD_2_TOKEN);
        ktable.append(keywordName3(KEYWORD_3_INDEX_A & KEYWORD_3_INDEX_B, KEYWORD_3_KEY), KEYWORD_3_TOKEN);
        ktable.append(keywordName4(KEYWORD_4_INDEX, KEYWORD_4_KEY_A ^ KEYWORD_4_KEY_B), KEYWORD_4_TOKEN);
        ktable.append(keywordName5(KEYWORD_5_INDEX, KEYWORD_5_KEY), KEYWORD_5_TOKEN);
        ktable.append(keywordName6(KEYWORD_6_INDEX, KEYWORD_6_KEY_A ^ KEYWORD_6_KEY_B), KEYWORD_6_TOKEN);
        ktable.append(keywordName7(KEYWORD_7_INDEX_A & KEYWORD_7_INDEX_B, KEYWORD_7_KEY), KEYWORD_7_TOKEN);
        ktable.append(keywordName8(KEYWORD_8_INDEX_A & KEYWORD_8_INDEX_B, KEYWORD_8_KEY), KEYWORD_8_TOKEN);
        ktable.append(keywordName9(KEYWORD_9_INDEX, KEYWORD_9_KEY_A ^ KEYWORD_9_KEY_B), KEYWORD_9_TOKEN);
        ktable.append(keywordName10(KEYWORD_10_INDEX, KEYWORD_10_KEY), KEYWORD_10_TOKEN);
        ktable.append(keywordName11(KEYWORD_11_INDEX, KEYWORD_11_KEY_A ^ KEYWORD_11_KEY_B), KEYWORD_11_TOKEN);
        ktable.append(keywordName12(KEYWORD_12_INDEX, KEYWORD_12_KEY_A ^ KEYWORD_12_KEY_B), KEYWORD_12_TOKEN);
        ktable.append(keywordName13(KEYWORD_13_INDEX, KEYWORD_13_KEY), KEYWORD_13_TOKEN);
        ktable.append(keywordName14(KEYWORD_14_INDEX, KEYWORD_14_KEY_A ^ KEYWORD_14_KEY_B), KEYWORD_14_TOKEN);
        ktable.append(keywordName15(KEYWORD_15_INDEX, KEYWORD_15_KEY), KEYWORD_15_TOKEN);
        ktable.append(keywordName16(KEYWORD_16_INDEX, KEYWORD_16_KEY), KEYWORD_16_TOKEN);
        ktable.append(keywordName17(KEYWORD_17_INDEX, KEYWORD_17_KEY_A ^ KEYWORD_17_KEY_B), KEYWORD_17_TOKEN);
        ktable.append(keywordName18(KEYWORD_18_INDEX, KEYWORD_18_KEY_A ^ KEYWORD_18_KEY_B), KEYWORD_18_TOKEN);
        ktable.append(keywordName19(KEYWORD_19_INDEX, KEYWORD_19_KEY_A ^ KEYWORD_19_KEY_B), KEYWORD_19_TOKEN);
        ktable.append(keywordName20(KEYWORD_20_INDEX, KEYWORD_20_KEY), KEYWORD_20_TOKEN);
        ktable.append(keywordName21(KEYWORD_21_INDEX, KEYWORD_21_KEY_A ^ KEYWORD_21_KEY_B), KEYWORD_21_TOKEN);
        ktable.append(keywordName22(KEYWORD_22_INDEX_A & KEYWORD_22_INDEX_B, KEYWORD_22_KEY), KEYWORD_22_TOKEN);
        ktable.append(keywordName23(KEYWORD_23_INDEX, KEYWORD_23_KEY), KEYWORD_23_TOKEN);
        ktable.append(keywordName24(KEYWORD_24_INDEX, KEYWORD_24_KEY_A ^ KEYWORD_24_KEY_B), KEYWORD_24_TOKEN);
        ktable.append(keywordName25(KEYWORD_25_INDEX_A & KEYWORD_25_INDEX_B, KEYWORD_25_KEY), KEYWORD_25_TOKEN);
        ktable.append(keywordName26(KEYWORD_26_INDEX, KEYWORD_26_KEY), KEYWORD_26_TOKEN);
        ktable.append(keywordName27(KEYWORD_27_INDEX, KEYWORD_27_KEY_A ^ KEYWORD_27_KEY_B), KEYWORD_27_TOKEN);
        ktable.append(keywordName28(KEYWORD_28_INDEX, KEYWORD_28_KEY_A ^ KEYWORD_28_KEY_B), KEYWORD_28_TOKEN);
        ktable.append(keywordName29(KEYWORD_29_INDEX, KEYWORD_29_KEY), KEYWORD_29_TOKEN);
        ktable.append(keywordName30(KEYWORD_30_INDEX, KEYWORD_30_KEY_A ^ KEYWORD_30_KEY_B), KEYWORD_30_TOKEN);
        ktable.append(keywordName31(KEYWORD_31_INDEX_A & KEYWORD_31_INDEX_B, KEYWORD_31_KEY), KEYWORD_31_TOKEN);
        ktable.append(keywordName32(KEYWORD_32_INDEX, KEYWORD_32_KEY_A ^ KEYWORD_32_KEY_B), KEYWORD_32_TOKEN);
        ktable.append(keywordName33(KEYWORD_33_INDEX_A & KEYWORD_33_INDEX_B, KEYWORD_33_KEY), KEYWORD_33_TOKEN);
        ktable.append(keywordName34(KEYWORD_34_INDEX, KEYWORD_34_KEY_A ^ KEYWORD_34_KEY_B), KEYWORD_34_TOKEN);
        ktable.append(keywordName35(KEYWORD_35_INDEX, KEYWORD_35_KEY), KEYWORD_35_TOKEN);
        ktable.append(keywordName36(KEYWORD_36_INDEX, KEYWORD_36_KEY_A ^ KEYWORD_36_KEY_B), KEYWORD_36_TOKEN);
        ktable.append(keywordName37(KEYWORD_37_INDEX, KEYWORD_37_KEY), KEYWORD_37_TOKEN);
        ktable.append(keywordName38(KEYWORD_38_INDEX, KEYWORD_38_KEY_A ^ KEYWORD_38_KEY_B), KEYWORD_38_TOKEN);
        ktable.append(keywordName39(KEYWORD_39_INDEX_A & KEYWORD_39_INDEX_B, KEYWORD_39_KEY), KEYWORD_39_TOKEN);
        ktable.append(keywordName40(KEYWORD_40_INDEX, KEYWORD_40_KEY_A ^ KEYWORD_40_KEY_B), KEYWORD_40_TOKEN);
        ktable.append(keywordName41(KEYWORD_41_INDEX_A & KEYWORD_41_INDEX_B, KEYWORD_41_KEY), KEYWORD_41_TOKEN);
        ktable.append(keywordName42(KEYWORD_42_INDEX, KEYWORD_42_KEY_A ^ KEYWORD_42_KEY_B), KEYWORD_42_TOKEN);
        ktable.append(keywordName43(KEYWORD_43_INDEX, KEYWORD_43_KEY), KEYWORD_43_TOKEN);
        ktable.append(keywordName44(KEYWORD_44_INDEX, KEYWORD_44_KEY), KEYWORD_44_TOKEN);
        ktable.append(keywordName45(KEYWORD_45_INDEX_A & KEYWORD_45_INDEX_B, KEYWORD_45_KEY), KEYWORD_45_TOKEN);
        ktable.append(keywordName46(KEYWORD_46_INDEX, KEYWORD_46_KEY_A ^ KEYWORD_46_KEY_B), KEYWORD_46_TOKEN);
        ktable.append(keywordName47(KEYWORD_47_INDEX, KEYWORD_47_KEY_A ^ KEYWORD_47_KEY_B), KEYWORD_47_TOKEN);
        ktable.append(keywordName48(KEYWORD_48_INDEX, KEYWORD_48_KEY_A ^ KEYWORD_48_KEY_B), KEYWORD_48_TOKEN);
        ktable.append(keywordName49(KEYWORD_49_INDEX_A & KEYWORD_49_INDEX_B, KEYWORD_49_KEY), KEYWORD_49_TOKEN);
        // The last entry; keywordName50 uses cell 51, the highest one Linkage provides.
        ktable.append(keywordName50(KEYWORD_50_INDEX_A & KEYWORD_50_INDEX_B, KEYWORD_50_KEY), KEYWORD_50_TOKEN);
    }

    /**
     * Bootstrap for every keyword call site. It uses the site name only in its error message,
     * looks up _1134323531 with type (int,long)String through the given lookup, which comes from
     * Lex itself and so can reach private methods, adapts it to the requested type with asType and
     * wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose message joins
     * the class path, the site name and the requested type, with the original as cause.
     */
    private static Object _327348671(MethodHandles.Lookup m, String n, MethodType t) {
        try {
            return new MutableCallSite(m.findStatic(Lex.class, "_1134323531", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Lex.class.getClassLoader()))
                .asType(t));
        } catch (Exception e) {
            throw new RuntimeException("javassist/compiler/Lex" + ":" + n + ":" + t.toString(), e);
        }
    }
    /**
     * Returns the string for slot index, decrypting it only on first use: the key is keyA combined
     * by XOR with two fixed masks, the ciphertext is the Base64 text in encryptedStrings[index],
     * and the cipher is DES in CBC mode with PKCS5 padding and a zero IV. The result is cached in
     * decryptedStrings, and later calls with that index return it without using keyA. Any
     * Throwable, checked ones such as padding failures included, leaves unwrapped through rethrow.
     */
    private static String _1134323531(int index, long keyA) {
        try { long keyB = 0x3eb23be88f6b53c8L;
            long key = keyA ^ 0x38L ^ keyB;
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A missing cipher or key factory is reported with only the class path and no
                    // cause.
                    throw new RuntimeException("javassist/compiler/Lex");
                }
                byte[] keyBytes = new byte[8];
                // Key bytes are taken most significant first, byte i being bits 63-8i down to
                // 56-8i. Example: a key of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07
                // 08.
                keyBytes[0] =(byte)(key >>> 56);
                for (int i = 1; i < 8; i++) keyBytes[i] =(byte)(key << i * 8 >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // new String turns the decrypted bytes into text using the platform default
                // charset.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
            return decryptedStrings[index];
        } catch(Throwable thrown) { throw rethrow(thrown); }
    }
    /**
     * Fills encryptedStrings with the Base64 ciphertexts that _1134323531 later decrypts, after
     * setting stringKey and preparing a DES cipher from it with the same byte layout as that
     * method. It runs once from the static initializer; any Throwable is rethrown unchanged and
     * aborts class initialization.
     */
    private static void initEncryptedStrings() { try { stringKey = -6280313139399253063L;
        long keyB = 0x3eb23be88f6b53c8L;
        long key = stringKey ^ keyB;
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        byte[] keyBytes = new byte[8];
        keyBytes[0] =(byte)(key >>> 56);
        for (int i = 1; i < 8; i++) keyBytes[i] =(byte)(key << i * 8 >>> 56);
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for (int k = 0; k < 1; k++) {
                switch (k) {
                // Slots 0 through 50 are written, so ENCRYPTED_STRING_COUNT must be at least 51 or
                // this throws ArrayIndexOutOfBoundsException during class initialization.
                case 0:
                    encryptedStrings[0] = "3llLnQp4Y8tbb4y4XOCUKA==";
                    encryptedStrings[1] = "BCnX5xKeyC4=";
                    encryptedStrings[2] = "4/MzQ2R5m98=";
                    encryptedStrings[3] = "zeKW2+yapcU=";
                    encryptedStrings[4] = "N+kvaOhVk4o=";
                    encryptedStrings[5] = "AMHsXKISE5Q=";
                    encryptedStrings[6] = "SxEOIiEM4Dw=";
                    encryptedStrings[7] = "VttLOQzv1mc=";
                    encryptedStrings[8] = "fFqXfPgEA3I=";
                    encryptedStrings[9] = "XdyrlG+0+HxsVClkKRSyyw==";
                    encryptedStrings[10] = "4YtsHd4rQlU=";
                    encryptedStrings[11] = "Ug105iIQBTo=";
                    encryptedStrings[12] = "nyz974FwInE=";
                    encryptedStrings[13] = "O8j3wqazNn8=";
                    encryptedStrings[14] = "ZsA030RiBSk=";
                    encryptedStrings[15] = "U4jPrkKthGQ=";
                    encryptedStrings[16] = "7j497yP/qhU=";
                    encryptedStrings[17] = "ijiEee41dvw=";
                    encryptedStrings[18] = "4dEtSgfPLQw=";
                    encryptedStrings[19] = "QcvZ1fRzweY=";
                    encryptedStrings[20] = "cmo/0tZjSmg=";
                    encryptedStrings[21] = "SBsVKS8ylSY=";
                    encryptedStrings[22] = "SiVUGmPyHpIyuj3ZqBupaw==";
                    encryptedStrings[23] = "gwEf84Z/m2w=";
                    encryptedStrings[24] = "lBYYjo7GB+wAFe9r0dVzzg==";
                    encryptedStrings[25] = "VgD6jFdtwsI=";
                    encryptedStrings[26] = "z/cdWD1US/IPqt/MbYto+Q==";
                    encryptedStrings[27] = "bB4l9b8nsbo=";
                    encryptedStrings[28] = "llNBKK011UM=";
                    encryptedStrings[29] = "/6Uu0Nd4Rbg=";
                    encryptedStrings[30] = "Rd3v0Mxa6X4=";
                    encryptedStrings[31] = "pJeWXU2hDD0=";
                    encryptedStrings[32] = "ZKe7+e5/NNw=";
                    encryptedStrings[33] = "ziBThsO43bQESBi4om/VWQ==";
                    encryptedStrings[34] = "6GwwDG7n9AQ=";
                    encryptedStrings[35] = "rMmBvTYuk4I=";
                    encryptedStrings[36] = "me5hZ8CFRtA=";
                    encryptedStrings[37] = "mm3FLXiHlRM=";
                    encryptedStrings[38] = "b/iT7JfPdT/13+WJd1aJUQ==";
                    encryptedStrings[39] = "1qxH4jFmFww=";
                    encryptedStrings[40] = "4LXrOjBPD9s=";
                    encryptedStrings[41] = "D2YT1DamObhpms9m9IMV3w==";
                    encryptedStrings[42] = "uKtaeKBuNX0=";
                    encryptedStrings[43] = "2oMK7/GRTos=";
                    encryptedStrings[44] = "ZPaZuqfndEE=";
                    encryptedStrings[45] = "+XCUi9c0Wd+yGQMueFMFaQ==";
                    encryptedStrings[46] = "klxeKeVaSkM=";
                    encryptedStrings[47] = "l6venR09i/k=";
                    encryptedStrings[48] = "H4DshZ8+AX8=";
                    encryptedStrings[49] = "avZdjEjTmurhHYcy32RIGA==";
                    encryptedStrings[50] = "7MIue48jroo=";
                break;
    case 1:
                    encryptedStrings[0] = "3llLnQp4Y8tMEe4fHbig/g==";
                    encryptedStrings[1] = "rAqVgU3XYlPJzdYfhwqVFQ==";
                    encryptedStrings[2] = "p7hLWTBcSfs=";
                    encryptedStrings[3] = "x65kg22kWro=";
                    encryptedStrings[4] = "NpY/2juBTeSTvajQEA1+lQ==";
                    encryptedStrings[5] = "Jy3MCpBhj8DdmfadWd9EKw==";
                    encryptedStrings[6] = "m9eIsawKa1A=";
                    encryptedStrings[7] = "+A8mT39OcLk=";
                    encryptedStrings[8] = "wYEseG2/eeo=";
                    encryptedStrings[9] = "XdyrlG+0+HymfnDJcsArZg==";
                    encryptedStrings[10] = "9LrkicbwrcHZhLV28rYq0A==";
                    encryptedStrings[11] = "Qk+5X82hlxA=";
                    encryptedStrings[12] = "o+yAQ5HQtmmF6Zk4sVKdqA==";
                    encryptedStrings[13] = "rsIeWcQK1rk=";
                    encryptedStrings[14] = "/YhhxpBnOyw7uTExwsrsOA==";
                    encryptedStrings[15] = "wjAuuRCtwd1b60ILQJfhng==";
                    encryptedStrings[16] = "qSk7aEkq6koSuzul9bNCRw==";
                    encryptedStrings[17] = "AQOnidkRhBALu3OU2GyrRQ==";
                    encryptedStrings[18] = "KJt/qXEqJb0=";
                    encryptedStrings[19] = "2TnGBJMIfho=";
                    encryptedStrings[20] = "eWtrG2WYcns=";
                    encryptedStrings[21] = "t858dovv3UM=";
                    encryptedStrings[22] = "SiVUGmPyHpJWXsMePzGm3A==";
                    encryptedStrings[23] = "jXozjRwYk0wlx4D8lyMYYQ==";
                    encryptedStrings[24] = "lBYYjo7GB+zgHsmWuhJLOg==";
                    encryptedStrings[25] = "y/WtqVKJVpE=";
                    encryptedStrings[26] = "z/cdWD1US/KKEyW9TwHFUw==";
                    encryptedStrings[27] = "IHVnjezfIaLfutN/lt4o5A==";
                    encryptedStrings[28] = "X8Pa9BMqG0uYvwC7D3iaVA==";
                    encryptedStrings[29] = "IvAW3R9XNTE=";
                    encryptedStrings[30] = "9wWVjfRlCcU=";
                    encryptedStrings[31] = "++EBg4IMsU2QpXwIaujsyw==";
                    encryptedStrings[32] = "dbEIIFCKJhmIV91kmmmIvw==";
                    encryptedStrings[33] = "ziBThsO43bSJ0BGSigbgNg==";
                    encryptedStrings[34] = "t1ACcp7BzB/CEDhZeyOoIg==";
                    encryptedStrings[35] = "JpWOu5pO5AdISYA8QfLn5g==";
                    encryptedStrings[36] = "7kUzWZNFTyc=";
                    encryptedStrings[37] = "HRWmSrGxq4fyqh15gEPbMw==";
                    encryptedStrings[38] = "b/iT7JfPdT8mlhONzKbk1A==";
                    encryptedStrings[39] = "lCmACQTV29Q=";
                    encryptedStrings[40] = "x+ObXJpx0pf0auO+CNG1bA==";
                    encryptedStrings[41] = "D2YT1DamObj9Bu01s0ob9A==";
                    encryptedStrings[42] = "ctB8ikotnyY=";
                    encryptedStrings[43] = "iT43PihG9t0=";
                    encryptedStrings[44] = "6OyCTlHMbJGHeoTaStoQDQ==";
                    encryptedStrings[45] = "+XCUi9c0Wd/Y3Mrm4lmVfQ==";
                    encryptedStrings[46] = "hmo93X/HsHM=";
                    encryptedStrings[47] = "FZI+YHqla94=";
                    encryptedStrings[48] = "OalkrqFmsfQ=";
                    encryptedStrings[49] = "avZdjEjTmuqm8/uVGCU2kw==";
                    encryptedStrings[50] = "xVR3kLbP0YCJLM8cPG9ihQ==";
                break;
    case 2:
                    encryptedStrings[0] = "yCTbKvYcS4A=";
                break;
    case 4:
                    encryptedStrings[0] = "fp6+HXmidOukpe8UdV10vg==";
                break;
    default:
                break;
                }
        }
    } catch(Throwable thrown) { throw rethrow(thrown); } }
    /**
     * Throws any Throwable without wrapping: the cast to the type variable T is erased, so the
     * compiler accepts it and the runtime performs no check. The declared RuntimeException return
     * type lets callers write throw rethrow(t), which the compiler treats as ending the path,
     * although the method never returns.
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw(T)throwable; }
    /**
     * Returns keyword name 0 by invoking the call site cached in Linkage cell 0. The first call
     * gets the bootstrap handle, runs it through Linkage.site with this class's lookup, a site
     * name and siteType, and stores the site; a LinkageError is stored instead, so every later
     * call rethrows that same error without retrying. invokeExact needs the call's static type to
     * be exactly (int,long)String, which the String cast and the int and long parameters supply;
     * changing either raises WrongMethodTypeException.
     */
    private static String keywordName0(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(0);
        if (li == null) {
            try {
                // keep publishes with compare-and-set, so when two threads race here both go on
                // with whichever site was stored first.
                li = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1910023875", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(0, null, e);
            }
        }
        // Anything the target throws, checked or unchecked, passes through Linkage.pass unwrapped.
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    /**
     * Resolves _327348671 once and caches the handle in Linkage cell 1, a cell no keywordName
     * method uses. Reflective failures become the matching LinkageError through Linkage.failure
     * and are cached like direct LinkageErrors, so get() rethrows them on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage li;
        li = Linkage.linkage(1);
        if (li == null) {
            try {
                li = Linkage.keep(1, MethodHandles.lookup().findStatic(Lex.class, "_327348671", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                li = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError e) {
                li = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)li.get();
    }
    /**
     * Type (Lookup, String, MethodType)Object, the shape _327348671 declares; findStatic fails
     * with NoSuchMethodException if the two differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }
    /**
     * Type (int,long)String shared by every keyword site; Linkage.site checks each built site's
     * target against it, and the invokeExact call in each keywordName method depends on it.
     */
    private static MethodType siteType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }
    /**
     * Same scheme as keywordName0 but cached in cell 2; from here on keywordName n uses cell n +
     * 1, leaving cell 1 to bootstrapHandle.
     */
    private static String keywordName1(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(2);
        if (li == null) {
            try {
                li = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1569063638", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(2, null, e);
            }
        }
        // The index and key come unchanged from the static initializer and go straight to the
        // site's target.
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName2(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(3);
        if (li == null) {
            try {
                li = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1639037388", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(3, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName3(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(4);
        if (li == null) {
            try {
                li = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "769468352", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(4, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName4(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(5);
        if (li == null) {
            try {
                li = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1431040894", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(5, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName5(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(6);
        if (li == null) {
            try {
                li = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2081519627", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(6, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName6(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(7);
        if (li == null) {
            try {
                li = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2133133289", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(7, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName7(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(8);
        if (li == null) {
            try {
                li = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-614303636", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(8, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName8(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(9);
        if (li == null) {
            try {
                li = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-252109516", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(9, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName9(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(10);
        if (li == null) {
            try {
                li = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1356337408", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(10, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName10(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(11);
        if (li == null) {
            try {
                li = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-350701494", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(11, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName11(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(12);
        if (li == null) {
            try {
                li = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1082807695", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(12, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName12(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(13);
        if (li == null) {
            try {
                li = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-563569076", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(13, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName13(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(14);
        if (li == null) {
            try {
                li = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "779135496", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(14, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName14(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(15);
        if (li == null) {
            try {
                li = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1864027247", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(15, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName15(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(16);
        if (li == null) {
            try {
                li = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1614996048", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(16, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName16(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(17);
        if (li == null) {
            try {
                li = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-206267039", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(17, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName17(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(18);
        if (li == null) {
            try {
                li = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1572608349", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(18, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName18(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(19);
        if (li == null) {
            try {
                li = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "19664884", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(19, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName19(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(20);
        if (li == null) {
            try {
                li = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1938767598", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(20, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName20(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(21);
        if (li == null) {
            try {
                li = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-912691773", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(21, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName21(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(22);
        if (li == null) {
            try {
                li = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "425083937", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(22, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName22(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(23);
        if (li == null) {
            try {
                li = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-704816099", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(23, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName23(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(24);
        if (li == null) {
            try {
                li = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1084517543", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(24, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName24(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(25);
        if (li == null) {
            try {
                li = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1386885689", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(25, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName25(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(26);
        if (li == null) {
            try {
                li = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1073503230", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(26, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName26(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(27);
        if (li == null) {
            try {
                li = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "405219535", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(27, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName27(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(28);
        if (li == null) {
            try {
                li = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1920208601", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(28, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName28(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(29);
        if (li == null) {
            try {
                li = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2119749617", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(29, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName29(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(30);
        if (li == null) {
            try {
                li = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "762106476", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(30, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName30(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(31);
        if (li == null) {
            try {
                li = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2063304949", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(31, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName31(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(32);
        if (li == null) {
            try {
                li = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1899274625", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(32, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName32(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(33);
        if (li == null) {
            try {
                li = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1754240248", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(33, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName33(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(34);
        if (li == null) {
            try {
                li = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1097924092", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(34, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName34(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(35);
        if (li == null) {
            try {
                li = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "854078545", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(35, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName35(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(36);
        if (li == null) {
            try {
                li = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-58681292", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(36, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName36(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(37);
        if (li == null) {
            try {
                li = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1755623383", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(37, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName37(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(38);
        if (li == null) {
            try {
                li = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-732684815", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(38, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName38(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(39);
        if (li == null) {
            try {
                li = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1827574538", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(39, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName39(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(40);
        if (li == null) {
            try {
                li = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-576666215", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(40, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName40(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(41);
        if (li == null) {
            try {
                li = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1181016902", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(41, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName41(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(42);
        if (li == null) {
            try {
                li = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-136466592", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(42, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName42(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(43);
        if (li == null) {
            try {
                li = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1680821596", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(43, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName43(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(44);
        if (li == null) {
            try {
                li = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1464758253", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(44, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName44(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(45);
        if (li == null) {
            try {
                li = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1104014149", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(45, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName45(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(46);
        if (li == null) {
            try {
                li = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1747597345", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(46, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName46(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(47);
        if (li == null) {
            try {
                li = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-448156024", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(47, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName47(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(48);
        if (li == null) {
            try {
                li = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1191866153", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(48, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName48(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(49);
        if (li == null) {
            try {
                li = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1145912231", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(49, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    private static String keywordName49(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(50);
        if (li == null) {
            try {
                li = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-520603545", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(50, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    /**
     * Uses cell 51, the last of the 52 cells, so adding another method of this kind needs a larger
     * cells array.
     */
    private static String keywordName50(int index, long keyA) {
        Linkage li;
        li = Linkage.linkage(51);
        if (li == null) {
            try {
                li = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-312710914", siteType()), null);
            } catch (LinkageError e) {
                li = Linkage.keep(51, null, e);
            }
        }
        try { return (String)((CallSite)li.get()).getTarget().invokeExact(index, keyA); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
    /**
     * Immutable record of one lazily linked value or of the LinkageError raised while linking it,
     * kept in a shared atomic array where each cell is set at most once. A cell holding an error
     * keeps it permanently, so a failed link is never retried.
     */
    private static final class Linkage {

        /**
         * Cell 0 and cells 2 to 51 hold the keyword call sites and cell 1 the bootstrap handle; a
         * null cell means nothing has been linked there yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(52);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage linkage(int i) { return cells.get(i); }
        /**
         * Stores a new record only while the cell is empty and then returns whatever the cell
         * holds, so every caller, racing or not, receives the first record stored even if its own
         * was discarded.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return linkage(i);
        }
        /**
         * Rethrows the stored error, the same instance on each call, or returns the value; callers
         * cast it to the type they stored.
         */
        Object get() {
            if (error != null) { throw error; }
            return value;
        }
        /**
         * Same unwrapped throw as rethrow, returning RuntimeException only so callers can write
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
        /**
         * Runs the bootstrap with args, expected as lookup, name and type, and checks that the
         * result is a CallSite whose target type equals args[2]. Errors pass through unchanged;
         * anything else, including the ClassCastException and WrongMethodTypeException these
         * checks raise, is wrapped in BootstrapMethodError, a LinkageError the keywordName methods
         * then cache.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite)site).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as it
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) { return (LinkageError)ex.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) { error = new IllegalAccessError(ex.getMessage()); }
            if (ex instanceof NoSuchMethodException) { error = new NoSuchMethodError(ex.getMessage()); }
            if (ex instanceof NoSuchFieldException) { error = new NoSuchFieldError(ex.getMessage()); }
            // The new error keeps the exception's message and takes its cause, or the exception
            // itself when there is no cause, as its own cause.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
    }
}
