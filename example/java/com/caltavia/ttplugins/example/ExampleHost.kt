package com.caltavia.ttplugins.example

import android.app.Activity
import android.os.Looper
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPFileUtils
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host game's part, played under Robolectric: start the suite, forward the lifecycle, print. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val manager = TTPServiceManager(activity, TTPFileUtils().getConfiguration("psdk.json", TTPAppInfo(activity)))
        manager.start()
        val services = manager.serviceMap
        val lifeCycle = services.getService(TTPAppLifeCycleMgr::class.java)!!
        lifeCycle.register(object : AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
                println("resume: $sessionState, session ${services.getService(TTPSessionMgr::class.java)!!.sessionNumber}")
            }
        })
        lifeCycle.onResume()
        lifeCycle.onPause()
        lifeCycle.onResume()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
