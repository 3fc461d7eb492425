package sample.reflect;

import javassist.tools.reflect.Loader;

/**
 * Run by <code>javassist.tools.reflect.Loader</code>: makes {@link Person} reflective through
 * the loader that loaded this class, then runs {@link Main}.
 */
public class Launcher {
    public static void main(String[] args) throws Throwable {
        // Holds only when this class was loaded by the reflect Loader; otherwise the cast throws.
        Loader cl = (Loader)Launcher.class.getClassLoader();
        // Must run before Main first uses Person, so that Person is loaded in its reflective form.
        cl.makeReflective("sample.reflect.Person", "sample.reflect.VerboseMetaobject",
                          "javassist.tools.reflect.ClassMetaobject");
        Main.main(args);
    }
}
