/*
 * Decides whether a title may be opened or refreshed by combining stored unlock codes,
 * subscription expiry and data expiry, and raises timed alerts through abstract hooks that a
 * subclass supplies. Unlock codes are kept as a global string array in the controller's
 * ApplicationState, and each title also stores the one code applied to it under its document id.
 * Adding or removing a global code rewrites that array, saves the state, then clears affected
 * per-title codes and reruns checkDRM on those titles. The nested ExpirationPolicy turns a list of
 * day intervals into the most recent date an alert is due, and the check methods compare that date
 * with the stored last-shown date so each alert step appears once.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.ProductInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.DateUtils;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.TypeConversions;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Generic DRM manager.
 * Implementation dependent methods are abstract (alert, unlockProduct, updateData, updateSubscription).
 */
public abstract class AbstractDrmManager {
    /**
     * Global key for the array of all unlock codes; the same key, read under a title's document
     * id, holds the single code applied to that title.
     */
    private static final String KEY_UNLOCKCODE = "/Controller/UnlockCode";
    /**
     * Per-title key for the start-of-day millis on which a subscription expiry alert was last
     * shown.
     */
    private static final String KEY_TITLEEXPIRATION = "/Controller/TitleExpiration";
    /**
     * Per-title key for the millis at which a data expiry alert was last shown; it stores the
     * current instant, not the start of the day.
     */
    private static final String KEY_DATAEXPIRATION = "/Controller/DataExpiration";
    /**
     * A document id is appended to this prefix to flag a title whose subscription will be renewed;
     * resetWillRenew drops the whole branch.
     */
    private static final String KEY_WILLRENEWPREFIX = "/Controller/WillRenew/";

    /**
     * Default subscription schedule in days; traced through getMessageDate, alerts fall 28, 14, 7
     * and 1 days before the date passed in, on it, then 1, 7, 14, 28 and 56 days after, with the
     * final 28 repeating from then on.
     */
    private static final int[] DEFAULT_SUBSCRIPTION_POLICY = {28, 14, 7, 6, 1, 1, 6, 7, 14, 28};
    /**
     * Default data schedule: first alert 14 days before expiry, then daily, because the last value
     * repeats.
     */
    private static final int[] DEFAULT_DATA_POLICY = {14, 1};

    /**
     * The controller supplies the ApplicationState and TitleManager that every later call uses.
     */
    protected AbstractDrmManager(AbstractController controller) {
        abstractController = controller;
    }

    public void addUnlockCode(UnlockCode unlockCode) {
        addUnlockCodeString(unlockCode.toString());
    }

    public void removeUnlockCode(UnlockCode unlockCode) {
        removeUnlockCodeString(unlockCode.toString());
    }

    /**
     * Rebuilds UnlockCode objects from the stored strings, keeping their stored order.
     */
    public UnlockCode[] getUnlockCodes() {
        ApplicationState applicationState = abstractController.getApplicationState();
        String[] unlockCodeStrings = applicationState.getGlobalStringArray(KEY_UNLOCKCODE);
        UnlockCode[] unlockCodes = new UnlockCode[unlockCodeStrings.length];
        for(int i = 0, n = unlockCodes.length; i < n; i++) {
            unlockCodes[i] = new UnlockCode(unlockCodeStrings[i]);
        }
        return unlockCodes;
    }

    /**
     * Makes the stored codes match the given array; for example, stored {A,B} and given {B,C}
     * leaves removed={A} and added={C}. A code listed twice in the input lands in added twice, but
     * addUnlockCodeString ignores the second copy.
     */
    public void updateUnlockCodes(UnlockCode[] unlockCodes) {
        Vector added = new Vector();
        Vector removed = new Vector();
        ApplicationState applicationState = abstractController.getApplicationState();
        String[] unlockCodeStrings = applicationState.getGlobalStringArray(KEY_UNLOCKCODE);
        // Assume everything will be removed, then remove those still in the list
        for(int i=0, n=unlockCodeStrings.length; i < n; i++) {
            removed.addElement(unlockCodeStrings[i]);
        }
        for(int i=0, n=unlockCodes.length; i < n; i++) {
            String newUnlockCodeString = unlockCodes[i].toString();
            if (!removed.removeElement(newUnlockCodeString)) {
                added.addElement(newUnlockCodeString);
            }
        }
        // Removals run before additions, so codes that are dropped stop applying to titles before
        // new ones are tried.
        for(int i=0, n=removed.size(); i < n; i++) {
            removeUnlockCodeString((String)removed.elementAt(i));
        }
        for(int i=0, n=added.size(); i < n; i++) {
            addUnlockCodeString((String)added.elementAt(i));
        }
    }

