/*
 * Models a smart playlist as a rule tree plus limit, shuffle and sort options, and turns it into
 * SQL WHERE and ORDER BY text. The tree lives in one flat list in pre-order: index 0 is the root
 * group, and each item's level and 1-based sibling position encode its place. Because of that
 * layout, every edit method has to shift and renumber neighbours to keep the shape. addItem and
 * insertItem place new nodes, and removeItem drops a node together with its subtree. buildString
 * walks the list recursively through appendChildren, joining each group's non-empty children with
 * the group's operator, while setLimit parses the user's limit text once into a count, a time in
 * milliseconds or a size in bytes.
 */
package com.mivivia.view.smartlist;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Smartlist implements Serializable {
    private static final long serialVersionUID = -414554922235920211L;
    /**
     * These labels are read from the app context when the class loads, so MyTunesApp must already
     * have a context before Smartlist is first used; being static, they are not serialized.
     */
    private static final String notLimitedLabel = MyTunesApp.getContext().getString(R.string.options_not_limited);
    private static final String limitResultsLabel = MyTunesApp.getContext().getString(R.string.options_limit_results);
    private static final String selectedByLabel = MyTunesApp.getContext().getString(R.string.options_selected_by);
    private static final String shuffleResultsLabel = MyTunesApp.getContext().getString(R.string.options_shuffle_results);
    private static final String[] limitUnits = MyTunesApp.getContext().getResources().getStringArray(R.array.smartlist_limit_units);
    private static final String[] selectionOptions = MyTunesApp.getContext().getResources().getStringArray(R.array.smartlist_selection_options);
    
    /**
     * Flat pre-order tree: each group is followed by its whole subtree, and every item in that
     * subtree has a higher level than the group.
     */
    private ArrayList<SmartlistItem> items;
    
    // The serialized field names stay as stored: filter holds the title, name the file name,
    // selectedIndex the playlist id, and modified the cut-at-unrated flag.
    private String name = null;
    private long lastUpdated = 0;

    private int selectedIndex = -1;
    private String filter = null;
    
    private boolean limited = false;
    /**
     * Holds the trimmed text as typed, returned by getLimitValue and shown by describe; the parsed
     * result goes to at most one of limitCount, limitTime and limitSize.
     */
    private String limitValue = "";    
    /**
     * Indexes limitUnits in describe, so it must stay within that array; setLimit uses the same
     * number to pick the unit: 0 count, 1 minutes, 2 hours, 3 megabytes.
     */
    private int limitUnitIndex = 0;
    private int limitSelectionIndex = 0;
    private boolean shuffle = false;
    private int limitCount = 0;
    private long limitTime = 0;
    private long limitSize = 0;
    
    private boolean sortByYear = false;
    private boolean sortByRating = false;
    
    private boolean modified = false;
    
    public Smartlist() {
        items = new ArrayList<SmartlistItem>();
        // The root is built with the byte constructor, so it joins its children with AND; it then
        // gets one empty condition at index 1, which setDefaultRule relies on.
        items.add(new SmartlistGroup((byte) 0));
        addItem(0, new SmartlistCondition());
    }
    
    public final boolean isLimited() {
        return limited;
    }
    
    public final void setLimit(boolean limited, String limitValue, int limitUnit,
            int limitSelection) {
        this.limited = limited;
        // limitValue must be non-null because it is trimmed; the derived limits are zeroed first
        // so a value from an earlier unit cannot linger.
        this.limitValue = limitValue.trim();
        this.limitUnitIndex = limitUnit;
        this.limitSelectionIndex = limitSelection;
        this.limitCount = 0;
        this.limitTime = 0;
        this.limitSize = 0;
        
        if (this.limited) {
            int limit;
            // Unparsable text counts as 0, and any value of 0 or below switches limiting off, so
            // "abc" or "-5" leave limited false with all derived limits 0.
            try {
                limit = Integer.parseInt(this.limitValue);
            } catch (Exception e) {
                limit = 0;
            }
            if (limit > 0) {
                // Example: "90" with unit 1 gives limitTime 5400000 ms, and with unit 3 gives
                // limitSize 94371840 bytes; the long literals keep the products in long, while a
                // unit outside 0..3 leaves limited true with every derived limit 0.
                switch (limitUnit) {
                case 0:
                    limitCount = limit;
                    break;
                case 1:
                    limitTime = limit * 60000L;
                    break;
                case 2:
                    limitTime = limit * 3600000L;
                    break;
                case 3:
                    limitSize = limit * 1048576L;
                    break;
                }
            } else {
                this.limited = false;
            }
        }
    }

    public final int getPlaylistId() {
        return selectedIndex;
    }
    
    public final void setPlaylistId(int playlistId) {
        this.selectedIndex = playlistId;
    }
    
    public final String getTitle() {
        return filter;
    }
    
    public final void setTitle(String title) {
        this.filter = title;
    }
    
    public final String getFileName() {
        return name;
    }
    
    public final void setFileName(String fileName) {
        this.name = fileName;
    }

    public final int getLimitCount() {
        return limitCount;
    }
    
    public final long getLimitTime() {
        return limitTime;
    }
    
    public final long getLimitSize() {
        return limitSize;
    }
    
    public final int getItemCount() {
        return items.size();
    }
    
    public final SmartlistItem getItem(int position) {
        return items.get(position);
    }
    
    public final String getLimitValue() {
        return limitValue;
    }
    
    public final int getLimitUnitIndex() {
        return limitUnitIndex;
    }

    public final int getLimitSelectionIndex() {
        return limitSelectionIndex;
    }
    
    public final boolean isShuffle() {
        return shuffle;
    }
    
    public final void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }
    
    public final void setSortByYear(boolean sortByYear) {
        this.sortByYear = sortByYear;
    }

    public final void setSortByRating(boolean sortByRating) {
        this.sortByRating = sortByRating;
    }
    
    public final void markCutAtUnrated() {
        this.modified = true;
    }

    public final boolean isCutAtUnrated() {
        return modified;
    }
    
    /**
     * Produces "<limit label> 25 <unit> <selected-by label> <option>" or the not-limited label,
     * then ", <shuffle label>" when shuffling; both indexes must be valid array positions.
     */
    public final String describe() {
        StringBuilder sb = new StringBuilder();
        if (limited) {
            sb.append(limitResultsLabel).append(' ');
            sb.append(limitValue).append(' ');
            sb.append(limitUnits[limitUnitIndex]).append(' ');
            sb.append(selectedByLabel).append(' ');
            sb.append(selectionOptions[limitSelectionIndex]);
        } else {
            sb.append(notLimitedLabel);
        }
        
        if (shuffle) {
            sb.append(", ").append(shuffleResultsLabel);
        }
        
        return sb.toString();
    }
    
    public final int addCondition(int position) {
        return addItem(position, new SmartlistCondition());
    }
    
    public final int addGroup(int position) {
        // addItem never returns 0, so index > 0 just means success, and the new group then gets
        // one empty condition as its first child.
        int index = addItem(position, new SmartlistGroup());
        if (index > 0) {
            addCondition(index);
        }
        return index;
    }
    
    public final void updateCondition(int position, int fieldIndex,
            int operatorIndex, String value, String rangeEnd) {
        // The cast requires position to name a condition; a group at that position makes it throw
        // ClassCastException.
        SmartlistCondition condition = (SmartlistCondition) items.get(position);
        if (condition != null) {
            condition.setCondition(fieldIndex, operatorIndex, value, rangeEnd);
        }
    }
    
    public final void setDefaultRule(String value) {
        // Adds conditions to the root until index 1 exists, then makes item 1 an artist = value
        // rule (field 0, operator 3 in SmartlistCondition's tables) with no range end.
        while (items.size() <= 1) {
            addCondition(0);
        }
        updateCondition(1, 0, 3, value, null);
    }
    
    public final int insertCondition(int position) {
        return insertItem(position, new SmartlistCondition());
    }
    
    public final int insertGroup(int position) {
        int index = insertItem(position, new SmartlistGroup());
        if (index > 0) {
            addCondition(index);
        }
        return index;
    }
    
    // Appends the item as the last child of the group at parentIndex.
    private int addItem(int parentIndex, SmartlistItem item) {
        // Returns the new index, or -1 if parentIndex is out of range or names a condition. The
        // scan skips the parent's whole subtree, so the item lands after its last descendant.
        // siblingPosition is set one above the last direct child's, which makes it a 1-based
        // position: the first child gets 1.
        if (parentIndex >= 0 && parentIndex < items.size()) {
            SmartlistItem parent = items.get(parentIndex);
            if (!parent.isLeaf()) {
                // Example: with the root at 0 and one condition at 1 (position 1), addCondition(0)
                // scans index 1, sees level 1, sets siblingPosition 2, runs off the end and
                // appends at index 2.
                int level = parent.getLevel() + 1;
                int siblingPosition = 1;
                int i = parentIndex + 1;
                while (i < items.size()) {
                    SmartlistItem nextItem = items.get(i);
                    if (nextItem.getLevel() > parent.getLevel()) {
                        if (nextItem.getLevel() == level) {
                            siblingPosition = nextItem.getSiblingPosition() + 1;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                
                item.setLevel(level);
                item.setSiblingPosition(siblingPosition);
                // Inserting before the first item outside the subtree keeps pre-order, and
                // appending covers a subtree that ends the list.
                if (i < items.size()) {
                    items.add(i, item);
                    parent.incrementChildCount();
                    return i;
                } else {
                    items.add(item);
                    parent.incrementChildCount();
                    return items.size() - 1;
                }
            }
        }
        return -1;
    }
    
    // Inserts the item directly after the given one: as its sibling if it is a condition,
    // as its first child if it is a group.
    private int insertItem(int index, SmartlistItem item) {
        if (index >= 0 && index < items.size()) {
            int level, siblingPosition;
            SmartlistItem parent = items.get(index);
            // For a condition, the parent is the nearest earlier group with a lower level; for a
            // group, that group itself becomes the parent and the new item becomes its first
            // child.
            if (parent.isLeaf()) {
                level = parent.getLevel();
                siblingPosition = parent.getSiblingPosition() + 1;
                parent = findParentItem(index, parent.getLevel());
            } else {
                level = parent.getLevel() + 1;
                siblingPosition = 1;
            }
            item.setLevel(level);
            item.setSiblingPosition(siblingPosition);
            if (index + 1 < items.size()) {
                items.add(index + 1, item);
                index++;
            } else {
                items.add(item);
                index = items.size() - 1;
            }
            
            // Later siblings at the new item's level move up one position, deeper items are
            // skipped as nested children, and the scan stops on leaving the parent. Example:
            // inserting after the condition at position 1 gives the new item position 2 and turns
            // the old position 2 into 3.
            for (int i = index + 1; i < items.size(); i++) {
                SmartlistItem nextItem = items.get(i);
                if (nextItem.getLevel() < item.getLevel()) {
                    break;
                } else if (nextItem.getLevel() == item.getLevel()) {
                    nextItem.incrementSiblingPosition();
                }
            }
            
            if (parent != null) {
                parent.incrementChildCount();
            }
            return index;
        } else {
            return -1;
        }
    }
    
    /**
     * After the removal, index names the item that followed, so findParentItem still scans back
     * over the unchanged earlier items to find the parent whose child count drops.
     */
    public final void removeItem(int index) {
        if (index >= 0 && index < items.size()) {
            SmartlistItem item = items.remove(index);
            if (item.isLeaf()) {
                for (int i = index; i < items.size(); i++) {
                    SmartlistItem nextItem = items.get(i);
                    if (nextItem.getLevel() < item.getLevel()) {
                        break;
                    } else if (nextItem.getLevel() == item.getLevel()) {
                        nextItem.decrementSiblingPosition();
                    }
                }
            } else {
                // Deleting at the same index repeatedly removes every following item deeper than
                // the group, which is exactly its subtree.
                while (index < items.size() 
                            && items.get(index).getLevel() > item.getLevel()) {
                    items.remove(index);
                }
                for (int i = index; i < items.size(); i++) {
                    SmartlistItem nextItem = items.get(i);
                    if (nextItem.getLevel() < item.getLevel()) {
                        break;
                    } else if (nextItem.getLevel() == item.getLevel()) {
                        nextItem.decrementSiblingPosition();
                    }
                }
            }
            SmartlistItem parent = findParentItem(index, item.getLevel());
            if (parent != null) {
                parent.decrementChildCount();
            }
        }
    }
    
    /**
     * Scans back from index - 1 for the nearest group with a lower level, which in pre-order is
     * the enclosing group. index may equal the list size, as after removing the last item, and
     * null comes back when no such group precedes, as for index 0.
     */
    public final SmartlistItem findParentItem(int index, int level) {
        if (index <= items.size()) {
            for (int i = index - 1; i >= 0; i--) {
                SmartlistItem item = items.get(i);
                if (!item.isLeaf() && item.level < level) {
                    return item;
                }
            }
        }
        return null;
    }
        
    /**
     * Example: an AND root with artist LIKE '%A%' and one unfinished condition yields "(artist
     * LIKE '%A%')", while two complete conditions come out as "(...) AND (...)"; the result is
     * empty when no condition is complete.
     */
    public final String buildString() {
        StringBuilder sb = new StringBuilder();
        appendChildren(sb, items.get(0), 0);
        return sb.toString();
    }
    
    // Returns the index of the last item belonging to the given group.
    private int appendChildren(StringBuilder sb, SmartlistItem item, int position) {
        int i = position + 1;
        while (i < items.size()) {
            SmartlistItem nextItem = items.get(i);
            if (nextItem.getLevel() > item.getLevel()) {
                String str;
                if (nextItem.isLeaf()) {
                    str = nextItem.toSql(); 
                } else {
                    StringBuilder itemSb = new StringBuilder();
                    // The recursive call returns the subgroup's last index, so after i++ the loop
                    // resumes past the subgroup's subtree.
                    i = appendChildren(itemSb, nextItem, i);
                    str = itemSb.toString();
                }
                // Empty parts, meaning unfinished conditions or groups with nothing complete, are
                // dropped, and the operator goes only between parts, so no dangling AND or OR
                // appears.
                if (str.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(' ').append(item.toSql()).append(' ');
                    }
                    sb.append('(').append(str).append(')');
                }
                i++;
            } else {
                break;
            }
        }
        // The loop ends on the first item not deeper than the group, so i - 1 is its last
        // descendant, or position itself when the group has no children.
        return i - 1;
    }
    
    public final String getSqlOrder() {
        // With no sort flag, the order is plain random(). Otherwise each row's weight, the product
        // of the chosen factors, is multiplied by abs(random() % 10000), which is 0 to 9999 in
        // SQLite, and sorted descending, so heavier rows tend to lead while the order still
        // varies. Example: rating 2 and year 2000 weigh (10) * (140) = 1400.
        if (sortByYear || sortByRating) {
            StringBuilder sb = new StringBuilder();
            if (sortByRating) {
                sb.append("(rating + 8)");
            }
            if (sortByYear) {
                if (sb.length() > 0) {
                    sb.append(" * ");
                }
                sb.append("(year - 1860)");
            }

            sb.insert(0, '(').append(')');
            sb.append(" * ").append("abs(random() % ").append(10000).append(')');
            sb.append(" desc");
            return sb.toString();
        } else {
            return "random()";
        }
    }
}
