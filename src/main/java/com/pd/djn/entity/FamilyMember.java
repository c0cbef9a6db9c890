/*
 * Holds one member's id, nickname, head picture, phone and type. phone has only a getter here, so
 * only code that fills the fields directly can set it.
 */
package com.pd.djn.entity;

/**
 * A member of the family, as the members reply (action 6) gives it; type 0 is the admin.
 */
public class FamilyMember {

    private String user_id;
    private String nickname;
    private String user_head;
    private String phone;
    /**
     * 0 marks the admin; nothing here names other values.
     */
    private int type;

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

    public void setUser_head(String user_head) {
        this.user_head = user_head;
    }

    public String getPhone() {
        return phone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
