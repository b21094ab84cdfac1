package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Version;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.TypeConversions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Retrieves update information for a set of products
 * from the Update Server.
 */
public class ProductUpdateCheck extends ProductCheck {
    
    /*
     * Requested products.
     */
    private DownloadInfo[] downloadInfoList;    // List of data items to download
    private Hashtable downloadInfoLookup;       // Key -> DownloadInfo (for items to download)

    /*
     * Results retrieved from the server.
     */
    private Vector outOfDateItems = new Vector();   // DownloadItem
    private Vector upToDateItems = new Vector();    // DownloadItem
    private Hashtable downloadItemLookup = new Hashtable(); // Key -> DownloadItem[]
    private Vector groupItems = new Vector();       // DownloadGroup
    private Hashtable replacementLookup = new Hashtable(); // Key -> replaced Key

    /**
     * Retrieves information about a specific dataset from
     * the Update Server.
     *
     * @param controller : screen controller
     * @param downloadItem : updated from the server result if exactly one out-of-date item is found
     */
    public static void retrieveDownloadInfo(
            AbstractController controller,
            DownloadItem downloadItem) {
        ProductUpdateCheck productCheck = 
            new ProductUpdateCheck(controller, 
                new DownloadInfo[] {downloadItem.getDownloadInfo()});
        productCheck.retrieveDownloadInfo();
        Vector downloadItems = productCheck.getOutOfDateItems(false);
        if ((downloadItems != null) && (downloadItems.size() == 1)) {
            downloadItem.copyFrom((DownloadItem)downloadItems.firstElement());
        }
    }
            
    /**
     * Creates a ProductUpdateCheck instance whose products
     * are set later by a subclass.
     */
    protected ProductUpdateCheck(AbstractController controller) {
        super(controller);
    }
    
    /**
     * Creates a ProductUpdateCheck for the specified products.
     *
     * @param controller : Screen controller
     * @param products : DownloadInfo items to check
     */
    public ProductUpdateCheck(AbstractController controller, DownloadInfo[] products) {
        super(controller);
        setProducts(products);
    }
    
    /**
     * Returns the array of DownloadInfo items.
     *
     * @return DownloadInfo[] containing the requested products
     */
    public DownloadInfo[] getProducts() {
        return downloadInfoList;
    }
    
    /**
     * Uses the actual DownloadItems returned by the server
     * to form the list of individual groups (the items downloaded
     * together).
     */
    public DownloadGroup[] getDownloadGroups(boolean eligibleOnly) {
        DownloadGroup[] downloadGroups;
        
        if (error) {
            downloadGroups = null;
        }
        else {
            Vector allDownloadItems = getOutOfDateItems(eligibleOnly);
            int itemCount = allDownloadItems.size();
            // remainingDownloadItems is a copy of allDownloadItems
            // that gets pared down as items are used by DownloadGroups.
            // The items that remain once all groups have extracted theirs
            // are formed into their own separate groups.
            Vector remainingDownloadItems = new Vector(itemCount);
            for (int i = 0; i < itemCount; i++) {
                remainingDownloadItems.addElement(allDownloadItems.elementAt(i));
            }
            // Now get the list of groups
            Vector result = new Vector();
            // Add the DownloadGroups included in groupItems that have at least one DownloadItem
            // included (this is a subset of allDownloadItems).
            for (int i = 0, n = groupItems.size(); i < n; i++) {
                DownloadGroup groupItem = (DownloadGroup)groupItems.elementAt(i);
                if (groupItem.extractGroupedItems(allDownloadItems, remainingDownloadItems)) {
                    result.addElement(groupItem);
                }
            }
            // Add 1-item groups for any remaining items
            for (int i = 0, n = remainingDownloadItems.size(); i < n; i++) {
                DownloadItem item = (DownloadItem)remainingDownloadItems.elementAt(i);
                result.addElement(new DownloadGroup(item));
            }
            // Copy the resulting list to an array of DownloadGroup[]
            downloadGroups = new DownloadGroup[result.size()];
            result.copyInto(downloadGroups);
            // Sort the list
            ArraysImpl.sort(downloadGroups, new ComparatorImpl() {
                @Override
                public int compare(Object o1, Object o2) {
                    return o1.toString().compareTo(o2.toString());
                }
            });
        }
        return downloadGroups;
    }

