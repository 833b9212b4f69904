/*
 * Keeps one process-wide record of the notification being handled: event id, account id, list
 * index, handled flag, parsed event and text. It also holds the static key names that go with it.
 * The constructor and clear both reset these fields, but clear sets accountId to "" rather than
 * null and leaves notificationText as it was.
 */
package com.veldetro.myq.alerts;

public enum NotificationState
{
    /**
     * The only instance, so every caller reads and writes the same fields.
     */
    INSTANCE;

    /**
     * Static key-name constants; they are not final, so any code can reassign them.
     */
    public static String accountIdExtra = "Notification_AccountId";
    public static String eventIdExtra = "Notification_EventId";
    public static String receivedExtra = "Notification_Received";
    public static String myqDeviceIdExtra = "Notification_MyQDeviceId";
    public static String deviceIdExtra = "Notification_DeviceId";

    private String eventId;
    private boolean handled;
    private int eventIndex;
    private String accountId;
    private String notificationText;
    private HistoryEvent event;

    NotificationState()
    {
        resetState();
    }

    private void resetState()
    {
        // -1 stands for no selected event, and both the reset and clear restore it.
        eventIndex = -1;
        handled = false;
        event = null;
        eventId = "";
        accountId = null;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    public void setEvent(HistoryEvent event) {
        this.event = event;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNotificationText(String text) { this.notificationText = text; }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Unlike the constructor's reset, this leaves accountId as "" rather than null and keeps
     * notificationText.
     */
    public void clear()
    {
        this.eventIndex = -1;
        this.eventId = "";
        this.handled = false;
        this.accountId = "";
        this.event = null;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public HistoryEvent getEvent() {
        return event;
    }

    public String getNotificationText() {
        return notificationText;
    }
}
