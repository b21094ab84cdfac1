/*
 * Holds what the installer knows about one downloadable product, built in one of three ways. It
 * can come from a licensed ProductInfo, from a free-product offer with tag line, URL and dotted
 * date string, or from an update Title with its version and release date. Fields the chosen
 * constructor does not set stay null or false, so the expiration, unlock-code and serial-number
 * getters return null without a ProductInfo.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Version;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.ProductInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.Scramble;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.SerialNumber;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class DownloadInfo {

	private boolean freeProduct;
	private Date pushDate;
	private String tagLine;
	private String tagUrl;
	private boolean willRenew;
	private String creatorId;
	private String typeId;
	private Version version;
	private Date releaseDate;
	private ProductInfo productInfo;

	public DownloadInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
		creatorId = productInfo.getCreatorId();
		typeId = productInfo.getTypeId();
	}

	public DownloadInfo(String creatorId, String typeId, String tagLine, String tagUrl, String dateStr) {
		this.creatorId = creatorId;
		this.typeId = typeId;
		setFreeProduct(tagLine, tagUrl, dateStr);
	}

	public DownloadInfo(Title updateTitle) {
		creatorId = updateTitle.getCreatorId();
		typeId = updateTitle.getTypeId();
		version = new Version(updateTitle.getVersion());
		releaseDate = updateTitle.getReleaseDate();
	}

	/**
	 * Marks the entry free even when dateStr is null or unparseable; in that case pushDate keeps
	 * its previous value.
	 */
	public void setFreeProduct(String tagLine, String tagUrl, String dateStr) {
		this.tagLine = tagLine;
		this.tagUrl = tagUrl;
		if (dateStr != null) {
			Calendar cal = DateUtils.parseDottedDate(dateStr);
			if (cal != null) {
				pushDate = cal.getTime();
			}
		}
		freeProduct = true;
	}

	public void setVersion(String versionStr) {
		version = new Version(versionStr);
	}
	
	/**
	 * @return the version
	 */
	public Version getVersion() {
		return version;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	/**
	 * @return the releaseDate
	 */
	public Date getReleaseDate() {
		return releaseDate;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getDocumentId() {
		// Concatenates the two ids, so creator "AB" and type "CD" give "ABCD"; a null part is
		// appended as the text "null".
		return creatorId + typeId;
	}

	public Date getExpirationDate() {
		return (productInfo == null) ? null : productInfo.getExpirationDate();
	}

	/**
	 * Both code getters read the same ProductInfo code and return it only when its runtime type
	 * matches the requested class.
	 */
	public UnlockCode getUnlockCode() {
		if (productInfo != null) {
			Scramble code = productInfo.getCode();
			if (code instanceof UnlockCode) {
				return (UnlockCode) code;
			}
		}
		return null;
	}

	public SerialNumber getSerialNumber() {
		if (productInfo != null) {
			Scramble code = productInfo.getCode();
			if (code instanceof SerialNumber) {
				return (SerialNumber) code;
			}
		}
		return null;
	}

	public String getTagLine() {
		return tagLine;
	}

	public String getTagUrl() {
		return tagUrl;
	}

	public Date getPushDate() {
		return pushDate;
	}

	public boolean isFree() {
		return freeProduct;
	}

	/**
	 * Treats this entry as better whenever there is nothing to compare with or it has no
	 * ProductInfo of its own. Otherwise ProductInfo decides, given this entry's release date, and
	 * other.productInfo may be null at that point.
	 */
	public boolean isBetterThan(DownloadInfo other) {
		return (other == null || productInfo == null) ?
			true : productInfo.isBetterThan(other.productInfo, releaseDate);
	}

	/**
	 * @param willRenew the willRenew to set
	 */
	public void setWillRenew(boolean willRenew) {
		this.willRenew = willRenew;
	}

	/**
	 * @return the willRenew
	 */
	public boolean getWillRenew() {
		return willRenew;
	}
}
