/*
 * Represents a site entry that carries a URL, the owning account object, a parent id, a numeric
 * account id, a result code and two cookie strings. Id, title and favorite status come from
 * BPAItemBase through the five-argument constructor. Every other field is a plain value set
 * through its setter, with no checks between fields.
 */
package com.veltario.solutions.entities;

/**
 * Sharepoint site
 *
 */
public class Site extends BPAItemBase {

    private String url;
    private Account user_account;
    private String parent_id;
    private int account_id;
    private int result_code;
    private String rtFa_cookie;
    private String FedAuth_cookie;

    /**
     * Leaves every field at its Java default: null for the strings and the account, 0 for the
     * ints.
     */
    public Site(){}

    /**
     * Only the id, name, URL, account and favorite flag are filled in here; the parent id, account
     * id, result code and cookies keep their defaults until their setters are called.
     */
    public Site(String id, String name, String url, Account user_account, boolean isFavorite) {
        super(id, name, isFavorite);
        this.url = url;
        this.user_account = user_account;
    }

    /**
     * Stores the name in the inherited Title field, so on a site the name and the title are one
     * value.
     */
    public void setName(String name) {
        this.Title = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Account getUser_account() {
        return user_account;
    }

    public void setUser_account(Account user_account) {
        this.user_account = user_account;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    /**
     * The numeric account id is kept separately from user_account, and nothing here keeps the two
     * in step.
     */
    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }


    public String getRtFa_cookie() {
        return rtFa_cookie;
    }

    /**
     * Both cookie values are stored as given, with no parsing or expiry tracking.
     */
    public void setRtFa_cookie(String rtFa_cookie) {
        this.rtFa_cookie = rtFa_cookie;
    }

    public String getFedAuth_cookie() {
        return FedAuth_cookie;
    }

    public void setFedAuth_cookie(String fedAuth_cookie) {
        FedAuth_cookie = fedAuth_cookie;
    }


}
