package com.galdafen.coverage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of coverage classes: an object holds one value of its class's coverage structure in its
 * public fields. A raw CoverageBase has one value, {@link #getEmpty()}.
 */
public class CoverageBase {
    /**
     * The single shared value of a raw CoverageBase; a raw CoverageBase field holds either this or
     * null.
     */
    private static final CoverageBase EMPTY = new CoverageBase();

    /**
     * Creates a value of the class from its field values in field order. A UNION also takes one
     * Boolean per field, true selecting a field of raw {@link CoverageBase} type, or the name
     * of the one field to set to its first value.
     * @throws IllegalArgumentException if the values do not fit the fields.
     */
    public static <T extends CoverageBase> T create(Class<T> c, Object... values) {
        T r = CoverageProcessor.newInstance(c);
        List<Field> fields = CoverageProcessor.fields(c);
        // A single String names a field to set to its first value. String-typed fields are
        // skipped, so an unmatched string falls through to the count check as an ordinary value.
        if (CoverageProcessor.isUnion(c) && values.length == 1 && values[0] instanceof String) {
            for (Field f : fields) {
                if (f.getName().equals(values[0]) && f.getType() != String.class) {
                    CoverageProcessor.set(f, r, CoverageProcessor.first(f.getType()));
                    return r;
                }
            }
        }
        if (values.length != fields.size()) {
            throw new IllegalArgumentException(values.length + " values for " + fields.size() + " fields of " + c.getName());
        }
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            // For a raw CoverageBase field, true stores EMPTY (the field is selected) and false
            // stores null.
            if (v instanceof Boolean && fields.get(i).getType() == CoverageBase.class) {
                v = (Boolean) v ? EMPTY : null;
            }
            CoverageProcessor.set(fields.get(i), r, v);
        }
        return r;
    }

    /**
     * Creates a value of the class from field values keyed by field name.
     * @throws IllegalArgumentException for an unknown name or a value of a wrong type.
     */
    public static <T extends CoverageBase> T create(Class<T> c, Map<String, ?> values) {
        // Fields that are not in the map keep whatever newInstance gave them.
        T r = CoverageProcessor.newInstance(c);
        for (Map.Entry<String, ?> e : values.entrySet()) {
            CoverageProcessor.set(CoverageProcessor.field(c, e.getKey()), r, e.getValue());
        }
        return r;
    }

    /** Creates the first value of the class. */
    public static <T extends CoverageBase> T createInit(Class<T> c) {
        T r = CoverageProcessor.newInstance(c);
        // A UNION sets only its first field; a PRODUCT sets every field to its first value.
        boolean union = CoverageProcessor.isUnion(c);
        for (Field f : CoverageProcessor.fields(c)) {
            CoverageProcessor.set(f, r, CoverageProcessor.first(f.getType()));
            if (union) {
                break;
            }
        }
        return r;
    }

    /** The only value of a raw CoverageBase. */
    public static CoverageBase getEmpty() {
        return EMPTY;
    }

    /**
     * Steps to the next value in place: in a PRODUCT the last field changes fastest, a UNION
     * goes through its fields in turn.
     * @return false if this was the last value; this then becomes the first value.
     */
    public boolean increment() {
        List<Field> fields = CoverageProcessor.fields(getClass());
        if (CoverageProcessor.isUnion(getClass())) {
            // The field that is set steps to its next value. Past its last value it is cleared and
            // the next field starts at its first value. Wrapping from the last field back to the
            // first returns false. A UNION with no field set returns false unchanged.
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                Object v = CoverageProcessor.get(f, this);
                if (v == null) {
                    continue;
                }
                Object next = CoverageProcessor.next(f.getType(), v);
                if (next != null) {
                    CoverageProcessor.set(f, this, next);
                    return true;
                }
                CoverageProcessor.set(f, this, null);
                Field g = fields.get((i + 1) % fields.size());
                CoverageProcessor.set(g, this, CoverageProcessor.first(g.getType()));
                return i + 1 < fields.size();
            }
            return false;
        }
        // Odometer: each exhausted field is reset and the carry moves to the field before it.
        // Example: with a in 1, 2 and b in x, y, (1, y) becomes (2, x), and (2, y) wraps to (1, x)
        // and returns false.
        for (int i = fields.size() - 1; i >= 0; i--) {
            Field f = fields.get(i);
            Object next = CoverageProcessor.next(f.getType(), CoverageProcessor.get(f, this));
            if (next != null) {
                CoverageProcessor.set(f, this, next);
                return true;
            }
            CoverageProcessor.set(f, this, CoverageProcessor.first(f.getType()));
        }
        return false;
    }

    /** The element of this value in the structure of its class. */
    public CoverageElement getElement() {
        return CoverageProcessor.toStructure(getClass()).findElement(getCEPath());
    }

    public String getTargetAspect() {
        return CoverageProcessor.aspectOf(getClass());
    }

    public String getStructName() {
        return CoverageProcessor.nameOf(getClass());
    }

    /**
     * The path of this value: the enum constant names, booleans and strings of the fields, each
     * UNION field preceded by its name.
     * @throws IllegalArgumentException if a PRODUCT field is null or a UNION does not hold
     *    exactly one field.
     */
    public String[] getCEPath() {
        List<String> path = new ArrayList<String>();
        CoverageProcessor.addPath(this, path);
        return path.toArray(new String[path.size()]);
    }
}
