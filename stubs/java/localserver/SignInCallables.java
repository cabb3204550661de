// Stand-in for the backend's sign-in side callable functions (push token, login analytics,
// verification mail, company codes, new accounts, managers, profile updates), working on the
// LocalServer tree as the signed-in user.
package localserver;

import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static localserver.MainCallables.answer;
import static localserver.MainCallables.company;
import static localserver.MainCallables.num;
import static localserver.MainCallables.people;

class SignInCallables {

    private static final String[] PROFILE_FIELDS = {"email", "firstName", "lastName", "officeName", "managerUID",
            "phoneNumber", "region", "officeAddress", "officeState", "officeCity", "officeNumber", "officeZip"};

    static void addTo(Map<String, LocalServer.Callable> map) {
        map.put("updatePushToken", SignInCallables::updatePushToken);
        map.put("loginAnalytics", SignInCallables::loginAnalytics);
        map.put("resendVerifictionEmail", SignInCallables::resendVerificationEmail);
        map.put("checkCode", SignInCallables::checkCode);
        map.put("createAccount", SignInCallables::createAccount);
        map.put("allManagers", SignInCallables::allManagers);
        map.put("updateUser", SignInCallables::updateUser);
    }

    static Object updatePushToken(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException {
        String company = text(data.get("companyID"));
        callerUser(company, uid).put("pushToken", text(data.get("pushToken")));
        return answer("Push token saved.");
    }

    static Object loginAnalytics(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException {
        String company = text(data.get("companyID"));
        callerUser(company, uid);
        HashMap<String, Object> login = new HashMap<>();
        login.put("uid", uid);
        login.put("date", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
        LocalServer.put(login, "loginAnalytics", company, LocalServer.newKey());
        return answer("Login recorded.");
    }

    static Object resendVerificationEmail(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException {
        String email = uid == null ? "" : text(LocalServer.get("auth", uid, "email"));
        if (email.isEmpty()) throw LocalServer.refuse(Code.UNAUTHENTICATED, "Please sign in first.");
        LocalServer.recordMail("verification", email, null);
        return answer("Verification email sent to " + email + ".");
    }

    static Object checkCode(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException {
        Map<?, ?> code = code(text(data.get("code")));
        HashMap<String, Object> response = new HashMap<>();
        response.put("companyID", num(code.get("companyID")));
        response.put("role", num(code.get("role")));
        response.put("date", text(code.get("date")));
        HashMap<String, Object> result = new HashMap<>();
        result.put("response", response);
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object createAccount(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException {
        Map<?, ?> code = code(text(data.get("code")));
        String email = text(data.get("email")).trim();
        String password = text(data.get("password"));
        if (!email.contains("@")) throw LocalServer.refuse(Code.INVALID_ARGUMENT, "Please enter a valid email address.");
        checkPassword(password);
        if (LocalServer.uidForEmail(email) != null) {
            throw LocalServer.refuse(Code.ALREADY_EXISTS, "An account already exists for " + email + ".");
        }
        String company = text(code.get("companyID"));
        String newUid = "user" + LocalServer.newKey().substring(2);

        HashMap<String, Object> account = new HashMap<>();
        account.put("email", email);
        account.put("password", password);
        account.put("emailVerified", false);
        LocalServer.put(account, "auth", newUid);

        HashMap<String, Object> user = new HashMap<>();
        for (String field : new String[]{"firstName", "lastName", "phoneNumber", "region", "officeName",
                "officeNumber", "officeAddress", "officeCity", "officeState", "officeZip"}) {
            user.put(field, text(data.get(field)).trim());
        }
        user.put("uid", newUid);
        user.put("email", email);
        user.put("role", num(code.get("role")));
        user.put("managerUID", "");
        user.put("reportTotal", 0);
        user.put("fullName", (user.get("firstName") + " " + user.get("lastName")).trim());
        user.put("verified", false);
        LocalServer.put(user, "users", company, newUid);

        Object companies = LocalServer.get("usernameCompanies", newUid, "companyID");
        ArrayList<Object> list = companies instanceof ArrayList ? (ArrayList<Object>) companies : new ArrayList<>();
        Integer companyID = num(code.get("companyID"));
        if (!list.contains(companyID)) list.add(companyID);
        LocalServer.put(list, "usernameCompanies", newUid, "companyID");

        LocalServer.recordMail("verification", email, null);
        return answer("Account created. Please check your email to verify your account.");
    }

    static Object allManagers(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException {
        return answer(people(company(data), uid, role -> role == 1 || role == 2, false));
    }

    static Object updateUser(HashMap<String, Object> data, String uid) throws FirebaseFunctionsException {
        String company = text(data.get("companyID"));
        HashMap<String, Object> user = callerUser(company, uid);
        Map<?, ?> profile = data.get("userProfile") instanceof Map ? (Map<?, ?>) data.get("userProfile") : new HashMap<>();
        String password = text(data.get("password"));
        if (!password.isEmpty()) checkPassword(password);
        if (profile.get("email") != null) {
            String email = text(profile.get("email")).trim();
            if (!email.contains("@")) throw LocalServer.refuse(Code.INVALID_ARGUMENT, "Please enter a valid email address.");
            String owner = LocalServer.uidForEmail(email);
            if (owner != null && !owner.equals(uid)) {
                throw LocalServer.refuse(Code.ALREADY_EXISTS, "The email address " + email + " is already in use by another account.");
            }
            LocalServer.put(email, "auth", uid, "email");
        }
        for (String field : PROFILE_FIELDS) {
            if (profile.get(field) != null) user.put(field, text(profile.get(field)).trim());
        }
        user.put("fullName", (text(user.get("firstName")) + " " + text(user.get("lastName"))).trim());
        if (!password.isEmpty()) LocalServer.put(password, "auth", uid, "password");
        return answer("Profile saved.");
    }

    /** The caller's user node in that company; refused when not signed in or not a member. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> callerUser(String company, String uid) throws FirebaseFunctionsException {
        if (uid == null) throw LocalServer.refuse(Code.UNAUTHENTICATED, "Please sign in first.");
        Object user = LocalServer.get("users", company, uid);
        if (!(user instanceof HashMap)) {
            throw LocalServer.refuse(Code.NOT_FOUND, "No user record found for this account in company " + company + ".");
        }
        return (HashMap<String, Object>) user;
    }

    /** The company code's node {companyID, role, date}; an unknown code is refused. */
    private static Map<?, ?> code(String code) throws FirebaseFunctionsException {
        code = code.trim();
        Object node = code.isEmpty() || code.matches(".*[./#$\\[\\]].*") ? null : LocalServer.get("companyCodes", code);
        if (!(node instanceof Map)) {
            throw LocalServer.refuse(Code.NOT_FOUND, "The company code \"" + code + "\" is not valid. Please check it and try again.");
        }
        return (Map<?, ?>) node;
    }

    private static void checkPassword(String password) throws FirebaseFunctionsException {
        if (password.length() < 6) {
            throw LocalServer.refuse(Code.INVALID_ARGUMENT, "The password must be at least 6 characters long.");
        }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
