/*
 * Serializable holder for one device's details: code and both passwords, type, how it was added,
 * network address and port, LAN address, note, an image list kept as one string, timestamps,
 * state, country type and Lcd. Each of these fields has a plain getter and setter with no checks,
 * so any value, null included, is stored as given.
 */
package com.pelsaria.bean;

import java.io.Serializable;

/**
 * 设备信息
 */
public class Device  implements Serializable{
	/**
	 * A fixed serialVersionUID stops Java from deriving one from the class shape. Compatible
	 * changes, such as added fields, then still let earlier serialized instances be read.
	 */
	private static final long serialVersionUID = 1L;
	private String deviceCode;//设备id
	private String userPwd;
	private String confirmPwd;
	private String deviceType;//设备类型

	private int id;
	private String fileId;
	private int addType;//添加方式
	
	private String deviceNote;
	
	 
	private String ip;//ip地址
	private String port;//设备端口
	/**
	 * Kept as a raw string; nothing in this class parses it into separate entries.
	 */
	private String imageList;//设备所包含镜像信息
	private String createTime;
	private String addTime;
	private int deviceState;
	private String ipLan;
	private String countryType;
	
	/**
	 * The capitalised field name is matched by getLcd and setLcd, which assign it directly without
	 * this.
	 */
	private String Lcd;
	
	
	
	

public String getDeviceNote() {
		return deviceNote;
	}
	public void setDeviceNote(String deviceNote) {
		this.deviceNote = deviceNote;
	}
	public String getImageList() {
		return imageList;
	}
	public void setImageList(String imageList) {
		this.imageList = imageList;
	}
	public String getDeviceCode() {
		return deviceCode;
	}
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
	public String getUserPwd() {
		return userPwd;
	}
	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}
	public String getConfirmPwd() {
		return confirmPwd;
	}
	public void setConfirmPwd(String confirmPwd) {
		this.confirmPwd = confirmPwd;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public int getAddType() {
		return addType;
	}
	public void setAddType(int addType) {
		this.addType = addType;
	}
	public String getIpLan() {
		return ipLan;
	}
	public void setIpLan(String ipLan) {
		this.ipLan = ipLan;
	}
	public int getDeviceState() {
		return deviceState;
	}
	public void setDeviceState(int deviceState) {
		this.deviceState = deviceState;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getAddTime() {
		return addTime;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public String getCountryType() {
		return countryType;
	}
	public void setCountryType(String countryType) {
		this.countryType = countryType;
	}
	
	public String getLcd() {
		return Lcd;
	}
	public void setLcd(String lcd) {
		Lcd = lcd;
	}
	@Override
	public String toString() {
		return "Device [deviceCode=" + deviceCode + ", userPwd=" + userPwd
				+ ", confirmPwd=" + confirmPwd + ", deviceType=" + deviceType
				+ ", addType=" + addType + ", ip=" + ip + ", port=" + port
				+ ", createTime=" + createTime + ", addTime=" + addTime
				+ ", countryType=" + countryType + ", Lcd=" + Lcd + "]";
	}
	
	


}
