/*
 * Holds the queue client's process-wide settings as one shared instance: server, printer and
 * backup addresses, passwords, messages, ticket ranges, categories and periods. Most members are
 * plain getters and setters, and four setters return this so calls can be chained. Two lookups
 * scan the ticket group ranges to find the entry covering a party size. getRemoteImagesFolder
 * picks the image folder from the configured version string. Only getInstance is synchronized; the
 * fields themselves have no locking.
 */
package com.fenletor.layout.queueclient.model;

import com.fenletor.layout.queueclient.QueueClient;

import io.github.g00fy2.versioncompare.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueueConfig {

    /**
     * Read by getRemoteImagesFolder, so set it before any image URL is built.
     */
    private String version = "";
    private boolean serviceEnable = true;
    private boolean breakTimeEnable = false;
    private boolean remoteQueuingEnable = true;
    private boolean inputTel;
    private String inputTelPattern;
    private String inputTelMsg;
    /**
     * Scans the ranges in list order and returns the first prefix whose min..max contains ppl; a
     * max of -1 means no upper bound. Example: ranges 1-2 "A", 3-4 "B" and 5-(-1) "C" map ppl 7 to
     * "C" and ppl 0 to "" because nothing matches. Min and max are parsed on every call, so a
     * non-numeric value throws NumberFormatException, and with overlapping ranges the earlier
     * entry wins.
     */
    public String getPrefixIdFromQueueListByPpl(int ppl){
        for(TicketGroupRangeDAO q : getQueueTypeList()){
            int min = Integer.parseInt(q.getMin());
            int max = Integer.parseInt(q.getMax());
            if(ppl >= min && (ppl <= max || max == -1)){
                return q.getPrefixID();
            }
        }
        return "";
    }
    /**
     * Uses the same matching rule as getPrefixIdFromQueueListByPpl but returns the label; keep the
     * two conditions in step so an ID and its label always come from the same range.
     */
    public String getPrefixLabelFromQueueListByPpl(int ppl){
        for(TicketGroupRangeDAO q : getQueueTypeList()){
            int min = Integer.parseInt(q.getMin());
            int max = Integer.parseInt(q.getMax());
            if(ppl >= min && (ppl <= max || max == -1)){
                return q.getPrefixLabel();
            }
        }
        return "";
    }
    private String queueDisplayFile;
    private String printFrom;
    /**
     * Holds an error for callers to read back; nothing in this class throws it.
     */
    private Exception exception = null;
    private List<TicketGroupRangeDAO> queueTypeList;
    /**
     * Maps a category key to the text shown on its button, as read by CategoryAdapter.
     */
    HashMap<String, String> queueCategory;
    /**
     * Ordered category keys; CategoryAdapter keeps a reference to this same list object.
     */
    List<String> categoryList;
    private String shopCode;
    private String shopAddress;
    private String shopAddressEN;
    private String printerIp;
    private String backupIp;
    private String serverIp;
    /**
     * The port is kept as text and defaults to "80".
     */
    private String serverPort= "80";
    private String paxWarning;
    private String paxWarningMsg;
    private String paxWarningMsgEN;
    private String maxRequest;
    private String maxRequestMsg;
    private String adminPassword;
    private boolean printerAlwaysOpen;

    /**
     * volatile makes a newly assigned instance visible to threads that read this field.
     */
    private static volatile QueueConfig instance;

    private String lockScreenPassword, skipAllPassword, clientSettingsPassword, usherSettingsPassword, usherSettingsCallNumber, usherSettingsScreenSaver;
    private boolean queueInterruptable;
    private String soundFrom ="";

    public String getRemoteImagesFolder(){
        // Versions from 3.0.0 upward use the V3 folder; for example "3.1.2" gives the V3 folder
        // and "2.9" gives the older one.
        if (new Version(version).isAtLeast("3.0.0")) {
            return QueueClient.REMOTE_IMAGE_FOLDER_V3;
        } else {
            return QueueClient.REMOTE_IMAGE_FOLDER;
        }
    }

    public Exception getException() { return exception; }
    public void setException(Exception e) { exception = e; }

    public String getVersion() {
        return version;
    }

    /**
     * Only the setters for version, serviceEnable, breakTimeEnable and remoteQueuingEnable return
     * this for chaining.
     */
    public QueueConfig setVersion(String version) {
        this.version = version;
        return this;
    }

    public boolean isServiceEnable() {
        return serviceEnable;
    }

    public QueueConfig setServiceEnable(boolean serviceEnable) {
        this.serviceEnable = serviceEnable;
        return this;
    }

    public boolean isBreakTimeEnable() {
        return breakTimeEnable;
    }

    public QueueConfig setBreakTimeEnable(boolean breakTime) {
        this.breakTimeEnable = breakTime;
        return this;
    }

    public boolean isRemoteQueuingEnable() {
        return remoteQueuingEnable;
    }

    public QueueConfig setRemoteQueuingEnable(boolean remoteQueueEnable) {
        this.remoteQueuingEnable = remoteQueueEnable;
        return this;
    }

    public List<TicketGroupRangeDAO> getQueueTypeList() {
        // Creates an empty list on demand so the ppl lookups can always iterate; a list cleared by
        // setQueueTypeList(null) becomes a new empty list on the next call.
        if(queueTypeList==null){
            queueTypeList = new ArrayList<>();
        }
        return queueTypeList;
    }

    public void setQueueTypeList(List<TicketGroupRangeDAO> queueTypeList){
        this.queueTypeList = queueTypeList;
    }

    public HashMap<String, String> getQueueCategory() {
        // No default is created here, so this returns null until setQueueCategory is called.
        return queueCategory;
    }

    public void setQueueCategory(HashMap<String, String> queueCategory) {
        this.queueCategory = queueCategory;
    }

    public List<String> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<String> categoryList) {
        this.categoryList = categoryList;
    }

    public String getShopCode() {
        return shopCode;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getPrinterIp() {
        return printerIp;
    }

    public void setPrinterIp(String printerIp) {
        this.printerIp = printerIp;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getMaxRequest() {
        return maxRequest;
    }

    public void setMaxRequest(String maxRequest) {
        this.maxRequest = maxRequest;
    }

    public String getMaxRequestMsg() {
        return maxRequestMsg;
    }

    public void setMaxRequestMsg(String maxRequestMsg) {
        this.maxRequestMsg = maxRequestMsg;
    }

    public String getPaxWarning() {
        return paxWarning;
    }

    public void setPaxWarning(String paxWarning) {
        this.paxWarning = paxWarning;
    }

    public String getPaxWarningMsg() {
        return paxWarningMsg;
    }

    public void setPaxWarningMsg(String paxWarningMsg) {
        this.paxWarningMsg = paxWarningMsg;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getShopAddressEN() {
        return shopAddressEN;
    }

    public void setShopAddressEN(String shopAddressEN) {
        this.shopAddressEN = shopAddressEN;
    }

    public String getPaxWarningMsgEN() {
        return paxWarningMsgEN;
    }

    public void setPaxWarningMsgEN(String paxWarningMsgEN) {
        this.paxWarningMsgEN = paxWarningMsgEN;
    }

    public String getLockScreenPassword() {
        return lockScreenPassword;
    }

    public void setLockScreenPassword(String lockScreenPassword) {
        this.lockScreenPassword = lockScreenPassword;
    }

    public String getSkipAllPassword() {
        return skipAllPassword;
    }

    public void setSkipAllPassword(String skipAllPassword) {
        this.skipAllPassword = skipAllPassword;
    }

    public String getClientSettingsPassword() {
        return clientSettingsPassword;
    }

    public void setClientSettingsPassword(String clientSettingsPassword) {
        this.clientSettingsPassword = clientSettingsPassword;
    }

    public String getUsherSettingsPassword() {
        return usherSettingsPassword;
    }

    public void setUsherSettingsPassword(String usherSettingsPassword) {
        this.usherSettingsPassword = usherSettingsPassword;
    }

    public String getUsherSettingsCallNumber() {
        return usherSettingsCallNumber;
    }

    public void setUsherSettingsCallNumber(String usherSettingsCallNumber) {
        this.usherSettingsCallNumber = usherSettingsCallNumber;
    }

    public String getUsherSettingsScreenSaver() {
        return usherSettingsScreenSaver;
    }

    public void setUsherSettingsScreenSaver(String usherSettingsScreenSaver) {
        this.usherSettingsScreenSaver = usherSettingsScreenSaver;
    }

    public boolean getQueueInterruptable() {
        return queueInterruptable;
    }

    public void setQueueInterruptable(boolean queueInterruptable) {
        this.queueInterruptable = queueInterruptable;
    }

    public String getBackupIp() {
        return backupIp;
    }

    public void setBackupIp(String backupIp) {
        this.backupIp = backupIp;
    }

    public boolean isPrinterAlwaysOpen() {
        return printerAlwaysOpen;
    }

    public void setPrinterAlwaysOpen(boolean printerAlwaysOpen) {
        this.printerAlwaysOpen = printerAlwaysOpen;
    }

    /**
     * Reads the field soundFrom, which starts as an empty string rather than null.
     */
    public String getSoundFromClient() {
        return soundFrom;
    }

    public void setSoundFromClient(String soundFrom){
        this.soundFrom = soundFrom;
    }

    /**
     * Starts at 0 until a layout number is set.
     */
    private int ticketLayout;

    public int getTicketLayout() {
        return ticketLayout;
    }

    public void setTicketLayout(int ticketLayout) {
        this.ticketLayout = ticketLayout;
    }

    public String getQueueDisplayFile() {
        return queueDisplayFile;
    }

    public void setQueueDisplayFile(String queueDisplayFile) {
        this.queueDisplayFile = queueDisplayFile;
    }

    public String getPrintFrom() {
        return printFrom;
    }
    public void setPrintFrom(String printFrom) {
        this.printFrom = printFrom;
    }

    public boolean isInputTel() {
        return inputTel;
    }

    public void setInputTel(boolean inputTel) {
        this.inputTel = inputTel;
    }

    public String getInputTelPattern() {
        return inputTelPattern;
    }

    public void setInputTelPattern(String inputTelPattern) {
        this.inputTelPattern = inputTelPattern;
    }

    public String getInputTelMsg() {
        return inputTelMsg;
    }

    public void setInputTelMsg(String inputTelMsg) {
        this.inputTelMsg = inputTelMsg;
    }

    private boolean hasIvrs;
    public boolean isHasIvrs(){
        return hasIvrs;
    }
    public void setHasIvrs(boolean hasIvrs){
        this.hasIvrs = hasIvrs;
    }

    /* Period List Config */
    List<Period> periodList;
    public List<Period> getPeriodList() {
        // Stays null until setPeriodList is called.
        return periodList;
    }

    public void setPeriodList(List<Period> periodList){
        this.periodList = periodList;
    }

    /* config singleton */
    public static synchronized QueueConfig getInstance() {
        // The method-level lock means racing first calls still create exactly one QueueConfig;
        // every later call returns that same object.
        if (instance == null) {
            instance = new QueueConfig();
        }
        return instance;
    }
}
