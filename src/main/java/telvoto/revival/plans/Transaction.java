package telvoto.revival.plans;

/**
 * One billing attempt of the user: the service bought, amount, status and time in epoch seconds.
 */
public class Transaction {
    public String id, billName, amount, status, date;

    public Transaction(String id, String billName, String amount, String status, String date) {
        this.id = id;
        this.billName = billName;
        this.amount = amount;
        this.status = status;
        this.date = date;
    }
}
