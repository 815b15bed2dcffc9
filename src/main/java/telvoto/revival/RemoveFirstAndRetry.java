/*
 * On the main thread, drops the image the server just accepted and calls uploadStatus again. That
 * call schedules the next image or, once the list is empty, notifies friends.
 */
package telvoto.revival;

class RemoveFirstAndRetry implements Runnable {
    final ImageUploadTask uploadTask;
    RemoveFirstAndRetry(final ImageUploadTask uploadTask) {
        this.uploadTask=uploadTask;
    }

    @Override
    public void run() {
        uploadTask.task.list.remove(0);
        uploadTask.task.activity.uploadStatus(uploadTask.task.caption, uploadTask.task.ref, uploadTask.task.list, uploadTask.task.youtube);
    }
}