    /**
     * Calls the Update Server to get information about
     * the latest version of all the requested datasets.
     */
    @Override
    public void run() {
        clear();
        if (progressTracker != null) {
            progressTracker.start("Retrieving update info...");
            progressTracker.update(0, downloadInfoList.length + 6, ++progressValue);
        }
        
        // Download the download info
        retrieveDownloadInfo();
        
        // Update CME content
        if (!error) {
            CMEInfoCheck cmeInfoCheck = new CMEInfoCheck(controller);
            cmeInfoCheck.setProgressTracker(progressTracker);
            cmeInfoCheck.setProgressValue(progressValue);
            cmeInfoCheck.updateCmeInfo();
            progressValue = cmeInfoCheck.getProgressValue();
        }
        
        // Update tracking info
        if (!error) {
            TrackingInfoCheck trackingInfoCheck = new TrackingInfoCheck(controller);
            trackingInfoCheck.setProgressTracker(progressTracker);
            trackingInfoCheck.setProgressValue(progressValue);
            trackingInfoCheck.updateTrackingInfo();
            progressValue = trackingInfoCheck.getProgressValue();
        }
        
        done();
    }
    
    /**
     * Stores the specified set of DownloadInfo objects and creates
     * a hashtable to search through them by Key.
     *
     * @param products : a set of DownloadInfo items to download
     */
    protected void setProducts(DownloadInfo[] products) {
        downloadInfoList = products;
        downloadInfoLookup = new Hashtable();
        for (int i = 0; i < products.length; i++) {
            DownloadInfo product = products[i];
            downloadInfoLookup.put(product.getDocumentId(), product);
        }
    }
    
    /**
     * Returns the list of DownloadGroup items retrieved
     * from the server.
     *
     * @return Vector containing DownloadGroup items
     */
    protected Vector getGroupItems() {
        return groupItems;
    }
    
    /**
     * Clears internal data structures containing item
     * versions that may be out-of-date or no longer valid.
     */
    @Override
    protected void clear() {
        outOfDateItems.removeAllElements();
        upToDateItems.removeAllElements();
        groupItems.removeAllElements();
        downloadItemLookup.clear();
        replacementLookup.clear();
        super.clear();
    }
    
    /**
     * Returns the list of out-of-date DownloadItems that are
     * not hidden by the user and, if requested, not locked.
     *
     * @param eligibleOnly : only list out-of-date items that can be downloaded
     * @return Vector containing out-of-date DownloadItems
     */
    protected Vector getOutOfDateItems(boolean eligibleOnly) {
        Vector eligibleDownloadItems = new Vector();
        ApplicationState state = controller.getApplicationState();
        String[] hiddenDocIds = state.getGlobalStringArray(AbstractController.KEY_HIDDEN);
        DownloadItem downloadItem;
        for (int i = 0; i < outOfDateItems.size(); i++) {
            downloadItem = (DownloadItem)outOfDateItems.elementAt(i);
            if (eligible(downloadItem, eligibleOnly, hiddenDocIds)) {
                eligibleDownloadItems.addElement(downloadItem);
            }
        }
        return eligibleDownloadItems;
    }
    
    /**
     * Removes all DownloadItems from outOfDateItems that have
     * the specified document ID.
     *
     * @param documentId : remove out-of-date items with this Key
     */
    protected void removeOutOfDateItems(String documentId) {
        for (int i = outOfDateItems.size() - 1; i >= 0; i--) {
            DownloadItem downloadItem = (DownloadItem)outOfDateItems.elementAt(i);
            if (downloadItem.getDocumentId().equals(documentId)) {
                outOfDateItems.removeElementAt(i);
            }
        }
    }
    
