package javassist;

/**
 * An observer of {@link Loader}: it is told when the loader starts and may change each class
 * before the loader loads it.
 *
 * @see Loader#addTranslator(ClassPool, Translator)
 */
public interface Translator {
    /**
     * Is called when the translator is attached to a loader.
     *
     * @param pool      the class pool that the loader uses.
     */
    void start(ClassPool pool) throws NotFoundException, CannotCompileException;

    /**
     * Is called when the loader is about to load a class. The translator may change the
     * class through <code>pool.get(classname)</code>.
     *
     * @param pool          the class pool that the loader uses.
     * @param classname     the fully qualified name of the class.
     */
    void onLoad(ClassPool pool, String classname) throws NotFoundException, CannotCompileException;
}
