package javassist.tools.reflect;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CodeConverter;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.Translator;

/**
 * A translator that makes classes reflective. A method call on a reflective object, and a
 * read or write of one of its public fields from any class this translator loads, is
 * handed to the object's metaobject
 * ({@link Metaobject}); static members go to the class metaobject ({@link ClassMetaobject}).
 *
 * <p>A reflective class implements {@link Metalevel}. Each public method it declares is
 * kept under the name <code>_m_</code><i>id</i><code>_</code><i>name</i> and replaced by a
 * method of the old name that hands the call to the metaobject with the identifier
 * <i>id</i>.
 *
 * <pre>
 * Reflection reflection = new Reflection();
 * loader.addTranslator(pool, reflection);
 * reflection.makeReflective("shop.Cart", "shop.LoggingMeta", "javassist.tools.reflect.ClassMetaobject");
 * </pre>
 *
 * @see Loader
 * @see Compiler
 */
public class Reflection implements Translator {
    /**
     * The copied template bodies refer to the fields _metaobject and _classobject by name, so
     * these names must match the fields that Sample declares.
     */
    static final String classobjectField = "_classobject";
    static final String classobjectAccessor = "_getClass";
    static final String metaobjectField = "_metaobject";
    static final String metaobjectGetter = "_getMetaobject";
    static final String readPrefix = "_r_";
    static final String writePrefix = "_w_";

    private static final String sampleName = "javassist.tools.reflect.Sample";
    private static final String metalevelName = "javassist.tools.reflect.Metalevel";

    private CtMethod trapMethod, trapStaticMethod;
    private CtMethod trapRead, trapWrite;
    private CtClass[] readParam;

    private ClassPool classPool;
    private final CodeConverter converter;

    /**
     * Makes the translator; the loader calls {@link #start(ClassPool)} before any use.
     */
    public Reflection() {
        classPool = null;
        converter = new CodeConverter();
    }

    /**
     * Initializes the translator: it reads the templates of the methods that it adds to
     * reflective classes.
     */
    @Override
    public void start(ClassPool pool) throws NotFoundException {
        classPool = pool;
        // The methods of Sample are the bodies copied into every reflective class, so the pool
        // must be able to find Sample.
        CtClass c = pool.get(sampleName);
        trapMethod = c.getDeclaredMethod("trap");
        trapStaticMethod = c.getDeclaredMethod("trapStatic");
        trapRead = c.getDeclaredMethod("trapRead");
        trapWrite = c.getDeclaredMethod("trapWrite");
        // This is the single Object parameter of each read accessor: the target object, which the
        // trap sends to the class metaobject when it is null.
        readParam = new CtClass[] { pool.get("java.lang.Object") };
    }

    /**
     * Redirects the reads and writes of the public fields of reflective classes, in the
     * class being loaded, to the accessors that go through the metaobjects.
     */
    @Override
    public void onLoad(ClassPool pool, String classname)
        throws CannotCompileException, NotFoundException
    {
        CtClass clazz = pool.get(classname);
        // Every loaded class goes through the converter, reflective or not. Only fields registered
        // with it before this class is loaded are redirected.
        clazz.instrument(converter);
    }

    /**
     * Makes a class reflective.
     *
     * @param classname         the name of the class.
     * @param metaobject        the name of the class of its metaobjects, a subclass of
     *                          {@link Metaobject}.
     * @param metaclass         the name of the class of its class metaobject, a subclass of
     *                          {@link ClassMetaobject}.
     * @return false if the class is already reflective.
     */
    public boolean makeReflective(String classname, String metaobject, String metaclass)
        throws CannotCompileException, NotFoundException
    {
        return makeReflective(classPool.get(classname), classPool.get(metaobject),
                              classPool.get(metaclass));
    }

    /**
     * Makes a class reflective. Each instance gets a metaobject made by the constructor
     * <code>metaobject(Object self, Object[] args)</code>, given the instance and the
     * arguments of its constructor; the class gets a class metaobject made by the constructor
     * <code>metaclass(String[] params)</code>, given the class name as the only parameter.
     *
     * @param clazz             the class.
     * @param metaobject        the class of its metaobjects.
     * @param metaclass         the class of its class metaobject.
     * @return false if the class is already reflective.
     * @throws CannotCompileException if the class is an interface.
     */
    public boolean makeReflective(CtClass clazz, CtClass metaobject, CtClass metaclass)
        throws CannotCompileException, NotFoundException
    {
        if (clazz.isInterface())
            throw new CannotCompileException(clazz.getName() + " is an interface; it cannot be reflective");

        // Without this check, a second call would add the interface, fields and wrapper methods
        // again.
        if (isReflective(clazz))
            return false;

        CtClass mlevel = classPool.get(metalevelName);
        clazz.addInterface(mlevel);

        // Methods and fields are processed before _metaobject, _classobject and their getters are
        // added, so the added members are never wrapped themselves.
        processMethods(clazz);
        processFields(clazz);

        CtField f = new CtField(classPool.get("javassist.tools.reflect.Metaobject"),
                                metaobjectField, clazz);
        f.setModifiers(Modifier.PROTECTED);
        // The field initializer runs in each constructor, and $args there holds that constructor's
        // arguments.
        clazz.addField(f, CtField.Initializer.byExpr(
                "new " + metaobject.getName() + "(this, $args)"));
        clazz.addMethod(CtNewMethod.make("public javassist.tools.reflect.Metaobject "
                + metaobjectGetter + "() { return " + metaobjectField + "; }", clazz));

        f = new CtField(classPool.get("javassist.tools.reflect.ClassMetaobject"),
                        classobjectField, clazz);
        f.setModifiers(Modifier.PRIVATE | Modifier.STATIC);
        // The field is static, so there is one class metaobject per reflective class. Its only
        // parameter is the class name.
        clazz.addField(f, CtField.Initializer.byExpr(
                "new " + metaclass.getName() + "(new String[] { \"" + clazz.getName()
                + "\" })"));
        clazz.addMethod(CtNewMethod.make("public javassist.tools.reflect.ClassMetaobject "
                + classobjectAccessor + "() { return " + classobjectField + "; }", clazz));
        return true;
    }

