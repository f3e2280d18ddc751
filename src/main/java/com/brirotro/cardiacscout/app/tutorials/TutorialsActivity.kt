/*
 * Pages through tutorial slides in a ViewPager with a circle indicator bound to it. A caption
 * TextView is kept in step with the selected page by looking up the same index in contentTexts.
 * The companion holds index-aligned arrays of image and text resource ids and exposes them through
 * getters, along with an intent factory. The finish button leaves for the screen built by
 * MainPresenter.createIntent, with FLAG_ACTIVITY_CLEAR_TOP added.
 */
package com.brirotro.cardiacscout.app.tutorials

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import app.tutorial.TutorialPagerAdapter
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.presenter.MainPresenter
import kotlinx.android.synthetic.main.activity_tutorials.*

class TutorialsActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    companion object {
        fun getContentTexts(): Array<Int> = contentTexts

        fun getContentImages(): Array<Int> = contentImages

        /**
         * Both arrays hold five entries, so entry i of each forms slide i; adding a slide means
         * extending both.
         */
        private val contentImages = arrayOf(R.mipmap.apply_0,R.mipmap.apply_1,R.mipmap.apply_2,R.mipmap.apply_3,R.mipmap.apply_4)
        private val contentTexts = arrayOf(R.string.applying_content0,R.string.applying_content1,
                R.string.applying_content2,R.string.applying_content3,R.string.applying_content4)
        fun createIntent(context: Context): Intent = Intent(context, TutorialsActivity::class.java)
    }

    override fun getLayoutId(): Int = R.layout.activity_tutorials

    override fun initViews() {
        val adapter = TutorialPagerAdapter(this)
        viewPager.adapter = adapter
        viewPager.currentItem = 0
        // The indicator is bound only after the adapter is set, so it reads its page count from a
        // populated pager.
        circlePageIndicator.setViewPager(viewPager)
        circlePageIndicator.setCurrentItem(0)
    }

    override fun initData() {
        viewPager.addOnPageChangeListener(this)
        btnFinishTutorial.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = MainPresenter.createIntent(this@TutorialsActivity)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        })
    }

    override fun initEvents() {
        // Sets the caption for page 0 directly, matching the currentItem of 0 chosen in initViews.
        tv.setText(contentTexts[0])
    }

    override fun handleExtras(bundle: Bundle) { }

    override fun onPageScrollStateChanged(state: Int) { }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    override fun onPageSelected(position: Int) {
        // The position indexes contentTexts, so it must stay within 0 to 4; a sixth page would
        // throw ArrayIndexOutOfBoundsException.
        tv.setText(contentTexts[position])
    }
}
