// Stand-in for the top-up provider (a billing service): airtime, data and TV purchases, the TV card check and the
// transaction list. Purchases answer unpaid (the wallet is never funded here); each attempt is recorded.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Attempts live in table "transactions": id, username, services, amount, time (epoch seconds), status. */
final class Billing {
    static final String UNPAID = "Insufficient wallet balance";

    private Billing() {}

    /** username, token, amount, number, network, transaction_id. */
    static Reply airtime(Request r) {
        return attempt(r, r.get("network") + " Airtime " + r.get("number"), r.get("amount"));
    }

    /** username, token, plan (plan code), number, transaction_id. */
    static Reply data(Request r) {
        return attempt(r, "Data " + r.get("plan") + " " + r.get("number"), price(r.get("plan")));
    }

    /** username, token, fullname, cnumber, iuc, plan (plan code), transaction_id. */
    static Reply tv(Request r) {
        return attempt(r, "TV " + r.get("plan") + " " + r.get("iuc"), price(r.get("plan")));
    }

    private static Reply attempt(Request r, String services, String amount) {
        if (r.get("username").isEmpty() || r.get("token").isEmpty()) return failed("Invalid username or token");
        Store.insert("transactions", "username", r.get("username"), "services", services, "amount", amount,
                "time", System.currentTimeMillis() / 1000, "status", "failed");
        return failed(UNPAID);
    }

    private static Reply failed(String description) {
        return Reply.json("status", "failed", "description", description);
    }

    /** service (dstv, gotv: 10 digits; startimes: 11), iuc: the card holder and customer number of that card. */
    static Reply tvCheck(Request r) {
        String service = r.get("service").toLowerCase(), iuc = r.get("iuc");
        int length = service.equals("startimes") ? 11 : service.equals("dstv") || service.equals("gotv") ? 10 : 0;
        if (length == 0) return failed("Unknown service");
        if (iuc.length() != length || !iuc.chars().allMatch(Character::isDigit)) return failed("Invalid smart card number");
        return Reply.json("status", "success", "fullname", service.toUpperCase() + " subscriber " + iuc.substring(length - 4),
                "cnumber", "CN" + new StringBuilder(iuc).reverse());
    }

    /** username, token: one line, the user's attempts newest first as [{id, services, amount, time, status}]. */
    static Reply transactions(Request r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> t : Store.select("transactions", "username", r.get("username")))
            list.add(0, Json.obj("id", t.get("id"), "services", t.get("services"), "amount", t.get("amount"),
                    "time", t.get("time"), "status", t.get("status")));
        return Reply.json(200, list);
    }

    /** The provider's price of a plan code (or of several, "a, b"), from the catalogue the app ships. */
    private static String price(String plans) {
        try {
            Object catalogue = Json.parse(Files.readString(Path.of("src/main/assets/plans.json"), StandardCharsets.UTF_8));
            long total = 0;
            for (String plan : plans.split(", ")) {
                for (Object row : (List<?>) catalogue) {
                    Map<?, ?> m = (Map<?, ?>) row;
                    if (plan.equals(m.get("plan"))) total += Long.parseLong(String.valueOf(m.get("amount")));
                }
            }
            return total == 0 ? "" : String.valueOf(total);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
