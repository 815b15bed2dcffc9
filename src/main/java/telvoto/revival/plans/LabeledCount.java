/*
 * Mutable holder that pairs an integer count with a label string and a unit string, all given at
 * construction.
 */
package telvoto.revival.plans;

public class LabeledCount {
    public int count;
    public String label;
    public String unit;

    public LabeledCount(String label, int count, String unit) {
        this.count = count;
        this.label = label;
        this.unit = unit;
    }
}
