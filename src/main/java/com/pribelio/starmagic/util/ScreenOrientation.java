package com.pribelio.starmagic.util;

/**
 * Orientations, each with its 180-degree reversed counterpart.
 */
public enum ScreenOrientation {
  /**
   * how to fill the window in the available space in this orientation(both
   * horizontally and vertically). Portrait: the activity is taller than it is
   * wide.
   */
  PORTRAIT,

  /**
   * how to fill the window in the available space in this orientation(both
   * horizontally and vertically). Portrait: the activity is taller than it is
   * wide. 180.
   */
  PORTRAIT_REVERSE,

  /**
   * how to fill the window in the available space in this orientation(both
   * horizontally and vertically) Landscape: the activity is wider than it is
   * tall.
   */
  LANDSCAPE,

  /**
   * how to fill the window in the available space in this orientation(both
   * horizontally and vertically) Landscape: the activity is wider than it is
   * tall. 180.
   */
  LANDSCAPE_REVERSE,

}