    /**
     * Appends a code that is not already stored, saves the state, then re-evaluates the titles the
     * code covers.
     */
    private void addUnlockCodeString(String unlockCodeString) {
        ApplicationState applicationState = abstractController.getApplicationState();
        String[] unlockCodeStrings = applicationState.getGlobalStringArray(KEY_UNLOCKCODE);
        int n = unlockCodeStrings.length;
        // Refuse to add if already exists
        for(int i=0; i < n; i++) {
            if (unlockCodeStrings[i].equals(unlockCodeString)) {
                return;
            }
        }
        // Arrays are fixed-size, so the list is copied into one that is one slot longer, with the
        // new code placed last.
        String[] newUnlockCodeStrings = new String[n+1];
        System.arraycopy(unlockCodeStrings, 0, newUnlockCodeStrings, 0, n);
        newUnlockCodeStrings[n] = unlockCodeString;
        applicationState.setGlobalStringArray(KEY_UNLOCKCODE, newUnlockCodeStrings);
        applicationState.save();
        updateLocalUnlockCodes(applicationState, unlockCodeString, true);
    }

    /**
     * Removes each stored entry equal to the string, shifting later entries down by one, then
     * saves and re-evaluates the titles the code covers.
     */
    private void removeUnlockCodeString(String unlockCodeString) {
        ApplicationState applicationState = abstractController.getApplicationState();
        String[] codes = applicationState.getGlobalStringArray(KEY_UNLOCKCODE);
        for(int i = 0; i < codes.length; i++) {
            if (codes[i].equals(unlockCodeString)) {
                String[] newCodes = new String[codes.length-1];
                System.arraycopy(codes, 0, newCodes, 0, i);
                // For {A,B,C} with B at i=1, A is copied first, then C moves from index 2 to index
                // 1, since newCodes.length-i is 1.
                System.arraycopy(codes, i+1, newCodes, i, newCodes.length-i);
                applicationState.setGlobalStringArray(KEY_UNLOCKCODE, newCodes);
                applicationState.save();
                updateLocalUnlockCodes(applicationState, unlockCodeString, false);
            }
        }
    }

    /**
     * Only valid codes are processed, once for each product in their bundle; titles the
     * TitleManager does not know are skipped.
     */
    private void updateLocalUnlockCodes(ApplicationState applicationState, String unlockCodeString, boolean added) {
        TitleManager titleManager = abstractController.getTitleManager();

        UnlockCode unlockCode = new UnlockCode(unlockCodeString);
        if (unlockCode.isValid()) {
            ProductInfo[] productInfos = unlockCode.decodeBundleString();
            for(int i=0; i < productInfos.length; i++) {
                String docId = productInfos[i].getDocumentId();
                String localUnlockCode = applicationState.getStringValue(docId, KEY_UNLOCKCODE);
                // On add, every covered title loses its applied code so checkDRM can choose the
                // best among all global codes; on remove, only titles whose applied code is this
                // one lose it.
                if (added || unlockCodeString.equals(localUnlockCode)) {
                    applicationState.removeKey(docId, KEY_UNLOCKCODE);
                    Title title = titleManager.getTitle(docId);
                    if (title != null) {
                        // A silent check that also tries all global codes, so a replacement code
                        // can be stored without showing any alert.
                        checkDRM(title, false, true);
                    }
                }
            }
        }
    }

    /**
     * Returns a code only when the title is known and has an applied code stored; otherwise null.
     */
    public UnlockCode getUnlockCode(String docId) {
        TitleManager titleManager = abstractController.getTitleManager();
        ApplicationState applicationState = abstractController.getApplicationState();
        Title title = titleManager.getTitle(docId);
        if (title != null) {
            String unlockCodeString = applicationState.getStringValue(docId, KEY_UNLOCKCODE);
            if (unlockCodeString != null) {
                return new UnlockCode(unlockCodeString);
            }
        }
        return null;
    }

