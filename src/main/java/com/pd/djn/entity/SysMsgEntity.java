/*
 * Read-only holder of a system message's type, the member's nickname and the time, all strings;
 * with no setters, values come only when the fields are filled directly.
 */
package com.pd.djn.entity;

/**
 * A system message (action 54): type 1 a member joined, 2 a location, 3 a callback, 4 an
 * emergency, each about the member named.
 */
public class SysMsgEntity {

    private String type;
    private String nickname;
    private String time;

    public String getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTime() {
        return time;
    }
}
