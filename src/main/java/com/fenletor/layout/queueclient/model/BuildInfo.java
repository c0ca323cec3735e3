package com.fenletor.layout.queueclient.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What QueueClient hands to QueueFragment: whether start-up failed, the start-up messages (shown
 * on the error screen) and the screen layout to use.
 */
public class BuildInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean isBuildFail;
    private final ArrayList<String> messages;
    private final ClientLayout layout;

    public BuildInfo(boolean isBuildFail, ArrayList<String> messages, ClientLayout layout) {
        this.isBuildFail = isBuildFail;
        this.messages = messages == null ? new ArrayList<>() : new ArrayList<>(messages);
        this.layout = layout == null ? ClientLayout.LANDSCAPE_A : layout;
    }

    /**
     * True when start-up failed.
     */
    public boolean getError() {
        return isBuildFail;
    }

    public ArrayList<String> getMessagesList() {
        return messages;
    }

    public ClientLayout getLayout() {
        return layout;
    }
}
