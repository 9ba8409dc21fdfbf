package com.galdafen.coverage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds coverage structures from coverage types and works with their values.
 * <p>
 * An enum gives one value per constant and a boolean gives false and true. A raw
 * {@link CoverageBase} has one value with an empty path. A UNION class gives, for each field, an
 * element named after the field with the field type's values below it. A PRODUCT class chains
 * its fields as levels, the first field on top. Fields are the public instance fields, superclass
 * fields first, in declaration order.
 */
public final class CoverageProcessor {
    /**
     * Read and written only inside the synchronized toStructure, so a plain HashMap is enough, and
     * a class never gets two structures.
     */
    private static final Map<Class<?>, CoverageStructure> STRUCTS = new HashMap<Class<?>, CoverageStructure>();
    /**
     * fields is not synchronized: two threads may both build a list for the same class and the
     * last put wins. Both lists hold the same fields in the same order.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    private CoverageProcessor() {
    }

    /**
     * The coverage structure of an enum or a {@link CoverageBase} subclass, the same instance
     * for the same class.
     * @throws IllegalArgumentException if no coverage structure can be built from the class.
     */
    public static synchronized CoverageStructure toStructure(Class<?> c) throws IllegalArgumentException {
        CoverageStructure cs = STRUCTS.get(c);
        if (cs == null) {
            List<Class<?>> types = new ArrayList<Class<?>>();
            types.add(c);
            // The class is the one type of the sequence, so the root's children are the elements
            // of its values. Example: a PRODUCT of a two-constant enum and a boolean gives two
            // elements with false and true below each, four leaves.
            cs = new CoverageStructure(aspectOf(c), nameOf(c), build(types));
            STRUCTS.put(c, cs);
        }
        return cs;
    }

    /** Same as {@code findElement(toStructure(c), path)}. */
    public static CoverageElement findElement(Class<?> c, String path) {
        return findElement(toStructure(c), path);
    }

    /**
     * The element of a dotted path, such as "X3.POSITIVE"; a trailing dot is ignored.
     * @throws IllegalArgumentException if the structure has no such element.
     */
    public static CoverageElement findElement(CoverageStructure cs, String path) {
        // String.split drops trailing empty strings, so "A.B." and "A.B" find the same element.
        CoverageElement ce = cs.findElement(path.split("\\."));
        if (ce == null) {
            throw new IllegalArgumentException("No coverage element " + path + " in " + cs.getName());
        }
        return ce;
    }

