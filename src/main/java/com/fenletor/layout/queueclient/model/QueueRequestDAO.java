/*
 * Carries one queue request as String fields: id, shopCode and ticket_column under the defaults
 * comment, and the remaining fields under the user comment. The getters and setters store and
 * return values unchanged.
 */
package com.fenletor.layout.queueclient.model;

public class QueueRequestDAO {
	
	//defaults
	String id = "";
	/**
	 * Fields have package access, so code in this package can bypass the setters; passing null to
	 * a setter replaces the initial empty string.
	 */
	String shopCode = "";
	String ticket_column = "";

	//user
	String ppl = "";
	/**
	 * ppl and tel are kept as text, and nothing here parses them or checks their format.
	 */
	String tel = "" ;
	String specialRequestString = "";
	String ivrsLang = "";
	String category = "";

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getShopCode() {
		return shopCode;
	}
	public void setShopCode(String shopCode) {
		this.shopCode = shopCode;
	}
	public String getTicket_column() {
		return ticket_column;
	}
	public void setTicket_column(String ticket_column) {
		this.ticket_column = ticket_column;
	}
	public String getPpl() {
		return ppl;
	}
	public void setPpl(String ppl) {
		this.ppl = ppl;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getSpecialRequestString() {
		return specialRequestString;
	}
	public void setSpecialRequestString(String specialRequestString) {
		this.specialRequestString = specialRequestString;
	}
	public String getIvrsLang() {
		return ivrsLang;
	}
	public void setIvrsLang(String ivrsLang) {
		this.ivrsLang = ivrsLang;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	
	

}
