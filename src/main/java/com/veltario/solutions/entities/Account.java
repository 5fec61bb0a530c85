package com.veltario.solutions.entities;

import java.io.Serializable;

/**
 * SharePoint (NTLM) account of a site, stored in the accounts table. Serializable because a Site
 * holding it is passed in Intents.
 */
public class Account implements Serializable {

	private int account_id;
	private String login;
	private String password;

	public Account() {

	}

	public Account(String login, String password) {

		this.login = login;
		this.password = password;
	}

	public int getAccount_id() {
		return account_id;
	}

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
