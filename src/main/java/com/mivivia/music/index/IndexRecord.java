package com.mivivia.music.index;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Ad-hoc playlist or smartlist.
 */
public class IndexRecord implements Serializable
	{
	private static final long serialVersionUID = 6783595536010428732L;
	
	public int sourceId;
	public String label;
	public ArrayList items;
	public int position, count;
	public boolean active;
	public boolean visible;
	public Float scale;

	/**
	 * Creates a new record.
	 */
	public IndexRecord()
		{
		sourceId = 0;
		label = null;
		items = null;
		// position starts at -1, visible at true and scale at null until the caller sets them.
		position = -1;
		count = 0;
		active = false;
		visible = true;
		scale = null;
		}
	
	/**
	 * Creates a new record with the given contents. 
	 */
	public IndexRecord(int id, String name, boolean isSmartlist, ArrayList tracks)
		{
		// Chains to the default constructor so position, count, visible and scale keep their
		// defaults.
		this();
		sourceId = id;
		label = name;
		active = isSmartlist;
		items = tracks;
		}
	}
