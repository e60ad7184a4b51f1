/*
 * Holds one field key in value and has no behaviour of its own.
 */
package com.evdelia.webaxn.utils;

/**
 * One entry of an ElementGroup: the key of a field whose value goes with the group's action.
 */
public class ElementInfo {

    public String value;
}
