/*
 * Holds a name, title and type as public fields, each null until assigned.
 */
package com.veltario.solutions.entities;

public class Property {
    public String Name;
    public String Title;
    public String Type;
    
}
