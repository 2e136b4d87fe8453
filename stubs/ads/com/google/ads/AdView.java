// Stand-in for the ad SDK's banner view: a plain, empty View that keeps the request it was last
// asked to load. Nothing is fetched or shown.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	private AdRequest request;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest adRequest) {
		request = adRequest;
	}

	public AdRequest getRequest() {
		return request;
	}

	public void destroy() {
		request = null;
	}
}
