package xcnf.core.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine Map die Object-Arrays als Keys verwenden kann. Das erste Element des Arrays stellt hierbei das äusserste Gruppierungsmerkmal dar.
 * Das Setzten sowie das Lesen des Wertes funktioniert über die Map-Methoden mit zwei ausnahmen:
 * <ul>
 * <li>Bei put(Object, Object) kann als erstes Argument ein Object-Array übergeben werden
 * <li>Bei get(Object), containsKey(Object) und remove(Object) kann alternativ das Object-Array als Sequenz von Parametern via
 * {@link #get(Object...)}, {@link #containsKey(Object...)} und {@link #remove(Object...)} übergeben werden
 * </ul>
 */
public final class MultiKeyedHierarchicalMap extends AbstractMap<Object, Object> implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(MultiKeyedHierarchicalMap.class);

    /**
     * Dummy Object; Repräsentiert null
     */
    private static final class Null implements Comparable<Object> {
        /**
         * Null stands for null inside the tree, since user keys and values are stored masked. All
         * instances are equal and compare as 0 among themselves, and sort before any other key, so a
         * sorted prototype map can hold the null key.
         */
        @Override public String toString() {
            return "NULL";
        }

        @Override
        public int compareTo(Object obj) {
            return obj instanceof Null ? 0 : -1;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Null;
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }

    /**
     * Dummy Object; Repräsentiert null
     */
    private static final Null NULL = new Null();

    /**
     * Per-level map templates. Index 0 is the root, and levels past the end reuse the last entry.
     * The constructor clones the array, so later changes to the caller's array have no effect.
     */
    private final Map<Object, Object>[] prototypes;
    /**
     * Transient because serialization writes flat key/value pairs instead; readObject rebuilds the
     * tree through put.
     */
    private transient Map<Object, Object> root;
    /**
     * Counts stored values, not nodes. Intermediate maps and HierarchyEntry nodes holding only
     * children are not counted.
     */
    private transient int size;

    /**
     * Instanziert eine leere Map. Als Prototyp wir intern eine HashMap erzeugt. Der Konstruktor ruft:
     *
     * {@link #MultiKeyedHierarchicalMap(Map) this}{@code (new HashMap<>())}
     */
    public MultiKeyedHierarchicalMap() {
        this(new HashMap<>());
    }

    /**
     * Instanziert eine leere Map. Der Konstruktor ruft:
     *
     * {@link #MultiKeyedHierarchicalMap(Map[]) this}{@code (new Map[]{prototype})}
     *
     * @param prototype
     *            Die Klasse dieser Map wird verwendet, um neue, interne Maps zu erzeugen. Die Klasse muss leere
     *            Instantzierungs-Argumente zulassen oder Cloneable implementieren.<br>
     *            <b>Achtung:</b> Da die internen Maps leer sind, bleibt die Implementierung für Equals, Hashcode und Compare auf der
     *            Prototyp-Klasse offen.
     */
    MultiKeyedHierarchicalMap(final Map<?, ?> prototype) {
        this(new Map[]{ prototype });
    }

    /**
     * Instanziert eine leere Map.
     *
     * @param prototypes
     *            Wird verwendet um die die internen Maps zu erzeugen.<br>
     *            Der Erste Eintrag wird für die Root-Map verwendet. Der zweite Eintrag für den ersten Level etc.<br>
     *            Sind mehr Level angegeben, als Prototypen, wird der letzte Eintrag wiederholt. Hat man also nur einen Prototypen, wird
     *            dieser für alle Level verwendet.<br>
     *            <b>Achtung:</b> Da die internen Maps leer sind, bleibt die Implementierung für Equals, Hashcode und Compare auf der
     *            Prototyp-Klasse offen.
     */
    MultiKeyedHierarchicalMap(final Map<Object, Object>[] prototypes) {
        // A null element would fail later inside makeNewMap with a NullPointerException, so all
        // prototypes are rejected up front.
        if(null == prototypes || prototypes.length == 0 || ArrayUtils.contains(prototypes, null)) {
            throw new IllegalArgumentException("Provided prototypes must not be null or empty.");
        }

        this.prototypes = prototypes.clone();
        this.root = makeNewMap(0);
    }

    /**
     * Liefert den gemappten Wert für einen <b>zusammengesetzten</b> Key zurück.
     *
     * <blockquote>
     *
     * <pre>
     * MultiKeyedHierarchicalMap m = new MultiKeyedHierarchicalMap();
     * Object[] multiKey = {"a","b","c"};
     * m.put((Object)multiKey, "A B C");
     * String result = (String)m.get("a","b","c");
     * </pre>
     *
     * </blockquote>
     *
     * @param keys
     *            Object-Array, welches den zusammengesetzten Key repräsentiert.
     * @return den Wert der Objekt-Key
     */
    Object get(Object... keys) {
        // The cast makes this call the single-argument get with the array as one composite key,
        // instead of recursing into this varargs method.
        return this.get((Object)keys);
    }

    /**
     * Return {@code true} if this map contains a mapping for the specified <b>composite</b> key.
     * <blockquote>
     *
     * <pre>
     * MultiKeyedHierarchicalMap m = new MultiKeyedHierarchicalMap();
     * Object[] multiKey = {"a","b","c"};
     * m.put((Object)multiKey, "A B C");
     * if(m.containsKey("a","b","c"))
     *             System.out.println("CKO");
     * </pre>
     *
     * </blockquote>
     *
     * @param keys
     *            the <b>composite</b> key whose presence in this map is to be tested
     * @return <tt>true</tt> if this map contains a mapping for the specified key.
     */
    boolean containsKey(Object... keys) {
        return this.containsKey((Object)keys);
    }

    /**
     * Removes the mapping for the <b>composite</b> key from this map if present.
     * <blockquote>
     *
     * <pre>
     * MultiKeyedHierarchicalMap m = new MultiKeyedHierarchicalMap();
     * Object[] multiKey = {"a","b","c"};
     * m.containsKey("a","b","c");
     * m.put((Object)multiKey, "A B C");
     * Object[] removed = {"a","b"};
     * m.remove(removed);
     * Object[] badRemove = {"a"};
     * m.remove(badRemove);
     * if(m.containsKey("a","b","c"))
     *             System.out.println("CKO");
     * </pre>
     *
     * </blockquote>
     *
     * @param keys
     *            the key whose mapping is to be removed from the map.
     * @return the previous value associated with key, or null if there was no mapping for key.
     */
    Object remove(Object... keys) {
        return this.remove((Object)keys);
    }

    /**
     * Returns the number of key-value mappings in this map. Compound keys are counted, not individual keys.
     *
     * @return the number of key-value mappings in this list.
     */
    @Override
    public int size() {
        return this.size;
    }

    /**
     * Liefert zurück ob für den angegebenen <b>zusammengesetzten</b> Schlüssel ein Wert hinterlegt wurde.
     *
     * <p>
     * Das der angegebenen Schlüssel wird vollständig untersucht. Ist er ein Array, muss also für jedes Element ein entsprechender
     * Eintrag auf der nächst tieferen Ebene der Map vorhanden sein.
     * </p>
     */
    @Override
    public boolean containsKey(Object key) {
        // getValueForKey returns masked values, so a stored null comes back as NULL and still
        // counts as present. Only a missing key yields null.
        return this.getValueForKey(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        return mapContainsValue(this.root, maskNull(value));
    }

    private static boolean mapContainsValue(final Map<?, ?> map, final Object value) {
        // Searches the whole tree. Intermediate maps and HierarchyEntry children are searched
        // recursively; stored values are compared after masking, so containsValue(null) finds
        // stored nulls.
        return map.values().stream().anyMatch(obj -> switch (obj) {
            case Map<?, ?> mapValue -> mapContainsValue(mapValue, value);
            case HierarchyEntry entry -> value == entry.value || value.equals(entry.value)
                    || (entry.children != null) && mapContainsValue(entry.children, value);
            case null, default -> value == obj || value.equals(obj);
        });
    }

    /**
     * Gets the value associated with an <b>composite</b> key.
     *
     * @param key
     *            the <b>composite</b> key whose mapped value is to be returned
     * @return the value to which this map maps the composite specified key, or {@code null} if there was no mapping for the key. A
     *         {@code null} return can also indicate that the map previously associated {@code null} with the composite specified key.
     */
    @Override
    public Object get(Object key) {
        return unmaskNull(this.getValueForKey(key));
    }

    /** liefert den Wert, der mit dem übergebenen Key assoziiert ist. Der Key wird der Keyhierarchie angepasst. */
    private Object getValueForKey(Object key) {
        key = maskNull(key);
        Map<?, ?> map = this.root;
        // A non-array key is looked up directly in the root. An empty array is treated the same as
        // the null key.
        if (key instanceof final Object[] keys) {
            if(keys.length > 0) {
                // Makes `map` hold the Map that contains the entry for the last level of key
                int sizeLessOne = keys.length - 1;
                // Walks every level except the last. For {"a","b","c"}, root["a"]["b"] must exist,
                // and "c" is then looked up in that map.
                for (int i = 0; i < sizeLessOne; i++) {
                    key = maskNull(keys[i]);
                    Object obj = map.get(key);
                    // FALLUNTERSCHEIDUNG
                    map = switch(obj) {
                        case null -> null;
                        case Map<?, ?> intermediaryMap -> intermediaryMap;
                        case HierarchyEntry entry -> entry.children;
                        default -> null;
                    };
                    // Key nicht vorhanden
                    if(map == null) {
                        return null;
                    }
                }
                key = maskNull(keys[sizeLessOne]);
            } else {
                key = maskNull(null);
            }
        }
        // FALLUNTERSCHEIDUNG
        Object value = map.get(key);
        return switch(value) {
            case null -> null;
            // A bare Map here is an intermediate level with no value of its own, so for example
            // get("a","b") is null when only {"a","b","c"} was stored.
            case Map<?, ?> intermediaryMap -> null;
            case HierarchyEntry entry -> entry.value;
            default -> value;
        };
    }

    /**
     * Associates the specified value with the specified <b>composite</b> key in this map.
     *
     * <p>
     * Der Wert wird Assoziiert mit dem Key. Das äusserste Element des Arrays ist der Schlüssel auf die oberst Map.<br>
     * </p>
     *
     * @param key
     *            the <b>composite</b> key with which the specified value is to be associated
     * @param value
     *            the value to be associated with the specified key
     * @return the previous value associated with key, or null if there was no mapping for key.
     */
    @Override
    public Object put(Object key, Object value) {
        // The key is masked before the array check, so a null key ends up as the NULL key in the
        // root.
        key = maskNull(key);
        Map<Object, Object> map = this.root;
        if (key instanceof final Object[] keys) {
            if(keys.length > 0) {
                // Makes `map` hold the Map for the last level of key
                int sizeLessOne = keys.length - 1;
                for (int i = 0; i < sizeLessOne; i++) {
                    key = maskNull(keys[i]);
                    final Map<Object, Object> nextMap;
                    // FALLUNTERSCHEIDUNG
                    Object obj = map.get(key);
                    switch(obj) {
                    // A missing level gets a new map built from the prototype of the next level (i
                    // + 1).
                    case null -> {
                        Map<Object, Object> oldmap = map;
                        map = makeNewMap(i + 1);
                        oldmap.put(key, map);
                        nextMap = map;
                    }
                    case Map<?, ?> nm -> nextMap = (Map<Object, Object>)nm;
                    case HierarchyEntry entry -> {
                        if(null == entry.children) {
                            entry.children = makeNewMap(i + 1);
                        }
                        nextMap = entry.children;
                    }
                    // A plain value already sits where a level is needed. It is wrapped in a
                    // HierarchyEntry so it survives alongside the new children. Example: put("a")
                    // then put({"a","b"}).
                    default -> {
                        HierarchyEntry entry = new HierarchyEntry();
                        entry.value = obj;
                        entry.children = makeNewMap(i + 1);
                        map.put(key, entry);
                        nextMap = entry.children;
                    }
                    }
                    map = nextMap;
                }
                key = maskNull(keys[sizeLessOne]);
            } else {
                key = maskNull(null);
            }
        }
        value = maskNull(value);
        // The masked value is stored first. The switch below then re-wraps it if the slot held a
        // subtree or the value itself is a Map.
        Object oldValue = map.put(key, value);
        HierarchyEntry entry = null;
        // FALLUNTERSCHEIDUNG
        switch (oldValue) {
        // The slot held child levels only. They are moved into a new HierarchyEntry together with
        // the value, and since there was no previous value, size grows.
        case Map<?, ?> oldMapValue -> {
            entry = new HierarchyEntry();
            entry.children = (Map<Object, Object>)oldMapValue;
            oldValue = null;
        }
        case HierarchyEntry oldValueEntry -> {
            entry = oldValueEntry;
            oldValue = entry.value;
        }
        // A user value that is itself a Map is always wrapped, so it is never mistaken for an
        // intermediate level.
        case null, default -> {
            if (value instanceof Map) {
                entry = new HierarchyEntry();
            }
        }
        }
        if (entry != null) {
            entry.value = value;
            map.put(key, entry);
        }
        // oldValue is masked, so replacing a stored null gives NULL here and size stays unchanged.
        if (oldValue == null) {
            size++;
        }
        return unmaskNull(oldValue);
    }

    /**
     * Removes the mapping for the <b>composite</b> key from this map if present.
     *
     * <p>
     * Nur möglich, für letzte Schlüssel-Ebene. D.h. strukturierte Bäume bleiben bestehen.<br>
     * </p>
     *
     * <pre>
     * String[] multiKey = {"a", "b", "c"};
     * m.containsKey(new String[] { "a", "b", "c" });
     * m.put(multiKey, "A B C");
     * Object[] removed = {"a", "b"};
     * m.remove(removed);
     * String[] badRemove = {"a"};
     * m.remove(badRemove);
     * if(m.containsKey("a","b","c"))
     *             System.out.println("CKO");
     * </pre>
     *
     * @param key
     *            the <b>composite</b> key whose mapping is to be removed from the map.
     * @return the previous value associated with key, or null if there was no mapping for key.
     */
    @Override
    public Object remove(final Object key) {

        Object rkey = maskNull(key);
        Map<Object, Object> map = this.root;
        if (rkey instanceof final Object[] keys) {
            if(keys.length > 0) {
                // Makes `map` hold the final Map that contains the entry for key
                int sizeLessOne = keys.length - 1;
                for (int i = 0; i < sizeLessOne; i++) {
                    rkey = maskNull(keys[i]);
                    Object obj = map.get(rkey);
                    // FALLUNTERSCHEIDUNG
                    map = switch(obj) {
                        case Map<?, ?> intermediaryMap -> (Map<Object, Object>)intermediaryMap;
                        case HierarchyEntry entry -> entry.children;
                        case null, default -> null;
                    };
                    // Key nicht vorhanden
                    if(map == null) {
                        return null;
                    }
                }
                rkey = maskNull(keys[sizeLessOne]);
            } else {
                rkey = maskNull(null);
            }
        }
        // Intermediate keys from original key were processed; entry removed
        Object value = map.remove(rkey);
        // FALLUNTERSCHEIDUNG
        switch(value) {
        // Only a subtree sat at this key, so it is put back untouched. Removing a shorter key
        // never deletes longer ones.
        case Map<?, ?> mapValue -> {
            map.put(rkey, value);
            value = null;
        }
        // If the entry still has children, the entry stays with its value cleared. Its children
        // remain reachable, and keySet and values skip the null value.
        case HierarchyEntry entry -> {
            value = entry.value;
            if (entry.children != null) {
                entry.value = null;
                map.put(rkey, entry);
            }
        }
        case null, default -> {
        }
        }
        // value is still masked here, so removing a stored null also decrements size.
        if (value != null) {
            size--;
        }
        return unmaskNull(value);
    }

    /**
     * Copies all the mappings from the given map to this one.
     *
     * @param map
     *            the map to copy the mappings from
     */
    @Override
    public void putAll(final Map map) {
        if (map != null) {
            // Entries go through put, so an array key in the source map becomes a composite key
            // here.
            final Set<Map.Entry> set = map.entrySet();
            for (final Map.Entry entry : set) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void clear() {
        // Child maps are detached along with the root entries, so size can be reset directly.
        this.root.clear();
        this.size = 0;
    }

    /**
     * Returns a Set of the keys in this MultiMap.
     *
     * The returned set of keys is <u>not</u> backed by the original MultiMap.
     *
     * @return a Set of the keys.
     */
    @Override
    public Set<Object> keySet() {
        // Every key comes back as an Object[] path, even one stored as a plain key. The set is a
        // snapshot of the current contents.
        return keySetRecurse(this.root, HashSet.newHashSet(this.size), new ArrayList<>());
    }

    private static Set<Object> keySetRecurse(final Map map, final Set<Object> set, final List<Object> keys) {
        for (final Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>)map.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
        // keys is a shared path stack. Each entry pushes its key here and pops it after the
        // switch, so siblings start from the same prefix.
        keys.add(unmaskNull(key));
            // FALLUNTERSCHEIDUNG
            switch(value) {
            case Map<?, ?> mapValue -> keySetRecurse(mapValue, set, keys);
            case HierarchyEntry hierarchyEntry -> {
                if (hierarchyEntry.value != null) {
                    // Stored as an array copy, because the list keeps changing during the
                    // recursion.
                    set.add(keys.toArray());
                }
                if (hierarchyEntry.children != null) {
                    keySetRecurse(hierarchyEntry.children, set, keys);
                }
            }
            case null, default -> set.add(keys.toArray());
            }
            // removes Element at highest key level
            keys.remove(keys.size() - 1);
        }
        return set;
    }

    /**
     * Gibt alle Werte als Liste zurück.
     * <p>
     * Das Ergebnis ist unabhängig von der Map-Struktur. D.h. obwohl es sich hier um eine strukturierte Map handelt, ist das Ergebnis
     * analog zu einer flachen Map.
     * </p>
     *
     * @return alle Werte in einer Liste
     */
    @Override
    public Collection<Object> values() {
        // The result is a new ArrayList snapshot in tree order, and writes to it do not reach the
        // map.
        return valuesRecurse(this.root, new ArrayList<>(this.size));
    }

    private static Collection<Object> valuesRecurse(final Map<?, ?> map, final Collection<Object> list) {
        // Scroll through all entries of the current map and check whether it is an entry or a map
        for (Object value : map.values()) {
            // FALLUNTERSCHEIDUNG
            switch(value) {
            case Map<?, ?> mapValue -> valuesRecurse(mapValue, list);
            case HierarchyEntry hierarchyEntry -> {
                if (hierarchyEntry.value != null) {
                    list.add(unmaskNull(hierarchyEntry.value));
                }
                if (hierarchyEntry.children != null) {
                    valuesRecurse(hierarchyEntry.children, list);
                }
            }
            case null, default -> {
                list.add(unmaskNull(value));
            }
            }
        }
        return list;
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Entries are snapshots with Object[] keys. setValue on them does not write back into the
        // map.
        return entrySetRecurse(this.root, HashSet.newHashSet(this.size), new ArrayList<>());
    }

    private static Set<Map.Entry<Object, Object>> entrySetRecurse(final Map map, final Set<Map.Entry<Object, Object>> set,
            final List<Object> keys) {
        for (final Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>)map.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            keys.add(unmaskNull(key));
            // FALLUNTERSCHEIDUNG
            switch(value) {
            case Map<?, ?> mapValue -> entrySetRecurse(mapValue, set, keys);
            case HierarchyEntry hierarchyEntry -> {
                if (hierarchyEntry.value != null) {
                    // Referenz auf keys wird immer ersetzt -> sonst tippt alles auf das gleiche Object
                    Map.Entry<Object,Object> mapEntry = newEntry(keys.toArray(), unmaskNull(hierarchyEntry.value));
                    set.add(mapEntry);
                }
                if (hierarchyEntry.children != null) {
                    entrySetRecurse(hierarchyEntry.children, set, keys);
                }
            }
            case null, default -> {
                // Referenz auf keys wird immer ersetzt -> sonst tippt alles auf das gleiche Object
                Map.Entry<Object,Object> mapEntry = newEntry(keys.toArray(), unmaskNull(value));
                set.add(mapEntry);
                }
            }
            // Removes Element at highest key level
            keys.remove(keys.size() - 1);
        }
        return set;
    }

    private static Map.Entry<Object, Object> newEntry(final Object[] keys, final Object value) {
        return new AbstractMap.SimpleEntry<>(keys, value) {
            @Override
            public int hashCode() {
                return Arrays.hashCode((Object[])getKey()) ^ Objects.hashCode(getValue());
            }
        };
    }

    @Override
    public MultiKeyedHierarchicalMap clone() throws CloneNotSupportedException {
        // super.clone shares the root with this map, so a fresh root is created and filled by
        // re-inserting every entry. The prototypes array stays shared.
        final MultiKeyedHierarchicalMap clone = (MultiKeyedHierarchicalMap)super.clone();
        clone.root = makeNewMap(0);
        clone.size = 0;
        clone.putAll(this);
        return clone;
    }

    private void writeObject(final ObjectOutputStream outputStream) throws IOException {
        outputStream.defaultWriteObject();
        // The count comes first so readObject knows how many key/value pairs follow. Keys are
        // written as Object[] paths.
        outputStream.writeInt(this.size);
        for (final Map.Entry<?, ?> entry : this.entrySet()) {
            outputStream.writeObject(entry.getKey());
            outputStream.writeObject(entry.getValue());
        }
    }

    private void readObject(final ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        inputStream.defaultReadObject();
        this.root = makeNewMap(0);
        final int mappingsInStream = inputStream.readInt();
        for (int i = 0; i < mappingsInStream; i++) {
            Object key = inputStream.readObject();
            Object value = inputStream.readObject();
            // put rebuilds the levels and size. size was not serialized, so after
            // defaultReadObject it starts at 0.
            put(key, value);
        }
    }

    /** Innerhalb des Baumes wird <code>null</code> durch ein Platzhalter repräsentiert, damit die Map den Null-Key speichern kann */
    private static Object maskNull(final Object obj) {
        return obj == null ? NULL : obj;
    }

    /** Rückumwandlung von der Maskierung auf <code>null</code>.<br>
     *  Wird logischer Weise auf <b>alle</b> Nutzerdaten angewendet, die dieser Map entnommen werden.
     *  @see #maskNull(Object) */
    private static Object unmaskNull(final Object obj) {
        return obj == NULL ? null : obj;
    }

    /** Instantziert eine neue Map der angegebenen Prototyp-Klasse */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> makeNewMapFor(final Map<Object, Object> prototype) {
        final Class<?> clazz = prototype.getClass();
        // Wenn das Cloning funktioniert hat, nutzen wir das
        if(prototype instanceof Cloneable) {
            try {
                Method method = clazz.getMethod("clone");
                return (Map<Object, Object>)method.invoke(prototype);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException |
                InvocationTargetException ignored) {
                Loggers.logIgnoredThrowable(logger, ignored);
            }
        }
        // Alternativ versuchen wir erstmal einfach so eine neue Map anzulegen (Fallback für leere Maps)
        try {
            // Fallback for maps that are not cloneable. It requires a public no-argument
            // constructor, otherwise the prototype is rejected.
            return (Map<Object, Object>)clazz.getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException |
            NoSuchMethodException | SecurityException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
            throw new IllegalArgumentException("The provided prototype can neither be cloned nor instantiated by class.");
        }
    }

    private Map<Object, Object> makeNewMap(final int hierarchyLevel) {
        // Example with two prototypes: level 0 uses prototypes[0], and levels 1, 2 and deeper all
        // use prototypes[1].
        return makeNewMapFor(this.prototypes[Math.min(this.prototypes.length - 1, hierarchyLevel)]);
    }

    /**
     * Ein Objekt der Klasse HierarchyEntry wird verwendet, wenn ein Wert an einer Stelle in der Map zwischengespeichert werden muss,
     * an der momentan noch eine Map steht. Insbesondere:
     * <ul>
     * <li> Map lse ersten Level besetzen will, aber auf dem dann 2. Level Werte eingetragen wurden.
     * <li> Werte für einen Key an einer Position eingetragen werden sollen, an der schon Werte eines anderen Keys eingetragen wurden.
     * </ul>
     */
    private static final class HierarchyEntry {
        /**
         * Masked stored value. null means this node carries only children.
         */
        Object value; // Wert auf der aktuellen Ebene
        Map<Object, Object> children; // behält Map, die vorher dran stand

        @Override
        public boolean equals(final Object other) {
            if (other instanceof final HierarchyEntry entry) {
                Object value = this.value;
                Object otherValue = entry.value;
                if ((value == otherValue) || ((value != null) && value.equals(otherValue))) {
                    Object children = this.children;
                    Object otherChildren = entry.children;
                    return ((children == otherChildren) || ((children != null) && children.equals(otherChildren)));
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: both fields are combined and null counts as 0.
            return (this.children == null ? 0 : this.children.hashCode()) ^ (this.value == null ? 0 : this.value.hashCode());
        }

        @Override
        public String toString() {
            return "[" + this.value + '|' + this.children + ']';
        }

    }
}
