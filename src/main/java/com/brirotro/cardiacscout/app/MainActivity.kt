/*
 * Hosts the main screen, holding one portrait fragment and one landscape fragment in flMain.
 * initEvents builds mFragments and shows the fragment that matches the current orientation.
 * onConfigurationChanged then calls switchFragment, which hides the current index and shows the
 * other, and sets fullscreen only in landscape. It also subscribes to EventBus: an Account event
 * goes to the device service client, and a logout event clears device state and restarts the login
 * screen in a fresh task.
 */
package com.brirotro.cardiacscout.app

import android.content.Intent
import android.content.res.Configuration
import android.view.WindowManager
import com.brirotro.baselibrary.base.MVPBaseActivity
import app.base.ui.BaseFragment
import com.brirotro.cardiacscout.R
import app.device.service.BluetoothDeviceManager
import app.device.service.DeviceServiceClient
import com.brirotro.cardiacscout.app.login.LoginNewActivity
import app.main.LandscapeMainFragment
import app.main.PortraitMainFragment
import app.model.BareMarker as LoginOutEvent
import com.brirotro.cardiacscout.contract.MainContract
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.presenter.MainPresenter
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : MVPBaseActivity<MainContract.Presenter>(), MainContract.MainBaseView {
    /**
     * Starts at 0, so the first back press always shows the toast.
     */
    private var lastBackPressTime : Long= 0
    /**
     * Index into mFragments: 0 is portrait and 1 is landscape.
     */
    private var currentIndex:Int=0
    lateinit var mFragments: Array<BaseFragment>
    override fun createPresenter(): MainPresenter {
        return MainPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initViews() {
    }

    /**
     * Adds the target only on its first show, then hides and shows. commitAllowingStateLoss lets
     * the commit run after the state is saved without an exception.
     */
    private fun switchFragment(to:Int){
       supportFragmentManager.beginTransaction().apply {
            hide(mFragments[currentIndex])
            if(!mFragments[to].isAdded){
                add(flMain.id,mFragments[to])
            }
           show(mFragments[to])
           commitAllowingStateLoss()
        }
        currentIndex=to
    }

    override fun initEvents() {
        super.initEvents()
        // Both fragments are created here, but only the one for the current orientation is added;
        // the other is added on its first switch.
        val portraitMainFragment=PortraitMainFragment.newInstance()
        val landScapeMainFragment=LandscapeMainFragment.newInstance()
        mFragments= arrayOf(portraitMainFragment,landScapeMainFragment)
        // For any other orientation value, no fragment is shown and currentIndex stays 0.
        when(resources.configuration.orientation){
            Configuration.ORIENTATION_PORTRAIT->{
                supportFragmentManager.beginTransaction()
                    .replace(flMain.id,portraitMainFragment)
                    .show(portraitMainFragment)
                    .commit()
                currentIndex=0
            }
            Configuration.ORIENTATION_LANDSCAPE->{
                supportFragmentManager.beginTransaction()
                    .replace(flMain.id,landScapeMainFragment)
                    .show(landScapeMainFragment)
                    .commit()
                currentIndex=1
            }

        }
    }

    override fun initData() {
        // The guard prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }
    override fun onBackPressed() {

        // Two presses within 2000 ms send the task to the background. For example, a press at
        // 10000 shows the toast, and a press at 11500 gives 1500, so the task moves back without
        // finishing the activity.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            showToast(R.string.back_again_to_exit)
            lastBackPressTime = System.currentTimeMillis()
        } else {
            moveTaskToBack(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
       when(newConfig.orientation){
           Configuration.ORIENTATION_PORTRAIT->{
               switchFragment(0)
               window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
           }
           Configuration.ORIENTATION_LANDSCAPE->{
               switchFragment(1)
               window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
           }
       }
    }
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Unbinds the transmission service when this activity is destroyed.
        DeviceServiceClient.FACTORY.getInstance(this).unbindTransmissionService()
    }

    /**
     * MAIN delivers the event on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventAccount(event: Account) {
        DeviceServiceClient.FACTORY.getInstance(this).setAccount(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventLoginOut(event: LoginOutEvent) {
        // Detaches the Bluetooth callback and clears service state before switching to login.
        BluetoothDeviceManager.getInstance(this).attachCallback(null)
        DeviceServiceClient.FACTORY.getInstance(this).clearState()
        //跳转到登录Activity
        val intent: Intent = LoginNewActivity.createIntent(this, null, null, null, null)
        // CLEAR_TASK together with NEW_TASK empties the task, so login becomes its only activity
        // and back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish2()
    }

    /**
     * A new intent with extras is parsed again through handleExtras and then opens the pairing
     * preparation. Intents without extras are ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if(null!=intent){
            val bundle=intent?.extras
            if(null!=bundle){
                handleExtras(bundle)
                presenter.showPairPreparation()
            }
        }
    }

}
