/*
 * A mutable holder of four pixel paddings and the density they came from; nothing here converts or
 * checks them.
 */
package com.evdelia.webaxn.ui;

/**
 * Padding of an element in pixels, with the screen density they were resolved at.
 */
public class Insets {
  public int left;
  public int top;
  public int right;
  public int bottom;
  public float density;

  public Insets(int left, int top, int right, int bottom, float density) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.density = density;
  }
}
