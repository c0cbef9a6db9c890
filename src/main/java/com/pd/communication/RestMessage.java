/*
 * Carries one request's data from the code that builds it to the task that sends it. Only action
 * and url are fixed at construction; the rest come through setters, and an unset int extra stays 0
 * and an unset object field stays null.
 */
package com.pd.communication;

/**
 * One request to the cloud server: its action (the reply's action too), the URL with the GET
 * fields, and for POST uploads the file and the extra fields that PostTask/DevicePostTask put in
 * the body.
 */
public class RestMessage {

    private int action;
    private String url;
    private String filePath;
    private String extra1;
    private String extra2;
    private int extra3;
    private int extra4;
    /**
     * Any value a caller wants kept with the request; nothing in this class reads it.
     */
    private Object object;

    public RestMessage(int action, String url) {
        this.action = action;
        this.url = url;
    }

    public int getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public int getExtra3() {
        return extra3;
    }

    public void setExtra3(int extra3) {
        this.extra3 = extra3;
    }

    public int getExtra4() {
        return extra4;
    }

    public void setExtra4(int extra4) {
        this.extra4 = extra4;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
