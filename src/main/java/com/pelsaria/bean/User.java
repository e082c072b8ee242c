/*
 * One remembered login: account id, password as given, login status and time. LocalInfoUtil writes
 * and reads exactly these four fields as JSON, so a new field added here is not stored unless it
 * is also added there.
 */
package com.pelsaria.bean;

/**
 * 登录过的账号 (kept by LocalInfoUtil); loginStatus 0 未登录, 1 已登录
 */
public class User {
	private String id;
	private String pwd;
	private int loginStatus;
	private String loginTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}
}
