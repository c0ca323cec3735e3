package com.fenletor.layout.queueclient.model;

/**
 * One entry of goqueue.json's "queuetype": the ticket group for party sizes Min to Max (Max "-1"
 * means no upper limit). PrefixID is the entry's position, PrefixLabel its "prefix".
 */
public class TicketGroupRangeDAO {
    private String prefixID;
    private String prefixLabel;
    private String min;
    private String max;

    public String getPrefixID() {
        return prefixID;
    }

    public void setPrefixID(String prefixID) {
        this.prefixID = prefixID;
    }

    public String getPrefixLabel() {
        return prefixLabel;
    }

    public void setPrefixLabel(String prefixLabel) {
        this.prefixLabel = prefixLabel;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }
}
