package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.AnnotationMemberValue;
import javassist.bytecode.annotation.AnnotationsWriter;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ByteMemberValue;
import javassist.bytecode.annotation.CharMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.DoubleMemberValue;
import javassist.bytecode.annotation.EnumMemberValue;
import javassist.bytecode.annotation.FloatMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.LongMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.ShortMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

/**
 * <code>RuntimeVisibleAnnotations_attribute</code> and
 * <code>RuntimeInvisibleAnnotations_attribute</code> structures.
 *
 * <p>The body is a <code>u2</code> count followed by that many
 * <code>annotation</code> structures. {@link #getAnnotations()} parses
 * them into {@link Annotation} objects and {@link #setAnnotations(Annotation[])}
 * writes them back with an {@link AnnotationsWriter}.
 *
 * @see ParameterAnnotationsAttribute
 * @see AnnotationsWriter
 */
public class AnnotationsAttribute extends AttributeInfo {
    /**
     * The name of the <code>RuntimeVisibleAnnotations</code> attribute.
     */
    public static final String visibleTag = "RuntimeVisibleAnnotations";

    /**
     * The name of the <code>RuntimeInvisibleAnnotations</code> attribute.
     */
    public static final String invisibleTag = "RuntimeInvisibleAnnotations";

    /**
     * Makes the attribute from its name and body.
     *
     * @param cp            the constant pool the body refers to.
     * @param attrname      {@link #visibleTag} or {@link #invisibleTag}.
     * @param info          the attribute body, the six header bytes
     *                      (name index and length) left out.
     */
    public AnnotationsAttribute(ConstPool cp, String attrname, byte[] info) {
        super(cp, attrname, info);
    }

    /**
     * Reads the attribute body from a class file.
     */
    AnnotationsAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    /**
     * Returns how many annotations the body holds (its first two bytes).
     */
    public int numAnnotations() {
        // The count is a u2 at offset 0, so the body must be at least two bytes long.
        return ByteArray.readU16bit(info, 0);
    }

    /**
     * Copies this attribute into <code>newCp</code>, renaming the classes
     * that <code>classnames</code> maps (old name to new name; may be null).
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
        Copier copier = new Copier(info, constPool, newCp, classnames);
        try {
            // The copy is written against newCp. Class names in types, enum types and class values
            // are renamed on the way.
            copier.annotationArray();
            return new AnnotationsAttribute(newCp, getName(), copier.close());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the annotations and returns the one of the given type.
     *
     * @param type      the annotation type name, such as <code>"java.lang.Deprecated"</code>.
     * @return null if there is no annotation of that type.
     */
    public Annotation getAnnotation(String type) {
        // All annotations are parsed on each call. If a type appears twice, the first in class
        // file order is returned.
        for (Annotation a : getAnnotations())
            if (a.getTypeName().equals(type))
                return a;

        return null;
    }

