/*
 * Plain mutable bean for one list section: a header title, a header id and the SingleItemModel
 * entries shown under it, set through the full constructor or the setters.
 */
package ru.brivatec.models;

import java.util.ArrayList;

public class SectionDataModel {

    private String headerTitle;
    private String headerId;
    /**
     * Stored and returned as the same list object, with no copy, so callers share it; after the
     * empty constructor it stays null until set.
     */
    private ArrayList<SingleItemModel> allItemsInSection;

    public SectionDataModel() {
    }

    public SectionDataModel(String headerTitle, String headerId, ArrayList<SingleItemModel> allItemsInSection) {
        this.headerTitle = headerTitle;
        this.headerId = headerId;
        this.allItemsInSection = allItemsInSection;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }
    public String getHeaderId() {
        return headerId;
    }
    public void setHeaderId(String headerId) {
        this.headerId = headerId;
    }
    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public ArrayList<SingleItemModel> getAllItemsInSection() {
        return allItemsInSection;
    }

    public void setAllItemsInSection(ArrayList<SingleItemModel> allItemsInSection) {
        this.allItemsInSection = allItemsInSection;
    }
}
