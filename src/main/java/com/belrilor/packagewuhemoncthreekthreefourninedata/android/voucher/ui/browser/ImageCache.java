/*
 * Caches decoded images by URL string, loading a missing one from a class-path resource on first
 * request and returning the cached AbstractImage afterwards.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser;

import android.graphics.drawable.Drawable;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractImage;

import java.io.InputStream;
import java.util.Hashtable;

public class ImageCache {
    private Hashtable<String,AbstractImage> images = new Hashtable<String,AbstractImage>();

    public void clear() {
        images.clear();
    }

    public AbstractImage readImageFromURL(String urlString) {
        AbstractImage image;
        if (images == null) {
            image = null;
        } else {
            image = images.get(urlString);
            if (image == null) {
                // On a miss the URL string doubles as the resource path to load.
                image = addImage(urlString, urlString);
            }
        }
        return image;
    }

    /**
     * Add an image to the table
     *
     * @param blob      The name of the resource
     */
    public AbstractImage addImage(String urlString, String blob) {
        AbstractImage image = null;
        try (InputStream is = this.getClass().getResourceAsStream(blob)) {
            Drawable drawable = Drawable.createFromStream(is, urlString);
            // Only a decoded image is stored, so a missing or undecodable resource returns null
            // and is tried again on the next request.
            if (drawable != null) {
                image = new BrowserImage(drawable);
                images.put(urlString, image);
            }
        } catch (Exception e) {
            System.out.println("ImageCache.addImage: " + e);
        }
        return image;
    }

}
