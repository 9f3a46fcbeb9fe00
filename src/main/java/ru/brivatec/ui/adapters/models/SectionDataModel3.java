/*
 * Holds one titled section: a header title and id, a flag saying whether the section counts as
 * empty, and the list of SingleItemModel3 items it contains, which is stored as the same list
 * object that was passed in.
 */
package ru.brivatec.ui.adapters.models;

import java.util.ArrayList;

public class SectionDataModel3 {

	private String headerTitle;
	private String headerId;
	/**
	 * Starts as false; only the four-argument constructor can change it, since no setter exists.
	 */
	private Boolean isempty=false;
	private ArrayList<SingleItemModel3> allItemsInSection;

	public SectionDataModel3() {
		isempty=false;
	}

	/**
	 * The empty flag is taken as given and not worked out from the list, so a section can be
	 * marked empty while still holding items.
	 */
	public SectionDataModel3(String headerTitle, String headerId, ArrayList<SingleItemModel3> allItemsInSection, Boolean empty) {
		isempty=empty;
		this.headerTitle = headerTitle;
		this.headerId = headerId;
		this.allItemsInSection = allItemsInSection;
	}

	public String getHeaderTitle() {
		return headerTitle;
	}
	public Boolean getIsEmpty() {
		return isempty;
	}
	public String getHeaderId(){
		return headerId;
	}

	public void setHeaderId(String headerId) {
		this.headerId = headerId;
	}
	public void setHeaderTitle(String headerTitle) {
		this.headerTitle = headerTitle;
	}

	public ArrayList<SingleItemModel3> getAllItemsInSection() {
		return allItemsInSection;
	}

	public void setAllItemsInSection(
			ArrayList<SingleItemModel3> allItemsInSection) {
		this.allItemsInSection = allItemsInSection;
	}

}
