/*
 * Runs on the main thread when the server's last response line lacks "true" and calls uploadStatus
 * with the unchanged list, retrying the same image.
 */
package telvoto.revival;

class RetryUpload implements Runnable {
    final ImageUploadTask uploadTask;
    RetryUpload(final ImageUploadTask uploadTask) {
        this.uploadTask=uploadTask;
    }

    @Override
    public void run() {
        uploadTask.task.activity.uploadStatus(uploadTask.task.caption, uploadTask.task.ref, uploadTask.task.list, uploadTask.task.youtube);
    }
}
