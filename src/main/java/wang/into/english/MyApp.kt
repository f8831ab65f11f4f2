/*
 * Configures analytics and push SDKs at process start, before any activity runs, with logging off
 * and collection authorization set to false.
 */
package wang.into.english

import android.app.Application

import cn.jiguang.api.utils.JCollectionAuth

import com.umeng.commonsdk.UMConfigure

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        /*
      UMENG
       */
        UMConfigure.setLogEnabled(false)
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "Umeng")

        /*
         JPUSH
         */
        JCollectionAuth.setAuth(this, false)
    }
}