    /**
     * Parses the annotations and returns them. Changing the returned
     * objects does not change this attribute; call
     * {@link #setAnnotations(Annotation[])} for that.
     *
     * @return the annotations, in the order of the class file.
     */
    public Annotation[] getAnnotations() {
        try {
            return new Parser(info, constPool).parseAnnotations();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the body of this attribute with the given annotations.
     * They must be built on the constant pool of this attribute.
     *
     * @param annotations   the new annotations.
     */
    public void setAnnotations(Annotation[] annotations) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AnnotationsWriter writer = new AnnotationsWriter(output, constPool);
        try {
            // The count is written before the annotations, as the attribute layout requires.
            writer.numAnnotations(annotations.length);
            for (Annotation a : annotations)
                a.write(writer);

            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        set(output.toByteArray());
    }

    @Override
    void renameClass(Map<String, String> classnames) {
        Renamer renamer = new Renamer(info, getConstPool(), classnames);
        try {
            // Unlike copy, this rewrites the bytes of this attribute and adds entries to its own
            // pool.
            renamer.annotationArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the annotations as text, separated by blanks.
     */
    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        for (Annotation a : getAnnotations()) {
            if (sbuf.length() > 0)
                sbuf.append(' ');

            sbuf.append(a.toString());
        }

        return sbuf.toString();
    }

    /**
     * Walks over the bytes of an annotations attribute (or a parameter
     * annotations attribute, or a single member value). Every structure has a
     * <code>final</code> method that reads its header and an overridable
     * method that gets the header values and walks the rest; each returns the
     * position just after the structure.
     */
    static class Walker {
        byte[] info;

        Walker(byte[] attrInfo) {
            info = attrInfo;
        }

        /**
         * Walks the body of a parameter annotations attribute.
         */
        final void parameters() throws Exception {
            // The parameter annotations body starts with a u1 count (0 to 255), so the first
            // annotation array is at position 1.
            int numParam = info[0] & 0xff;
            parameters(numParam, 1);
        }

        void parameters(int numParam, int pos) throws Exception {
            for (int i = 0; i < numParam; ++i)
                pos = annotationArray(pos);
        }

        /**
         * Walks the body of an annotations attribute.
         */
        final void annotationArray() throws Exception {
            annotationArray(0);
        }

        final int annotationArray(int pos) throws Exception {
            // A u2 count, followed by the annotations starting two bytes later.
            int num = ByteArray.readU16bit(info, pos);
            return annotationArray(pos + 2, num);
        }

        int annotationArray(int pos, int num) throws Exception {
            for (int i = 0; i < num; ++i)
                pos = annotation(pos);

            return pos;
        }

        final int annotation(int pos) throws Exception {
            // The annotation header is a u2 type index and a u2 pair count, so the pairs start at
            // pos + 4.
            int type = ByteArray.readU16bit(info, pos);
            int numPairs = ByteArray.readU16bit(info, pos + 2);
            return annotation(pos + 4, type, numPairs);
        }

        /**
         * @param pos       the position of the first pair.
         * @param type      the index of the type descriptor.
         */
        int annotation(int pos, int type, int numPairs) throws Exception {
            for (int j = 0; j < numPairs; ++j)
                pos = memberValuePair(pos);

            return pos;
        }

        final int memberValuePair(int pos) throws Exception {
            // Each pair is a u2 name index followed by the value.
            int nameIndex = ByteArray.readU16bit(info, pos);
            return memberValuePair(pos + 2, nameIndex);
        }

        /**
         * @param pos       the position of the member value.
         */
        int memberValuePair(int pos, int nameIndex) throws Exception {
            // The name is not used by the walk itself; subclasses use it.
            return memberValue(pos);
        }

        /**
         * Walks an <code>element_value</code> starting at its tag.
         */
        final int memberValue(int pos) throws Exception {
            // The mask reads the tag as 0 to 255 rather than as a signed byte.
            int tag = info[pos] & 0xff;
            // An enum value takes 5 bytes: the tag, a u2 type name and a u2 constant name.
            if (tag == 'e') {
                int typeNameIndex = ByteArray.readU16bit(info, pos + 1);
                int constNameIndex = ByteArray.readU16bit(info, pos + 3);
                enumMemberValue(pos, typeNameIndex, constNameIndex);
                return pos + 5;
            }
            else if (tag == 'c') {
                // A class value takes 3 bytes: the tag and a u2 index.
                int index = ByteArray.readU16bit(info, pos + 1);
                classMemberValue(pos, index);
                return pos + 3;
            }
            else if (tag == '@')
                return annotationMemberValue(pos + 1);
            else if (tag == '[') {
                // An array value is the tag and a u2 count, followed by the elements from pos + 3.
                int num = ByteArray.readU16bit(info, pos + 1);
                return arrayMemberValue(pos + 3, num);
            }
            else {
                // Every other tag is read as a constant of 3 bytes. Parser rejects tags it does
                // not know; Walker and Renamer pass them through, and Copier copies them.
                int index = ByteArray.readU16bit(info, pos + 1);
                constValueMember(tag, index);
                return pos + 3;
            }
        }

        /**
         * @param tag       the tag character (B, C, D, F, I, J, S, Z or s).
         * @param index     the constant pool index of the value.
         */
        void constValueMember(int tag, int index) throws Exception {
        }

        /**
         * @param pos       the position of the tag.
         */
        void enumMemberValue(int pos, int typeNameIndex, int constNameIndex)
            throws Exception
        {
        }

        /**
         * @param pos       the position of the tag.
         * @param index     the index of the class descriptor.
         */
        void classMemberValue(int pos, int index) throws Exception {
        }

        /**
         * @param pos       the position of the nested annotation.
         */
        int annotationMemberValue(int pos) throws Exception {
            // A nested annotation has no count in front of it; it is a single bare annotation.
            return annotation(pos);
        }

        /**
         * @param pos       the position of the first element.
         * @param num       the number of elements.
         */
        int arrayMemberValue(int pos, int num) throws Exception {
            // The elements lie one after another. Each call returns where the next one starts.
            for (int i = 0; i < num; ++i)
                pos = memberValue(pos);

            return pos;
        }
    }

    /**
     * Replaces, in place, the class names found in annotation types, enum
     * types and class values. The new names are added to the constant pool.
     */
    static class Renamer extends Walker {
        ConstPool cpool;
        Map<String, String> classnames;

        /**
         * @param info      the attribute body, which is changed in place.
         * @param cp        the constant pool of the attribute.
         * @param map       pairs of old and new class names (JVM names).
         */
        Renamer(byte[] info, ConstPool cp, Map<String, String> map) {
            super(info);
            cpool = cp;
            classnames = map;
        }

        @Override
        int annotation(int pos, int type, int numPairs) throws Exception {
            // pos is already past the 4-byte header, and the type index is at the start of that
            // header.
            renameType(pos - 4, type);
            return super.annotation(pos, type, numPairs);
        }

        @Override
        void enumMemberValue(int pos, int typeNameIndex, int constNameIndex)
            throws Exception
        {
            // pos + 1 skips the tag byte to reach the type name index.
            renameType(pos + 1, typeNameIndex);
            super.enumMemberValue(pos, typeNameIndex, constNameIndex);
        }

        @Override
        void classMemberValue(int pos, int index) throws Exception {
            renameType(pos + 1, index);
            super.classMemberValue(pos, index);
        }

        private void renameType(int pos, int index) {
            // Pool entries hold descriptors such as "Ljava/lang/String;", which Descriptor.rename
            // rewrites.
            String name = cpool.getUtf8Info(index);
            String newName = Descriptor.rename(name, classnames);
            // Only a changed name gets a new pool entry. The old entry stays, since other
            // structures may still use it.
            if (!name.equals(newName)) {
                int index2 = cpool.addUtf8Info(newName);
                // The index is overwritten in info itself, the array shared with the attribute.
                ByteArray.write16bit(index2, info, pos);
            }
        }
    }

    /**
     * Writes a copy of the walked structures for another constant pool,
     * replacing class names on the way.
     */
    static class Copier extends Walker {
        ByteArrayOutputStream output;
        AnnotationsWriter writer;
        ConstPool srcPool, destPool;
        Map<String, String> classnames;

        /**
         * Constructs a copier.
         *
         * @param info      the source attribute body.
         * @param src       the constant pool of the source.
         * @param dest      the constant pool of the copy.
         * @param map       pairs of old and new class names (JVM names), or null.
         */
        Copier(byte[] info, ConstPool src, ConstPool dest, Map<String, String> map) {
            super(info);
            output = new ByteArrayOutputStream();
            // Every index the writer emits refers to dest, not to the source pool.
            writer = new AnnotationsWriter(output, dest);
            srcPool = src;
            destPool = dest;
            classnames = map;
        }

        /**
         * Ends the copy and returns its bytes.
         */
        byte[] close() throws IOException {
            writer.close();
            return output.toByteArray();
        }

        @Override
        void parameters(int numParam, int pos) throws Exception {
            // Each override writes its header before calling super, so the output follows the
            // input's structure and order.
            writer.numParameters(numParam);
            super.parameters(numParam, pos);
        }

        @Override
        int annotationArray(int pos, int num) throws Exception {
            writer.numAnnotations(num);
            return super.annotationArray(pos, num);
        }

        @Override
        int annotation(int pos, int type, int numPairs) throws Exception {
            // The type is a descriptor in a Utf8 entry, so copyType renames its text rather than
            // copying the entry as it is.
            writer.annotation(copyType(type), numPairs);
            return super.annotation(pos, type, numPairs);
        }

        @Override
        int memberValuePair(int pos, int nameIndex) throws Exception {
            writer.memberValuePair(copy(nameIndex));
            return super.memberValuePair(pos, nameIndex);
        }

        @Override
        void constValueMember(int tag, int index) throws Exception {
            writer.constValueIndex(tag, copy(index));
            super.constValueMember(tag, index);
        }

        @Override
        void enumMemberValue(int pos, int typeNameIndex, int constNameIndex)
            throws Exception
        {
            writer.enumConstValue(copyType(typeNameIndex), copy(constNameIndex));
            super.enumMemberValue(pos, typeNameIndex, constNameIndex);
        }

        @Override
        void classMemberValue(int pos, int index) throws Exception {
            writer.classInfoIndex(copyType(index));
            super.classMemberValue(pos, index);
        }

        @Override
        int annotationMemberValue(int pos) throws Exception {
            writer.annotationValue();
            return super.annotationMemberValue(pos);
        }

        @Override
        int arrayMemberValue(int pos, int num) throws Exception {
            writer.arrayValue(num);
            return super.arrayMemberValue(pos, num);
        }

        /**
         * Copies a constant pool entry into the destination pool.
         */
        int copy(int srcIndex) {
            // Returns the index of the copied entry in destPool. The class name map is applied on
            // the way.
            return srcPool.copy(srcIndex, destPool, classnames);
        }

        /**
         * Copies a descriptor, renaming the classes in it.
         */
        int copyType(int srcIndex) {
            // The new name is added to destPool even when it is unchanged, because the source
            // index means nothing there.
            String name = srcPool.getUtf8Info(srcIndex);
            String newName = Descriptor.rename(name, classnames);
            return destPool.addUtf8Info(newName);
        }
    }

    /**
     * Builds {@link Annotation} and {@link MemberValue} objects from the
     * walked bytes.
     */
    static class Parser extends Walker {
        ConstPool pool;
        /**
         * The walk returns only positions, so results pass through these fields. Each override
         * reads a field right after the inner call has set it.
         */
        Annotation[][] allParams;       // all parameters
        Annotation[] allAnno;           // all annotations
        Annotation currentAnno;         // the annotation being built
        MemberValue currentMember;      // the member value just read

        /**
         * Constructs a parser.
         *
         * @param info      the attribute body.
         * @param cp        the constant pool of the attribute.
         */
        Parser(byte[] info, ConstPool cp) {
            super(info);
            pool = cp;
        }

        /**
         * Parses the body of a parameter annotations attribute.
         */
        Annotation[][] parseParameters() throws Exception {
            parameters();
            return allParams;
        }

        /**
         * Parses the body of an annotations attribute.
         */
        Annotation[] parseAnnotations() throws Exception {
            annotationArray();
            return allAnno;
        }

        /**
         * Parses a single member value, such as the body of an
         * <code>AnnotationDefault</code> attribute.
         */
        MemberValue parseMemberValue() throws Exception {
            memberValue(0);
            return currentMember;
        }

        @Override
        void parameters(int numParam, int pos) throws Exception {
            Annotation[][] params = new Annotation[numParam][];
            for (int i = 0; i < numParam; ++i) {
                pos = annotationArray(pos);
                // annotationArray leaves its result in allAnno. It is taken before the next
                // parameter overwrites it.
                params[i] = allAnno;
            }

            allParams = params;
        }

        @Override
        int annotationArray(int pos, int num) throws Exception {
            Annotation[] array = new Annotation[num];
            for (int i = 0; i < num; ++i) {
                pos = annotation(pos);
                // currentAnno is read right after annotation returns, before the next annotation
                // replaces it.
                array[i] = currentAnno;
            }

            allAnno = array;
            return pos;
        }

        @Override
        int annotation(int pos, int type, int numPairs) throws Exception {
            // Made before the pairs are walked, so that memberValuePair can add each pair to it.
            currentAnno = new Annotation(type, pool);
            return super.annotation(pos, type, numPairs);
        }

        @Override
        int memberValuePair(int pos, int nameIndex) throws Exception {
            // The value is parsed first, and currentMember then holds it for the pair.
            pos = super.memberValuePair(pos, nameIndex);
            currentAnno.addMemberValue(nameIndex, currentMember);
            return pos;
        }

        @Override
        void constValueMember(int tag, int index) throws Exception {
            MemberValue m;
            ConstPool cp = pool;
            switch (tag) {
            case 'B' :
                m = new ByteMemberValue(index, cp);
                break;
            case 'C' :
                m = new CharMemberValue(index, cp);
                break;
            case 'D' :
                m = new DoubleMemberValue(index, cp);
                break;
            case 'F' :
                m = new FloatMemberValue(index, cp);
                break;
            case 'I' :
                m = new IntegerMemberValue(index, cp);
                break;
            case 'J' :
                m = new LongMemberValue(index, cp);
                break;
            case 'S' :
                m = new ShortMemberValue(index, cp);
                break;
            case 'Z' :
                m = new BooleanMemberValue(index, cp);
                break;
            case 's' :
                m = new StringMemberValue(index, cp);
                break;
            default :
                // Unknown tags end the parse. The public methods turn this into a
                // RuntimeException.
                throw new RuntimeException("element value kind '" + (char)tag + "' is not known");
            }

            currentMember = m;
        }

        @Override
        void enumMemberValue(int pos, int typeNameIndex, int constNameIndex)
            throws Exception
        {
            currentMember = new EnumMemberValue(typeNameIndex, constNameIndex, pool);
        }

        @Override
        void classMemberValue(int pos, int index) throws Exception {
            currentMember = new ClassMemberValue(index, pool);
        }

        @Override
        int annotationMemberValue(int pos) throws Exception {
            // Parsing a nested annotation replaces currentAnno. The enclosing annotation is put
            // back so the pair that holds this value is added to it.
            Annotation anno = currentAnno;
            pos = super.annotationMemberValue(pos);
            // Here currentAnno is still the nested annotation that was just parsed.
            currentMember = new AnnotationMemberValue(currentAnno, pool);
            currentAnno = anno;
            return pos;
        }

        @Override
        int arrayMemberValue(int pos, int num) throws Exception {
            ArrayMemberValue amv = new ArrayMemberValue(pool);
            MemberValue[] elements = new MemberValue[num];
            for (int i = 0; i < num; ++i) {
                // Each element leaves its value in currentMember. Nested arrays overwrite it,
                // which is safe because it is read at once.
                pos = memberValue(pos);
                elements[i] = currentMember;
            }

            amv.setValue(elements);
            // The array becomes the current member only after all its elements have been read.
            currentMember = amv;
            return pos;
        }
    }
}
