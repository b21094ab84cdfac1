package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.DateUtils;

import java.util.Date;

public class ProductInfo {

	public static final String TYPEID_DEFAULT = "DATA";
	public static final String TYPEID_PREFIX_CHANNEL = "DT";

	// Remapping tables for two-character ids whose first character decodes
	// to 1; indexed by the decoded second character.
	private static int[] c1 = { 0, 0, 1, 15, 1, -1, -1, -1, -1, -1, -1 };
	private static int[] c2 = { 32, 33, 32, -2, 33, -1, -1, -1, -1, -1, -1 };

	protected Scramble code;
	protected String id;// This is the creator/category ID
	
	protected String subId;//This is the type ID
	
	/**
	 * When null, the expiration date comes from code instead.
	 */
	protected Date expirationDate;

	ProductInfo(Scramble code, String id) {
		this.code = code;
		this.id = id;
	}

	ProductInfo(Scramble code, String id, String subId) {
		this.code = code;
		this.id = id;
		this.subId = subId;
	}

	ProductInfo(Scramble code, String id, String subId, Date expirationDate) {
		this.code = code;
		this.id = id;
		this.subId = subId;
		this.expirationDate = expirationDate;
	}

	public Scramble getCode() {
		return code;
	}

	public String getId() {
		// With a subId the result is the two ids joined, e.g. id plus a two-character type.
		return subId == null ? id : id + subId;
	}
	
	public String getSubId(){
		return subId;
	}

	public boolean isPremiumSubscription() {
		return code.removeIfExpired;
	}

	public boolean isStandardSubscription() {
		return code.removeIfExpired == false;
	}

	public Date getExpirationDate() {
		return expirationDate != null ? expirationDate : code.expirationDate;
	}

	public boolean isChannelExpiration() {
		return expirationDate != null;
	}

	/**
	 * Returns true if the expiration date lies before the start of today.
	 */
	public boolean isSubscriptionExpired() {
		// Comparing against the start of today means a product expiring today still counts as not
		// expired.
		Date today = DateUtils.startOfDay(new Date());
		Date expiration = getExpirationDate();
		return expiration.getTime() < today.getTime();
	}

	public boolean isReleaseDateEligible(Date releaseDate) {
		if (releaseDate == null) {
			return true;
		}

		Date date = DateUtils.startOfDay(releaseDate);
		Date expiration = getExpirationDate();
		// A release dated on the expiration day itself is still eligible.
		return expiration.getTime() >= date.getTime();
	}

	/**
	 * Returns true if the product cannot be read. The product will be locked if
	 * the release date is more recent than the expiration date or is a premium
	 * subscription that is expired.
	 */
	public boolean isLocked(Date releaseDate) {
		return !isReleaseDateEligible(releaseDate) ||
			(isPremiumSubscription() && isSubscriptionExpired());
	}

	/**
	 * Returns true if this product should be preferred over the other product.
	 * A null other product always loses. Unless both are locked, the one with
	 * the later expiration date wins. If both are locked, a standard
	 * subscription wins over a premium one; otherwise the later expiration
	 * date wins.
	 * 
	 * @param other
	 *            The other product info to compare.
	 * @param releaseDate
	 *            The release date of the product being tested.
	 */
	public boolean isBetterThan(ProductInfo other, Date releaseDate) {
		if (other == null) {
			return true;
		}

		// Unless both are locked, the later expiration date wins
		if (!isLocked(releaseDate) || !other.isLocked(releaseDate)) {
			// Equal dates give false, so neither of two equal products beats the other.
			return getExpirationDate().getTime() > other
					.getExpirationDate().getTime();
		}

		// Both are locked: a standard subscription beats a premium one,
		// otherwise the greater expiration date wins
		if (isStandardSubscription()) {
			return other.isPremiumSubscription()
					|| getExpirationDate().getTime() > other
							.getExpirationDate().getTime();
		} else {
			return other.isPremiumSubscription()
					&& getExpirationDate().getTime() > other
							.getExpirationDate().getTime();
		}
    }	
    
    public String getCreatorId(){
    	return convertId(id);
    }
    
    public String getTypeId() {
		// Products without a subId use "DATA" as their type id.
		return subId == null ? TYPEID_DEFAULT : convertSubId(subId);
	}
    
    public String getDocumentId(){
    	return getCreatorId()+getTypeId();
    }
	
	/*
	 * Algorithm for converting the 2-byte alphanumeric id to the new base 32
	 * format.
	 */
	private int from4(char c) {
		// Maps '4'..'9' to 0..5 and 'A'..'Z' to 6..31, e.g. 'A' = 65 - 52 - 7 = 6.
		int i = c - 52; // 0034-0039
		if (i > 5)
			i -= 7; // 0041-005A
		return i;
	}

	private char to4(int i) {
		int c = i + 52;
		if (c > 57)
			c += 7;
		return (char) c;
	}

	private int from2(char c) {
		// Maps '2'..'9' to 0..7 and 'A'..'Z' to 8..33.
		int i = (c) - 50; // 0032-0039
		if (i > 7)
			i -= 7; // 0041-005A
		return i;
	}

	private char to2(int i) {
		int c = i + 50;
		if (c > 57)
			c += 7;
		return (char) c;
	}

