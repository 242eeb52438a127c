/*
 * Backs a ViewPager with one page per layout resource id: instantiateItem inflates and adds a page
 * as it comes into range, destroyItem removes it, and the page object is the view itself, so
 * isViewFromObject matches by identity.
 */
package cc.telnovio.lorvoza.widget;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One pager page per given layout, inflated into the pager.
 */
public class LayoutPagerAdapter extends PagerAdapter {
	private final int[] layoutIds;

	public LayoutPagerAdapter(int... layoutIds) {
		this.layoutIds = layoutIds;
	}

	@Override
	public int getCount() {
		return layoutIds.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated unattached, so the container's layout params apply and the page is added just
		// once, by addView below.
		View page = LayoutInflater.from(container.getContext()).inflate(layoutIds[position], container, false);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object page) {
		container.removeView((View) page);
	}

	@Override
	public boolean isViewFromObject(View view, Object page) {
		return view == page;
	}
}
