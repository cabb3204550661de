// Stands in for the app's cloud functions of the main side (Firebase callable functions): realtors and
// sales people, point records and their totals, approve/deny/delete, on-hold points, the client
// registration page and its PDF mail (plain stand-in: the mail is recorded, no PDF is rendered), company
// codes and text notifications. Each callable reads and writes LocalServer's tree as the signed-in user
// and answers a map shaped the way the app's listener for that call reads it.
package localserver;

import com.google.firebase.functions.FirebaseFunctionsException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Registers lambdas and method references by name in LocalServer's callable map through addTo.
 * Each resolves the company key with company(), which turns a number such as 12.0 into "12",
 * before reading or writing the shared static tree. Most calls then fetch the caller's record at
 * users/<company>/<uid> and gate on its numeric role: role 1 acts on every record, role 2 only on
 * records whose managerUID is its uid, and allRealtors lists role 4. The two text-notification
 * calls only check that a uid is present. Point records are stored under clients/<company>/<key>
 * with keys from LocalServer.newKey, and are returned as copies built by recordMap, sorted by
 * parsed date, with totals counted from approved records. Failures are thrown as
 * LocalServer.refuse exceptions, and results are wrapped as {response: ...} by answer.
 */
final class MainCallables {

    private MainCallables() {}

    /** The app writes record dates as MM/dd/yyyy (AddRewardsFragment / CreateOnHoldPointsFragment.formatDate). */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter READ_DATE = DateTimeFormatter.ofPattern("M/d/yyyy");

    static void addTo(Map<String, LocalServer.Callable> map) {
        map.put("allRealtors", (d, uid) -> answer(people(company(d), uid, role -> role == 4, true)));
        map.put("allSales", (d, uid) -> answer(people(company(d), uid, role -> role == 3, false)));
        map.put("getClients", (d, uid) -> {
            String co = company(d), realtor = str(d, "userUID");
            int role = num(caller(co, uid).get("role"));
            if ((role < 1 || role > 3) && !realtor.equals(uid))
                throw LocalServer.refuse("You can only see your own points.");
            return pointsAnswer("realtorsPoints", co, r -> realtor.equals(str(r, "realtorUID")));
        });
        map.put("getSubmittedPoints", (d, uid) -> {
            String co = company(d);
            caller(co, uid);
            return pointsAnswer("salesPoints", co, r -> uid.equals(str(r, "salesRepUID")));
        });
        map.put("getNotifications", MainCallables::managerPoints);
        map.put("createClient", MainCallables::createClient);
        map.put("createOnHoldPoints", MainCallables::createOnHoldPoints);
        map.put("approvePoints", review(true));
        map.put("denyPoints", review(false));
        map.put("deletePoints", MainCallables::deletePoints);
        map.put("createHTMLString", MainCallables::createHTMLString);
        map.put("createPDFAndEmail", MainCallables::createPDFAndEmail);
        map.put("addCompnayCodeToUser", MainCallables::addCompanyCode);
        map.put("getTextNotifications", MainCallables::textNotifications);
        map.put("clearTextNotification", (d, uid) -> {
            String co = company(d), key = str(d, "notificationUID");
            signedIn(uid);
            if (key.isEmpty() || LocalServer.get("textNotifications", co, uid, key) == null)
                throw LocalServer.refuse("That notification was not found.");
            LocalServer.put(null, "textNotifications", co, uid, key);
            return answer("Notification cleared.");
        });
    }

    // ---- people ----

    /** Users of the company whose role matches, sorted by name: {name, uid} and, for realtors, email/officeName/region. */
    static ArrayList<HashMap<String, Object>> people(String co, String uid, IntPredicate role, boolean realtorFields)
            throws FirebaseFunctionsException {
        caller(co, uid);
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        children("users", co).forEach((key, user) -> {
            if (!role.test(num(user.get("role")))) return;
            HashMap<String, Object> p = new HashMap<>();
            p.put("name", fullName(user));
            p.put("uid", key);
            if (realtorFields) for (String f : new String[]{"email", "officeName", "region"}) p.put(f, str(user, f));
            list.add(p);
        });
        list.sort(Comparator.comparing(p -> ((String) p.get("name")).toLowerCase()));
        return list;
    }

    // ---- point records ----

