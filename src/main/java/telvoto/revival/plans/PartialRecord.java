/*
 * Holds a name, an amount and a plan as public strings, all given at construction.
 */
package telvoto.revival.plans;

public class PartialRecord {
    public String name, amount, plan;

    public PartialRecord(String name, String amount, String plan) {
        this.name = name;
        this.amount = amount;
        this.plan = plan;
    }
}
