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

    /**
     * The first argument is stored in code and the last in amount (the message type), so the parameter
     * names do not match the fields they fill.
     */
    public FullRecord(String name, String plan, String service, String note, String size, String code) {
        this.code = name;
        this.service = service;
        this.note = note;
        this.plan = plan;
        this.size = size;
        this.amount = code;
    }
}