    /**
     * The full check with alerts; its result tells whether the title may be opened now.
     */
    public boolean canOpenTitle(Title title) {
        return checkDRM(title, true, true);
    }

    /**
     * A silent check that does not scan global codes while the applied code is still accepted; its
     * result is discarded, and only the stored applied code changes.
     */
    public void assignUnlockCodeToTitle(Title title) {
        checkDRM(title, false, false);
    }

    public void resetWillRenew() {
        ApplicationState applicationState = abstractController.getApplicationState();
        applicationState.removeGlobalBranch(KEY_WILLRENEWPREFIX);
    }

    /**
     * The flag is read by checkSubscriptionExpiration to skip the premium pre-expiry alert and to
     * call updateSubscription once opening is disabled.
     */
    public void willRenew(String documentId) {
        ApplicationState applicationState = abstractController.getApplicationState();
        applicationState.setGlobalBoolean(KEY_WILLRENEWPREFIX + documentId, true);
    }

    /* showMessages means that it is checking whether to open the title, as opposed to updating it
     * unlock means that all stored unlock codes are tried whenever the title is still locked,
     * even if the applied unlock code was accepted.
     */
    private boolean checkDRM(Title title, boolean showMessages, boolean unlock) {
        boolean canOpen;
        title.lock();
        // Titles without DRM only face the data expiry check, with no product info.
        if (!title.isDRMProtected()) {
            canOpen = checkDataExpiration(title, null, showMessages);
        } else {
            String documentId = title.getDocumentId();
            ApplicationState applicationState = abstractController.getApplicationState();

            // Look for applied unlock code
            String unlockCodeString = applicationState.getStringValue(documentId, KEY_UNLOCKCODE);
            ProductInfo productInfo = null;
            if (unlockCodeString != null) {
                UnlockCode unlockCode = new UnlockCode(unlockCodeString);
                productInfo = title.unlock(unlockCode);
                // The title no longer accepts its stored code, so the code is dropped from that
                // title's state.
                if (productInfo == null) {
                    applicationState.removeKey(documentId, KEY_UNLOCKCODE);
                }
            }
            // If the applied code was accepted, only check other codes when unlocking a still locked title
            boolean betterUnlockCodeFound = false;
            // The global codes are scanned when no applied code worked, or when unlock is set and
            // the title is still not unlocked.
            if (productInfo == null || (unlock && !title.isUnlocked())) {
                // See if there are other unlock codes that will unlock this title
                UnlockCode unlockCode;
                String[] unlockCodes = applicationState.getGlobalStringArray(KEY_UNLOCKCODE);
                DataSource dataSource = DataSource.getInstance();
                for(int i=0; i < unlockCodes.length; i++) {
                    unlockCode = new UnlockCode(unlockCodes[i]);
                    // A code whose checksum does not match this device id is removed from the
                    // global list, which saves the state and re-evaluates the titles it covers.
                    if (unlockCode.isChecksumValid(dataSource.getDeviceId())) {
                        ProductInfo globalProductInfo = title.unlock(unlockCode);
                        // A candidate replaces the current best only if isBetterThan says so for
                        // this title's release date; the first candidate may be compared against
                        // null.
                        if (globalProductInfo != null && globalProductInfo.isBetterThan(productInfo, title.getReleaseDate())) {
                            productInfo = globalProductInfo;
                            betterUnlockCodeFound = true;
                        } 
                    } else {
                        // Unlock code is not valid, remove it
                        removeUnlockCodeString(unlockCodes[i]);
                    }
                }
            }

            // Only a better code found during the scan is stored as the title's applied code.
            if (betterUnlockCodeFound) {
                applicationState.setStringValue(documentId, KEY_UNLOCKCODE, productInfo.getCode().toString());
            }

            // For an opening title, check subscription and data expiration
            // For an unlocked title, check data expiration
            // For a title that can be unlocked, do the unlock
            if (!showMessages) {
                // In silent mode no alerts are shown: the title opens only if it is unlocked and
                // its data is not blocked.
                canOpen = title.isUnlocked() && checkDataExpiration(title, null, false);
            } else if (title.isUnlocked()) {
                // The && skips the data check and its alerts when the subscription already
                // disables opening.
                canOpen = checkSubscriptionExpiration(title, productInfo) && checkDataExpiration(title, productInfo, true);
            } else {
                // A locked title whose product covers its release date only gets the subscription
                // check; otherwise, if its data is not blocked, the unlockProduct hook decides.
                if (productInfo != null && productInfo.isReleaseDateEligible(title.getReleaseDate())) {
                    canOpen = checkSubscriptionExpiration(title, productInfo);
                } else {
                    if (checkDataExpiration(title, productInfo, true)) {
                        canOpen = unlockProduct(productInfo, title);
                    } else {
                        canOpen = false;
                    }
                }
            }
        }
        return canOpen;
    }

