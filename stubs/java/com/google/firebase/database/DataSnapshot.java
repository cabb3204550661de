// Stand-in for a Firebase Realtime Database snapshot: a copy of one node of the local tree.
// Values are HashMap, ArrayList, Integer, String or Boolean; a missing (or empty) node is null.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        boolean empty = value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof List && ((List<?>) value).isEmpty();
        this.value = empty ? null : value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Whole numbers come back as Integer here, since LocalServer.copy narrows them, unlike
     * Firebase, which gives Long.
     */
    public Object getValue() {
        return value;
    }

    /** A new T filled through its setters (setX for key x, setX for key isX); unknown keys are skipped. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return value == null ? null : (T) convert(value, type, type);
    }

    /** The children in key order (numeric names first, by number): a map's values, a list's elements. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Object k : map.keySet()) keys.add(String.valueOf(k));
            keys.sort(DataSnapshot::compareKeys);
            for (String k : keys) add(children, k, map.get(k));
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) add(children, String.valueOf(i), list.get(i));
        }
        return children;
    }

    private static void add(List<DataSnapshot> children, String key, Object child) {
        DataSnapshot snapshot = new DataSnapshot(key, child);
        if (snapshot.value != null) children.add(snapshot);
    }

    private static int compareKeys(String a, String b) {
        boolean na = a.matches("-?\\d{1,9}"), nb = b.matches("-?\\d{1,9}");
        if (na && nb) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (na != nb) return na ? -1 : 1;
        return a.compareTo(b);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Class<?> type, Type generic) {
        if (v == null) return null;
        try {
            if (type == Object.class) return v;
            // Any value becomes its text here, unlike Firebase, which throws a DatabaseException
            // when the node is not a string.
            if (type == String.class) return v.toString();
            // Text made of digits is parsed here, unlike Firebase, which throws when a string is
            // asked for as a number.
            if (type == int.class || type == Integer.class) return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
            if (type == long.class || type == Long.class) return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            if (type == double.class || type == Double.class) return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
            // Any non-Boolean becomes parseBoolean of its text, so "yes" gives false, unlike
            // Firebase, which throws.
            if (type == boolean.class || type == Boolean.class) return v instanceof Boolean ? v : Boolean.parseBoolean(v.toString());
            if (Map.class.isAssignableFrom(type) && v instanceof Map) return new HashMap<>((Map<String, Object>) v);
            if (List.class.isAssignableFrom(type) && (v instanceof List || v instanceof Map)) {
                Collection<?> items = v instanceof List ? (List<?>) v : ((Map<?, ?>) v).values();
                Type elementType = generic instanceof ParameterizedType
                        ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
                Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType
                        : elementType instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) elementType).getRawType()
                        : Object.class;
                ArrayList<Object> list = new ArrayList<>();
                for (Object item : items) list.add(convert(item, elementClass, elementType));
                return list;
            }
            if (type.isInstance(v)) return v;
            if (v instanceof Map) return fill((Map<String, Object>) v, type);
        } catch (NumberFormatException e) {
            // falls through to the failure below
        }
        throw new DatabaseException("Can't convert " + v.getClass().getSimpleName() + " to " + type.getSimpleName());
    }

    /**
     * Only setters are filled here, unlike the Firebase mapper, which also fills public fields.
     */
    private static Object fill(Map<String, Object> map, Class<?> type) {
        Object object;
        try {
            object = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(type.getName() + " needs a public no-argument constructor");
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String k = entry.getKey();
            Method setter = setter(type, "set" + Character.toUpperCase(k.charAt(0)) + k.substring(1));
            if (setter == null && k.length() > 2 && k.startsWith("is") && Character.isUpperCase(k.charAt(2))) {
                setter = setter(type, "set" + k.substring(2));
            }
            if (setter == null || entry.getValue() == null) continue;
            try {
                setter.invoke(object, convert(entry.getValue(), setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0]));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't set " + k + " on " + type.getSimpleName() + ": " + e);
            }
        }
        return object;
    }

    private static Method setter(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) return m;
        }
        return null;
    }
}
