/*
 * Marks an entry as a section header: the constructor sets only the title, and isSection always
 * returns true.
 */
package com.veltario.solutions.entities;

/**
 * Fake item used for section
 *
 */
public class SectionItem extends BPAItemBase {
    
    public SectionItem(String title) {
        setTitle(title);
    }
    
    @Override
    public boolean isSection() {
        return true;
    }
}
