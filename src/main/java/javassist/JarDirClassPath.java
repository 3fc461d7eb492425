package javassist;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * The class path made of every jar and zip file directly inside a directory
 * (a search path ending in <code>"/*"</code>).
 */
final class JarDirClassPath implements ClassPath {
    private final String dirName;
    private final JarClassPath[] jars;

    /**
     * Makes the class path from the jar and zip files in the directory.
     *
     * @param dirName       the directory name.
     * @throws NotFoundException if the directory cannot be listed or a jar cannot be opened.
     */
    JarDirClassPath(String dirName) throws NotFoundException {
        this.dirName = dirName;
        // Only entries directly in the directory are listed. The extension match ignores case, so
        // "A.JAR" is taken.
        File[] files = new File(dirName).listFiles((dir, name) -> {
            String lower = name.toLowerCase();
            return lower.endsWith(".jar") || lower.endsWith(".zip");
        });
        // listFiles returns null when the path is not a directory or cannot be read. A directory
        // with no jars gives an empty array instead.
        if (files == null)
            throw new NotFoundException(dirName);

        // listFiles gives no fixed order. Sorting by path fixes which jar wins when several hold
        // the same class.
        java.util.Arrays.sort(files);
        jars = new JarClassPath[files.length];
        for (int i = 0; i < files.length; i++)
            jars[i] = new JarClassPath(files[i].getPath());
    }

    /**
     * Opens the class file from the first jar that holds it.
     */
    @Override
    public InputStream openClassfile(String classname) throws NotFoundException {
        for (JarClassPath jar : jars) {
            // A jar that lacks the class returns null, and the search goes on. A NotFoundException
            // from a jar ends the search.
            InputStream in = jar.openClassfile(classname);
            if (in != null)
                return in;
        }

        // Reached when no jar holds the class, and always when the directory had none.
        return null;
    }

    /**
     * Returns the URL of the class file in the first jar that holds it.
     */
    @Override
    public URL find(String classname) {
        for (JarClassPath jar : jars) {
            URL url = jar.find(classname);
            if (url != null)
                return url;
        }

        return null;
    }

    @Override
    public String toString() {
        return dirName + File.separator + "*";
    }
}
