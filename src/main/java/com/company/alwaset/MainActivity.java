/*
 * Hosts the rates screen fragment in the window's content view, and adds it only on a fresh start,
 * so a recreated activity keeps its restored fragment instead of getting a second one.
 */
package com.company.alwaset;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/** The launcher activity: it hosts the CurrenciesFragmentActivity screen. */
public class MainActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		if (_savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CurrenciesFragmentActivity()).commit();
		}
	}
}
