/*
 * Holds one flat set of screen settings and reads and writes them through plain getters and
 * setters that do no checks or conversion. The settings are String values named BG, Font, Top or
 * Bottom, Zh/En text and int size pairs, two per-group String lists and one stored Exception. The
 * synchronized getInstance creates one shared copy on its first call and returns that same object
 * on every later call. The public constructor can still build separate objects that are not the
 * shared one. String fields start null, int fields start 0, and both lists start empty.
 */
package com.fenletor.layout.queueclient.model;

import java.util.ArrayList;
import java.util.List;

public class QueueCustomization {

	/**
	 * Only getInstance reads or writes this field, and that method is synchronized, so two first
	 * calls cannot each create an object; volatile makes the stored reference visible to every
	 * thread.
	 */
	private static volatile QueueCustomization instance = null;

	/**
	 * The two lists are created here so that getQueueGroupBG and getQueueGroupFont can be iterated
	 * or added to at once; every other field keeps its Java default of null or 0.
	 */
	public QueueCustomization(){
		queue_groupBG = new ArrayList<String>();
		queue_groupFont = new ArrayList<String>();
	}



	/**
	 * Returns null until setMenuItemCalledBG is called, because the field has no initializer and
	 * the constructor does not set it.
	 */
	public String getMenuItemCalledBG() {
		return menu_item_calledBG;
	}


	public void setMenuItemCalledBG(String menu_item_calledBG) {
		this.menu_item_calledBG = menu_item_calledBG;
	}


	public String getMenuItemCalledFont() {
		return menu_item_calledFont;
	}


	public void setMenuItemCalledFont(String menu_item_calledFont) {
		this.menu_item_calledFont = menu_item_calledFont;
	}


	/**
	 * This field has package access, so classes in this package can read or assign it directly as
	 * well as through the accessors; a null value means no exception has been stored on this
	 * object.
	 */
	Exception exception = null;
	/**
	 * The setter stores the caller's list and the getter returns that same list, with no copy made
	 * either way, so changes made through any reference show up here, including in the shared
	 * instance.
	 */
	private List<String> queue_groupBG;
	private List<String> queue_groupFont;
	private String buttons_defaultBG;
	private String button_selectedBG;
	private String buttons_defaultFont;
	private String button_selectedFont;
	/**
	 * Each of these appearance values is an opaque String stored and returned exactly as given;
	 * nothing here parses or checks its format.
	 */
	private String numOfPplFieldTop;
	private String numOfPplFieldBottom;
	private String numOfPplFieldFont;
	private String numberButtonTop;
	private String numberButtonBottom;
	private String numberButtonFont;
	private String background;
	private String subBackground;
	private String font;
	/**
	 * Most text items come as a Zh/En text pair with a matching Zh/En int size pair and one shared
	 * Font value.
	 */
	private String quotaExceedTextZh;
	private String quotaExceedTextEn;
	private String menu_item_calledBG;
	private String menu_item_calledFont;
	/**
	 * Sizes are plain ints with no range check, and 0 is also the default, so a size set to 0
	 * cannot be told apart from one that was never set.
	 */
	private int quotaExceedSizeZh;
	private int quotaExceedSizeEn;
	private String quotaExceedFont;
	private String yourNumberFieldTextZh;
	private String yourNumberFieldTextEn;
	private int yourNumberFieldSizeZh;
	private int yourNumberFieldSizeEn;
	private String yourNumberFieldFont;
	/**
	 * The waiting number has only one size and no Zh/En split, unlike the text fields around it.
	 */
	private String waitingNumFont;
	private int waitingNumSize;
	private String termsFieldTextZh;
	private String termsFieldTextEn;
	private int termsFieldSizeZh;
	private int termsFieldSizeEn;
	private String termsFieldFont;
	private String instructionsTextZh;
	private String instructionsTextEn;
	private int instructionsSizeZh;
	private int instructionsSizeEn;
	private String instructionsFont;
	private String telInstructionsTextZh;
	private String telInstructionsTextEn;
	private int telInstructionsSizeZh;
	private int telInstructionsSizeEn;
	private String telInstructionsFont;

	/**
	 * The sufficientMode, serviceDisabled and breakTime groups share one shape: Zh/En text, Zh/En
	 * size, and their own BG and Font values.
	 */
	private int sufficientModeSizeZh;
	private int sufficientModeSizeEn;
	private String sufficientModeTextZh;
	private String sufficientModeTextEn;
	
	private String sufficientModeBG;
	private String sufficientModeFont;

