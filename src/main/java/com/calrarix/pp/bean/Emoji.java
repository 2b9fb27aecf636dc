/*
 * Holds one emoji's drawable resource id and its text marker; EmojiAdapter reads only the resource
 * id, through getResId.
 */
package com.calrarix.pp.bean;

/**
 * 表情：drawable 资源 id 与文字标记，如 [smile]
 */
public class Emoji {
	private int resId;
	private String text;

	public Emoji() {
	}

	public Emoji(int resId, String text) {
		this.resId = resId;
		this.text = text;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
