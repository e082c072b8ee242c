/*
 * Serializable firmware record carried as plain fields with getters and setters. type starts at 0,
 * which is neither the image (1) nor the project (2) value, so it must be set before the record is
 * classified.
 */
package com.pelsaria.bean;

import java.io.Serializable;

/**
 * 固件信息; type 1 = image, 2 = project
 */
public class ImageProjectInfo implements Serializable {
	/**
	 * Fixed at 1 so stored or passed instances stay readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int type;
	private String id;
	private String name;
	private String remark;
	private String version;
	private int isAllow;
	private String devModel;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getIsAllow() {
		return isAllow;
	}

	public void setIsAllow(int isAllow) {
		this.isAllow = isAllow;
	}

	public String getDevModel() {
		return devModel;
	}

	public void setDevModel(String devModel) {
		this.devModel = devModel;
	}
}
