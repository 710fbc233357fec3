/* Bugly stand-in (stubs/): the real crash-report SDK sends to its maker's servers, which these machines must never contact. This keeps what it is given, logs one line of it and sends nothing. */
package com.tencent.bugly;

public class BuglyStrategy {
    private String appChannel;
    private String deviceID;

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    @Override
    public String toString() {
        return "channel=" + appChannel + ", deviceID=" + deviceID;
    }
}