    /**
     * Returns true if the class already implements {@link Metalevel} itself.
     */
    private static boolean isReflective(CtClass clazz) throws NotFoundException {
        // Only interfaces declared directly on the class are checked.
        for (CtClass c: clazz.getInterfaces())
            if (c.getName().equals(metalevelName))
                return true;

        return false;
    }

    /**
     * Keeps each public non-abstract, non-native method under the name
     * <code>_m_</code><i>id</i><code>_</code><i>name</i> and adds in its place a method
     * that traps the call.
     */
    private void processMethods(CtClass clazz) throws CannotCompileException, NotFoundException {
        CtMethod[] ms = clazz.getDeclaredMethods();
        // The identifier is the method's index in getDeclaredMethods. Skipped methods still use up
        // an index, so the identifiers in use may have gaps.
        for (int i = 0; i < ms.length; ++i) {
            CtMethod m = ms[i];
            int mod = m.getModifiers();
            if (Modifier.isPublic(mod) && !Modifier.isAbstract(mod) && !Modifier.isNative(mod))
                processMethod(clazz, m, i, mod);
        }
    }

    private void processMethod(CtClass clazz, CtMethod m, int identifier, int mod)
        throws CannotCompileException, NotFoundException
    {
        String name = m.getName();
        CtClass[] params = m.getParameterTypes();
        CtClass returnType = m.getReturnType();
        CtClass[] exceptions = m.getExceptionTypes();

        // The original method is renamed, not removed, so its body stays reachable under the
        // prefixed name.
        m.setName(ClassMetaobject.methodPrefix + identifier + "_" + name);

        CtMethod body = Modifier.isStatic(mod) ? trapStaticMethod : trapMethod;
        // The wrapper keeps the old name, parameters, return type and exceptions, so existing
        // callers link to it unchanged. The identifier reaches the trap as a constant.
        CtMethod wmethod = CtNewMethod.wrapped(returnType, name, params, exceptions, body,
                CtMethod.ConstParameter.integer(identifier), clazz);
        // Copying the modifiers keeps a static method static and a public method public.
        wmethod.setModifiers(mod);
        clazz.addMethod(wmethod);
    }

    /**
     * Adds the static accessors <code>_r_</code><i>name</i> and <code>_w_</code><i>name</i>
     * for each public non-final field, and makes the converter redirect the field's reads
     * and writes to them.
     */
    private void processFields(CtClass clazz) throws CannotCompileException, NotFoundException {
        CtField[] fields = clazz.getDeclaredFields();
        for (CtField f: fields) {
            int mod = f.getModifiers();
            if (Modifier.isPublic(mod) && !Modifier.isFinal(mod)) {
                // The accessors are static even for an instance field; the target object is passed
                // as the first argument instead.
                mod |= Modifier.STATIC;
                String name = f.getName();
                CtClass ftype = f.getType();
                CtMethod wmethod = CtNewMethod.wrapped(ftype, readPrefix + name, readParam,
                        null, trapRead, CtMethod.ConstParameter.string(name), clazz);
                wmethod.setModifiers(mod);
                clazz.addMethod(wmethod);

                // The write accessor takes the target object and then the new value.
                CtClass[] writeParam = new CtClass[] { readParam[0], ftype };
                wmethod = CtNewMethod.wrapped(CtClass.voidType, writePrefix + name,
                        writeParam, null, trapWrite, CtMethod.ConstParameter.string(name),
                        clazz);
                wmethod.setModifiers(mod);
                clazz.addMethod(wmethod);

                // The redirections are only recorded here. They take effect in classes that onLoad
                // instruments later.
                converter.replaceFieldRead(f, clazz, readPrefix + name);
                converter.replaceFieldWrite(f, clazz, writePrefix + name);
            }
        }
    }
}
