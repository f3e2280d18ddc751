/*
 * Feeds the tutorial ViewPager one ImageView per page, taking each page's image resource from
 * TutorialsActivity's content image array by position. instantiateItem builds each page view
 * fresh, adds it to the container and returns the view itself as the page key. As a result,
 * isViewFromObject only compares a view with that key, and destroyItem removes the page by casting
 * the key back to a View.
 */
package app.tutorial;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirotro.cardiacscout.app.tutorials.TutorialsActivity;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class TutorialPagerAdapter extends PagerAdapter {

    @NotNull
    public final Context context;

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @Override
    public int getCount() {
        // The page count comes from the texts array, but instantiateItem indexes the images array,
        // so the images array must be at least as long.
        return TutorialsActivity.Companion.getContentTexts().length;
    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        return Intrinsics.areEqual(view, object);
    }

    @Override
    @NotNull
    public Object instantiateItem(@NotNull ViewGroup container, int position) {
        // A new view is created on every call; nothing is cached or reused between pages.
        ImageView iv = new ImageView(this.context);
        iv.setImageResource(TutorialsActivity.Companion.getContentImages()[position]);
        // The view is added before it is returned, because the pager expects the page to be in the
        // container once instantiateItem returns.
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
        container.removeView((View) object);
    }

    public TutorialPagerAdapter(@NotNull Context context) {
        super();
        this.context = context;
    }
}