	/*
	 * Conversion between the characters 0-9A-Z and their base 32 digit values.
	 */
	protected static int from0(char c) {
		// Maps '0'..'9' to 0..9 and 'A'..'Z' to 10..35.
		int i = c - 48; // 0030-0039
		if (i > 9)
			i -= 7; // 0041-005A
		return i;
	}

	protected static char to0(int i) {
		int c = i + 48;
		if (c > 57) {
			c += 7;
		}
		return (char) c;
	}

	/**
	 * Converts between the short creator/category ID (2 or 3 characters)
	 * and its 4-character form starting with 'K'.
	 */
	private final String convertId(String code) {
		String creator;
		// Two characters become "K2" plus two; for example "44" gives c = 0, d = 0 and so "K2K2".
		if (code.length() == 2) {
			int c = from4(code.charAt(0));
			int d = from4(code.charAt(1));
			if (c > 1) {
				c -= 1;
			} else if (c == 1) {
				if (d < 0 || d >= c1.length) {
					throw new IllegalArgumentException("Invalid argument: " + code);
				}
				c = c1[d];
				d = c2[d];
			}
			creator = "K2";
			// Values 16 and up map to 'A' onward (16 + 49 = 65); lower values map to 'K' onward (0
			// + 75).
			if (c >= 16) {
				creator += (char) (c + 49);
			} else {
				creator += (char) (c + 75);
			}
			creator += to2(d);
			// The range check runs after the string is built, so bad input still throws before
			// anything is returned.
			if (c < 0 || c > 25 || d < 0 || d > 34) {
				throw new IllegalArgumentException("Invalid argument: " + code);
			}
		} else if (code.length() == 3) {
			int c = from4(code.charAt(0));
			int d = from4(code.charAt(1));
			int e = from4(code.charAt(2));
			creator = "K";
			creator += to2(c);
			if (d >= 22) {
				creator += (char) (d + 43);
			} else if (d >= 16) {
				creator += (char) (d + 36);
			} else {
				creator += (char) (d + 75);
			}
			creator += to2(e);
			if (c < 0 || c >= 32 || d < 0 || d >= 32 || e < 0 || e >= 32) {
				throw new IllegalArgumentException("Invalid argument: " + code);
			}
		} else if (code.length() == 4) {
			if (!code.startsWith("K")) {
				throw new IllegalArgumentException("Invalid argument: " + code);
			}
			// A "K2" prefix is always read back as a two-character id.
			if (code.startsWith("K2")) {
				int c = code.charAt(2);
				if (c >= 75) {
					c -= 75;
				} else if (c >= 65) {
					c -= 49;
				}
				int d = from2(code.charAt(3));
				// Values outside 0..31 only come from the remapping tables, so they are looked up
				// in reverse.
				if (d < 0 || d > 31) {
					int len = c1.length;
					for (int i = 0; i < len; i++) {
						if (c1[i] == c && c2[i] == d) {
							c = 1;
							d = i;
							break;
						}
					}
				} else if (c > 0) {
					// Undoes the shift by one applied when encoding two-character ids.
					c += 1;
				}
				if (c < 0 || c > 31 || d < 0 || d > 31) {
					throw new IllegalArgumentException("Invalid argument: "
							+ code);
				}
				creator = "";
				creator += to4(c);
				creator += to4(d);
			} else {
				int c = from2(code.charAt(1));
				int e = from2(code.charAt(3));
				int d = code.charAt(2);
				if (d >= 75) {
					d -= 75;
				} else if (d >= 65) {
					d -= 43;
				} else if (d >= 52) {
					d -= 36;
				}
				if (c < 0 || c > 31 || d < 0 || d > 31 || e < 0 || e > 31) {
					throw new IllegalArgumentException("Invalid argument: "
							+ code);
				}
				creator = "";
				creator += to4(c);
				creator += to4(d);
				creator += to4(e);
			}
		} else {
			throw new IllegalArgumentException("Invalid argument: " + code);
		}
		return creator;
    }
    
    /**
     * Converts the type ID to its channel form.
     * Legal characters for the sub id are the digits 4 through 9
     * and the uppercase ASCII character range A-Z.
     * Ex: TA = DT6P
     */
	private String convertSubId(String subId){
    	if (subId.length() != 2) {
			throw new IllegalArgumentException("subId must be 2 characters long"); //$NON-NLS-1$
		} 
		char c1 = subId.charAt(0);
		char c2 = subId.charAt(1);
		if (((c1 < '4') || (c1 > '9')) && ((c1 < 'A') || (c1 > 'Z'))
				|| ((c2 < '4') || (c2 > '9')) && ((c2 < 'A') || (c2 > 'Z'))) {
			throw new IllegalArgumentException(
					"subId characters must be in the range 4-9A-Z"); //$NON-NLS-1$
		} 
		// Each character gives 0..31, so value lies in 0..1023 and 1023 - value stays in that
		// range. Example: "TA" gives 25 * 32 + 6 = 806, then 217 = 6 * 32 + 25, which yields
		// "DT6P".
		int value = from4(c1) * 32 + from4(c2);
		value = 1023 - value;
		c1 = to0(value / 32);
		c2 = to0(value % 32);
		return TYPEID_PREFIX_CHANNEL + c1 + c2;
    	
    }
	
	
}
