/*
 * Serializable recipient address with five String fields and plain getters and setters. Phone and
 * postcode are strings, so leading zeros and separators survive unchanged. serialVersionUID is
 * fixed at 1 so serialized instances stay readable while the fields stay compatible.
 */
package com.pelsaria.bean;

import java.io.Serializable;

/**
 * 收件人地址 (DbUtils, id set by the app)
 */
public class Receiver implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String phone;
	private String address;
	private String postcode;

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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
}
