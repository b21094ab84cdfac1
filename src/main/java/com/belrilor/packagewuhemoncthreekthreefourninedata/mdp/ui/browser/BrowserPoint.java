/*
 * A mutable x, y pair; translate shifts it in place by another point's coordinates.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

public class BrowserPoint
{
  public int x;
  public int y;

  public BrowserPoint(int x, int y)
  {
    set(x, y);
  }

  public void set(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public void translate(BrowserPoint offset)
  {
    x += offset.x;
    y += offset.y;
  }
}
