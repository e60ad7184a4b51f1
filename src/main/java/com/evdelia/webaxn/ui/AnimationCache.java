/*
 * Keeps frame animations built from drawable resources under string keys, in one instance shared
 * by the app. load must run for a key before add or remove do anything, and both ignore unknown
 * keys. Loading a key again replaces its animation without stopping the old one, while release
 * stops every animation and empties the map.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Frame animations by key. load builds one from drawable names and a spec "frameMillis;oneShot";
 * add starts it and remove stops it.
 */
public class AnimationCache {

  private static AnimationCache instance;

  private final Context context;
  private final HashMap<String, AnimationDrawable> animations = new HashMap<String, AnimationDrawable>();

  private AnimationCache(Context context) {
    // The application context is kept so the shared instance does not hold an activity alive.
    this.context = context.getApplicationContext();
  }

  public static synchronized AnimationCache getInstance(Context context) {
    if (instance == null) {
      instance = new AnimationCache(context);
    }
    return instance;
  }

  public AnimationDrawable get(String key) {
    return animations.get(key);
  }

  /**
   * Frame names may carry a file extension ("splashloader1.png"); the part before the first '.'
   * names the drawable. Names with no drawable are skipped.
   */
  public void load(String spec, String key, String[] frameNames) {
    String[] parts = spec.split(";");
    // A spec "80;true" gives 80 ms per frame and a one-shot animation; a missing or non-numeric
    // first part throws NumberFormatException, and anything but "true" in the second part means
    // looping.
    int duration = Integer.parseInt(parts[0].trim());
    boolean oneShot = parts.length > 1 && Boolean.parseBoolean(parts[1].trim());
    AnimationDrawable animation = new AnimationDrawable();
    for (String name : frameNames) {
      int dot = name.indexOf('.');
      String resName = dot < 0 ? name : name.substring(0, dot);
      int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
      // getIdentifier returns 0 when no drawable has that name, and the frame is then left out.
      if (id > 0) {
        Drawable frame = context.getResources().getDrawable(id);
        animation.addFrame(frame, duration);
      }
    }
    animation.setOneShot(oneShot);
    animations.put(key, animation);
  }

  public void add(String key) {
    AnimationDrawable animation = animations.get(key);
    if (animation != null) {
      animation.start();
    }
  }

  public void remove(String key) {
    AnimationDrawable animation = animations.get(key);
    if (animation != null) {
      animation.stop();
    }
  }

  public void release() {
    for (AnimationDrawable animation : animations.values()) {
      animation.stop();
    }
    animations.clear();
  }
}
