/*
 * Reads the class files of the sample annotation classes with Javassist and checks annotation
 * handling end to end. It covers decoding every kind of member value, and finding annotations on
 * classes, fields and parameters in visible and invisible attributes. It also covers turning an
 * annotation into a live object of its Java interface, re-encoding without change, and copying or
 * renaming class references. read loads the raw class file from the class path rather than through
 * reflection, and classAnnotation and method pick out what most tests inspect. Several results are
 * cross-checked against the JDK's own reflective view of the same annotations.
 */
package javassist.bytecode.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.bytecode.AnnotationDefaultAttribute;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.ParameterAnnotationsAttribute;

import org.junit.Test;

import sample.annotation.AllKinds;
import sample.annotation.Annotated;
import sample.annotation.Color;
import sample.annotation.Tag;

public class AnnotationTest {
    private static ClassFile read(Class<?> c) throws IOException {
        // Class names become absolute resource paths: for example sample.annotation.Annotated
        // becomes /sample/annotation/Annotated.class, and the leading slash stops the lookup from
        // being relative to this test's package.
        String res = "/" + c.getName().replace('.', '/') + ".class";
        try (InputStream in = AnnotationTest.class.getResourceAsStream(res)) {
            return new ClassFile(new DataInputStream(in));
        }
    }

    private static Annotation classAnnotation(ClassFile cf) {
        AnnotationsAttribute a = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
        // Only the class's runtime-visible attribute is searched, by the annotation's binary name.
        return a.getAnnotation(AllKinds.class.getName());
    }

    private static MethodInfo method(ClassFile cf) {
        return cf.getMethod("method");
    }

    @Test
    public void readsEveryKindAsWritten() throws Exception {
        Annotation an = classAnnotation(read(Annotated.class));
        // Each member is stored with its own kind, so each cast must match it: b reads as a byte,
        // j as a long, and so on. cls gives the Java name of the class, here an array type.
        assertEquals(-7, ((ByteMemberValue) an.getMemberValue("b")).getValue());
        assertEquals('x', ((CharMemberValue) an.getMemberValue("c")).getValue());
        assertEquals(300, ((ShortMemberValue) an.getMemberValue("s")).getValue());
        assertEquals(1L << 40, ((LongMemberValue) an.getMemberValue("j")).getValue());
        assertEquals(1.25f, ((FloatMemberValue) an.getMemberValue("f")).getValue(), 0.0f);
        assertEquals(-2.5, ((DoubleMemberValue) an.getMemberValue("d")).getValue(), 0.0);
        assertEquals("java.lang.String[]", ((ClassMemberValue) an.getMemberValue("cls")).getValue());
        Annotation inner = ((AnnotationMemberValue) an.getMemberValue("anno")).getValue();
        assertEquals("sample.annotation.Tag", inner.getTypeName());
        // toString keeps the order in which members were written and marks each kind. A char is in
        // single quotes, a long ends in L (1L << 40 is 1099511627776), a float ends in f, a class
        // ends in .class, an enum is shown by its full constant name and arrays are in braces.
        assertEquals("@sample.annotation.AllKinds(z=false, b=-7, c='x', s=300, i=70000,"
                     + " j=1099511627776L, f=1.25f, d=-2.5, str=\"hello\", e=sample.annotation.Color.GREEN,"
                     + " cls=java.lang.String[].class, anno=@sample.annotation.Tag(value=\"inner\"),"
                     + " arr={1, 2}, strs={\"p\", \"q\"})", an.toString());
    }

    @Test
    public void readsFieldMethodParameterAndInvisibleAnnotations() throws Exception {
        ClassFile cf = read(Annotated.class);
        // The invisible attribute holds annotations kept in the class file but not at run time;
        // here there is exactly one, with value 42.
        AnnotationsAttribute hidden = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.invisibleTag);
        assertEquals(1, hidden.numAnnotations());
        assertEquals(42, ((IntegerMemberValue) hidden.getAnnotations()[0].getMemberValue("value")).getValue());

