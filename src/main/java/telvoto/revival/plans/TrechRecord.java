/*
 * Serializable value for one trech row: name, size, service, plan and amount, plus a note that
 * TrechDao does not store. The constructor sets every field, and the getters return them
 * unchanged. Being Serializable, a record can be put into an Intent or Bundle extra.
 */
package telvoto.revival.plans;

import java.io.Serializable;

public class TrechRecord implements Serializable{
     public String name;
     public String size;
     public String service;
     public String plan;
     public String amount;
     public String note;

    public TrechRecord(String name, String size, String service, String plan, String amount, String note) {
        this.name = name;
        this.size = size;
        this.service = service;
        this.plan = plan;
        this.amount = amount;
        this.note = note;
    }

    public String getService() {
        return service;
    }

    public String getAmount() {
        return amount;
    }

    public String getPlan() {
        return plan;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getNote() {
        return note;
    }
}