    /**
     * Removes all DownloadItems from upToDateItems that have
     * the specified document ID.
     *
     * @param documentId : remove up-to-date items with this Key
     */
    protected void removeUpToDateItems(String documentId) {
        for (int i = upToDateItems.size() - 1; i >= 0; i--) {
            DownloadItem downloadItem = (DownloadItem)upToDateItems.elementAt(i);
            if (downloadItem.getDocumentId().equals(documentId)) {
                upToDateItems.removeElementAt(i);
            }
        }
    }
    
    /**
     * Returns the list of DownloadItems that are up to date
     * w.r.t. DataSource.
     *
     * @return DownloadItem[] containing up-to-date items, or null on error
     */
    public DownloadItem[] getUpToDateItems() {
        DownloadItem[] items;
        if (error) {
            items = null;
        }
        else {
            items = new DownloadItem[upToDateItems.size()];
            upToDateItems.copyInto(items);
        }
        return items;
    }
    
    /**
     * Determines whether the specified DownloadItem is included
     * in the eligible items.  It excludes items that are
     * explicitly hidden by the user and, if requested, items
     * that have not yet been unlocked.
     *
     * @param downloadItem : item to check to see if it is eligible
     * @param eligibleOnly: require that the item be unlocked
     * @param hiddenDocIds: list of document IDs that are explicitly hidden by the user
     * @return true if the item is not hidden and matches the request
     */
    private boolean eligible(DownloadItem downloadItem, boolean eligibleOnly, String[] hiddenDocIds) {
        boolean result;
        // First check if it is hidden
        for (int j = 0; j < hiddenDocIds.length; j++) {
            if (hiddenDocIds[j].equals(downloadItem.getDocumentId())) {
                result = false; // hidden -> not eligible
                return result;
            }
        }
        // Make sure it is unlocked
        if (eligibleOnly) {
            UnlockCode unlockCode = controller.getUnlockCode(downloadItem.getDocumentId());
            if ((unlockCode != null) && (unlockCode.isLocked(downloadItem.getReleaseDate()))) {
                return false; // locked -> not eligible
            }
        }
        result = true;
        return result;
    }
    
    /**
     * Connects to the Update Server and retrieves updated version
     * information about the datasets specified by downloadInfoList.
     */
    protected void retrieveDownloadInfo() {
        // Request all products at once
        DownloadInfo[] remainingProducts = retrieveDownloadInfo(downloadInfoList);
        
        // If that doesn't work, request each product separately
        if (remainingProducts == null) {
            remainingProducts = downloadInfoList;
        }
        
        // Call the server separately for each remaining product
        for (int i = 0; (i < remainingProducts.length) && !error; i++) {
            retrieveDownloadInfo(remainingProducts[i]);
        }
    }
    
    /**
     * Returns the requested DownloadInfo object for the specified Key.
     *
     * @param documentId : Key of the information being requested.
     * @return DownloadInfo object for the specified Key, or null.
     */
    protected DownloadInfo getDownloadInfo(String documentId) {
        return (DownloadInfo)downloadInfoLookup.get(documentId);
    }
        
    /**
     * Returns the DownloadItem objects for the specified Key.
     * 
     * @param documentId Key being requested
     * @return DownloadItem[] containing item(s) for the specified Key.
     */
    protected DownloadItem[] getDownloadItems(String documentId) {
        return (DownloadItem[])downloadItemLookup.get(documentId);
    }
    
    /**
     * Gets an enumeration of the keys of all items in the download item lookup hashtable.
     */
    public Enumeration getDownloadDocumentIdEnumerator() {
        return downloadItemLookup.keys();
    }
    
    /**
     * Returns the Key of the replacement for the specified Key.
     * 
     * @param documentId Key being requested
     * @return Key of the replacement, or null if there is none.
     */
    protected String getReplacement(String documentId) {
        return (String)replacementLookup.get(documentId);
    }

