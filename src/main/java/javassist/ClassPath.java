package javassist;

import java.io.InputStream;
import java.net.URL;

/**
 * A source of class files that a {@link ClassPool} searches.
 *
 * @see ClassPool#insertClassPath(ClassPath)
 * @see ClassPool#appendClassPath(ClassPath)
 */
public interface ClassPath {
    /**
     * Opens the class file of the given class.
     *
     * @param classname     a fully qualified class name such as "java.lang.Object".
     * @return the input stream for reading the class file, or null if this path does not
     *         have the class file.
     * @throws NotFoundException if the class file could not be opened although it exists.
     */
    InputStream openClassfile(String classname) throws NotFoundException;

    /**
     * Returns the URL of the class file of the given class.
     *
     * @param classname     a fully qualified class name.
     * @return null if this path does not have the class file.
     */
    URL find(String classname);
}
