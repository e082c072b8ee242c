/*
 * Purchased-product record with seven String fields. Only productName and productEnd can be read
 * back through getters. id, productId, machineCode, productCreateDateTime and productType have
 * setters only. Dates and type are kept as text, exactly as given.
 */
package com.pelsaria.bean;

/**
 * 已购买的产品 (DbUtils, id = server Id)
 */
public class Product {
	private String id;
	private String productId;
	private String productName;
	private String machineCode;
	private String productCreateDateTime;
	private String productType;
	private String productEnd;

	public void setId(String id) {
		this.id = id;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setMachineCode(String machineCode) {
		this.machineCode = machineCode;
	}

	public void setProductCreateDateTime(String productCreateDateTime) {
		this.productCreateDateTime = productCreateDateTime;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getProductEnd() {
		return productEnd;
	}

	public void setProductEnd(String productEnd) {
		this.productEnd = productEnd;
	}
}
