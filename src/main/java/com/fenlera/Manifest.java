/*
 * Holds one permission name string, reached as Manifest.permission.DEVICE_STATE.
 */
package com.fenlera;

public final class Manifest {

	public static final class permission {

		// 分析设备状态权限
		public static final String DEVICE_STATE = "com.ut.permission.DEVICE_STATE";

	}
}
