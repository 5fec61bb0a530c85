/*
 * Pairs a URL with a last-modified value, both strings starting empty.
 */
package com.veltario.solutions.entities;

public class Web {

    public String Url = "";
    public String LastModified = "";
}
