package com.veltario.solutions.entities;

/**
 * Kinds of items; the BPA type of an item is the constant's name ("site", "list", "item").
 */
public enum BPAItemEnum {
	site, list, item
}
