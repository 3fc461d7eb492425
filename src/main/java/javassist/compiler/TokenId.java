package javassist.compiler;

/**
 * Token ids returned by {@link Lex}, also used as operator ids in the syntax tree.
 * A one-character token (an operator or a separator) stands for itself.
 */
public interface TokenId {
    /** Keyword <code>abstract</code>. */
    int ABSTRACT = 300;
    /** Keyword <code>boolean</code>. */
    int BOOLEAN = 301;
    /** Keyword <code>break</code>. */
    int BREAK = 302;
    /** Keyword <code>byte</code>. */
    int BYTE = 303;
    /** Keyword <code>case</code>. */
    int CASE = 304;
    /** Keyword <code>catch</code>. */
    int CATCH = 305;
    /** Keyword <code>char</code>. */
    int CHAR = 306;
    /** Keyword <code>class</code>; also the type id of a class type. */
    int CLASS = 307;
    /** Keyword <code>const</code>. */
    int CONST = 308;
    /** Keyword <code>continue</code>. */
    int CONTINUE = 309;
    /** Keyword <code>default</code>. */
    int DEFAULT = 310;
    /** Keyword <code>do</code>. */
    int DO = 311;
    /** Keyword <code>double</code>. */
    int DOUBLE = 312;
    /** Keyword <code>else</code>. */
    int ELSE = 313;
    /** Keyword <code>extends</code>. */
    int EXTENDS = 314;
    /** Keyword <code>final</code>. */
    int FINAL = 315;
    /** Keyword <code>finally</code>. */
    int FINALLY = 316;
    /** Keyword <code>float</code>. */
    int FLOAT = 317;
    /** Keyword <code>for</code>. */
    int FOR = 318;
    /** Keyword <code>goto</code>. */
    int GOTO = 319;
    /** Keyword <code>if</code>. */
    int IF = 320;
    /** Keyword <code>implements</code>. */
    int IMPLEMENTS = 321;
    /** Keyword <code>import</code>. */
    int IMPORT = 322;
    /** Keyword <code>instanceof</code>. */
    int INSTANCEOF = 323;
    /** Keyword <code>int</code>. */
    int INT = 324;
    /** Keyword <code>interface</code>. */
    int INTERFACE = 325;
    /** Keyword <code>long</code>. */
    int LONG = 326;
    /** Keyword <code>native</code>. */
    int NATIVE = 327;
    /** Keyword <code>new</code>. */
    int NEW = 328;
    /** Keyword <code>package</code>. */
    int PACKAGE = 329;
    /** Keyword <code>private</code>. */
    int PRIVATE = 330;
    /** Keyword <code>protected</code>. */
    int PROTECTED = 331;
    /** Keyword <code>public</code>. */
    int PUBLIC = 332;
    /** Keyword <code>return</code>. */
    int RETURN = 333;
    /** Keyword <code>short</code>. */
    int SHORT = 334;
    /** Keyword <code>static</code>. */
    int STATIC = 335;
    /** Keyword <code>super</code>. */
    int SUPER = 336;
    /** Keyword <code>switch</code>. */
    int SWITCH = 337;
    /** Keyword <code>synchronized</code>. */
    int SYNCHRONIZED = 338;
    /** Keyword <code>this</code>. */
    int THIS = 339;
    /** Keyword <code>throw</code>. */
    int THROW = 340;
    /** Keyword <code>throws</code>. */
    int THROWS = 341;
    /** Keyword <code>transient</code>. */
    int TRANSIENT = 342;
    /** Keyword <code>try</code>. */
    int TRY = 343;
    /** Keyword <code>void</code>. */
    int VOID = 344;
    /** Keyword <code>volatile</code>. */
    int VOLATILE = 345;
    /** Keyword <code>while</code>. */
    int WHILE = 346;
    /** Keyword <code>strictfp</code>. */
    int STRICT = 347;

    /** Operator <code>!=</code>. */
    int NEQ = 350;
    /** Operator <code>%=</code>. */
    int MOD_E = 351;
    /** Operator <code>&amp;=</code>. */
    int AND_E = 352;
    /** Operator <code>*=</code>. */
    int MUL_E = 353;
    /** Operator <code>+=</code>. */
    int PLUS_E = 354;
    /** Operator <code>-=</code>. */
    int MINUS_E = 355;
    /** Operator <code>/=</code>. */
    int DIV_E = 356;
    /** Operator <code>&lt;=</code>. */
    int LE = 357;
    /** Operator <code>==</code>. */
    int EQ = 358;
    /** Operator <code>&gt;=</code>. */
    int GE = 359;
    /** Operator <code>^=</code>. */
    int EXOR_E = 360;
    /** Operator <code>|=</code>. */
    int OR_E = 361;
    /** Operator <code>++</code>. */
    int PLUSPLUS = 362;
    /** Operator <code>--</code>. */
    int MINUSMINUS = 363;
    /** Operator <code>&lt;&lt;</code>. */
    int LSHIFT = 364;
    /** Operator <code>&lt;&lt;=</code>. */
    int LSHIFT_E = 365;
    /** Operator <code>&gt;&gt;</code>. */
    int RSHIFT = 366;
    /** Operator <code>&gt;&gt;=</code>. */
    int RSHIFT_E = 367;
    /** Operator <code>||</code>. */
    int OROR = 368;
    /** Operator <code>&amp;&amp;</code>. */
    int ANDAND = 369;
    /** Operator <code>&gt;&gt;&gt;</code>. */
    int ARSHIFT = 370;
    /** Operator <code>&gt;&gt;&gt;=</code>. */
    int ARSHIFT_E = 371;

    /** Tree operator: a method call. */
    int CALL = 380;
    /** Tree operator: an array element access <code>a[i]</code>. */
    int ARRAY = 381;
    /** Tree operator: a unary minus. */
    int NEG = 384;
    /** Statement id: an expression used as a statement. */
    int EXPR = 386;
    /** Statement id: a block. */
    int BLOCK = 387;
    /** Statement id: a list of local variable declarations. */
    int DECL = 388;

    /** An identifier. */
    int Identifier = 400;
    /** A character literal. */
    int CharConstant = 401;
    /** An int literal. */
    int IntConstant = 402;
    /** A long literal. */
    int LongConstant = 403;
    /** A float literal. */
    int FloatConstant = 404;
    /** A double literal. */
    int DoubleConstant = 405;
    /** A string literal. */
    int StringL = 406;

    /** Keyword <code>true</code>. */
    int TRUE = 410;
    /** Keyword <code>false</code>. */
    int FALSE = 411;
    /** Keyword <code>null</code>. */
    int NULL = 412;

    /** A token that could not be read. */
    int BadToken = 500;
}
