package com.selrovik.wd2go.model;

import android.graphics.Bitmap;

/**
 * A contact offered in the people chooser: its name, email address and photo (null when it has
 * none).
 */
public class Contacts {
	private String name;
	private String email;
	private Bitmap icon;

	public Contacts(String name, String email, Bitmap icon) {
		this.name = name;
		this.email = email;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public Bitmap getIcon() {
		return icon;
	}
}
