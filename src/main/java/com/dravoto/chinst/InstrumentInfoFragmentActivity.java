package com.dravoto.chinst;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts InstrumentInfoListFragment, whose child taps show an InstrumentInfoDetailFragment in
 * R.id.fragment_detail beside it.
 */
public class InstrumentInfoFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instrument_info);
		
		setTitle(getString(R.string.instrument_info));
	}
}
