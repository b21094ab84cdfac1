/*
 * Adapts a DownloadGroup to the DownloadListItemWrapper interface, forwarding its name, tag,
 * inclusion and hide calls to the wrapped group. It always reports itself as a group, and as
 * expandable only when the group holds more than one entry.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install.DownloadGroup;

/**
 * Wraps a DownloadGroup object in a DownloadListItem.
 */
class DownloadGroupWrapper extends DownloadListItemWrapper
{
	private DownloadGroup downloadGroup;

	/**
	 * Constructs a DownloadGroupWrapper object.
	 * @param downloadGroup The DownloadGroup object to wrap.
	 */
	public DownloadGroupWrapper(DownloadGroup downloadGroup)
	{
		this.downloadGroup = downloadGroup;
	}

	@Override
	public Object getWrappedItem()
	{
		return downloadGroup;
	}

	@Override
	public boolean isExpandable()
	{
		// A group with a count of 1 shows as a single row with nothing to expand.
		return downloadGroup.getCount() > 1;
	}

	@Override
	public boolean isGroup()
	{
		return true;
	}

	@Override
	public boolean isIncluded()
	{
		return downloadGroup.isIncluded();
	}

	@Override
	public void setIncluded(boolean include)
	{
        downloadGroup.setIncluded(include);
	}

	@Override
	public String getProductName()
	{
		return downloadGroup.getProductName();
	}

	@Override
	public String getTagLine()
	{
		return downloadGroup.getTagLine();
	}

	@Override
	public boolean hasTagUrl()
	{
		return downloadGroup.hasTagUrl();
	}

	@Override
	public String getTagUrl()
	{
		return downloadGroup.getTagUrl();
	}

	@Override
	public void hide()
	{
		downloadGroup.hide();
	}
}
