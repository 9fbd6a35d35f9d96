package com.ibm.cfm.image;

import com.ibm.cfm.rest.BaseDataImpl;

/**
 * An uploaded image: its file name, its type ("icon" or "mapicon"), the URI that serves it and its
 * bytes. Listings leave the bytes null.
 */
public class Image extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	public String name;
	public String type;
	public String uri;
	public byte[] image;

	public Image() {
		super();
	}

	public Image(String name, String type, String uri, byte[] image) {
		super();
		this.name = name;
		this.type = type;
		this.uri = uri;
		this.image = image;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public byte[] getImage() {
		return image;
	}

	@Override
	public String toString() {
		return "Image [name=" + name + ", type=" + type + ", uri=" + uri + ", bytes=" + (image == null ? null : image.length) + "]";
	}
}
