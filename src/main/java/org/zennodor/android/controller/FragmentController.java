/*
 * Maps the library's fragment identifiers to the app's screens. The library passes a FRAGMENT
 * value and gets back a new instance of the matching fragment class. Every call creates a new
 * fragment, and none are cached.
 */
package org.zennodor.android.controller;

import com.prilevel.androidtools.interfaces.FRAGMENT;

import org.zennodor.android.fragment.MainFragment;
import org.zennodor.android.fragment.NewsFragment;
import org.zennodor.android.fragment.PreferencesFragment;
import org.zennodor.android.fragment.TaxiOnMapFragment;
import org.zennodor.android.fragment.TaximeterFragment;
import org.zennodor.android.fragment.order.OrderCurrentFragment;
import org.zennodor.android.fragment.order.OrderFragment;
import org.zennodor.android.fragment.order.OrderHistoryFragment;
import org.zennodor.android.fragment.order.OrdersHistoryFragment;
import org.zennodor.android.fragment.order.OrdersPriorFragment;
import org.zennodor.android.fragment.statistics.FinancesActivityFragment;
import org.zennodor.android.fragment.statistics.FinancesFragment;
import org.zennodor.android.fragment.statistics.FinancesGraphIncomeFragment;
import org.zennodor.android.fragment.statistics.FinancesSummaryFragment;
import org.zennodor.constants.EnumConstants;

public class FragmentController extends com.prilevel.androidtools.controller.FragmentController {
	@Override
	protected MainFragment getFragment(FRAGMENT fragment) {
		// The value must be an EnumConstants.FRAGMENT, or the cast throws a ClassCastException.
		return this.getFragment((EnumConstants.FRAGMENT) fragment);
	}


	private MainFragment getFragment(EnumConstants.FRAGMENT fragment) {
		// A null value makes the switch throw a NullPointerException.
		switch (fragment) {
			case TAXI_ON_MAP:
				return new TaxiOnMapFragment();
			case ORDERS_HISTORY:
				return new OrdersHistoryFragment();
			case ORDERS_PRIOR:
				return new OrdersPriorFragment();
			case ORDER_HISTORY:
				return new OrderHistoryFragment();
			case ORDER_CURRENT:
				return new OrderCurrentFragment();
			case ORDER:
				return new OrderFragment();
			case PREFERENCES:
				return new PreferencesFragment();
			case TAXIMETERS:
				return new TaximeterFragment();
			case NEWS:
				return new NewsFragment();
			case FINANCES:
				return new FinancesFragment();
			case FINANCES_SUMMARY:
				return new FinancesSummaryFragment();
			case FINANCES_GRAPH_INCOME:
				return new FinancesGraphIncomeFragment();
			case FINANCES_ACTIVITY:
				return new FinancesActivityFragment();
		}

		// A constant without a case throws IncompatibleClassChangeError here, whereas the dialog
		// controller returns null for an unmatched mode.
		throw new IncompatibleClassChangeError();
	}
}
