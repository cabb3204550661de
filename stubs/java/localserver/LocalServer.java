// Stand-in for the app's backend (database, accounts and callable functions): one JSON-like tree
// held in memory (HashMap, ArrayList, Integer, String, Boolean), and the callables that work on it.
package localserver;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctionsException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalServer {

    public interface Callable {
        Object call(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException;
    }

    public static HashMap<String, Object> root = new HashMap<>();

    public static final HashMap<String, Callable> callables = new HashMap<>();

    private static long keyCount = 0;

    static {
        SignInCallables.addTo(callables);
        MainCallables.addTo(callables);
        String seed = System.getProperty("localserver.seed");
        if (seed != null) loadFile(seed);
    }

    /** Replaces the tree by the parsed JSON object. */
    @SuppressWarnings("unchecked")
    public static void load(String json) {
        try {
            root = (HashMap<String, Object>) fromJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad seed JSON: " + e.getMessage(), e);
        }
    }

    public static void loadFile(String path) {
        try {
            load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + path + ": " + e, e);
        }
    }

    /** Empties the tree and signs the user out. */
    public static void clear() {
        root = new HashMap<>();
        FirebaseAuth.getInstance().signOut();
    }

    /** The node at the path (map keys, or list indexes as text), or null when missing. */
    public static Object get(String... path) {
        Object node = root;
        for (String name : path) {
            node = child(node, name);
            if (node == null) return null;
        }
        return node;
    }

    /** Stores the value as is at the path, making the maps on the way; a null value removes the node. */
    @SuppressWarnings("unchecked")
    public static void put(Object value, String... path) {
        if (path.length == 0) {
            root = value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<>();
            return;
        }
        Object node = root;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = child(node, path[i]);
            if (!(next instanceof Map) && !(next instanceof List)) {
                if (value == null) return;
                next = new HashMap<String, Object>();
                set(node, path[i], next);
            }
            node = next;
        }
        set(node, path[path.length - 1], value);
    }

    /** The map at the path, made empty when missing. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> map(String... path) {
        Object node = get(path);
        if (node == null) {
            node = new HashMap<String, Object>();
            put(node, path);
        }
        return (HashMap<String, Object>) node;
    }

    /** A new unique node name; names made later sort after earlier ones. */
    public static synchronized String newKey() {
        return String.format("-N%013d%05d", System.currentTimeMillis(), ++keyCount % 100000);
    }

    public static FirebaseFunctionsException refuse(String message) {
        return new FirebaseFunctionsException(message, FirebaseFunctionsException.Code.FAILED_PRECONDITION, null);
    }

    public static FirebaseFunctionsException refuse(FirebaseFunctionsException.Code code, String message) {
        return new FirebaseFunctionsException(message, code, null);
    }

    /** Records a mail (not sent) by appending {type, to, ...extra} to the list at sentMail. */
    @SuppressWarnings("unchecked")
    public static void recordMail(String type, String to, Map<String, Object> extra) {
        HashMap<String, Object> mail = new HashMap<>();
        if (extra != null) mail.putAll(extra);
        mail.put("type", type);
        mail.put("to", to);
        Object sent = get("sentMail");
        if (!(sent instanceof ArrayList)) {
            sent = new ArrayList<Object>();
            put(sent, "sentMail");
        }
        ((ArrayList<Object>) sent).add(mail);
    }

    /** The uid of the account with this email (ignoring case and outer blanks), or null. */
    public static String uidForEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        Object accounts = get("auth");
        if (!(accounts instanceof Map)) return null;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) accounts).entrySet()) {
            Object account = entry.getValue();
            if (account instanceof Map && email.trim().equalsIgnoreCase(String.valueOf(((Map<?, ?>) account).get("email")))) {
                return String.valueOf(entry.getKey());
            }
        }
        return null;
    }

    /**
     * A deep copy as JSON would carry it: maps become HashMap (null values dropped, keys as text),
     * lists ArrayList, whole numbers that fit Integer, other values unchanged.
     */
    public static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        if (value instanceof Long || value instanceof Short || value instanceof Byte) {
            long n = ((Number) value).longValue();
            return n == (int) n ? Integer.valueOf((int) n) : value;
        }
        return value;
    }

    private static Object child(Object node, String name) {
        if (node instanceof Map) return ((Map<?, ?>) node).get(name);
        if (node instanceof List) {
            List<?> list = (List<?>) node;
            int index = index(name);
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void set(Object node, String name, Object value) {
        if (node instanceof Map) {
            if (value == null) ((Map<String, Object>) node).remove(name);
            else ((Map<String, Object>) node).put(name, value);
            return;
        }
        List<Object> list = (List<Object>) node;
        int index = index(name);
        if (index < 0) throw new IllegalArgumentException("Not a list index: " + name);
        if (index >= list.size()) {
            if (value == null) return;
            while (list.size() <= index) list.add(null);
        }
        list.set(index, value);
    }

    private static int index(String name) {
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = fromJson(object.get(key));
                if (value != null) map.put(key, value);
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        return copy(json);
    }
}
