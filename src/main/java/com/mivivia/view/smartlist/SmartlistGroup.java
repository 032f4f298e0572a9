/*
 * Represents a group node in the rule tree; its toSql returns the word that joins its children
 * when Smartlist builds the SQL. New groups default to OR, while the byte constructor, used for
 * the root, selects AND and ignores its argument. describe reads childCount, which Smartlist keeps
 * current, and reports a single rule when there are fewer than two children.
 */
package com.mivivia.view.smartlist;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

public class SmartlistGroup extends SmartlistItem {
    private static final long serialVersionUID = -2929240877089042415L;
    
    private static final String[] operators = {
        "AND", "OR"
    };
    private static final String singleRuleLabel = MyTunesApp.getContext().getString(R.string.match_single_rule);
    private static final String allRulesLabel = MyTunesApp.getContext().getString(R.string.match_all_rules);
    private static final String anyRuleLabel = MyTunesApp.getContext().getString(R.string.match_any_rule);
    
    private int operatorIndex = 1;
    
    public SmartlistGroup() {
    }
    
    public SmartlistGroup(byte rootMarker) {
        operatorIndex = 0;
    }
    
    public final void setOperatorIndex(int operatorIndex) {
        this.operatorIndex = operatorIndex;
    }
    
    @Override
    public final String toSql() {
        return operators[operatorIndex];
    }
    
    @Override
    public final String describe() {
        if (childCount < 2) {
            return singleRuleLabel;
        }
        return (operatorIndex == 0) ? allRulesLabel : anyRuleLabel;
    }
}
