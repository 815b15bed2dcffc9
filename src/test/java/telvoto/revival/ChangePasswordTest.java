/*
 * Signs in, then opens the change-password screen and submits four times. The first two attempts
 * are refused on the device, the third is refused by the server for a wrong old password, and the
 * fourth succeeds. It then signs in afresh with the new password.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** Change password (the menus' "Change password"): refused inputs, a wrong old password, then a change login.php honours. */
public class ChangePasswordTest extends AppTestCase {

    /**
     * Fills both fields and clicks without waiting. Local refusals toast at once; server answers
     * need waitForToast.
     */
    private static void submit(Change_PasswordActivity screen, String old, String fresh) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(fresh);
        screen.findViewById(R.id.change_password).performClick();
    }

    /**
     * Server replies arrive on worker threads, so this keeps running the looper until the latest
     * toast matches.
     */
    private static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusesBadInputAndChangesThePasswordOnTheServer() {
        signIn("ada");
        String token = prefs().getString("token", null);
        Change_PasswordActivity screen = launch(Change_PasswordActivity.class, new Intent(app, Change_PasswordActivity.class));

        submit(screen, "", "newsecret");
        // Checked right after the click with no waiting, which shows these refusals come before
        // any request.
        assertEquals("Enter your old and new password", ShadowToast.getTextOfLatestToast());
        submit(screen, "pw", "abc");
        assertEquals("The new password must have at least 6 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("/changepassword.php").isEmpty());

        submit(screen, "wrong1", "newsecret");
        waitForToast("Wrong password");
        // The only user, "ada", is id 1 in the server store, and the wrong attempt left her
        // password unchanged.
        assertEquals("pw", Store.find("users", "id", "1").get("password"));

        submit(screen, "pw", "newsecret");
        waitForToast("Password changed");
        // Entry 1 is the second request, the successful change (entry 0 was the wrong-password
        // attempt). It sends the token saved at sign-in.
        assertEquals(token, requests("/changepassword.php").get(1).get("token"));

        // signing in again takes the new password
        prefs().edit().clear().commit();
        // Prefs were cleared just above, so this sign-in must store its user and token anew.
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("ada");
        ((EditText) login.findViewById(R.id.password)).setText("newsecret");
        login.findViewById(R.id.login).performClick();
        waitFor("the sign-in", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The same token as before the change, so the change keeps the session token.
        assertEquals(token, prefs().getString("token", null));
    }
}
