// Stand-in for the app's PHP server, accounts area: /login.php (sign in, registering new users) and /changepassword.php.
package standin;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** Users live in table "users": id, username, password, email, number, fullname, token. */
final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Accounts() {}

    /** username, password: registers the user (full name: the username; e-mail: username@this host) or signs it in. */
    static Reply login(Request r) {
        String username = r.get("username"), password = r.get("password");
        if (username.isBlank() || password.isEmpty()) return Reply.error("Username and password are required");
        List<Map<String, String>> users = Store.table("users");
        Map<String, String> user;
        synchronized (users) {
            user = Store.find("users", "username", username);
            if (user == null) {
                byte[] token = new byte[16];
                RANDOM.nextBytes(token);
                user = Store.insert("users", "username", username, "password", password, "token", HexFormat.of().formatHex(token),
                        "fullname", username, "email", username + "@" + r.host);
            } else if (!password.equals(user.get("password"))) {
                return Reply.error("Wrong password");
            }
        }
        return Reply.json("status", "success", "userid", user.get("id"), "username", user.get("username"),
                "token", user.get("token"), "email", user.getOrDefault("email", ""), "number", user.getOrDefault("number", ""),
                "fullname", user.getOrDefault("fullname", ""));
    }

    /** userid, token, oldpassword, newpassword. */
    static Reply changePassword(Request r) {
        String userid = r.get("userid"), token = r.get("token"), oldPassword = r.get("oldpassword"), newPassword = r.get("newpassword");
        if (userid.isEmpty() || token.isEmpty() || oldPassword.isEmpty() || newPassword.isEmpty())
            return Reply.error("userid, token, oldpassword and newpassword are required");
        List<Map<String, String>> users = Store.table("users");
        synchronized (users) {
            Map<String, String> user = Store.find("users", "id", userid);
            if (user == null) return Reply.error("Unknown user");
            if (!token.equals(user.get("token"))) return Reply.error("Invalid token");
            if (!oldPassword.equals(user.get("password"))) return Reply.error("Wrong password");
            user.put("password", newPassword);
        }
        return Reply.json("status", "success");
    }
}
