/*
 * A mutable rectangle stored as origin and size. X2 and Y2 are computed on each call, so changing
 * x or width moves the far edge at once.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

/**
 * A rectangle in document coordinates. X2 and Y2 are exclusive: x + width and y + height.
 */
public class BrowserRect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public BrowserRect()
  {
  }

  public BrowserRect(int x, int y, int width, int height)
  {
    set(x, y, width, height);
  }

  public BrowserRect(BrowserRect r)
  {
    set(r);
  }

  public void set(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void set(BrowserRect r)
  {
    set(r.x, r.y, r.width, r.height);
  }

  public void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public int X2()
  {
    return x + width;
  }

  public int Y2()
  {
    return y + height;
  }

  public boolean contains(int px, int py)
  {
    // A point on the far edge is outside: with x 10 and width 5, px 14 is inside and px 15 is not.
    return px >= x && px < X2() && py >= y && py < Y2();
  }

  public boolean contains(BrowserRect r)
  {
    return r.x >= x && r.y >= y && r.X2() <= X2() && r.Y2() <= Y2();
  }

  public boolean intersects(BrowserRect r)
  {
    // Strict comparisons mean that rectangles sharing only an edge do not intersect.
    return r.x < X2() && x < r.X2() && r.y < Y2() && y < r.Y2();
  }
}
