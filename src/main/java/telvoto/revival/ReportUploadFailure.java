/*
 * Runs on the main thread after an exception in ImageUploadTask and calls uploadStatus with the
 * list unchanged, so the same first image is scheduled again.
 */
package telvoto.revival;

class ReportUploadFailure implements Runnable {
    final ImageUploadTask uploadTask;
    ReportUploadFailure(final ImageUploadTask uploadTask) {
        this.uploadTask=uploadTask;
    }

    @Override
    public void run() {
        uploadTask.task.activity.uploadStatus(uploadTask.task.caption, uploadTask.task.ref, uploadTask.task.list, uploadTask.task.youtube);
    }
}
