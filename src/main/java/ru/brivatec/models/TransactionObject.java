/*
 * Plain holder for one transaction: two names, a logo string and a double amount, all given to the
 * single constructor and open to change through setters.
 */
package ru.brivatec.models;

public class TransactionObject {

    private String tName;
    private String oName;
    private String logo;
    private double amount;

    /**
     * There is no empty constructor, so every instance starts with all four values supplied by the
     * caller.
     */
    public TransactionObject(String tName, String oName, String logo,  double amount){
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

    public void settName(String tName) {
        this.tName = tName;
    }

    public void setoName(String oName) {
        this.oName = oName;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

}