    /**
     * With one %s in the attribute text, it receives arg; otherwise the display name fills the
     * first %s and arg the second. Text with no %s is returned unchanged.
     */
    private String getExpiredMessage(Title title, int attribute, String arg) {
        String formatString = title.getAttribute(attribute);
        if (countFormatArguments(formatString)==1) {
            formatString = formatString(formatString, new String[] {arg});
        } else {
            formatString = formatString(formatString, new String[] {title.getDisplayName(), arg});
        }
        return formatString;
    }

    private boolean checkSubscriptionExpiration(Title title, ProductInfo productInfo) {
        boolean willRenew;
        boolean openDisabled;
        String docId = title.getDocumentId();
        // The displayed date is the real expiration date, formatted before the extra day is added
        // below.
        String expirationString = TypeConversions.dateToString_dMMMMyyyy(productInfo.getExpirationDate());

        String policyString = title.getAttribute(4);
        ExpirationPolicy expirationPolicy = new ExpirationPolicy(policyString, DEFAULT_SUBSCRIPTION_POLICY);

        ApplicationState productState = abstractController.getApplicationState();
        // The extra day keeps the subscription valid through the whole expiration day; all
        // comparisons below use this later instant.
        Date expirationDate = new Date(productInfo.getExpirationDate().getTime() + 24*60*60*1000);  // Add one day
        Date lastShownDate = new Date(productState.getLongValue(docId, KEY_TITLEEXPIRATION));
        Date messageDate = expirationPolicy.getMessageDate(expirationDate);
        willRenew = productState.getGlobalBoolean(KEY_WILLRENEWPREFIX + title.getDocumentId());
        long todayMillis = DateUtils.startOfDay(System.currentTimeMillis());
        // Only a premium subscription blocks opening, starting from the day after expiry.
        if (productInfo.isPremiumSubscription() && todayMillis >= expirationDate.getTime()) {
            openDisabled = true;
        } else {
            openDisabled = false;
        }

        // An alert is due when the scheduled date is newer than the last shown one; while opening
        // is disabled, one is shown on every check.
        if ((messageDate != null && messageDate.getTime() > lastShownDate.getTime()) || openDisabled) {
            // Before expiry, premium titles get attribute 10 unless renewal is flagged, and others
            // get 2; after expiry, disabled titles get 11 and, if renewal is flagged, the
            // updateSubscription hook; non-premium titles get 3.
            if (messageDate.getTime() < expirationDate.getTime()) {
                if ((productInfo.isPremiumSubscription())) {
                    if (!willRenew) {
                        alert(getExpiredMessage(title, 10, expirationString));
                    }
                } else {
                    alert(getExpiredMessage(title, 2, expirationString));
                }
            } else if (openDisabled) {
                alert(getExpiredMessage(title, 11, expirationString));
                if (willRenew) {
                    updateSubscription(productInfo, title);
                }
            } else {
                alert(getExpiredMessage(title, 3, expirationString));
            }
            // Recording today stops the same schedule step from alerting again.
            productState.setLongValue(docId, KEY_TITLEEXPIRATION, todayMillis);
        } else {
            // A stored date later than today is pulled back to today, so later schedule dates can
            // exceed it again.
            if (lastShownDate.getTime() > todayMillis) {
                productState.setLongValue(docId, KEY_TITLEEXPIRATION, todayMillis);
            }
        }
        // Non-premium titles only receive alerts and are never blocked here.
        return !openDisabled;
    }

