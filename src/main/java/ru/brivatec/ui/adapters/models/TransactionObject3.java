/*
 * Mutable holder for one transaction: two names, a logo string and an amount, all filled by the
 * constructor and changeable later through setters.
 */
package ru.brivatec.ui.adapters.models;

public class TransactionObject3 {
    private String tName;
    private String oName;
    private String logo;
    /**
     * Kept as a double, so amounts are subject to binary floating-point rounding.
     */
    private double amount;
    public TransactionObject3(String tName, String oName, String logo, double amount) {
        this.tName = tName;
        this.oName = oName;
        this.logo = logo;
        this.amount = amount;
    }

    public String gettName() {
        return tName;
    }

    public String getoName() {
        return oName;
    }

    public String getLogo() {
        return logo;
    }

    public double getAmount() {
        return amount;
    }
    public void settName(String tName)
    {
        this.tName=tName;
    }
    public void setoName(String oName)
    {
        this.oName = oName;
    }
    public void setLogo(String logo)
    {
        this.logo = logo;
    }
    public void setAmount(double amount)
    {
        this.amount = amount;
    }

}
