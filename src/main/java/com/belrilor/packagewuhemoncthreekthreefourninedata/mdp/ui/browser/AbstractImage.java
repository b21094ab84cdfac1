package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

/**
 * The plain width and height are the unscaled size. The scaled pair is that size divided by the
 * scale given to setScale.
 */
public interface AbstractImage
{
	
	public int getWidth();

	public int getHeight();

	public int getScaledWidth();

	public int getScaledHeight();
	
	public void setScale(int scale);
}
