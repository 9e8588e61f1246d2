package com.solveria.typhoid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Web page for an OAuth sign-in. The page is loaded in a WebView built in code; the first URL that
 * starts with the redirect URL goes to the callback and pops this fragment.
 */
public class AuthViewFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_REDIRECT_URL = "redirectUrl";

    public interface AuthCallback {
        void onRedirected(String redirectedUrl);
    }

    String mRedirectUrl;
    AuthCallback mCallback;

    public static AuthViewFragment newInstance(String url, String redirectUrl) {
        AuthViewFragment frag = new AuthViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_REDIRECT_URL, redirectUrl);
        frag.setArguments(args);
        return frag;
    }

    public void setAuthCallback(AuthCallback cb) {
        mCallback = cb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRedirectUrl = getArguments().getString(ARG_REDIRECT_URL);
        // The callback is not in the arguments: a re-created fragment has nobody to hand the
        // redirect to, so it goes away instead of showing the page.
        if (mCallback == null) {
            getFragmentManager().popBackStack();
        }
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthViewFragmentWebViewClient(this));
        webView.setOnTouchListener(new AuthViewFragmentTouchListener(this));
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }
}
