/*
 * Minimal contract: implementers report only whether they are a section.
 */
package com.veltario.solutions.entities;

public interface Item
{
	boolean isSection();
}
