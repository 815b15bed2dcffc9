package telvoto.revival.plans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable so a whole job can be handed to another component; every element type of files must
 * be Serializable too.
 */
public class UploadJob implements Serializable {
    public String name, filePath, mimeType, userId, plan, fileName, service, size, amount, note, status;
    public ArrayList<UploadFile> files;
    public long createdAt;
    public int attempts;

    public ArrayList<UploadFile> getFiles() {
        return files;
    }

    public UploadJob(String name, int attempts, String filePath, String mimeType, String userId, String plan,
                     long createdAt, String fileName, String service, String size, String amount, String note, String status, ArrayList<UploadFile> files) {
        this.name = name;
        this.attempts = attempts;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.userId = userId;
        this.plan = plan;
        this.createdAt = createdAt;
        this.fileName = fileName;
        this.service = service;
        this.size = size;
        this.amount = amount;
        this.note = note;
        this.status = status;
        this.files = files;
    }

    /**
     * Leaves every field null or zero, files included.
     */
    public UploadJob() {
    }
}
