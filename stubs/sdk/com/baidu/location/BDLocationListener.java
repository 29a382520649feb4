/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener): the callbacks
 * LocationClient calls.
 */
package com.baidu.location;

public interface BDLocationListener {

    public void onReceiveLocation(BDLocation location);

    public void onReceivePoi(BDLocation poiLocation);
}
