package com.fenletor.ecategory.data;

import com.fenletor.data.Item;

/**
 * A brand of the catalogue, referenced from products by its id. It starts unselected.
 */
public class Brand extends Item {
	private String id;
	private boolean selected;

	public Brand() {
		super();
	}

	public Brand(String id, String nameTC, String nameEN, String image) {
		super(nameTC, nameEN, image);
		this.id = id;
		this.selected = false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