    /** The Points screen (managers): every record for role 1, the records it manages for role 2, keyed by node name. */
    private static Object managerPoints(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d);
        int role = num(caller(co, uid).get("role"));
        if (role != 1 && role != 2) throw LocalServer.refuse("Only managers can review points.");
        ArrayList<HashMap<String, Object>> records = records(co, r -> role == 1 || uid.equals(str(r, "managerUID")));
        HashMap<String, Object> byNode = new HashMap<>();
        for (HashMap<String, Object> r : records) byNode.put((String) r.get("nodeName"), r);
        // The listener reads every value of "response" as a record, so the totals stay beside it.
        HashMap<String, Object> out = answer(byNode);
        out.putAll(totals(records));
        return out;
    }

    /** {response: {listKey: [records], currentTotal, runningTotal}} as the points listeners read it. */
    private static HashMap<String, Object> pointsAnswer(String listKey, String co, Predicate<Map<String, Object>> which) {
        ArrayList<HashMap<String, Object>> records = records(co, which);
        HashMap<String, Object> response = totals(records);
        response.put(listKey, records);
        return answer(response);
    }

    /** Copies of the company's records that match, newest date first. */
    private static ArrayList<HashMap<String, Object>> records(String co, Predicate<Map<String, Object>> which) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        children("clients", co).forEach((key, r) -> { if (which.test(r)) list.add(recordMap(key, r)); });
        list.sort(Comparator.comparing((HashMap<String, Object> r) -> date(r.get("date")),
                Comparator.nullsLast(Comparator.reverseOrder())).thenComparing(r -> (String) r.get("nodeName")));
        return list;
    }

    /** A record as the listeners read it: every ClientObject field, numbers as Integer, rewards as a list of maps. */
    private static HashMap<String, Object> recordMap(String key, Map<String, Object> r) {
        HashMap<String, Object> m = new HashMap<>();
        for (String f : new String[]{"date", "clientName", "communityVisited", "managerUID", "region", "realtorName",
                "salesRep", "salesRepUID", "approvedBy", "realtorUID", "realtorEmail"}) m.put(f, str(r, f));
        m.put("approved", bool(r.get("approved")));
        m.put("hasBeenChecked", bool(r.get("hasBeenChecked")));
        ArrayList<HashMap<String, Object>> points = rewards(r.get("points"));
        m.put("points", points);
        m.put("totalPoints", r.get("totalPoints") != null ? num(r.get("totalPoints")) : sum(points));
        m.put("nodeName", key);
        return m;
    }

    /** Reward maps {name, nodeName, points, shortName, rewardID, mustHaveClient} from a list (or a Firebase-style map). */
    private static ArrayList<HashMap<String, Object>> rewards(Object list) {
        ArrayList<HashMap<String, Object>> out = new ArrayList<>();
        Iterable<?> items = list instanceof Map<?, ?> m ? m.values() : list instanceof List<?> l ? l : List.of();
        for (Object o : items) {
            if (!(o instanceof Map<?, ?> p)) continue;
            HashMap<String, Object> reward = new HashMap<>();
            reward.put("name", str(p, "name"));
            reward.put("nodeName", str(p, "nodeName"));
            reward.put("shortName", str(p, "shortName"));
            reward.put("points", num(p.get("points")));
            reward.put("rewardID", num(p.get("rewardID")));
            reward.put("mustHaveClient", bool(p.get("mustHaveClient")));
            out.add(reward);
        }
        return out;
    }

    private static int sum(List<HashMap<String, Object>> rewards) {
        return rewards.stream().mapToInt(p -> (Integer) p.get("points")).sum();
    }

    /** currentTotal / runningTotal: points of the approved records dated in this quarter / this year. */
    private static HashMap<String, Object> totals(List<HashMap<String, Object>> records) {
        LocalDate today = LocalDate.now();
        int quarter = 0, year = 0;
        for (HashMap<String, Object> r : records) {
            LocalDate day = date(r.get("date"));
            if (!bool(r.get("approved")) || day == null || day.getYear() != today.getYear()) continue;
            int points = (Integer) r.get("totalPoints");
            year += points;
            if ((day.getMonthValue() - 1) / 3 == (today.getMonthValue() - 1) / 3) quarter += points;
        }
        HashMap<String, Object> m = new HashMap<>();
        m.put("currentTotal", quarter);
        m.put("runningTotal", year);
        return m;
    }

    /** A new unchecked record from the sent fields, with the caller as sales rep. */
    private static HashMap<String, Object> newRecord(HashMap<String, Object> d, String co, String uid)
            throws FirebaseFunctionsException {
        Map<String, Object> caller = caller(co, uid);
        if (num(caller.get("role")) < 1 || num(caller.get("role")) > 3)
            throw LocalServer.refuse("Only sales people and managers can add points.");
        if (date(d.get("date")) == null) throw LocalServer.refuse("The date must be written as MM/dd/yyyy.");
        HashMap<String, Object> r = new HashMap<>();
        for (String f : new String[]{"clientName", "communityVisited", "date", "region"}) r.put(f, str(d, f));
        ArrayList<HashMap<String, Object>> points = rewards(d.get("points"));
        // The app does not send mustHaveClient; the company's reward of that node name tells it.
        for (HashMap<String, Object> p : points)
            p.put("mustHaveClient", bool(p.get("mustHaveClient"))
                    || bool(LocalServer.get("rewards", co, str(p, "nodeName"), "mustHaveClient")));
        r.put("points", points);
        r.put("totalPoints", sum(points));
        r.put("approved", false);
        r.put("hasBeenChecked", false);
        r.put("approvedBy", "");
        r.put("salesRep", fullName(caller));
        r.put("salesRepUID", uid);
        // A manager entering points has no manager; a role-2 manager then manages the record itself.
        String manager = str(caller, "managerUID");
        r.put("managerUID", manager.isEmpty() && num(caller.get("role")) == 2 ? uid : manager);
        return r;
    }

    private static Object createClient(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d), realtorUID = str(d, "realtorUID");
        HashMap<String, Object> r = newRecord(d, co, uid);
        Map<String, Object> realtor = asMap(realtorUID.isEmpty() ? null : LocalServer.get("users", co, realtorUID));
        if (realtor == null) throw LocalServer.refuse("That realtor was not found.");
        r.put("realtorUID", realtorUID);
        r.put("realtorName", fullName(realtor));
        r.put("realtorEmail", str(realtor, "email"));
        String key = LocalServer.newKey();
        r.put("nodeName", key);
        LocalServer.put(r, "clients", co, key);
        HashMap<String, Object> out = answer("Points successfully saved.");
        out.put("clientRecord", recordMap(key, r));
        return out;
    }

    /** Points for a realtor known only by email, held under onHoldPoints/<companyID>/<key>. */
    private static Object createOnHoldPoints(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d), email = str(d, "realtorEmail").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw LocalServer.refuse("Please enter a valid realtor email.");
        HashMap<String, Object> r = newRecord(d, co, uid);
        r.put("realtorEmail", email);
        String key = LocalServer.newKey();
        r.put("nodeName", key);
        LocalServer.put(r, "onHoldPoints", co, key);
        return answer("Points are on hold for " + email + ".");
    }

    /** approvePoints / denyPoints: role 1, or role 2 on the records it manages, marks the record checked. */
    private static LocalServer.Callable review(boolean approve) {
        return (d, uid) -> {
            String co = company(d), id = str(d, "clientID");
            Map<String, Object> caller = caller(co, uid), record = record(co, id);
            int role = num(caller.get("role"));
            if (role != 1 && !(role == 2 && uid.equals(str(record, "managerUID"))))
                throw LocalServer.refuse("Only the record's manager can " + (approve ? "approve" : "deny") + " these points.");
            LocalServer.put(true, "clients", co, id, "hasBeenChecked");
            LocalServer.put(approve, "clients", co, id, "approved");
            LocalServer.put(fullName(caller), "clients", co, id, "approvedBy");
            return answer(approve ? "Points approved." : "Points denied.");
        };
    }

    /** Role 1, role 2 on its records or role 3 on its own submissions may delete a record not yet approved. */
    private static Object deletePoints(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d), id = str(d, "clientID");
        Map<String, Object> record = record(co, id);
        int role = num(caller(co, uid).get("role"));
        boolean mayDelete = role == 1 || role == 2 && uid.equals(str(record, "managerUID"))
                || role == 3 && uid.equals(str(record, "salesRepUID"));
        if (!mayDelete) throw LocalServer.refuse("You cannot delete these points.");
        if (bool(record.get("approved"))) throw LocalServer.refuse("Approved points cannot be deleted.");
        LocalServer.put(null, "clients", co, id);
        return answer("Points deleted.");
    }

    private static Map<String, Object> record(String co, String id) throws FirebaseFunctionsException {
        Map<String, Object> record = asMap(id.isEmpty() ? null : LocalServer.get("clients", co, id));
        if (record == null) throw LocalServer.refuse("Those points were not found.");
        return record;
    }

    // ---- client registration ----

    /** Sections of the registration page: a heading, then regObject keys with their labels. */
    private static final String[][] PAGE = {
            {"Customer", "customerName", "Name", "customerEmail", "Email", "customerPhone", "Phone",
                    "customerAdress", "Address", "customerCity", "City", "customerState", "State", "customerZip", "Zip",
                    "customerPriceRange", "Price range", "moveinDate", "Move-in date", "customerBedrooms", "Bedrooms",
                    "customerBaths", "Baths", "customerSquareFeet", "Square feet", "qMonthlyPayment", "Monthly payment"},
            {"Realtor", "realtorName", "Name", "realtorEmail", "Email", "realtorPhoneNumber", "Phone",
                    "actingAs", "Acting as", "operateState", "Operating state"},
            {"Broker", "brokerName", "Name", "brokerPhoneNumber", "Phone", "brokerAddress", "Address",
                    "brokerCity", "City", "brokerState", "State", "brokerZip", "Zip"},
            {"Home consultant", "homeConsultant", "Name"}};

    private static Object createHTMLString(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d);
        caller(co, uid);
        Map<String, Object> reg = asMap(d.get("regObject"));
        if (reg == null) throw LocalServer.refuse("The registration form was empty.");
        HashMap<String, Object> fields = new HashMap<>(reg);
        String consultant = str(reg, "homeConsultantUID");
        Map<String, Object> person = asMap(consultant.isEmpty() ? null : LocalServer.get("users", co, consultant));
        fields.put("homeConsultant", person == null ? "" : fullName(person));

        String title = escape((str(asMap(LocalServer.get("company", co)), "name") + " Client Registration").trim());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        for (String[] section : PAGE) {
            StringBuilder rows = new StringBuilder();
            for (int i = 1; i < section.length; i += 2) {
                String value = str(fields, section[i]).trim();
                if (!value.isEmpty())
                    rows.append("<tr><th>").append(section[i + 1]).append("</th><td>").append(escape(value)).append("</td></tr>");
            }
            if (rows.length() > 0) html.append("<h2>").append(section[0]).append("</h2><table>").append(rows).append("</table>");
        }
        html.append("<p>Date: ").append(LocalDate.now().format(DATE)).append("</p></body></html>");

        String key = LocalServer.newKey();
        HashMap<String, Object> node = new HashMap<>();
        node.put("html", html.toString());
        node.put("createdBy", uid);
        node.put("homeConsultantUID", consultant);
        node.put("date", LocalDate.now().format(DATE));
        LocalServer.put(node, "html", co, key);
        HashMap<String, Object> out = answer("Registration page created.");
        out.put("html", html.toString());
        out.put("nodeName", key);
        return out;
    }

    /** Plain stand-in: no PDF is rendered and no mail is sent; a "pdf" mail {type, to, nodeName, from} is recorded. */
    private static Object createPDFAndEmail(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d), personUID = str(d, "emailAddressPersonUID"), nodeName = str(d, "nodeName");
        caller(co, uid);
        Map<String, Object> person = asMap(personUID.isEmpty() ? null : LocalServer.get("users", co, personUID));
        String email = str(person, "email");
        if (email.isEmpty()) email = str(asMap(personUID.isEmpty() ? null : LocalServer.get("auth", personUID)), "email");
        if (person == null || email.isEmpty()) throw LocalServer.refuse("The home consultant to email was not found.");
        if (nodeName.isEmpty() || LocalServer.get("html", co, nodeName) == null)
            throw LocalServer.refuse("The registration page was not found. Please reload it.");
        HashMap<String, Object> mail = new HashMap<>();
        mail.put("nodeName", nodeName);
        mail.put("from", uid);
        LocalServer.recordMail("pdf", email, mail);
        return answer("Registration sent to " + email + ".");
    }

    // ---- account ----

    /** Adds the code's company to the caller and copies the caller's user record there with the code's role. */
    private static Object addCompanyCode(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d), code = str(d, "code").trim();
        Map<String, Object> user = caller(co, uid);
        Map<String, Object> codeNode = asMap(code.isEmpty() || code.contains("/") ? null : LocalServer.get("companyCodes", code));
        if (codeNode == null) throw LocalServer.refuse("That company code is not valid.");
        int newCompany = num(codeNode.get("companyID"));
        String target = String.valueOf(newCompany);
        if (LocalServer.get("users", target, uid) != null) throw LocalServer.refuse("Your account already belongs to that company.");

        ArrayList<Object> companies = new ArrayList<>();
        if (LocalServer.get("usernameCompanies", uid, "companyID") instanceof List<?> l) companies.addAll(l);
        if (companies.stream().noneMatch(c -> num(c) == newCompany)) companies.add(newCompany);
        LocalServer.put(companies, "usernameCompanies", uid, "companyID");

        HashMap<String, Object> copy = new HashMap<>(user);
        copy.put("role", num(codeNode.get("role")));
        // Manager and region belong to the old company; the new one asks for them at sign-in.
        copy.put("managerUID", "");
        copy.put("region", "");
        LocalServer.put(copy, "users", target, uid);
        return answer("Company added.");
    }

    /** The caller's text notifications with their key, newest date first (then newest key). */
    private static Object textNotifications(HashMap<String, Object> d, String uid) throws FirebaseFunctionsException {
        String co = company(d);
        signedIn(uid);
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        children("textNotifications", co, uid).forEach((key, n) -> {
            HashMap<String, Object> m = new HashMap<>();
            for (String f : new String[]{"title", "body", "date"}) m.put(f, str(n, f));
            m.put("key", key);
            list.add(m);
        });
        list.sort(Comparator.comparing((HashMap<String, Object> n) -> date(n.get("date")), Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(n -> (String) n.get("key"), Comparator.reverseOrder()));
        return answer(list);
    }

    // ---- shared helpers ----

    static HashMap<String, Object> answer(Object response) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("response", response);
        return m;
    }

    /** data["companyID"] (an Int from the app) as the tree's key. */
    static String company(HashMap<String, Object> d) throws FirebaseFunctionsException {
        Object c = d == null ? null : d.get("companyID");
        if (c == null || c.toString().isBlank()) throw LocalServer.refuse("No company was given.");
        return c instanceof Number n ? String.valueOf(n.intValue()) : c.toString().trim();
    }

    private static void signedIn(String uid) throws FirebaseFunctionsException {
        if (uid == null || uid.isEmpty()) throw LocalServer.refuse("Please sign in again.");
    }

    /** The signed-in user's record in the company. */
    private static Map<String, Object> caller(String co, String uid) throws FirebaseFunctionsException {
        signedIn(uid);
        Map<String, Object> user = asMap(LocalServer.get("users", co, uid));
        if (user == null) throw LocalServer.refuse("Your account was not found for this company.");
        return user;
    }

    private static String fullName(Map<String, Object> user) {
        String full = str(user, "fullName").trim();
        return full.isEmpty() ? (str(user, "firstName") + " " + str(user, "lastName")).trim() : full;
    }

    /** The map children of the node at path, by key (an empty map when missing). */
    private static Map<String, Map<String, Object>> children(String... path) {
        HashMap<String, Map<String, Object>> out = new HashMap<>();
        if (LocalServer.get(path) instanceof Map<?, ?> node)
            node.forEach((k, v) -> { Map<String, Object> m = asMap(v); if (m != null) out.put(k.toString(), m); });
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map<?, ?> ? (Map<String, Object>) o : null;
    }

    private static String str(Map<?, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v.toString();
    }

    static int num(Object v) {
        if (v instanceof Number n) return n.intValue();
        try {
            return v == null ? 0 : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean b ? b : "true".equalsIgnoreCase(String.valueOf(v));
    }

    /** A record date, or null when it is not MM/dd/yyyy. */
    private static LocalDate date(Object text) {
        try {
            return text == null ? null : LocalDate.parse(text.toString().trim(), READ_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
