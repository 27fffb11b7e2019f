/*
 * A bar with a home icon, title, subtitle and an ActionMenuView holding a menu's items. Callers
 * inflate a menu into asMenu(), adjust items through findAction, and set the texts. The home icon
 * is recomputed from mLogo, mUseLogo and mShowHome whenever one of those changes. Item taps are
 * forwarded to the hosting Activity's onOptionsItemSelected.
 */
package com.evnora.widget.actionbar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar at the top of the screens: logo, title, subtitle and the items of a menu. Tapping an
 * item hands it to the hosting Activity's onOptionsItemSelected.
 */
public class ActionBar extends LinearLayout {
	private final ImageView mHome;
	private final TextView mTitle;
	private final TextView mSubtitle;
	private final ActionMenuView mActions;
	/**
	 * A resource id of 0 means no logo is set.
	 */
	private int mLogo = 0;
	private boolean mUseLogo = false;
	private boolean mShowHome = false;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bar's own layout is inflated into this view, so the id lookups below find its
		// children.
		LayoutInflater.from(context).inflate(R.layout.actionbar, this);
		setBackgroundResource(R.color.actionbar_background_start);
		mHome = (ImageView) findViewById(R.id.actionbar_home_logo);
		mTitle = (TextView) findViewById(R.id.actionbar_title);
		mSubtitle = (TextView) findViewById(R.id.actionbar_subtitle);
		mActions = (ActionMenuView) findViewById(R.id.actionbar_actions);
		mActions.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// The view's context must be an Activity, or this cast fails at the first tap.
				return ((Activity) getContext()).onOptionsItemSelected(item);
			}
		});
	}

	public Menu asMenu() {
		return mActions.getMenu();
	}

	/**
	 * Wraps the menu item with that id in a new Action on each call.
	 */
	public Action findAction(int id) {
		return new Action(mActions.getMenu().findItem(id));
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setSubtitle(CharSequence subtitle) {
		mSubtitle.setText(subtitle);
	}

	public void setHomeLogo(int resId) {
		mLogo = resId;
		updateHome();
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		mUseLogo = useLogo;
		updateHome();
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		mShowHome = showHome;
		updateHome();
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		// Title and subtitle are shown or hidden together.
		mTitle.setVisibility(showTitle ? VISIBLE : GONE);
		mSubtitle.setVisibility(showTitle ? VISIBLE : GONE);
	}

	private void updateHome() {
		// The logo is used only when enabled and set; otherwise the application's icon is shown.
		mHome.setImageResource(mUseLogo && mLogo != 0 ? mLogo : getContext().getApplicationInfo().icon);
		mHome.setVisibility(mShowHome ? VISIBLE : GONE);
	}

	/**
	 * An item of the bar.
	 */
	public static class Action {
		private final MenuItem mItem;

		Action(MenuItem item) {
			mItem = item;
		}

		public void setVisible(boolean visible) {
			mItem.setVisible(visible);
		}
	}
}
