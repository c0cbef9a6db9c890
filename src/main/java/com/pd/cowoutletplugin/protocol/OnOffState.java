/*
 * Names the four two-bit outlet codes; each ordinal equals its code.
 */
package com.pd.cowoutletplugin.protocol;

/**
 * Not changed : 0b11. Reverse : 0b10. ON : 0b01. OFF : 0b00
 */
public enum OnOffState {
	OFF, ON, REVERSE, HOLD
}
