/*
 * Holds an integer type code and an untyped payload as one event; UploadLog posts one with type 6
 * and the uploaded log's URL on the EventBus.
 */
package com.garsavel.pushservice;

public class MyEvent {
    private int type;
    private Object connect;

    public MyEvent(int messageType, Object connect) {
        this.type = messageType;
        this.connect = connect;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getConnect() {
        return connect;
    }

    public void setConnect(Object connect) {
        this.connect = connect;
    }

    @Override
    public String toString() {
        return "MyEvent{" +
                "type=" + type +
                ", connect='" + connect + '\'' +
                '}';
    }
}