        FieldInfo f = cf.getFields().get(0);
        AnnotationsAttribute fa = (AnnotationsAttribute) f.getAttribute(AnnotationsAttribute.visibleTag);
        assertEquals(2, fa.numAnnotations());
        assertEquals(9, ((IntegerMemberValue) fa.getAnnotation(AllKinds.class.getName()).getMemberValue("i")).getValue());
        // Hidden is not among the field's visible annotations.
        assertNull(fa.getAnnotation("sample.annotation.Hidden"));

        ParameterAnnotationsAttribute pa = (ParameterAnnotationsAttribute)
            method(cf).getAttribute(ParameterAnnotationsAttribute.visibleTag);
        // There is one row per parameter: the first parameter carries one annotation and the
        // second carries two.
        Annotation[][] params = pa.getAnnotations();
        assertEquals(2, params.length);
        assertEquals(1, params[0].length);
        assertEquals("p0", ((StringMemberValue) params[0][0].getMemberValue("value")).getValue());
        assertEquals(2, params[1].length);
        assertEquals(-1L, ((LongMemberValue) params[1][0].getMemberValue("j")).getValue());
    }

    @Test
    public void toAnnotationTypeAnswersValuesAndDefaults() throws Exception {
        ClassPool pool = ClassPool.getDefault();
        ClassLoader loader = getClass().getClassLoader();
        ClassFile cf = read(Annotated.class);
        // toAnnotationType builds an object implementing AllKinds, resolving types through the
        // given loader and pool.
        AllKinds all = (AllKinds) classAnnotation(cf).toAnnotationType(loader, pool);
        AllKinds real = Annotated.class.getAnnotation(AllKinds.class);
        assertEquals(-7, all.b());
        assertEquals('x', all.c());
        assertEquals(1L << 40, all.j());
        assertEquals(String[].class, all.cls());
        assertEquals(Color.GREEN, all.e());
        assertEquals("inner", all.anno().value());
        assertArrayEquals(new int[] { 1, 2 }, all.arr());
        assertArrayEquals(new String[] { "p", "q" }, all.strs());
        assertEquals(AllKinds.class, all.annotationType());
        // Equality and hashCode are checked in both directions against the JDK's own instance, so
        // the built object must match it member by member.
        assertTrue(all.equals(real));
        assertTrue(real.equals(all));
        assertEquals(real.hashCode(), all.hashCode());

        AnnotationsAttribute ma = (AnnotationsAttribute) method(cf).getAttribute(AnnotationsAttribute.visibleTag);
        // Members not written on the method's annotation must come back as AllKinds's defaults,
        // and the whole result must equal the JDK's instance for the same annotation.
        AllKinds dflt = (AllKinds) ma.getAnnotation(AllKinds.class.getName()).toAnnotationType(loader, pool);
        assertEquals(int.class, dflt.cls());
        assertEquals(Color.RED, dflt.e());
        assertTrue(dflt.z());
        assertEquals(4L, dflt.j());
        assertEquals(5.5f, dflt.f(), 0.0f);
        assertEquals("def", dflt.str());
        assertEquals("dflt", dflt.anno().value());
        assertEquals(0, dflt.arr().length);
        assertArrayEquals(new String[] { "a" }, dflt.strs());
        AllKinds realDflt = Annotated.class.getMethod("method", int.class, String.class).getAnnotation(AllKinds.class);
        assertEquals(realDflt, dflt);
        assertEquals(realDflt.hashCode(), dflt.hashCode());
        assertNotEquals(all, dflt);
    }

    @Test
    public void missingValueWithoutDefaultFails() throws Exception {
        ConstPool cp = new ConstPool("sample.Dummy");
        // The annotation has no members at all, so calling value() must throw a RuntimeException
        // whose message names the member.
        Tag tag = (Tag) new Annotation(Tag.class.getName(), cp)
            .toAnnotationType(getClass().getClassLoader(), ClassPool.getDefault());
        try {
            tag.value();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("value"));
        }
    }

    @Test
    public void writingBackGivesTheSameBytes() throws Exception {
        ClassFile cf = read(Annotated.class);
        for (String tag : new String[] { AnnotationsAttribute.visibleTag, AnnotationsAttribute.invisibleTag }) {
            AnnotationsAttribute a = (AnnotationsAttribute) cf.getAttribute(tag);
            // The bytes are cloned first so the comparison is against a snapshot rather than an
            // array that setAnnotations may overwrite.
            byte[] before = a.get().clone();
            // Re-encoding the parsed annotations must reproduce each attribute byte for byte: the
            // visible and invisible class attributes here, and the field and parameter attributes
            // below.
            a.setAnnotations(a.getAnnotations());
            assertArrayEquals(before, a.get());
        }

        AnnotationsAttribute fa = (AnnotationsAttribute) cf.getFields().get(0).getAttribute(AnnotationsAttribute.visibleTag);
        byte[] before = fa.get().clone();
        fa.setAnnotations(fa.getAnnotations());
        assertArrayEquals(before, fa.get());

        ParameterAnnotationsAttribute pa = (ParameterAnnotationsAttribute)
            method(cf).getAttribute(ParameterAnnotationsAttribute.visibleTag);
        before = pa.get().clone();
        pa.setAnnotations(pa.getAnnotations());
        assertArrayEquals(before, pa.get());

        ClassFile anno = read(AllKinds.class);
        // Every method of AllKinds is expected to carry an AnnotationDefault attribute whose
        // decoded default re-encodes to the same bytes; a failure reports the method's name.
        for (MethodInfo m : anno.getMethods()) {
            AnnotationDefaultAttribute d = (AnnotationDefaultAttribute) m.getAttribute(AnnotationDefaultAttribute.tag);
            before = d.get().clone();
            d.setDefaultValue(d.getDefaultValue());
            assertArrayEquals(m.getName(), before, d.get());
        }
    }

    @Test
    public void copiesAndRenamesClasses() throws Exception {
        ClassFile cf = read(Annotated.class);
        AnnotationsAttribute a = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
        Map<String, String> map = new HashMap<>();
        // The map takes slash-separated internal names, while the copied annotation reports dotted
        // names.
        map.put("sample/annotation/Color", "other/Colour");
        map.put("sample/annotation/Tag", "other/Label");
        ConstPool dest = new ConstPool("other.Dest");
        // copy rebuilds the attribute in the destination pool and replaces mapped classes. The
        // enum type and the nested annotation's type change, while plain values such as j and the
        // strs array must come across unchanged.
        AnnotationsAttribute copy = (AnnotationsAttribute) a.copy(dest, map);

        Annotation an = copy.getAnnotation(AllKinds.class.getName());
        assertEquals("other.Colour", ((EnumMemberValue) an.getMemberValue("e")).getType());
        assertEquals("other.Label", ((AnnotationMemberValue) an.getMemberValue("anno")).getValue().getTypeName());
        assertEquals(1L << 40, ((LongMemberValue) an.getMemberValue("j")).getValue());
        assertEquals(classAnnotation(cf).getMemberValue("strs").toString(), an.getMemberValue("strs").toString());

        ParameterAnnotationsAttribute pa = (ParameterAnnotationsAttribute)
            method(cf).getAttribute(ParameterAnnotationsAttribute.visibleTag);
        Annotation[][] params = ((ParameterAnnotationsAttribute) pa.copy(dest, map)).getAnnotations();
        // The second annotation on the second parameter is a Tag, so after copying its type is
        // other.Label and its value p1 is kept.
        assertEquals("other.Label", params[1][1].getTypeName());
        assertEquals("p1", ((StringMemberValue) params[1][1].getMemberValue("value")).getValue());

        // Renaming the whole class file must reach annotations in the class, parameter and field
        // attributes; the parameter attribute is fetched again after the rename.
        cf.renameClass("sample.annotation.Tag", "other.Label");
        assertEquals("other.Label", ((AnnotationMemberValue) classAnnotation(cf).getMemberValue("anno")).getValue().getTypeName());
        pa = (ParameterAnnotationsAttribute) method(cf).getAttribute(ParameterAnnotationsAttribute.visibleTag);
        assertEquals("other.Label", pa.getAnnotations()[1][1].getTypeName());
        AnnotationsAttribute fa = (AnnotationsAttribute) cf.getFields().get(0).getAttribute(AnnotationsAttribute.visibleTag);
        // The field's second visible annotation is the Tag.
        assertEquals("other.Label", fa.getAnnotations()[1].getTypeName());
    }
}