	private String serviceDisabledTextZh;
	private String serviceDisabledTextEn;
	private int serviceDisabledSizeZh;
	private int serviceDisabledSizeEn;
	private String serviceDisabledBG;
	private String serviceDisabledFont;

	private String breakTimeTextZh;
	private String breakTimeTextEn;
	private int breakTimeSizeZh;
	private int breakTimeSizeEn;
	private String breakTimeBG;
	private String breakTimeFont;
	
	/**
	 * The expired and alert texts have only Zh/En strings, with no size, BG or Font fields of
	 * their own.
	 */
	private String expiredZh;
	private String expiredEn;
	private String alertZh;
	private String alertEn;

	
	/**
	 * A bare int with no unit or bounds enforced here; it reads as 0 until setTicketHeight is
	 * called.
	 */
	private int ticketHeight;
	private String ticketNoZh;
	private String ticketNoEn;
	
	/**
	 * Zh/En text only; these are separate fields from numOfPplFieldTop, numOfPplFieldBottom and
	 * numOfPplFieldFont.
	 */
	private String numOfPplZh;
	private String numOfPplEn;
	
	/**
	 * Returns whatever setException last stored or a direct assignment put there; it is null on a
	 * new object.
	 */
	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * The returned list is the stored object itself, so adding to it changes this object's
	 * settings; it returns null if setQueueGroupBG(null) was called.
	 */
	public List<String> getQueueGroupBG() {
		return queue_groupBG;
	}

	/**
	 * A null argument is accepted and replaces the empty list from the constructor, after which
	 * callers of the getter must handle null.
	 */
	public void setQueueGroupBG(List<String> queue_groupBG) {
		this.queue_groupBG = queue_groupBG;
	}

	/**
	 * The same rules as getQueueGroupBG apply: this is the live stored list, not a copy, and it is
	 * null only if set that way.
	 */
	public List<String> getQueueGroupFont() {
		return queue_groupFont;
	}

	/**
	 * The two lists are set and read independently, so nothing keeps their lengths or element
	 * order in step.
	 */
	public void setQueueGroupFont(List<String> queue_groupFont) {
		this.queue_groupFont = queue_groupFont;
	}

	public String getButtonsDefaultBG() {
		return buttons_defaultBG;
	}

	public void setButtonsDefaultBG(String buttons_defaultBG) {
		this.buttons_defaultBG = buttons_defaultBG;
	}

	public String getButtonSelectedBG() {
		return button_selectedBG;
	}

	public void setButtonSelectedBG(String button_selectedBG) {
		this.button_selectedBG = button_selectedBG;
	}

	public String getButtonsDefaultFont() {
		return buttons_defaultFont;
	}

	public void setButtonsDefaultFont(String buttons_defaultFont) {
		this.buttons_defaultFont = buttons_defaultFont;
	}

	public String getButtonSelectedFont() {
		return button_selectedFont;
	}

	public void setButtonSelectedFont(String button_selectedFont) {
		this.button_selectedFont = button_selectedFont;
	}


	public String getNumOfPplFieldTop() {
		return numOfPplFieldTop;
	}

	public void setNumOfPplFieldTop(String numOfPplFieldTop) {
		this.numOfPplFieldTop = numOfPplFieldTop;
	}


	public String getNumOfPplFieldBottom() {
		return numOfPplFieldBottom;
	}

	public void setNumOfPplFieldBottom(String numOfPplFieldBottom) {
		this.numOfPplFieldBottom = numOfPplFieldBottom;
	}


	public String getNumOfPplFieldFont() {
		return numOfPplFieldFont;
	}

	public void setNumOfPplFieldFont(String numOfPplFieldFont) {
		this.numOfPplFieldFont = numOfPplFieldFont;
	}


	public String getNumberButtonTop() {
		return numberButtonTop;
	}

	public void setNumberButtonTop(String numberButtonTop) {
		this.numberButtonTop = numberButtonTop;
	}


	public String getNumberButtonBottom() {
		return numberButtonBottom;
	}

	public void setNumberButtonBottom(String numberButtonBottom) {
		this.numberButtonBottom = numberButtonBottom;
	}


	public String getNumberButtonFont() {
		return numberButtonFont;
	}

	public void setNumberButtonFont(String numberButtonFont) {
		this.numberButtonFont = numberButtonFont;
	}


	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getSubBackground() {
		return subBackground;
	}

