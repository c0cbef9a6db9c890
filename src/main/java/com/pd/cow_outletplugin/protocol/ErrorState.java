/*
 * Declares an enum with no constants, so it has no values.
 */
package com.pd.cow_outletplugin.protocol;

/**
 * 错误状态类型
 */
public enum ErrorState {
;
}
