/*
 * Holds one site's descriptive and security properties as public strings that start empty, along
 * with two lists. One list holds Web entries and the other holds nested WebMetadata objects, which
 * lets instances form a tree. Nothing here fills, parses or checks any field.
 */
package com.veltario.solutions.entities;

import java.util.ArrayList;

public class WebMetadata {

    public String WebID = "";
    public String Title = "";
    public String Description = "";
    public String Author = "";
    public String Language = "";
    public String LastModified = "";
    public String LastModifiedForceRecrawl = "";
    public String NoIndex = "";
    public String ValidSecurityInfo = "";
    public String InheritedSecurity = "";
    public String AllowAnonymousAccess = "";
    public String AnonymousViewListItems = "";
    public String Permissions = "";
    public String ExternalSecurity = "";
    public String CategoryId = "";
    public String CategoryName = "";
    public String CategoryIdPath = "";
    public String IsBucketWeb = "";
    public String UsedInAutocat = "";
    public String CategoryBucketID = "";

    /**
     * Both lists are created at construction, so they start empty rather than null; reassigning
     * the public field can still make them null.
     */
    public ArrayList<Web> listWeb = new ArrayList<Web>();

    public ArrayList<WebMetadata> listWebMetadata = new ArrayList<WebMetadata>();

}
