package com.fenletor.layout.queueclient.model;

import android.text.TextUtils;

/**
 * The result of one ticket request. Servers from 3.0.0 send the full ticket number
 * (fullTicketNo); older ones send the group's prefix and the number separately.
 */
public class QueueResponseDAO {
    private Exception exception;
    private String response;
    private String ppl;
    private String group;
    private String fullTicketNo;
    private String prefix;
    private String numberX;

    /**
     * The ticket number shown: fullTicketNo when the server sent it, else prefix followed by the
     * number.
     */
    public String getTicketNumber() {
        if (!TextUtils.isEmpty(fullTicketNo)) {
            return fullTicketNo;
        }
        return (prefix == null ? "" : prefix) + (numberX == null ? "" : numberX);
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getPpl() {
        return ppl;
    }

    public void setPpl(String ppl) {
        this.ppl = ppl;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getFullTicketNo() {
        return fullTicketNo;
    }

    public void setFullTicketNo(String fullTicketNo) {
        this.fullTicketNo = fullTicketNo;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getNumberX() {
        return numberX;
    }

    public void setNumberX(String numberX) {
        this.numberX = numberX;
    }
}
