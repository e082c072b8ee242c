/*
 * Holds one message for display, with its picture as a decoded Bitmap and its date as text. It
 * implements neither Serializable nor Parcelable, so it cannot go into an Intent extra as it
 * stands.
 */
package com.pelsaria.bean;

import android.graphics.Bitmap;

/**
 * 消息
 */
public class Message {
	private Bitmap pic;
	private String tittle;
	private String content;
	private String date;
	private String url;

	public Bitmap getPic() {
		return pic;
	}

	public void setPic(Bitmap pic) {
		this.pic = pic;
	}

	public String getTittle() {
		return tittle;
	}

	public void setTittle(String tittle) {
		this.tittle = tittle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
