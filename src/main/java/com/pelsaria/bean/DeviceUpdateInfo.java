/*
 * Wraps one map from a string key to a list of image entries; the getter and setter pass the same
 * map reference through without copying.
 */
package com.pelsaria.bean;

import java.util.List;
import java.util.Map;

public class DeviceUpdateInfo {
    private Map<String,List<ImageProjectInfo>> updateInfo;

	public Map<String, List<ImageProjectInfo>> getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(Map<String, List<ImageProjectInfo>> updateInfo) {
		this.updateInfo = updateInfo;
	}

}
