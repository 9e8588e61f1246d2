package com.solveria.typhoid.fragment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class AuthViewFragmentWebViewClient extends WebViewClient {
    final AuthViewFragment fragment;
    
    AuthViewFragmentWebViewClient(AuthViewFragment p) {
        fragment = p;
    }

    /**
     * URLs starting with the redirect prefix go to the callback and pop this fragment. Other URLs
     * load in the same view. Returning true stops the WebView loading the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //Override the url load so we can detect the redirect and skip it
        if (url.startsWith(fragment.mRedirectUrl)) {
            fragment.mCallback.onRedirected(url);
            fragment.getFragmentManager().popBackStack();
        } else {
            view.loadUrl(url);
        }
        return true;
    }
}
