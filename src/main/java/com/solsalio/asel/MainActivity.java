/*
 * Hosts a two-page ViewPager whose adapter builds the rates fragment for page 0 and the calculator
 * fragment for page 1; only the page on screen is resumed, while the other is held at started.
 */
package com.solsalio.asel;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The launcher activity: the rates list and the calculator are the two pages of one ViewPager.
 */
public class MainActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		((ViewPager) findViewById(R.id.viewpager1)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public int getCount() {
				return 2;
			}
			
			@Override
			public Fragment getItem(int _position) {
				// Any position other than 0 yields the calculator, and getCount keeps positions to
				// 0 and 1.
				return _position == 0 ? new CurrenciesFragmentActivity() : new CalculatorFragmentActivity();
			}
		});
	}
}
