/*
 * Holds one row: a value and the label the adapter shows and filters on.
 */
package com.evdelia.webaxn.ui;

class ListEntry {

    public String value;
    public String label;

}
