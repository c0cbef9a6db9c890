/*
 * Lists four switch states; CmdSetTimer packs their ordinals, from OFF 0 to HOLD 3, into bits, so
 * their order matters.
 */
package com.pd.cow_outletplugin.protocol;

/** 开关状态类型 */
public enum OnOffState {
	OFF, ON, REVERSE, HOLD;
}
