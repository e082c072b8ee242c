/*
 * Serializable folder record with id, remark and type. A new instance has filetype 0, the 我的设备
 * value, until set. Its simple name clashes with java.io.File.
 */
package com.pelsaria.bean;

import java.io.Serializable;

/**
 * 文件夹 (DbUtils, id set by the app); filetype 0 = 我的设备, 1 = folder
 */
public class File implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String reMark;
	private int filetype;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReMark() {
		return reMark;
	}

	public void setReMark(String reMark) {
		this.reMark = reMark;
	}

	public int getFiletype() {
		return filetype;
	}

	public void setFiletype(int filetype) {
		this.filetype = filetype;
	}
}
