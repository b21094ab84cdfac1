package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

/**
 * An entry of the download list: a group of items or a single item.
 */
abstract class DownloadListItemWrapper
{
	public abstract Object getWrappedItem();

	public abstract boolean isExpandable();

	public abstract boolean isGroup();

	public abstract boolean isIncluded();

	public abstract void setIncluded(boolean include);

	public abstract String getProductName();

	public abstract String getTagLine();

	public abstract boolean hasTagUrl();

	public abstract String getTagUrl();

	public abstract void hide();
}
