/*
 * Shows the screen's four prebuilt page views in a ViewPager instead of creating new ones; the
 * views belong to the activity, so the adapter only attaches and detaches them. Any position above
 * 2 maps to the news page.
 */
package android.alpha.core;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import dravenia.android.alpha.R;

/**
 * The main screen's pages: 0 list, 1 map, 2 favourites, 3 news.
 */
public class MainPagerAdapter extends PagerAdapter {
	private final MainActivity activity;

	public MainPagerAdapter(MainActivity activity) {
		this.activity = activity;
	}

	private View getPage(int position) {
		switch (position) {
			case 0:
				return activity.listPage;
			case 1:
				return activity.mapPage;
			case 2:
				return activity.favoritePage;
			default:
				return activity.newsPage;
		}
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The order of the titles must match the cases in getPage; a position outside 0 to 3
		// throws here.
		int[] titles = {R.string.android_core_list, R.string.android_core_map, R.string.android_core_favorites,
				R.string.android_core_news};
		return activity.getResources().getString(titles[position]);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = getPage(position);
		// Adding a view that already has a parent throws, so a page still attached to this
		// container is returned as it is.
		if (page.getParent() != container) {
			container.addView(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
