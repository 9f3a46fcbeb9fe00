package ru.brivatec.models;

/**
 * One entry of a market section: id, name, description and logo URL.
 */
public class SingleItemModel {

    private String id;
    private String name;
    private String descr;
    private String logo;

    public SingleItemModel(String id, String name, String descr, String logo) {
        this.id = id;
        this.name = name;
        this.descr = descr;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}
