/*
 * Holds one device reply in public fields; only ip and createTime have getters.
 */
package com.pelsaria.bean;

/**
 * 设备的应答 (GetHmiInfo)
 */
public class DeviceBack {
	public String fadeBack;//设备返回的内容
	public String createTime;
	public String ip;

	public String getIp() {
		return ip;
	}

	public String getCreateTime() {
		return createTime;
	}
}
