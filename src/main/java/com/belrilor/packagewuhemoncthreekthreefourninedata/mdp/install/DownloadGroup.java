/*
 * Collects the DownloadItem objects that belong to one product under that product's name, tag line
 * and tag URL, all taken from a representative item. A group built with document ids is empty
 * until extractGroupedItems pulls the matching items out of the full list, while a single-item
 * group already holds its item. Items stay sorted by their toString text. The bulk methods apply
 * inclusion and hiding to every member, while the size and collection methods look only at
 * included items.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;

import java.util.Vector;

public class DownloadGroup {

	private DownloadItem[] downloadItems;
	private String productName;
	private String tagLine;
	private String tagUrl;
	private String[] documentIds;

	public DownloadGroup(DownloadItem downloadItem, String[] documentIds) {
		this.documentIds = documentIds;
		productName = downloadItem.getProductName();
		tagLine = downloadItem.getTagLine();
		tagUrl = downloadItem.getTagUrl();
	}

	public DownloadGroup(DownloadItem downloadItem) {
		downloadItems = new DownloadItem[] {downloadItem};
		productName = downloadItem.getProductName();
		tagLine = downloadItem.getTagLine();
		tagUrl = downloadItem.getTagUrl();
	}

	/**
	 * Matches an item when any id equals its document id or creator id, and removes each match
	 * from remainingItems so that only ungrouped items stay there. Returns whether the group ended
	 * up non-empty; without document ids it just reports on the current items.
	 */
	public boolean extractGroupedItems(Vector allItems, Vector remainingItems) {
		if (documentIds != null) {
			Vector group = new Vector();
			for (int m = 0, n = allItems.size(); m < n; m++) {
				DownloadItem item = (DownloadItem) allItems.elementAt(m);
				for (int i = 0, in = documentIds.length; i < in; i++) {
					String docId = documentIds[i];
					if (docId.equals(item.getDocumentId()) || docId.equals(item.getCreatorId())) {
						group.addElement(item);
						remainingItems.removeElement(item);
					}
				}
			}
			setDownloadItems(group);
		}
		return (downloadItems.length > 0);
	}

	/**
	 * Drops items that are now hidden and re-sorts the rest, so getCount and getItem see only
	 * visible ones.
	 */
	public void recalculate() {
		Vector items = new Vector();
		for (int i = 0, n = downloadItems.length; i < n; i++) {
			DownloadItem item = downloadItems[i];
			if (!item.isHidden()) {
				items.addElement(item);
			}
		}
		setDownloadItems(items);
	}

	/**
	 * Replaces the array wholesale rather than editing it, so indices used with getItem are valid
	 * only until the next extract or recalculate.
	 */
	private void setDownloadItems(Vector items) {
		downloadItems = new DownloadItem[items.size()];
		items.copyInto(downloadItems);
		ArraysImpl.sort(downloadItems, new ComparatorImpl() {
			public int compare(Object object1, Object object2) {
				return object1.toString().compareTo(object2.toString());
			}
		});
	}

	public int getCount() {
		return downloadItems.length;
	}

	public DownloadItem getItem(int index) {
		// Out-of-range indices return null instead of throwing.
		return (index >= 0 && index < downloadItems.length) ? downloadItems[index] : null;
	}

	public void includeDocumentId(String documentId) {
		for (int i = 0, n = downloadItems.length; i < n; i++) {
			DownloadItem item = downloadItems[i];
			if (documentId.equals(item.getDocumentId()) || documentId.equals(item.getCreatorId())) {
				item.setIncluded(true);
			}
		}
	}

	public void setIncluded(boolean included) {
		for (int i = 0, n = downloadItems.length; i < n; i++) {
			DownloadItem item = downloadItems[i];
			item.setIncluded(included);
		}
	}

	public boolean isIncluded() {
		for (int i = 0, n = downloadItems.length; i < n; i++) {
			DownloadItem item = downloadItems[i];
			if (item.isIncluded()) {
				return true;
			}
		}
		return false;
	}

	public void hide() {
		for (int i = 0, n = downloadItems.length; i < n; i++) {
			DownloadItem item = downloadItems[i];
			item.hide();
		}
	}

	/**
	 * @return the deviceSize
	 */
	public int getDeviceSize() {
		// Sums the device sizes of included items only; for example, included sizes 100 and 250
		// plus an excluded 400 give 350.
		int size = 0;
		for (int i = 0, n = downloadItems.length; i < n; i++) {
			DownloadItem item = downloadItems[i];
			if (item.isIncluded()) {
				size += item.getDeviceSize();
			}
		}
		return size;
	}

	public String getProductName() {
		return productName;
	}

	public String getTagLine() {
		return tagLine;
	}

	public boolean hasTagUrl() {
		// Requires more than seven characters, so an eight-character URL counts and a
		// seven-character one does not.
		return (tagUrl != null) && (tagUrl.length() > 7);
	}

	public String getTagUrl() {
		return tagUrl;
	}

	public void addIncludedItemsTo(Vector addItems) {
		for (int i = 0, n = downloadItems.length; i < n; i++) {
			DownloadItem item = downloadItems[i];
			if (item.isIncluded()) {
				addItems.addElement(item);
			}
		}
	}

	public String toString() {
		return productName;
	}
}
