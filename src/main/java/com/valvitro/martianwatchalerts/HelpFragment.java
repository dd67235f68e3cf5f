package com.valvitro.martianwatchalerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Help tab: a short page on how to use the app.
 */
public class HelpFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.help, container, false);
	}

	/** Clicks are forwarded here by the tab activity; the help page has none of its own. */
	public void onClick(View v) {
	}
}
