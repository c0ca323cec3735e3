/*
 * A product Item with more fields. The image string goes to Item's image and the thumbnail becomes
 * its own Image. getDetail follows the same language rule as Item.getName. brand and category hold
 * ids rather than objects.
 */
package com.fenletor.ecategory.data;

import com.fenletor.data.Image;
import com.fenletor.data.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A product: its texts as TC/EN pairs (the unsuffixed getters pick one by the default locale's
 * language, TC as the fallback), its thumbnail, gallery images and prices, and the ids of its
 * brand and category.
 */
public class Product extends Item {
	private String code;
	private Image thumbnail;
	private String detailTC;
	private String detailEN;
	private String brand;
	private String category;
	/**
	 * Both lists start empty, so a product made by the no-argument constructor has lists rather
	 * than null; the getters return these same lists, and callers may add to them.
	 */
	private List<Image> imageList = new ArrayList<Image>();
	private List<Price> priceList = new ArrayList<Price>();

	public Product() {
		super();
	}

	public Product(String nameTC, String nameEN, String code, String image, String thumbnail
			, String detailTC, String detailEN, String brand, String category) {
		super(nameTC, nameEN, image);
		this.code = code;
		this.thumbnail = new Image(thumbnail);
		this.detailTC = detailTC;
		this.detailEN = detailEN;
		this.brand = brand;
		this.category = category;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Image getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Image thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getDetailTC() {
		return detailTC;
	}

	public void setDetailTC(String detailTC) {
		this.detailTC = detailTC;
	}

	public String getDetailEN() {
		return detailEN;
	}

	public void setDetailEN(String detailEN) {
		this.detailEN = detailEN;
	}

	public String getDetail() {
		String locale = Locale.getDefault().getLanguage();
		// Only the English language code selects detailEN; every other language, Chinese included,
		// gets detailTC.
		if (locale.equals(Locale.ENGLISH.getLanguage())) {
			return detailEN;
		}
		return detailTC;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<Image> getImageList() {
		return imageList;
	}

	public void setImageList(List<Image> imageList) {
		this.imageList = imageList;
	}

	public List<Price> getPriceList() {
		return priceList;
	}

	public void setPriceList(List<Price> priceList) {
		this.priceList = priceList;
	}
}
