/*
 * Shows a web page in a WebView and reports each page title it receives to a listener. The page
 * address is built from a string resource filled with the configured service URL and country.
 */
package com.quarera.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quarera.cardprint.R;
import com.quarera.common.enums.COUNTRY;
import com.quarera.conf.Config;

public class CrossPromoFragment extends Fragment {
	private OnReceivedTitleListener mListener;

	public interface OnReceivedTitleListener {
		public void onReceivedTitle(String title);
	}

	public void setListener(OnReceivedTitleListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Sets the listener at creation; it may be null, and titles are then ignored.
	 */
	public static CrossPromoFragment instanciate(OnReceivedTitleListener listener) {
		CrossPromoFragment fragment = new CrossPromoFragment();
		fragment.setListener(listener);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater inflater2 = LayoutInflater.from(getActivity());
		WebView view = (WebView) inflater2.inflate(R.layout.fragment_crosspromo_tab, null, false);
		String serviceUrl = Config.getUrl();
		COUNTRY country = Config.getCountry();
		// The URL and country fill the two format arguments of the link resource.
		view.loadUrl(getActivity().getString(R.string.cross_promo_tab_link, serviceUrl, country));
		view.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (mListener != null) {
					mListener.onReceivedTitle(title);
				}
			}
		});

		return view;
	}
}
