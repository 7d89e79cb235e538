/*
 * Plain mutable holder for one VoIP call's details. MainActivity fills it from the extras of an
 * answered-call intent and hands it to VoipCallPlugin.notifyCallAnswered, so every field here
 * mirrors one intent extra.
 */
package br.com.ui2.voipcallplugin;

/**
 * Data of one VoIP call, as the push message carries it and the call screen, the notification
 * and the plugin pass it on.
 */
public class CallData {
    /**
     * Null when the intent carried no callId extra.
     */
    private String callId;
    /**
     * MainActivity stores -1 when the callerId extra is missing; a CallData that was never filled
     * keeps 0.
     */
    private long callerId;
    private String callerName;
    private String callerPhoto;
    /**
     * Same rule as callerId: -1 from a missing extra, 0 if never set.
     */
    private long receiverId;
    private String receiverName;
    private String receiverPhoto;
    private String receiverPreferredLocale;
    /**
     * False unless the intent's isVideoCall extra was true.
     */
    private boolean videoCall;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public long getCallerId() {
        return callerId;
    }

    public void setCallerId(long callerId) {
        this.callerId = callerId;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallerPhoto() {
        return callerPhoto;
    }

    public void setCallerPhoto(String callerPhoto) {
        this.callerPhoto = callerPhoto;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverPhoto() {
        return receiverPhoto;
    }

    public void setReceiverPhoto(String receiverPhoto) {
        this.receiverPhoto = receiverPhoto;
    }

    public String getReceiverPreferredLocale() {
        return receiverPreferredLocale;
    }

    public void setReceiverPreferredLocale(String receiverPreferredLocale) {
        this.receiverPreferredLocale = receiverPreferredLocale;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }
}