    /** The values of an enum or a coverage class, in order, each a new object and made lazily. */
    public static <T> Iterable<T> enumerator(final Class<T> c) {
        if (c.isEnum()) {
            // Enum constants come back as they are; only coverage classes give new objects.
            return Arrays.asList(c.getEnumConstants());
        }
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                // Each iterator has its own current value, so iterators do not disturb one
                // another. A class that is neither enum nor coverage class fails here with
                // ClassCastException when iterated, not when enumerator is called.
                final CoverageBase cur = CoverageBase.createInit(c.asSubclass(CoverageBase.class));
                return new Iterator<T>() {
                    boolean more = true;

                    public boolean hasNext() {
                        return more;
                    }

                    public T next() {
                        if (!more) {
                            throw new NoSuchElementException();
                        }
                        // The copy must be taken before increment, which changes cur in place;
                        // without it every value handed out would be the same object.
                        T r = c.cast(copy(cur));
                        more = cur.increment();
                        return r;
                    }
                };
            }
        };
    }

    /** The number of values of a coverage type, computed without building them. */
    public static long countValues(Class<?> c) {
        Object[] constants = constants(c);
        if (constants != null) {
            return constants.length;
        }
        checkComposite(c);
        boolean union = isUnion(c);
        List<Field> fields = fields(c);
        // A UNION sums its fields' counts and a PRODUCT multiplies them. Example: two fields of
        // two values each give 4 either way; three values and two give 5 as a UNION and 6 as a
        // PRODUCT. A UNION without fields falls through to the empty product, 1.
        if (union && !fields.isEmpty()) {
            long sum = 0;
            for (Field f : fields) {
                sum += countValues(f.getType());
            }
            return sum;
        }
        long product = 1;
        for (Field f : fields) {
            // long arithmetic: a count past Long.MAX_VALUE wraps around without an error.
            product *= countValues(f.getType());
        }
        return product;
    }

    static String aspectOf(Class<?> c) {
        Coverage a = c.getAnnotation(Coverage.class);
        return a == null ? "" : a.aspect();
    }

    static String nameOf(Class<?> c) {
        Coverage a = c.getAnnotation(Coverage.class);
        // An empty name falls back to the binary class name, which uses '$' for nested classes.
        return a == null || a.name().length() == 0 ? c.getName() : a.name();
    }

    static boolean isUnion(Class<?> c) {
        Coverage a = c.getAnnotation(Coverage.class);
        // A class without the annotation is treated as a PRODUCT.
        return a != null && a.comb() == CoverageCombinator.UNION;
    }

    /** The public instance fields, superclass fields first. */
    static List<Field> fields(Class<?> c) {
        List<Field> r = FIELDS.get(c);
        if (r == null) {
            r = new ArrayList<Field>();
            for (Class<?> s = c; s != null; s = s.getSuperclass()) {
                List<Field> own = new ArrayList<Field>();
                for (Field f : s.getDeclaredFields()) {
                    if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                        // Needed so get and set also work on public fields of a class that is not
                        // itself accessible from this package.
                        f.setAccessible(true);
                        own.add(f);
                    }
                }
                // Walking from the class up, each superclass's fields go in front, so the topmost
                // superclass's fields come first.
                r.addAll(0, own);
            }
            FIELDS.put(c, r);
        }
        return r;
    }

    /**
     * When a subclass field hides a superclass field of the same name, the superclass one is
     * returned, since it comes first.
     */
    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + c.getName());
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static <T> T newInstance(Class<T> c) {
        try {
            // Needs a no-argument constructor of any visibility; setAccessible lets a private one
            // be called.
            Constructor<T> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + c.getName(), e);
        }
    }

    /** The values of an enum or boolean type in order, or null for other types. */
    static Object[] constants(Class<?> t) {
        if (t.isEnum()) {
            return t.getEnumConstants();
        }
        if (t == boolean.class || t == Boolean.class) {
            // This order makes false the first value and true the last.
            return new Object[] {Boolean.FALSE, Boolean.TRUE};
        }
        return null;
    }

    static void checkComposite(Class<?> t) {
        if (!CoverageBase.class.isAssignableFrom(t)) {
            throw new IllegalArgumentException("No coverage structure can be built for " + t.getName());
        }
    }

    /** The first value of a type. */
    static Object first(Class<?> t) {
        Object[] constants = constants(t);
        if (constants != null) {
            // An enum without constants throws ArrayIndexOutOfBoundsException here.
            return constants[0];
        }
        checkComposite(t);
        // A raw CoverageBase is the shared empty value, which copy also keeps as it is.
        return t == CoverageBase.class ? CoverageBase.getEmpty() : CoverageBase.createInit(t.asSubclass(CoverageBase.class));
    }

    /** The value after v of type t, or null if v was the last one. */
    static Object next(Class<?> t, Object v) {
        Object[] constants = constants(t);
        if (constants == null) {
            // A coverage value is advanced in place and returned as the same object, so every
            // holder of v sees the change.
            return ((CoverageBase) v).increment() ? v : null;
        }
        // equals-based lookup. A value not among the constants gives index 0, so the first
        // constant comes back.
        int i = Arrays.asList(constants).indexOf(v) + 1;
        return i < constants.length ? constants[i] : null;
    }

    /** The path part of an enum, boolean or String value. */
    static String part(Object v) {
        return v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
    }

    /** Adds the path parts of a value. */
    static void addPath(Object v, List<String> path) {
        if (v == null) {
            throw new IllegalArgumentException("Missing coverage value");
        }
        if (!(v instanceof CoverageBase)) {
            path.add(part(v));
            return;
        }
        List<Field> fields = fields(v.getClass());
        // PRODUCT: every field adds its path in field order, and a null field throws. Example:
        // level HIGH and flag true give HIGH, true.
        if (!isUnion(v.getClass())) {
            for (Field f : fields) {
                addPath(get(f, v), path);
            }
            return;
        }
        // UNION: exactly one field may be set. Its name goes into the path before its value. A
        // UNION without fields adds nothing.
        Field set = null;
        for (Field f : fields) {
            if (get(f, v) != null) {
                if (set != null) {
                    throw new IllegalArgumentException("More than one field set in " + v.getClass().getName());
                }
                set = f;
            }
        }
        if (set != null) {
            path.add(set.getName());
            addPath(get(set, v), path);
        } else if (!fields.isEmpty()) {
            throw new IllegalArgumentException("No field set in " + v.getClass().getName());
        }
    }

    /** A copy of a value whose coverage objects are all new. */
    static Object copy(Object v) {
        // Enum, Boolean and String values and the raw CoverageBase are shared, not copied.
        if (!(v instanceof CoverageBase) || v.getClass() == CoverageBase.class) {
            return v;
        }
        Object r = newInstance(v.getClass());
        for (Field f : fields(v.getClass())) {
            set(f, r, copy(get(f, v)));
        }
        return r;
    }

    /**
     * The elements for the values of a sequence of types: each value of the first type holds the
     * elements of the rest.
     */
    private static List<CoverageElement> build(List<Class<?>> types) {
        List<CoverageElement> r = new ArrayList<CoverageElement>();
        // An empty sequence gives no elements, so the last level's elements are leaves.
        if (types.isEmpty()) {
            return r;
        }
        Class<?> t = types.get(0);
        // A view of the argument; build never changes its argument, so the view stays valid.
        List<Class<?>> rest = types.subList(1, types.size());
        Object[] constants = constants(t);
        if (constants != null) {
            for (Object v : constants) {
                // Each constant gets its own, newly built subtree; no subtree is shared.
                r.add(new CoverageElement(part(v), false, build(rest)));
            }
            return r;
        }
        checkComposite(t);
        // A UNION gives one named element per field, with the field type's values and then the
        // rest below it.
        if (isUnion(t) && !fields(t).isEmpty()) {
            for (Field f : fields(t)) {
                List<Class<?>> next = new ArrayList<Class<?>>();
                next.add(f.getType());
                next.addAll(rest);
                r.add(new CoverageElement(f.getName(), false, build(next)));
            }
            return r;
        }
        // A PRODUCT adds no element of its own: its field types are spliced in front of the rest.
        // A type that holds itself in a field recurses until the stack overflows.
        List<Class<?>> next = new ArrayList<Class<?>>();
        if (!isUnion(t)) {
            for (Field f : fields(t)) {
                next.add(f.getType());
            }
        }
        next.addAll(rest);
        return build(next);
    }
}
