package telvoto.revival.plans;

/**
 * Four-field view of a plan: name, service, plan and size, with no amount.
 */
public class QuadRecord {
    public String name, service, plan, size;

    public QuadRecord(String name, String service, String plan, String size) {
        this.name = name;
        this.service = service;
        this.plan = plan;
        this.size = size;
    }
}
