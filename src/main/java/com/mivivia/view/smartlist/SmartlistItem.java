/*
 * Base of the rule tree nodes, holding the position data that Smartlist's flat list depends on:
 * level as depth, siblingCount as the 1-based position among siblings, and childCount for groups.
 * Smartlist sets and shifts these values itself as items are added, inserted and removed. isLeaf
 * is false here and true in conditions, which is how groups and rules are told apart.
 */
package com.mivivia.view.smartlist;

import java.io.Serializable;

public abstract class SmartlistItem implements Serializable {
    private static final long serialVersionUID = 336877519063418416L;

    protected int index = 0;
    protected int level = 0;
    protected int siblingCount = 0;
    protected int childCount = 0;
    
    public SmartlistItem() {
    }

    public final int getSiblingPosition() {
        return siblingCount;
    }
    
    public final void setSiblingPosition(int siblingPosition) {
        this.siblingCount = siblingPosition;
    }
    
    public final void incrementSiblingPosition() {
        siblingCount += 1;
    }

    public final void decrementSiblingPosition() {
        siblingCount -= 1;
    }
    
    public final int getLevel() {
        return level;
    }
    
    public final void setLevel(int level) {
        this.level = level;
    }
    
    public final int getChildCount() {
        return childCount;
    }
    
    public final void incrementChildCount() {
        childCount++;
    }
    
    public final void decrementChildCount() {
        childCount--;
    }

    public boolean isLeaf() {
        return false;
    }
    
    public abstract String toSql();
    
    public abstract String describe();

}
