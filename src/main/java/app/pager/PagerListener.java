/*
 * ViewPager page-change listener that also tracks the bound pager, can set its current item, and
 * can reset.
 */
package app.pager;

import android.support.v4.view.ViewPager;

import org.jetbrains.annotations.NotNull;

public interface PagerListener extends ViewPager.OnPageChangeListener {

    void onPageChangedTo(@NotNull ViewPager viewPager, int position);

    void setCurrentItem(int position);
    void setViewPager(@NotNull ViewPager viewPager);
    void reset();
}
