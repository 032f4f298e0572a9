package com.mivivia.view.player;

import java.io.Serializable;

/**
 * This class describes one band of the equalizer.
 */
public final class EqualizerBand implements Serializable, Comparable<Object> {

	/**
	 * Bands are serialized inside the preset files, so changing this value makes stored presets
	 * unreadable.
	 */
	private static final long serialVersionUID = 2419762848894263275L;

	/**
	 * Initializes the object with the passed values and
	 * activates it.
	 * @param type The filter type.
	 * @param freq The center frequency to be used in Hz.
	 * @param qual The quality to be used.
	 * @param gain The gain to be used in Db.
	 */
	public EqualizerBand(int type, int freq, float qual, float gain) {
		this.filterType = type;
		this.frequency = freq;
		this.quality = qual;
		this.gain = gain;
		this.active = true;
	}

	
	/**
	 * Creates a copy of this object. The created object has the same
	 * settings but is initially not active.
	 */
	public EqualizerBand copy() {

		EqualizerBand eqb = new EqualizerBand(this.filterType, this.frequency, this.quality, this.gain);
		// The copy starts inactive; EqualizerSettings.activate makes it active again.
		eqb.active = false;
		
		return eqb;
		
	} // End copy
	
	@Override
	public Object clone() {
		return copy();
	} // End clone

	@Override
	public int compareTo(Object another) {
	
		// Ordering uses frequency only, so bands with the same center compare as 0 even if gain
		// differs. A non-band argument throws ClassCastException.
		EqualizerBand that = (EqualizerBand) another;
		
		if (this.frequency < that.frequency) return -1;
		if (this.frequency > that.frequency) return 1;
		return 0;
		
	} // End compareTo


	
	/** The flag indicating whether the band is active or not */
	public boolean active  = false;

	/** The filter type */
	public int filterType = -1;
	
	/** The center frequency in Hz */
	public int frequency = 0;
	
	/** The quality of the filter */
	public float quality = 0.0f;
	
	/** The gain to be applied with the filter in Db */
	public float gain = 0.0f;

} // End EqualizerBand
