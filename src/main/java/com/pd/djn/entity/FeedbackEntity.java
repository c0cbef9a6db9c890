/*
 * Holds one support message's sender, text and time, all strings with plain getters and setters
 * and no checks, so any of them can be null.
 */
package com.pd.djn.entity;

/**
 * One message of the conversation with support (action 39); user "我" marks the user's own.
 */
public class FeedbackEntity {

    private String user;
    private String content;
    private String time;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
