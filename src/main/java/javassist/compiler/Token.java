package javassist.compiler;

/**
 * One token scanned by {@link Lex}: its id and the value of a literal or identifier.
 * Tokens read ahead are linked through {@code next}.
 */
class Token {
    /** The next token read ahead, or null. */
    public Token next = null;
    /** The token id (a character or a {@link TokenId} constant). */
    public int tokenId;

    /** The value of a character, integer or long literal. */
    public long longValue;
    /** The value of a floating-point literal. */
    public double doubleValue;
    /** The text of a string literal or an identifier. */
    public String textValue;
}
