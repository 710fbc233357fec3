/*
 * Holds a title, an info string and an integer status, with getters, setters and a toString that
 * prints all three.
 */
package com.garsavel.pushservice;

public class ZDItemEntity {
    private String zdInfo;
    private String zdTitle;
    /**
     * An int that reads 0 until set; nothing in this class limits its range.
     */
    private int status;

    @Override
    public String toString() {
        return "ZDItemEntity{" +
                "zdTitle='" + zdTitle + '\'' +
                ", status=" + status +
                ", zdInfo='" + zdInfo + '\'' +
                '}';
    }

    public String getZdInfo() {
        return zdInfo;
    }

    public void setZdInfo(String zdInfo) {
        this.zdInfo = zdInfo;
    }

    public String getZdTitle() {
        return zdTitle;
    }

    public void setZdTitle(String zdTitle) {
        this.zdTitle = zdTitle;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
