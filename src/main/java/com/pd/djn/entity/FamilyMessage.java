/*
 * Holds one feed entry as plain fields. Only user_id, nickname, type, content and time have
 * setters; user_head, address, opcode, image, vide and audio are read-only here and get values
 * only when the fields are filled directly.
 */
package com.pd.djn.entity;

/**
 * A message of the family's feed, as the news reply (action 8) gives it. type "6" a note, "3"
 * photos, "2" a device event (opcode 2 added, 3 renamed, 4 deleted, 5 reset), "1" an alert.
 */
public class FamilyMessage {

    private String user_id;
    private String nickname;
    private String user_head;
    /**
     * A string, so it is compared with "6", "3", "2" or "1" as text, not as a number.
     */
    private String type;
    private String content;
    private String time;
    private String address;
    /**
     * Holds a device event's code when type is "2"; it stays 0 unless set.
     */
    private int opcode;
    private String image;
    private String vide;
    private String audio;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUser_head() {
        return user_head;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getAddress() {
        return address;
    }

    public int getOpcode() {
        return opcode;
    }

    public String getImage() {
        return image;
    }

    public String getVide() {
        return vide;
    }

    public String getAudio() {
        return audio;
    }
}