    /**
     * Calls a web service passing in an array of DownloadInfo
     * objects.
     *
     * @param products : Array of DownloadInfo items to query
     * @return : Array of DownloadInfo items NOT retrieved, or null if the request failed
     */
    private DownloadInfo[] retrieveDownloadInfo(DownloadInfo[] products) {
        InputStream is = null;
        try {
            // Post the request to the ota script
            is = WebConnector.postXml(
                "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example") + "/ota/",
                getProductXml(products));
            if (is == null) {
                throw new IOException("Cannot open a connection to the web server");
            }
            // Parse the resulting download information
            return parseDownloadInfo(is, products);
        }
        catch (XMLParseException xpe) {
            // Parse error - get download info for individual items
            System.out.println(xpe);
            warning = true;
            return null;
        }
        catch (Exception e) {
            // Connection error - report it
            showError("Cannot retrieve download information: ", e);
        }
        finally {
            try { is.close(); } catch (Exception e2) {}
        }
        return null;
    }
    
    /**
     * Calls a web service passing in a single DownloadInfo
     * object and adds the resulting items.  If it fails,
     * the error is reported via showError().
     *
     * @param productInfo : item being checked
     */
    private void retrieveDownloadInfo(DownloadInfo productInfo) {
        InputStream is = null;
        try {
            // Post the request to the ota script
            is = WebConnector.postXml(
                "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example") + "/ota/",
                getProductXml(productInfo));
            if (is == null) {
                throw new IOException("Cannot open a connection to the web server");
            }
            // Parse the resulting download information
            parseDownloadInfo(is, productInfo);
        }
        catch (XMLParseException xpe) {
            System.out.println(xpe);
            warning = true;
        }
        catch (Exception e) {
            // Connection error - report it
            showError("Cannot retrieve download information: ", e);
        }
        finally {
            try { is.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Parses the response from the web service for an array
     * of DownloadInfo objects.
     *
     * @param is : InputStream from which to parse information
     * @param products : Array of DownloadInfo items
     * @return DownloadInfo[] array of items not retrieved
     */
    private DownloadInfo[] parseDownloadInfo(InputStream is, DownloadInfo[] products) throws IOException {
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
        
        // Start with all products; those found in the response are removed
        Vector remainingProducts = new Vector(products.length);
        for (int i = 0, n = products.length; i < n; i++) {
            remainingProducts.addElement(products[i]);
        }        

        // The root element contains <Product> elements and
        // reader elements (readers_* or creader_*)
        Enumeration children = rootElement.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String name = childElement.getName().toLowerCase();
            if ("Product".equalsIgnoreCase(childElement.getName())) {
                // Add the new product item
                addProductItems(childElement, remainingProducts);
            }
            else if ((readerItem == null) && (name.startsWith("readers_") || name.startsWith("creader_"))) {
                // Add the reader update info
                addReaderItem(childElement);
            }
        }
        
        // Return the list of products not retrieved
        DownloadInfo[] result = new DownloadInfo[remainingProducts.size()];
        remainingProducts.copyInto(result);
        return result;
    }
    
    /**
     * Parses the response from the web service for a single
     * DownloadInfo object.
     *
     * @param is : InputStream from which to parse information
     * @param productInfo: DownloadInfo for the item being checked
     */
    private void parseDownloadInfo(InputStream is, DownloadInfo productInfo) throws IOException {
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
        
        Enumeration children = rootElement.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            if ("Product".equalsIgnoreCase(childElement.getName())) {
                // Each product version relating to the requested product
                addProductItems(childElement, null);
            }
            else if ((readerItem == null) && "readers_rim".equalsIgnoreCase(childElement.getName())) {
                // Add the reader update information
                addReaderItem(childElement);
            }
        }
    }
    
    /**
     * Parses the XML representing a product element.
     *
     * @param product : <Product> XML element
     * @param remainingProducts: products not yet retrieved; the matching product is removed (may be null)
     */
    private void addProductItems(XMLElement product, Vector remainingProducts) throws IOException {
        // First get the update server version of the dataset
        DownloadItem item = new DownloadItem(controller);
        Enumeration children = product.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String tagName = childElement.getName();
            if ("creatorID".equalsIgnoreCase(tagName)) {
                item.setCreatorId(childElement.getContent());
            }
            else if ("typeID".equalsIgnoreCase(tagName)) {
                item.setTypeId(childElement.getContent());
            }
            else if ("version".equalsIgnoreCase(tagName)) {
                item.setVersion(childElement.getContent());
            }
            else if ("date".equalsIgnoreCase(tagName)) {
                item.setReleaseDate(childElement.getContent());
            }
            else if ("tagline".equalsIgnoreCase(tagName)) {
                item.setTagLine(childElement.getContent());
            }
            else if ("tagurl".equalsIgnoreCase(tagName)) {
                item.setTagUrl(childElement.getContent());
            }
        }
        
        // Find a matching requested product
        DownloadInfo downloadInfo = getDownloadInfo(item.getDocumentId());
        if (downloadInfo != null) {
            item.setIncluded(true);
            item.setProductInfo(downloadInfo);
            if (remainingProducts != null) {
                // Remove any items found in the product list
                remainingProducts.removeElement(downloadInfo);
            }
            // Retrieve all the subset info from the Product node
            int subsetCount = 0;
            children = product.enumerateChildren();
            while (children.hasMoreElements()) {
                XMLElement childElement = (XMLElement)children.nextElement();
                String tagName = childElement.getName();
                if ("subset".equalsIgnoreCase(tagName)) {
                    addSubset(subsetCount++, downloadInfo, item, childElement);
                }
                else if ("replacement".equalsIgnoreCase(tagName)) {
                    addReplacement(item, childElement);
                }
            }
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
    }
    
    /**
     * Creates a DownloadItem based on the specified <Subset>
     * XML element.  If the item is out of date it is added
     * to the list of out-of-date items; if not it is added
     * to the list of up-to-date items.
     *
     * @param subsetCount : the subset index; subsets after the first use a copy of item
     * @param subset : <Subset> XML element
     * @return new DownloadItem if successful; null otherwise
     */
    private DownloadItem addSubset(int subsetCount, DownloadInfo productInfo, DownloadItem item, XMLElement subset) {
        // If subset is not the first one, make a clone of the main item
        if (subsetCount > 0) {
            item = new DownloadItem(item);
        }
        // Retrieve the remaining subset info, including any associated documentId
        Vector docIdList = new Vector();
        Enumeration children = subset.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String tagName = childElement.getName();
            if ("description".equalsIgnoreCase(tagName)) {
                item.setProductName(childElement.getContent());
            }
            else if ("server".equalsIgnoreCase(tagName)) {
                item.setServerName(childElement.getContent());
            }
            else if ("file".equalsIgnoreCase(tagName)) {
                item.setFileName(childElement.getContent());
            }
            else if ("filesize".equalsIgnoreCase(tagName)) {
                item.setFileSize(childElement.getContent());
            }
            else if ("devicesize".equalsIgnoreCase(tagName)) {
                item.setDeviceSize(childElement.getContent());
            }
            else if ("name".equalsIgnoreCase(tagName)) {
                item.setProductKey(childElement.getContent());
            }
            else if ("group".equalsIgnoreCase(tagName)) {
                addGroupItems(childElement, docIdList);
            }
        }
        if (item.getServerName() == null || item.getFileName() == null) {
            item = null;
        }
        else {
            // Track it as out-of-date or up-to-date
            if (item.isOutOfDate()) {
                outOfDateItems.addElement(item);
            }
            else {
                upToDateItems.addElement(item);
            }
            // Store this object in the lookup table like the others with this Key
            DownloadItem[] items = getDownloadItems(item.getDocumentId());
            if (items == null) {
                items = new DownloadItem[] { item };
            }
            else {
                DownloadItem[] newItems = new DownloadItem[items.length + 1];
                System.arraycopy(items, 0, newItems, 0, items.length);
                newItems[items.length] = item;
                items = newItems;
            }
            downloadItemLookup.put(item.getDocumentId(), items);
        }
        if (docIdList.size() != 0) {
            String[] documentIds = new String[docIdList.size()];
            docIdList.copyInto(documentIds);
            groupItems.addElement(new DownloadGroup(item, documentIds));
        }
        return item;
    }
    
    /**
     * Adds an item that has been replaced by another.
     *
     * @param item : DownloadItem being replaced
     * @param replacement : <Replacement> XML element containing the replacement Key
     */
    private void addReplacement(DownloadItem item, XMLElement replacement) {
        String creatorId = null;
        String typeId = null;
        Enumeration children = replacement.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String tagName = childElement.getName();
            if ("creatorID".equalsIgnoreCase(tagName)) {
                creatorId = childElement.getContent();
            }
            else if ("typeID".equalsIgnoreCase(tagName)) {
                typeId = childElement.getContent();
            }
        }
        if ((creatorId != null) && (typeId != null)) {
            replacementLookup.put(item.getDocumentId(), creatorId + typeId);
        }
    }
    
    /**
     * Adds the Key of an item that belongs to a group
     * of items downloaded together.
     *
     * @param group : <Group> XML element
     * @param documentIds : list the Key is added to
     */
    private void addGroupItems(XMLElement group, Vector documentIds) {
        String creatorId = null;
        String typeId = null;
        Enumeration children = group.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String tagName = childElement.getName();
            if ("creatorID".equalsIgnoreCase(tagName)) {
                creatorId = childElement.getContent();
            }
            else if ("typeID".equalsIgnoreCase(tagName)) {
                typeId = childElement.getContent();
            }
        }
        if ((creatorId != null) && (typeId != null)) {
            documentIds.addElement(creatorId + typeId);
        }
    }

    /**
     * Parses the reader DownloadItem from the specified XML
     * and keeps it if it is newer than the current reader version.
     *
     * @param reader : reader XML element
     */
    private void addReaderItem(XMLElement reader) throws IOException {
        // Extract the version number of the latest reader from the XML
        DownloadItem item = new DownloadItem(controller);
        item.setIncluded(true);
        Enumeration children = reader.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement)children.nextElement();
            String tagName = childElement.getName();
            if ("version".equalsIgnoreCase(tagName)) {
                item.setVersion(childElement.getContent());
            }
            else if ("server".equalsIgnoreCase(tagName)) {
                item.setServerName(childElement.getContent());
            }
            else if ("file".equalsIgnoreCase(tagName)) {
                item.setFileName(childElement.getContent());
            }
            else if ("filesize".equalsIgnoreCase(tagName)) {
                item.setFileSize(childElement.getContent());
            }
            else if ("devicesize".equalsIgnoreCase(tagName)) {
                item.setDeviceSize(childElement.getContent());
            }
        }
        // If the version on the server is newer than the current reader
        // software, then an upgrade is warranted
        DataSource ds = DataSource.getInstance();
        if (item.getVersion().greaterThan(ds.getReaderVersion())) {
            readerItem = item;
        }
    }
    
    /**
     * Returns the XML request sent to the web server to
     * request version info for the specified DownloadInfo items.
     *
     * @param products : array of DownloadInfo items
     */
    private byte[] getProductXml(DownloadInfo[] products) {
        StringBuffer sb = new StringBuffer();
        controller.getApplicationState();
        DataSource ds = DataSource.getInstance();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<UpdateRequest>\n");
        sb.append("  <Header>\n");
        sb.append("    <version>2</version>\n");
        sb.append("    <deviceID>");
        sb.append(DataSource.getInstance().getDeviceId());
        sb.append("</deviceID>\n    <os>");
    	sb.append(ds.getOsId());
        sb.append("</os>\n    <Email>");
        sb.append(controller.getGlobalValue("/RegistrationScreen/User", ""));
        sb.append("</Email>\n    <CustomerID>");
        sb.append(controller.getProductVar("K000", "CustomerID", "0"));
        sb.append("</CustomerID>\n    <device>");
        sb.append(ds.getDeviceName());
        sb.append("</device>\n");
        sb.append("  </Header>\n");
        for (int i = 0, n = products.length; i < n; i++) {
            addProductXml(sb, products[i]);
        }
        sb.append("</UpdateRequest>\n");
        byte[] result;
        try {
            result = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex) {
            System.out.println(ueex);
            result = sb.toString().getBytes();
        }
        return result;
    }
    
    /**
     * Returns the XML request for a single DownloadInfo item
     * specified by productInfo.
     *
     * @param productInfo : DownloadInfo item to check
     */
    private byte[] getProductXml(DownloadInfo productInfo) {
        StringBuffer sb = new StringBuffer();
        controller.getApplicationState();
        DataSource ds = DataSource.getInstance();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<UpdateRequest>\n");
        sb.append("  <Header>\n");
        sb.append("    <version>2</version>\n");
        sb.append("    <deviceID>");
        sb.append(DataSource.getInstance().getDeviceId());
        sb.append("</deviceID>\n    <os>");
        sb.append(ds.getOsId());
        sb.append("</os>\n    <Email>");
        sb.append(controller.getGlobalValue("/RegistrationScreen/User", ""));
        sb.append("</Email>\n    <CustomerID>");
        sb.append(controller.getProductVar("K000", "CustomerID", "0"));
        sb.append("</CustomerID>\n    <device>");
        sb.append(ds.getDeviceName());
        sb.append("</device>\n");
        sb.append("  </Header>\n");
        addProductXml(sb, productInfo);
        sb.append("</UpdateRequest>\n");
        byte[] result;
        try {
            result = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex) {
            System.out.println(ueex);
            result = sb.toString().getBytes();
        }
        return result;
    }
    
    /**
     * Appends the XML fragment for the specified DownloadInfo item.
     *
     * @param sb : buffer to hold the XML being created
     * @param productInfo : DownloadInfo item to check
     */
    private void addProductXml(StringBuffer sb, DownloadInfo productInfo) {
        // Add the <Product> tag
        sb.append("  <Product>\n");
        
        // Add basic product info
        sb.append("    <creatorID>");
        sb.append(productInfo.getCreatorId());
        sb.append("</creatorID>\n");
        sb.append("    <typeID>");
        sb.append(productInfo.getTypeId());
        sb.append("</typeID>\n");
        
        // Add unlock code
        UnlockCode unlockCode = productInfo.getUnlockCode();
        if (unlockCode != null) {
            sb.append("    <unlock>");
            sb.append(unlockCode.getNormalizedString());
            sb.append("</unlock>\n");
        }
        
        // Add version if valid
        Version version = productInfo.getVersion();
        if ((version != null) && (version.isValid())) {
            sb.append("    <version>");
            sb.append(version.toString());
            sb.append("</version>\n");
        }
        
        // Add release date
        Date date = productInfo.getReleaseDate();
        if (date != null) {
            sb.append("    <date>");
            sb.append(TypeConversions.dateToString_yyyyMMdd(date, '.'));
            sb.append("</date>\n");
        }
        
        // Add expiration date
        date = productInfo.getExpirationDate();
        if (date != null) {
            sb.append("    <expiration>");
            sb.append(TypeConversions.dateToString_yyyyMMdd(date, '.'));
            sb.append("</expiration>\n");
        }
        
        // Add the </Product> tag
        sb.append("  </Product>\n");
    }
}
