/*
 * Holds a unit price and a list price as doubles, plus optional activation and expiry calendars,
 * either set field by field or parsed from two strings.
 */
package com.fenletor.ecategory.data;

import java.util.Calendar;

public class Price {
	private double unitPrice;
	private double listPrice;
	private Calendar activate;
	private Calendar expire;
	
	public Price() {
		
	}
	
	/**
	 * Each string is read as a count of hundredths, so "1990" gives 19.9, and an empty string
	 * gives 0.
	 */
	public Price(String unitPrice_string, String listPrice_string) {
		this.unitPrice = unitPrice_string.isEmpty() ? 0 : Double.parseDouble(unitPrice_string) / 100;
		this.listPrice = listPrice_string.isEmpty() ? 0 : Double.parseDouble(listPrice_string) / 100;
	}

	public double getUnitPrice() {
		return unitPrice;
	}


	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}


	public double getListPrice() {
		return listPrice;
	}


	public void setListPrice(double listPrice) {
		this.listPrice = listPrice;
	}


	public Calendar getActivate() {
		return activate;
	}


	public void setActivate(Calendar activate) {
		this.activate = activate;
	}


	public Calendar getExpire() {
		return expire;
	}


	public void setExpire(Calendar expire) {
		this.expire = expire;
	}
	
	

}