	public void setSubBackground(String subBackground) {
		this.subBackground = subBackground;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getQuotaExceedTextZh() {
		return quotaExceedTextZh;
	}

	public void setQuotaExceedTextZh(String quotaExceedTextZh) {
		this.quotaExceedTextZh = quotaExceedTextZh;
	}

	public String getQuotaExceedTextEn() {
		return quotaExceedTextEn;
	}

	public void setQuotaExceedTextEn(String quotaExceedTextEn) {
		this.quotaExceedTextEn = quotaExceedTextEn;
	}


	public int getQuotaExceedSizeZh() {
		return quotaExceedSizeZh;
	}

	public void setQuotaExceedSizeZh(int quotaExceedSizeZh) {
		this.quotaExceedSizeZh = quotaExceedSizeZh;
	}

	public int getQuotaExceedSizeEn() {
		return quotaExceedSizeEn;
	}

	public void setQuotaExceedSizeEn(int quotaExceedSizeEn) {
		this.quotaExceedSizeEn = quotaExceedSizeEn;
	}

	public String getQuotaExceedFont() {
		return quotaExceedFont;
	}

	public void setQuotaExceedFont(String quotaExceedFont) {
		this.quotaExceedFont = quotaExceedFont;
	}

	public String getYourNumberFieldTextZh() {
		return yourNumberFieldTextZh;
	}

	public void setYourNumberFieldTextZh(String yourNumberFieldTextZh) {
		this.yourNumberFieldTextZh = yourNumberFieldTextZh;
	}

	public String getYourNumberFieldTextEn() {
		return yourNumberFieldTextEn;
	}

	public void setYourNumberFieldTextEn(String yourNumberFieldTextEn) {
		this.yourNumberFieldTextEn = yourNumberFieldTextEn;
	}

	public int getYourNumberFieldSizeZh() {
		return yourNumberFieldSizeZh;
	}

	public void setYourNumberFieldSizeZh(int yourNumberFieldSizeZh) {
		this.yourNumberFieldSizeZh = yourNumberFieldSizeZh;
	}

	public int getYourNumberFieldSizeEn() {
		return yourNumberFieldSizeEn;
	}

	public void setYourNumberFieldSizeEn(int yourNumberFieldSizeEn) {
		this.yourNumberFieldSizeEn = yourNumberFieldSizeEn;
	}

	public String getYourNumberFieldFont() {
		return yourNumberFieldFont;
	}

	public void setYourNumberFieldFont(String yourNumberFieldFont) {
		this.yourNumberFieldFont = yourNumberFieldFont;
	}

	
	/**
	 * No size or text pair goes with this Font value apart from the single waitingNumSize below.
	 */
	public String getWaitingNumFont() {
		return waitingNumFont;
	}

	public void setWaitingNumFont(String waitingNumFont) {
		this.waitingNumFont = waitingNumFont;
	}

	public int getWaitingNumSize() {
		return waitingNumSize;
	}

	public void setWaitingNumSize(int waitingNumSize) {
		this.waitingNumSize = waitingNumSize;
	}

	public String getTermsFieldTextZh() {
		return termsFieldTextZh;
	}

	public void setTermsFieldTextZh(String termsFieldTextZh) {
		this.termsFieldTextZh = termsFieldTextZh;
	}

	public String getTermsFieldTextEn() {
		return termsFieldTextEn;
	}

	public void setTermsFieldTextEn(String termsFieldTextEn) {
		this.termsFieldTextEn = termsFieldTextEn;
	}

	public int getTermsFieldSizeZh() {
		return termsFieldSizeZh;
	}

	public void setTermsFieldSizeZh(int termsFieldSizeZh) {
		this.termsFieldSizeZh = termsFieldSizeZh;
	}

	public int getTermsFieldSizeEn() {
		return termsFieldSizeEn;
	}

	public void setTermsFieldSizeEn(int termsFieldSizeEn) {
		this.termsFieldSizeEn = termsFieldSizeEn;
	}

	public String getTermsFieldFont() {
		return termsFieldFont;
	}

	public void setTermsFieldFont(String termsFieldFont) {
		this.termsFieldFont = termsFieldFont;
	}

	public String getInstructionsTextZh() {
		return instructionsTextZh;
	}

	public void setInstructionsTextZh(String instructionsTextZh) {
		this.instructionsTextZh = instructionsTextZh;
	}

	public String getInstructionsTextEn() {
		return instructionsTextEn;
	}

	public void setInstructionsTextEn(String instructionsTextEn) {
		this.instructionsTextEn = instructionsTextEn;
	}

	public int getInstructionsSizeZh() {
		return instructionsSizeZh;
	}

	public void setInstructionsSizeZh(int instructionsSizeZh) {
		this.instructionsSizeZh = instructionsSizeZh;
	}

	public int getInstructionsSizeEn() {
		return instructionsSizeEn;
	}

	public void setInstructionsSizeEn(int instructionsSizeEn) {
		this.instructionsSizeEn = instructionsSizeEn;
	}

	public String getInstructionsFont() {
		return instructionsFont;
	}

	public void setInstructionsFont(String instructionsFont) {
		this.instructionsFont = instructionsFont;
	}

	/**
	 * The telInstructions accessors are ordered En before Zh, but each one reads or writes only
	 * its own field.
	 */
	public int getTelInstructionsSizeEn() {
		return telInstructionsSizeEn;
	}

	public void setTelInstructionsSizeEn(int telInstructionsSizeEn) {
		this.telInstructionsSizeEn = telInstructionsSizeEn;
	}

	public int getTelInstructionsSizeZh() {
		return telInstructionsSizeZh;
	}

	public void setTelInstructionsSizeZh(int telInstructionsSizeZh) {
		this.telInstructionsSizeZh = telInstructionsSizeZh;
	}

	public String getTelInstructionsTextEn() {
		return telInstructionsTextEn;
	}

	public void setTelInstructionsTextEn(String telInstructionsTextEn) {
		this.telInstructionsTextEn = telInstructionsTextEn;
	}

	public String getTelInstructionsTextZh() {
		return telInstructionsTextZh;
	}

	public void setTelInstructionsTextZh(String telInstructionsTextZh) {
		this.telInstructionsTextZh = telInstructionsTextZh;
	}

	public String getTelInstructionsFont() {
		return telInstructionsFont;
	}

	public void setTelInstructionsFont(String telInstructionsFont) {
		this.telInstructionsFont = telInstructionsFont;
	}

	/**
	 * The Zh and En sizes are independent fields, so setting one leaves the other at its previous
	 * value or at 0.
	 */
	public int getSufficientModeSizeEn() {
		return sufficientModeSizeEn;
	}

	public void setSufficientModeSizeEn(int sufficientModeSizeEn) {
		this.sufficientModeSizeEn = sufficientModeSizeEn;
	}

	public String getSufficientModeTextZh() {
		return sufficientModeTextZh;
	}

	public void setSufficientModeTextZh(String sufficientModeTextZh) {
		this.sufficientModeTextZh = sufficientModeTextZh;
	}

	public String getSufficientModeTextEn() {
		return sufficientModeTextEn;
	}

	public void setSufficientModeTextEn(String sufficientModeTextEn) {
		this.sufficientModeTextEn = sufficientModeTextEn;
	}

	public int getSufficientModeSizeZh() {
		return sufficientModeSizeZh;
	}

	public void setSufficientModeSizeZh(int sufficientModeSizeZh) {
		this.sufficientModeSizeZh = sufficientModeSizeZh;
	}

	public String getSufficientModeBG() {
		return sufficientModeBG;
	}

	public void setSufficientModeBG(String sufficientModeBG) {
		this.sufficientModeBG = sufficientModeBG;
	}

	public String getSufficientModeFont() {
		return sufficientModeFont;
	}

	public void setSufficientModeFont(String sufficientModeFont) {
		this.sufficientModeFont = sufficientModeFont;
	}

	/**
	 * The serviceDisabled setters return void, unlike the breakTime setters, so they cannot be
	 * chained.
	 */
	public String getServiceDisabledBG() {
		return serviceDisabledBG;
	}

	public void setServiceDisabledBG(String serviceDisabledBG) {
		this.serviceDisabledBG = serviceDisabledBG;
	}

	public String getServiceDisabledFont() {
		return serviceDisabledFont;
	}

	public void setServiceDisabledFont(String serviceDisabledFont) {
		this.serviceDisabledFont = serviceDisabledFont;
	}

	public int getServiceDisabledSizeEn() {
		return serviceDisabledSizeEn;
	}

	public void setServiceDisabledSizeEn(int serviceDisabledSizeEn) {
		this.serviceDisabledSizeEn = serviceDisabledSizeEn;
	}

	public int getServiceDisabledSizeZh() {
		return serviceDisabledSizeZh;
	}

	public void setServiceDisabledSizeZh(int serviceDisabledSizeZh) {
		this.serviceDisabledSizeZh = serviceDisabledSizeZh;
	}

	public String getServiceDisabledTextEn() {
		return serviceDisabledTextEn;
	}

	public void setServiceDisabledTextEn(String serviceDisabledTextEn) {
		this.serviceDisabledTextEn = serviceDisabledTextEn;
	}

	public String getServiceDisabledTextZh() {
		return serviceDisabledTextZh;
	}

	public void setServiceDisabledTextZh(String serviceDisabledTextZh) {
		this.serviceDisabledTextZh = serviceDisabledTextZh;
	}

	public String getBreakTimeTextZh() {
		return breakTimeTextZh;
	}

	/**
	 * Returns this so calls can be chained:
	 * getInstance().setBreakTimeTextZh(a).setBreakTimeSizeZh(20).setBreakTimeBG(b) sets three
	 * fields on the shared object in one expression. A chain can only continue through the other
	 * setters in this group that return this.
	 */
	public QueueCustomization setBreakTimeTextZh(String breakTimeTextZh) {
		this.breakTimeTextZh = breakTimeTextZh;
		return this;
	}

	public String getBreakTimeTextEn() {
		return breakTimeTextEn;
	}

	public QueueCustomization setBreakTimeTextEn(String breakTimeTextEn) {
		this.breakTimeTextEn = breakTimeTextEn;
		return this;
	}

	public int getBreakTimeSizeZh() {
		return breakTimeSizeZh;
	}

	/**
	 * The size goes in unchanged, so a negative or zero value is stored as given.
	 */
	public QueueCustomization setBreakTimeSizeZh(int breakTimeSizeZh) {
		this.breakTimeSizeZh = breakTimeSizeZh;
		return this;
	}

	public int getBreakTimeSizeEn() {
		return breakTimeSizeEn;
	}

	public QueueCustomization setBreakTimeSizeEn(int breakTimeSizeEn) {
		this.breakTimeSizeEn = breakTimeSizeEn;
		return this;
	}

	public String getBreakTimeBG() {
		return breakTimeBG;
	}

	/**
	 * This setter returns this like its neighbours, so a background value can be set in the middle
	 * of a breakTime chain.
	 */
	public QueueCustomization setBreakTimeBG(String breakTimeBG) {
		this.breakTimeBG = breakTimeBG;
		return this;
	}

	public String getBreakTimeFont() {
		return breakTimeFont;
	}

	/**
	 * This is the last chainable setter; every setter after it returns void again.
	 */
	public QueueCustomization setBreakTimeFont(String breakTimeFont) {
		this.breakTimeFont = breakTimeFont;
		return this;
	}

	public int getTicketHeight() {
		return ticketHeight;
	}

	/**
	 * No check is made here; a value of 0 or less is stored and returned as given.
	 */
	public void setTicketHeight(int ticketHeight) {
		this.ticketHeight = ticketHeight;
	}

	public String getTicketNoZh() {
		return ticketNoZh;
	}

	public void setTicketNoZh(String ticketNoZh) {
		this.ticketNoZh = ticketNoZh;
	}

	public String getTicketNoEn() {
		return ticketNoEn;
	}

	public void setTicketNoEn(String ticketNoEn) {
		this.ticketNoEn = ticketNoEn;
	}

	public String getNumOfPplZh() {
		return numOfPplZh;
	}

	public void setNumOfPplZh(String numOfPplZh) {
		this.numOfPplZh = numOfPplZh;
	}

	public String getNumOfPplEn() {
		return numOfPplEn;
	}

	public void setNumOfPplEn(String numOfPplEn) {
		this.numOfPplEn = numOfPplEn;
	}

	/**
	 * The alert and expired accessors come in Zh/En pairs; each one sets or returns only its own
	 * field.
	 */
	public String getAlertZh() {
		return alertZh;
	}

	public void setAlertZh(String alertZh) {
		this.alertZh = alertZh;
	}

	public String getAlertEn() {
		return alertEn;
	}

	public void setAlertEn(String alertEn) {
		this.alertEn = alertEn;
	}

	public String getExpiredZh() {
		return expiredZh;
	}

	public void setExpiredZh(String expiredZh) {
		this.expiredZh = expiredZh;
	}

	public String getExpiredEn() {
		return expiredEn;
	}

	public void setExpiredEn(String expiredEn) {
		this.expiredEn = expiredEn;
	}

	/**
	 * The first call builds the object with the public constructor, giving it empty lists, null
	 * strings and zero sizes; every later call returns that same object, so a value set by one
	 * caller is seen by all. Every call takes the class lock, even after creation. An object made
	 * directly with new QueueCustomization() is never this instance, and changes made to it do not
	 * reach it.
	 */
	public static synchronized QueueCustomization getInstance(){
		if(instance == null){
			instance = new QueueCustomization();
		}
		return instance;
	}

}
