/*
 * Holds an invoice's number, date, total price, payload and success flag.
 */
package ir.pelretro.app.DataClasses;

public class Proforma {
    public String invoiceNumber;
    public String invoiceDate;
    public int totalPrice;
    public String payload;
    public boolean success;
}
