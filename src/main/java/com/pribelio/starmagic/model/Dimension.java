/*
 * Mutable width and height pair with plain getters and setters; both fields start at zero.
 */
package com.pribelio.starmagic.model;

public class Dimension {

	private int width;
	private int height;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
