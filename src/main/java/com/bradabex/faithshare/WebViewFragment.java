package com.bradabex.faithshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" argument, with the "title" argument as the header. JavaScript is on
 * because the pages opened here are video embeds.
 */
public class WebViewFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview,
				container, false);
		setHeaderTitle(getArguments().getString("title"));

		WebView webView = (WebView) rootView.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links stay in this view instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("url"));

		return rootView;
	}

}
