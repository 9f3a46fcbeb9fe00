/*
 * Wraps one item's key-value map together with the column width and height it is laid out with;
 * each string getter looks up one fixed key in the map and returns its toString().
 */
package ru.brivatec.ui.adapters.models;

import java.util.Map;

public class SingleItemModel3 {

	/**
	 * Every string getter reads this map, so it must be supplied through the three-argument
	 * constructor first; a key that is missing makes get return null, and the toString call then
	 * throws NullPointerException.
	 */
	private Map<String, Object> data;

	private int columnWidth;
	private int columnHeight;

	/**
	 * Leaves data null and both sizes at zero, so any string getter fails until the map is set.
	 */
	public SingleItemModel3() {
	}

	public SingleItemModel3(Map<String, Object> data, int Width, int Height) {
		this.data = data;
		this.columnWidth = Width;
		this.columnHeight = Height;
	}

	public String getUrl() {
		return this.data.get("img").toString();
	}

	public String getUrlBig() {
		return this.data.get("img_big").toString();
	}

	public String getCnt1() {
		return this.data.get("cnt1").toString();
	}
	public String getCnt2() {
		return this.data.get("cnt2").toString();
	}
	public String getCnt3() {
		return this.data.get("cnt3").toString();
	}

	public String getDriverId() {
		return this.data.get("d_id").toString();
	}

	public String getPhone() {
		return this.data.get("phone").toString();
	}


	public String getMsg() {
		return this.data.get("msg").toString();
	}

	public String getTypeId() {
		return this.data.get("atype_id").toString();
	}

	public String getHtml() {
		return this.data.get("html").toString();
	}

	/**
	 * The width and height come back exactly as passed to the constructor, with no scaling or
	 * checks.
	 */
	public int getCw() {
		return this.columnWidth;
	}
	public int getCh() {
		return this.columnHeight;
	}
}
