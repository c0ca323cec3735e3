/*
 * A category Item that carries its own product list, which starts empty; getProductList returns
 * the stored list itself, so adding to it changes the category.
 */
package com.fenletor.ecategory.data;

import com.fenletor.data.Item;

import java.util.ArrayList;

/**
 * A category of the catalogue and its products.
 */
public class Category extends Item {
	private ArrayList<Product> productList = new ArrayList<Product>();

	public Category() {
		super();
	}

	public Category(String nameTC, String nameEN, String image) {
		super(nameTC, nameEN, image);
	}

	public ArrayList<Product> getProductList() {
		return productList;
	}

	public void setProductList(ArrayList<Product> productList) {
		this.productList = productList;
	}
}
