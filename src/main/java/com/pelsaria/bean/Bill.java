/*
 * Plain data holder for one invoice bill: seven private fields, each with a getter and setter, and
 * no logic. The two int fields start at 0 and the five String fields at null until set.
 */
package com.pelsaria.bean;

/**
 * 发票账单 (DbUtils, id set by the app)
 */
public class Bill {
	private String id;
	private int invoiceState;
	private int click;
	/**
	 * The amount is kept as text, so sorting or summing bills needs parsing first.
	 */
	private String productMoney;
	private String productDate;
	private String productName;
	private String invoiceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getInvoiceState() {
		return invoiceState;
	}

	public void setInvoiceState(int invoiceState) {
		this.invoiceState = invoiceState;
	}

	public int getClick() {
		return click;
	}

	public void setClick(int click) {
		this.click = click;
	}

	public String getProductMoney() {
		return productMoney;
	}

	public void setProductMoney(String productMoney) {
		this.productMoney = productMoney;
	}

	public String getProductDate() {
		return productDate;
	}

	public void setProductDate(String productDate) {
		this.productDate = productDate;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}
}
