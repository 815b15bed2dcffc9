/*
 * Holds everything one image-upload step needs. When the activity's Handler fires it after its
 * delay, it starts an ImageUploadTask on a new thread, which keeps the network work off the thread
 * that ran the Handler.
 */
package telvoto.revival;

import java.util.ArrayList;

class DelayedUploadTask implements Runnable {
    final ShareStatusActivity activity;
    final ArrayList list;
    final String caption;
    final long timestamp;
    final String youtube;
    final String ref;
    DelayedUploadTask(final ShareStatusActivity activity, final ArrayList list, final String caption, final long timestamp, final String youtube, final String ref) {
        this.activity=activity;
        this.list=list;
        this.caption=caption;
        this.timestamp=timestamp;
        this.youtube = youtube;
        this.ref = ref;
    }

    @Override
    public void run() {
        Thread thread=new Thread(new ImageUploadTask(this));
        thread.start();
    }
}
