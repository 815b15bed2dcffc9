/*
 * Robolectric shadows route MediaController transport controls back into the app's MediaSession
 * within one process. Session's setCallback records the session in the shared SESSIONS map by
 * token, then runs the real setCallback. Each Transport control finds its controller's token in
 * that map and calls the session's dispatch method with a caller built from this process.
 * setCallback must therefore run before any control is used, and forget clears the map between
 * tests.
 */
package telvoto.revival;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Handler;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The system's media-session relay, which Robolectric lacks: on a device a MediaController's transport controls
 * reach the system, which calls the session back on its callback's handler. Here Session remembers each session by
 * its token when the app sets its callback, and Transport hands each control to that session's own dispatch, which
 * posts it to the callback as the system's call would. Tests using MediaPlayService's controls name both shadows in
 * their @Config.
 */
public final class MediaSessionRelay {
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The session is keyed by its own token, so a controller built from that token finds
            // it; a later setCallback replaces the entry.
            SESSIONS.put(session.getSessionToken(), session);
            // @Direct calls the real setCallback, bypassing this shadow, so the callback and
            // handler are stored as on a device; calling session.setCallback here would re-enter
            // this method.
            reflector(SessionReflector.class, session).setCallback(callback, handler);
        }

        @Resetter
        public static void forget() {
            SESSIONS.clear();
            // Also runs the parent shadow's reset, so its state is cleared too.
            ShadowMediaSession.reset();
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject private MediaController.TransportControls controls;

        private SessionReflector session() {
            // The controls object belongs to a controller, and that controller's token selects the
            // session.
            MediaController controller = reflector(ControlsReflector.class, controls).getController();
            return reflector(SessionReflector.class, SESSIONS.get(controller.getSessionToken()));
        }

        private static RemoteUserInfo caller() {
            // The caller names the app package with this process's pid and uid, as a local
            // controller would appear to the session.
            return new RemoteUserInfo("telvoto.revival", Process.myPid(), Process.myUid());
        }

        @Implementation protected void play() { session().dispatchPlay(caller()); }
        @Implementation protected void pause() { session().dispatchPause(caller()); }
        @Implementation protected void stop() { session().dispatchStop(caller()); }
        @Implementation protected void skipToNext() { session().dispatchNext(caller()); }
        @Implementation protected void skipToPrevious() { session().dispatchPrevious(caller()); }
        @Implementation protected void fastForward() { session().dispatchFastForward(caller()); }
        @Implementation protected void rewind() { session().dispatchRewind(caller()); }
        /**
         * The position, in milliseconds, is passed unchanged to dispatchSeekTo.
         */
        @Implementation protected void seekTo(long position) { session().dispatchSeekTo(caller(), position); }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        /**
         * These reach MediaSession's hidden dispatch methods by name and signature; each takes the
         * caller that the session reports to its callback.
         */
        void dispatchPlay(RemoteUserInfo caller);
        void dispatchPause(RemoteUserInfo caller);
        void dispatchStop(RemoteUserInfo caller);
        void dispatchNext(RemoteUserInfo caller);
        void dispatchPrevious(RemoteUserInfo caller);
        void dispatchFastForward(RemoteUserInfo caller);
        void dispatchRewind(RemoteUserInfo caller);
        void dispatchSeekTo(RemoteUserInfo caller, long position);
    }

    @ForType(MediaController.TransportControls.class)
    interface ControlsReflector {
        /**
         * this$0 is the enclosing-instance field of the inner TransportControls class, which holds
         * its MediaController.
         */
        @org.robolectric.util.reflector.Accessor("this$0")
        MediaController getController();
    }
}
