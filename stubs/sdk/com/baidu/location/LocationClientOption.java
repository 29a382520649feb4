/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption): the options the app
 * sets. The stand-in device has no sensors to tune, so none of them changes what it reports.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Battery_Saving
    }

    public void setTimeOut(int timeOut) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }

    public void setOpenGps(boolean openGps) {
    }
}
