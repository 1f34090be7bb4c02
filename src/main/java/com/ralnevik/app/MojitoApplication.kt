package com.ralnevik.app

import android.app.Application
import androidx.work.Configuration
import com.ralnevik.app.data.local.NotifySettingsStore
import com.ralnevik.app.di.AppContainer
import com.ralnevik.app.notify.NotificationScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MojitoApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration, so the scheduler below can reach it
    // whether or not the startup provider has run yet.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The container is set before anything else in onCreate, because MojitoApp reads it
        // through lateinit and would throw if it were missing.
        container = AppContainer(this)
        // 每次进程启动时，在后台线程读取提醒设置并重排提醒闹钟。
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            NotificationScheduler.reschedule(
                this@MojitoApplication,
                NotifySettingsStore(this@MojitoApplication).load(),
            )
        }
    }
}
