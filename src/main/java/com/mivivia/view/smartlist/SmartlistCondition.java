/*
 * Holds one smart playlist rule, made of a field, an operator, a value and an optional range end,
 * and renders it either as display text or as an SQL predicate. fieldIndex selects parallel
 * entries in columnNames, columnTypes and the field labels, and operatorIndex selects entries in
 * operators and the operator labels. toSql converts the value by the column's type through
 * convertValue before quoting it. While the rule is incomplete it returns an empty string, which
 * Smartlist.buildString uses to skip the rule.
 */
package com.mivivia.view.smartlist;

import android.database.DatabaseUtils;

import com.mivivia.android.util.Utils;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SmartlistCondition extends SmartlistItem {
    private static final long serialVersionUID = 4437640459604999608L;
    
    /**
     * Indexed by operatorIndex: 0 and 1 are substring tests, 2 is a prefix test, 3 to 6 are
     * comparisons and 7 is a range; toSql picks how to shape the value by the same index.
     */
    private static final String[] operators = {
            "LIKE", "NOT LIKE", "LIKE", "=", "!=", ">", "<", "BETWEEN"
    };
    /**
     * Indexed by fieldIndex in step with columnTypes; an entry can be an expression, as with the
     * summed play counts.
     */
    private static final String[] columnNames = {
            "artist", "album", "title", "genre", "year", "rating", 
            "play_count + local_play_count", "path", "file_type", 
            "bitrate", "date_added", "last_play_time", "comment"
    };
    // 1 = text, 2 = number, 3 = date
    private static final int[] columnTypes = {
        1, 1, 
        1, 1, 
        2, 2, 
        2, 1, 
        1, 2, 
        3, 3, 
        1
    };
    
    private static final String defaultFieldLabel = MyTunesApp.getContext().getString(R.string.default_field);
    private static final String defaultValueLabel = MyTunesApp.getContext().getString(R.string.default_value);
    private static final String rangeToLabel = MyTunesApp.getContext().getString(R.string.range_to);
    
    private static final String[] fieldLabels = 
        MyTunesApp.getContext().getResources().getStringArray(R.array.smartlist_fields);
    private static final String[] operatorLabels = 
        MyTunesApp.getContext().getResources().getStringArray(R.array.smartlist_conditions);
    
    /**
     * -1 marks an unset choice: the getters report it as 0, describe shows the default labels, and
     * toSql returns an empty string.
     */
    private int fieldIndex = -1;
    private int operatorIndex = -1;
    private String value = "";
    private String rangeEnd = "";

    public final int getFieldIndex() {
        return (fieldIndex < 0) ? 0 : fieldIndex;
    }
    
    public final void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }
    
    public final int getOperatorIndex() {
        return (operatorIndex < 0) ? 0 : operatorIndex;
    }
    
    /**
     * rangeEnd may be null here, as setDefaultRule passes it, because describe and toSql read it
     * only when the operator is 7.
     */
    public final void setCondition(int field, int operator, String value, String rangeEnd) {
        this.fieldIndex = field;
        this.operatorIndex = operator;
        this.value = value;
        this.rangeEnd = rangeEnd;
    }
    
    public final void setOperatorIndex(int operatorIndex) {
        this.operatorIndex = operatorIndex;
    }
    
    public final String getValue() {
        return value;
    }
    
    public final void setValue(String value) {
        this.value = value;
    }
    
    public final String getRangeEnd() {
        return rangeEnd;
    }
    
    public final void setRangeEnd(String rangeEnd) {
        this.rangeEnd = rangeEnd;
    }
    
    @Override
    public final boolean isLeaf() {
        return true;
    }

    @Override
    public final String describe() {
        StringBuilder sb = new StringBuilder();
        if (fieldIndex < 0) {
            sb.append(defaultFieldLabel);
        } else {
            sb.append(fieldLabels[fieldIndex]);
        }
        sb.append(' ');
        
        if (operatorIndex < 0) {
            sb.append(operatorLabels[0]);
        } else {
            sb.append(operatorLabels[operatorIndex]);
        }
        sb.append(' ');
        
        if (value.length() <= 0) {
            sb.append(defaultValueLabel);
        } else {
            sb.append('"').append(value.trim()).append('"');
        }
        if (operatorIndex == 7) {
            sb.append(' ').append(rangeToLabel).append(' ');
            if (rangeEnd.length() <= 0) {
                sb.append(defaultValueLabel);
            } else {
                sb.append('"').append(rangeEnd.trim()).append('"');
            }
        }
        return sb.toString();
    }
    
    @Override
    public final String toSql() {
        // Example: field 0, operator 0 and value "Queen" give artist LIKE '%Queen%';
        // appendEscapedSQLString wraps the text in single quotes and doubles any quotes inside.
        if (fieldIndex < 0 || operatorIndex < 0 || value.length() <= 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(columnNames[fieldIndex]).append(' ');
            sb.append(operators[operatorIndex]).append(' ');
            Object converted = convertValue(fieldIndex, value);
            switch (operatorIndex) {
            case 0:
            case 1:
                DatabaseUtils.appendEscapedSQLString(sb, '%' + converted.toString() + '%');
                break;
            case 2:
                DatabaseUtils.appendEscapedSQLString(sb, converted.toString() + '%');
                break;
            case 7:
                // Both bounds are converted by the field's type, so for year the values "1990" and
                // "1999" become Long values before Utils.appendSqlValue writes them; rangeEnd must
                // be non-null here.
                Object convertedEnd = convertValue(fieldIndex, rangeEnd);
                Utils.appendSqlValue(sb, converted);
                sb.append(" AND ");
                Utils.appendSqlValue(sb, convertedEnd);
                break;
            default:
                Utils.appendSqlValue(sb, converted);
                break;
            }
            return sb.toString();
        }
    }
    
    // Dates become Unix seconds, numbers become Long, everything else stays trimmed text.
    private static Object convertValue(int fieldIndex, String value) {
        // Dates are tried in turn: "M/d/yyyy", then a relative "N days|months|years" meaning N
        // units before now, then two date-and-time forms. "M/d/yyyy" and "M/d/yyyy H:m" count only
        // when nothing but spaces follows, so a time or AM/PM is not dropped. Parsing uses the
        // default time zone. A date becomes seconds, e.g. 1500000000000 ms becomes 1500000000.
        // Anything that fails to parse falls through to trimmed text.
        if (columnTypes[fieldIndex] == 3) {
            Date date = null;
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy");
                ParsePosition end = new ParsePosition(0);
                date = formatter.parse(value, end);
                if (value.substring(end.getIndex()).trim().length() > 0) date = null;
            } catch (Exception e) {
            }
            
            if (date == null) {
                try {
                    // Example: "3 months" splits into "3" and "months", giving amount -3 and a
                    // date three months back. Any word starting with day, month or year is
                    // accepted, and a non-numeric first word throws and is ignored.
                    String[] parts = value.trim().toLowerCase().split(" +");
                    if (parts != null && parts.length > 1) {
                        int amount = Integer.parseInt(parts[0]) * -1;
                        Calendar cal = Calendar.getInstance();
                        if (parts[1].startsWith("day")) {
                            cal.add(Calendar.DATE, amount);
                            date = cal.getTime();
                        } else if (parts[1].startsWith("month")) {
                            cal.add(Calendar.MONTH, amount);
                            date = cal.getTime();
                        } else if (parts[1].startsWith("year")) {
                            cal.add(Calendar.YEAR, amount);
                            date = cal.getTime();
                        }
                    }
                } catch (Exception e) {
                }
            }
                        
            if (date == null) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy H:m");
                    ParsePosition end = new ParsePosition(0);
                    date = formatter.parse(value, end);
                    if (value.substring(end.getIndex()).trim().length() > 0) date = null;
                } catch (Exception e) {
                }
            }
            if (date == null) {
                try {
                    // parse(String) only needs a match at the start, so unlike the earlier forms,
                    // trailing text does not reject this one.
                    SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:m a");
                    date = formatter.parse(value);
                } catch (Exception e) {
                }
            }
            if (date != null) {
                return new Long(date.getTime() / 1000L);
            }
        } else if (columnTypes[fieldIndex] == 2) {
            // A number that fails to parse, such as "abc" for year, falls through and stays as
            // trimmed text.
            try {
                return Long.parseLong(value.trim());
            } catch (Exception e) {
            }
        }
        return value.trim();
    }
}
