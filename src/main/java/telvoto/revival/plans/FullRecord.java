package telvoto.revival.plans;

/**
 * Six public String fields; the no-arg constructor leaves all of them null.
 */
public class FullRecord {

    public String name, plan, service, note, size, code;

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

    public String getName() {
        return name;
    }

    /**
     * The first argument is stored in code and the last in name, so the parameter names are the
     * reverse of the fields they fill.
     */
    public FullRecord(String name, String plan, String service, String note, String size, String code) {
        this.code = name;
        this.service = service;
        this.note = note;
        this.plan = plan;
        this.size = size;
        this.name = code;
    }
}