    private boolean checkDataExpiration(Title title, ProductInfo productInfo, boolean showMessages) {
        boolean allowOpen, canOpen;
        String docId = title.getDocumentId();
        // Attribute 9 is read as a date with the year at characters 0-3, the month at 5-6 and the
        // day at 8-9; when it is missing or shorter than 10 characters, there is no expiry.
        String expirationString = title.getAttribute(9);
        if (expirationString == null || expirationString.length() < 10) {
            allowOpen = true;  // No date is not an expiration date
        } else {
            Date expirationDate;
            try {
                int year = Integer.parseInt(expirationString.substring(0, 4));
                int month = Integer.parseInt(expirationString.substring(5, 7));
                int day = Integer.parseInt(expirationString.substring(8, 10));
                expirationDate = DateUtils.makeDate(year, month, day).getTime();
            } catch (NumberFormatException e) {
                // Non-numeric date fields let the title open without any alert.
                return true;
            }
            // Attribute 8 decides whether expired data blocks access at all.
            String stopDataAccessIfExpiredString = title.getAttribute(8);
            boolean noDataAccessIfExpired = TypeConversions.stringToBoolean(stopDataAccessIfExpiredString);
            expirationString = TypeConversions.dateToString_dMMMMyyyy(expirationDate);
            expirationDate.setTime(expirationDate.getTime()+24*60*60*1000);  // Add one day so the stored date runs to the end of the day
            // The current instant is used here, unlike the start-of-day value in the subscription
            // check.
            long todayMillis = System.currentTimeMillis();
            // canOpen is true when data access is blocked
            if (noDataAccessIfExpired && todayMillis >= expirationDate.getTime()) {
                canOpen = true;
            } else {
                canOpen = false;
            }
            // Silent mode neither alerts nor writes state.
            if (!showMessages) {
                allowOpen = !canOpen;
            } else {
                String policyString = title.getAttribute(7);
                ExpirationPolicy expirationPolicy = new ExpirationPolicy(policyString, DEFAULT_DATA_POLICY);
                ApplicationState productState = abstractController.getApplicationState();
                Date lastShownDate = new Date(productState.getLongValue(docId, KEY_DATAEXPIRATION));
                Date messageDate = expirationPolicy.getMessageDate(expirationDate);

                // As with subscriptions, blocked data alerts on every check, and otherwise only
                // when a newer schedule date has passed.
                if ((messageDate != null && messageDate.getTime() > lastShownDate.getTime()) || canOpen) {
                    if (messageDate.getTime() < expirationDate.getTime()) {
                        // Attribute 5 is the alert shown before expiry, and attribute 6 the alert
                        // shown after it.
                        alert(getExpiredMessage(title, 5, expirationString));
                    } else {
                        alert(getExpiredMessage(title, 6, expirationString));
                        // Only offer a data update while the subscription is still running
                        if (productInfo == null || todayMillis < productInfo.getExpirationDate().getTime()+24*60*60*1000) {
                            // Access stays blocked if it was already blocked, in which case
                            // updateData is never called, or if updateData returns false; a
                            // successful update lifts the block.
                            if (canOpen || !updateData(productInfo, title)) {
                                canOpen = true;
                            } else {
                                canOpen = false;
                            }
                        }
                    }
                    // Stores the current instant as the moment this alert was last shown.
                    productState.setLongValue(docId, KEY_DATAEXPIRATION, todayMillis);
                } else {
                    if (lastShownDate.getTime() > todayMillis) {
                        productState.setLongValue(docId, KEY_DATAEXPIRATION, todayMillis);
                    }
                }
                allowOpen = !canOpen;
            }
        }
        return allowOpen;
    }

    /**
     * Display an alert message.  Used for all notifications to the user.
     * @param message The pre-formatted message to display.
     */
    public abstract void alert(String message);

    /**
     * Called for a locked title whose product does not cover its release date; the result becomes
     * the open decision.
     */
    protected abstract boolean unlockProduct(ProductInfo productInfo, Title title);

    /**
     * Returning true means the data refresh succeeded and lifts an expiry block.
     */
    protected abstract boolean updateData(ProductInfo productInfo, Title title);

    /**
     * Called only when a premium subscription has expired and renewal is flagged.
     */
    protected abstract void updateSubscription(ProductInfo productInfo, Title title);

    private String formatString(String s, String arg) {
        return formatString(s, new String[]{arg});
    }

    /**
     * Replaces %s markers from left to right; extra arguments are ignored and extra markers stay.
     * Because each search restarts at the start of the string, an argument that contains %s is
     * itself filled by the next argument.
     */
    private String formatString(String s, String[] args) {
        int pos, argIndex;
        pos = s.indexOf("%s");
        argIndex = 0;
        while(pos >= 0 && argIndex < args.length) {
            s = s.substring(0, pos) + args[argIndex++] + s.substring(pos+2);
            pos = s.indexOf("%s");
        }
        return s;
    }

