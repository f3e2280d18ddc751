/*
 * Shows a screen with two buttons that both call finish2. The dashboard button then also starts
 * MainActivity with FLAG_ACTIVITY_CLEAR_TASK added. initData registers this activity as the click
 * listener for both buttons, and the other BaseActivity hooks are left empty.
 */
package com.brirotro.cardiacscout.app.tutorials

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.MainActivity
import kotlinx.android.synthetic.main.activity_continuous.*

class ContinuousActivity :BaseActivity(),View.OnClickListener {
    override fun initEvents() {}
    override fun getLayoutId(): Int = R.layout.activity_continuous
    override fun initViews() {}

    override fun initData(){
        btnBack.setOnClickListener(this)
        btnGoDashboard.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        // A null view or any id other than the two buttons matches no branch, so the click is
        // ignored.
        when(v?.id){
            R.id.btnBack -> finish2()
            R.id.btnGoDashboard -> {
                finish2()
                val intent = Intent(this,MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
        }
    }

    override fun handleExtras(bundle: Bundle) {}
}
