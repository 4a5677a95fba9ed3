package com.selrovik.wd2go.model;

/**
 * A plain holder for one user's id, names, and admin and password flags.
 */
public class LocalUser {

	public String user_id;
	public String username;
	public String fullname;
	public boolean is_admin;
	public boolean is_password;
}
