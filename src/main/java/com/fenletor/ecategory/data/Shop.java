/*
 * Holds a shop's paired Chinese and English details (address, phone, business hours and QR code
 * path), its coordinates and a target flag, on top of the name and images kept by Item. Each
 * getter without a language suffix picks the TC or EN value from the default locale's language and
 * falls back to TC. Setting a QR code path also records whether that file exists, through the
 * inherited isFileExists. The Exists flags therefore follow the last path set, unless they are
 * overwritten directly.
 */
package com.fenletor.ecategory.data;

import com.fenletor.data.Item;

import java.util.Locale;

public class Shop extends Item {
	private boolean target;
	private String addressTC;
	private String addressEN;
	private String phoneTC;
	private String phoneEN;
	private String businessHourTC;
	private String businessHourEN;
	
	private String qrCodeTC;
	private String qrCodeEN;
	private boolean qrCodeTCExists;
	private boolean qrCodeENExists;
	private double lat;
	private double lng;
	
	public Shop() {
		super();
	}
	
	/**
	 * lat and lng arrive as strings and go through Double.parseDouble, so a non-numeric or empty
	 * value throws NumberFormatException and a null one throws NullPointerException; target always
	 * starts false.
	 */
	public Shop(String nameTC, String nameEN, String addressTC, String addressEN
			, String phoneTC, String phoneEN, String businessHourTC, String businessHourEN
			, String images, String qrCodeTC, String qrCodeEN, String lat, String lng
			) {
		super(nameTC, nameEN, images);
		this.addressTC = addressTC;
		this.addressEN = addressEN;
		this.phoneTC = phoneTC;
		this.phoneEN = phoneEN;
		this.businessHourTC = businessHourTC;
		this.businessHourEN = businessHourEN;
		// Going through the setters rather than the fields also fills in the matching Exists
		// flags.
		this.setQrCodeEN(qrCodeEN);
		this.setQrCodeTC(qrCodeTC);
		this.lat = Double.parseDouble(lat);
		this.lng = Double.parseDouble(lng);
		this.target = false;
	}

	public String getAddressTC() {
		return addressTC;
	}

	public void setAddressTC(String addressTC) {
		this.addressTC = addressTC;
	}

	public String getAddressEN() {
		return addressEN;
	}

	public void setAddressEN(String addressEN) {
		this.addressEN = addressEN;
	}
	
	/**
	 * Returns addressTC when the default locale's language is Chinese and addressEN when it is
	 * English; any other language, or an exception while reading the locale, gives addressTC.
	 * getPhone, getBusinessHour, getQrCode and isQrCodeExists follow the same rule.
	 */
	public String getAddress() {
		try {
			String locale = Locale.getDefault().getLanguage();
			if (locale.equals(Locale.CHINESE.getLanguage())) {
				return addressTC;
			} else if (locale.equals(Locale.ENGLISH.getLanguage())) { 
				return addressEN;
			}
		} catch (Exception e) {

		}
		return addressTC;
		

	}

	public String getPhoneTC() {
		return phoneTC;
	}

	public void setPhoneTC(String phoneTC) {
		this.phoneTC = phoneTC;
	}

	public String getPhoneEN() {
		return phoneEN;
	}

	public void setPhoneEN(String phoneEN) {
		this.phoneEN = phoneEN;
	}
	
	public String getPhone() {
		try {
			String locale = Locale.getDefault().getLanguage();
			if (locale.equals(Locale.CHINESE.getLanguage())) {
				return phoneTC;
			} else if (locale.equals(Locale.ENGLISH.getLanguage())) { 
				return phoneEN;
			}
		} catch (Exception e) {

		}
		return phoneTC;
	
	}

	public String getBusinessHourTC() {
		return businessHourTC;
	}

	public void setBusinessHourTC(String businessHourTC) {
		this.businessHourTC = businessHourTC;
	}

	public String getBusinessHourEN() {
		return businessHourEN;
	}

	public void setBusinessHourEN(String businessHourEN) {
		this.businessHourEN = businessHourEN;
	}
	
	public String getBusinessHour() {
		try {
			String locale = Locale.getDefault().getLanguage();
			if (locale.equals(Locale.CHINESE.getLanguage())) {
				return businessHourTC;
			} else if (locale.equals(Locale.ENGLISH.getLanguage())) { 
				return businessHourEN;
			}
		} catch (Exception e) {

		}
		return businessHourTC;
	}

	public String getQrCodeTC() {
		return qrCodeTC;
	}

	/**
	 * Overwrites qrCodeTCExists from the new path; a later setQrCodeTCExists call replaces that
	 * result until the path is set again.
	 */
	public void setQrCodeTC(String qrCodeTC) {
		this.qrCodeTC = qrCodeTC;
		qrCodeTCExists = isFileExists(qrCodeTC);
	}

	public String getQrCodeEN() {
		return qrCodeEN;
	}

	public void setQrCodeEN(String qrCodeEN) {
		this.qrCodeEN = qrCodeEN;
		qrCodeENExists = isFileExists(qrCodeEN);
	}
	
	public boolean isQrCodeTCExists() {
		return qrCodeTCExists;
	}

	public void setQrCodeTCExists(boolean qrCodeTCExists) {
		this.qrCodeTCExists = qrCodeTCExists;
	}

	public boolean isQrCodeENExists() {
		return qrCodeENExists;
	}

	public void setQrCodeENExists(boolean qrCodeENExists) {
		this.qrCodeENExists = qrCodeENExists;
	}

	public String getQrCode() {
		try {
			String locale = Locale.getDefault().getLanguage();
			if (locale.equals(Locale.CHINESE.getLanguage())) {
				return qrCodeTC;
			} else if (locale.equals(Locale.ENGLISH.getLanguage())) { 
				return qrCodeEN;
			}
		} catch (Exception e) {

		}
		return qrCodeTC;
	

	}
	
	/**
	 * Picks the flag that matches the path getQrCode would return under the same locale.
	 */
	public boolean isQrCodeExists() {
		try {
			String locale = Locale.getDefault().getLanguage();
			if (locale.equals(Locale.CHINESE.getLanguage())) {
				return qrCodeTCExists;
			} else if (locale.equals(Locale.ENGLISH.getLanguage())) { 
				return qrCodeENExists;
			}
		} catch (Exception e) {

		}
		return qrCodeTCExists;
	

	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public boolean isTarget() {
		return target;
	}

	/**
	 * MapDetailFragment reads this flag to choose which shop to centre on, and clears it when its
	 * back button is pressed.
	 */
	public void setTarget(boolean target) {
		this.target = target;
	}

}
