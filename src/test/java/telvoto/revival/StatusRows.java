package telvoto.revival;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Store;
import telvoto.revival.billing.HomeFragment;

/** The statuses tests' setup: accounts and posts as the server holds them (rows as stubs/standin/Timeline.java says). */
final class StatusRows {
    private StatusRows() {}

    /** Signs a user up through the app (LoginActivity) and gives them a status line; returns the user id ("1", "2", ...). */
    static String user(AppTestCase test, String username) {
        String id = test.signIn(username);
        Store.find("users", "id", id).put("status", "Hi, I am " + username);
        return id;
    }

    /** A post the server already holds, with its pictures' URLs; returns its ref. */
    static String post(String userid, long seconds, String caption, String... pictures) {
        String ref = seconds * 1000 + "/" + userid;
        Store.insert("posts", "ref", ref, "userid", userid, "caption", caption, "thumbnail", pictures.length > 0 ? "iVBORw0KGgoAAAANSUhEUgAA" : "",
                "timestamp", seconds, "youtube", "", "type", pictures.length > 0 ? "image" : "text", "approved", "false",
                "url", pictures.length > 0 ? pictures[0] : "", "count", Math.max(1, pictures.length));
        for (String url : pictures) Store.insert("pictures", "ref", ref, "userid", userid, "url", url, "time", seconds);
        return ref;
    }

    static Map<String, String> row(String table, String column, String value) {
        return Store.find(table, column, value);
    }

    /** Home's fragment inside MainActivity. */
    static HomeFragment home(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HomeFragment) return (HomeFragment) f;
        throw new AssertionError("Home is not shown");
    }

    /** Home's timeline list, laid out tall enough to bind every row. */
    static RecyclerView timeline(MainActivity main) {
        View root = home(main).getView();
        assertNotNull(root);
        RecyclerView list = root.findViewById(R.id.rv_recent_updates_status);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list;
    }

    /** Home shows that many rows and has asked for the people to follow that it shows under them. */
    static boolean shows(MainActivity main, int rows) {
        return timeline(main).getChildCount() == rows && !AppTestCase.requests("/newfollow.php").isEmpty();
    }

    /** The row holding a caption, as bound now. */
    static View rowWith(RecyclerView list, String caption) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((android.widget.TextView) row.findViewById(R.id.caption_status)).getText().toString();
            if (text.equals(caption)) return row;
            seen.add(text);
        }
        throw new AssertionError("no row \"" + caption + "\" in " + seen);
    }
}
