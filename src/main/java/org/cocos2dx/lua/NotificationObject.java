package org.cocos2dx.lua;

/**
 * One local reminder: the channel it is posted on, the action that names it, and its text.
 */
public class NotificationObject {

    private final String channel;
    private final String action;
    private final String title;
    private final String content;

    public NotificationObject(String channel, String action, String title, String content) {
        this.channel = channel;
        this.action = action;
        this.title = title;
        this.content = content;
    }

    public String getChannel() {
        return channel;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
