/*
 * Callbacks for link selection, section navigation, reading images by URL, load completion and
 * refreshing a URL.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

public interface UrlListener {
    void urlSelected(String url);
    void previousSection();
    void nextSection();
    AbstractImage readImageFromURL(String url);
    void doneLoading();
    void refreshUrl(String url);
}
