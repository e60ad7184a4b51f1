/*
 * A plain holder with public fields; a new one has a null key and both flags false.
 */
package com.evdelia.webaxn.utils;

/**
 * One submitted field: the key it is sent under, whether its text is template-expanded
 * (encrypted) and whether a new-line marker follows it.
 */
public class BindingSpec {

    public String key;
    public boolean encrypted;
    public boolean newLine;
}