    /**
     * The search resumes at pos+1, so "%s%s" counts as two markers.
     */
    private int countFormatArguments(String s) {
        int pos, count;
        pos = s.indexOf("%s");
        count = 0;
        while(pos >= 0) {
            count++;
            pos = s.indexOf("%s", pos+1);
        }
        return count;
    }

    /**
     * Set once in the constructor; it is the source of the state and titles used by every check.
     */
    protected AbstractController abstractController;

    /**
     * This inner class represents the policy by which expiration alerts are produced.
     * There are a number of days specified, relative to the expiration date.  Alerts are
     * produced for each number of days leading up to the expiration date, and then
     * are repeated using the last number of days specified.
     */
    final static class ExpirationPolicy {
        int[] policy;  // Day intervals between expiration messages
        int index;     // The current position in the policy array as it is traversed

        /**
         * The CSV attribute is parsed to ints, and a null or empty result falls back to the
         * default. A single value v becomes {v,1}, so after the first alert at v days, alerts
         * follow daily.
         */
        public ExpirationPolicy(String attributeValue, int[] defaultPolicy) {
            index = 0;
            String[] stringArray = TypeConversions.csvToStringArray(attributeValue);
            policy = TypeConversions.stringArrayToIntArray(stringArray);
            if (policy == null || policy.length == 0) {
                policy = defaultPolicy;
            }
            if (policy.length == 1) {
                policy = new int[] {policy[0], 1};
            }
        }

        /**
         * An entry of -1 at the current position, or as the last value once all entries are used,
         * stops any further alerts.
         */
        private boolean isActive() {
            if (index < policy.length) {
                return policy[index] != -1;
            } else {
                return policy[policy.length-1] != -1;
            }
        }

        /**
         * True once every entry is used; from then on only the last value repeats.
         */
        private boolean isRepeating() {
            return (index == policy.length);
        }

        private int getFirstPolicyValue() {
            index = 0;
            return getNextPolicyValue();
        }

        private int getNextPolicyValue() {
            if (index < policy.length) {
                return policy[index++];
            } else {
                return policy[policy.length-1];
            }
        }

        private int getLastPolicyValue() {
            return policy[policy.length-1];
        }

        /**
         * Local midnight of today; HOUR and AM_PM are cleared along with HOUR_OF_DAY so the time
         * part is zeroed fully.
         */
        private Date getToday() {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.AM_PM, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }

        /**
         * Given an expiration date, determine the date after which the most recent expiration message should be shown.
         * If the date is greater than the last shown date, but less than today's date, then an expiration alert
         * should be shown.
         * @param expirationDate the date of expiration
         * @return the most recent date on which an expiration message should be shown, or null if there is none
         */
        public Date getMessageDate(Date expirationDate) {
            Date messageDate = null;
            Date today = getToday();
            // The first candidate date lies the first value's number of days before expiry, and
            // the index now points at entry 1.
            Date nextMessageDate = new Date(expirationDate.getTime() - getFirstPolicyValue()*24L*60*60*1000);
            // Walks forward through the schedule while candidate dates are not after today,
            // keeping the last one that has passed.
            while (isActive() && !isRepeating() && nextMessageDate.getTime() <= today.getTime()) {
                messageDate = nextMessageDate;
                nextMessageDate = new Date(messageDate.getTime() + getNextPolicyValue()*24L*60*60*1000);
            }
            if (isActive() && isRepeating() && nextMessageDate.getTime() <= today.getTime()) {
                // Rounds the whole days from the next date to today upward; a gap of exactly 30
                // days gives 30.
                int days = (int)((today.getTime() - nextMessageDate.getTime() + 24L*60*60*1000 - 1)/(24L*60*60*1000));
                // Snaps down to the latest repeat step not after today; with a last value of 28
                // and days=30, 30/28=1, so the date is next plus 28 days. When today equals next,
                // days is 0 and the date is next itself.
                messageDate = new Date(nextMessageDate.getTime() + (days/getLastPolicyValue())*getLastPolicyValue()*24L*60*60*1000);
            }
            return messageDate;
        }
    }
}
