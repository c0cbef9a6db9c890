package com.pd.cow_outletplugin.protocol;

/**
 * One timer record of an rtimer reply: the layout of CmdSetTimer (index, use, week, open, close,
 * mark, onoff; 53 bytes).
 */
public class CsTimerEntity extends CmdSetTimer {
}
