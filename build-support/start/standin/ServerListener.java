package standin;

import org.junit.runner.notification.RunListener;

/**
 * Starts the local stand-in server (StandInServer) before the first Robolectric sandbox, for the tests and the start
 * command: a JSSE server started after Robolectric has installed Conscrypt fails (BUILD-RECIPE.md).
 */
public class ServerListener extends RunListener {
    public ServerListener() throws Exception {
        StandInServer.start(System.getProperty("standin.keystore"));
    }
}
