package telvoto.revival.plans;

/**
 * Six public String fields; the no-arg constructor leaves all of them null.
 */
public class FullRecord {

    public String amount, plan, service, note, size, code;

    public FullRecord() {
    }

    public String getPlan() {
        return plan;
    }

    public String getService() {
        return service;
    }

    public String getNote() {
        return note;
    }

    public String getSize() {
        return size;
    }

    public String getAmount() {
        return amount;
    }

    public FullRecord(String code, String plan, String service, String note, String size, String amount) {
        this.code = code;
        this.service = service;
        this.note = note;
        this.plan = plan;
        this.size = size;
        this.amount = amount;
    }
}
