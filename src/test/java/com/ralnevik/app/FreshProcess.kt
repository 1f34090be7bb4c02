package com.ralnevik.app

import androidx.work.WorkManager
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric runs every test in one JVM with a new Application each time, while libraries keep
 * per-process statics bound to the first one: FileProvider's path cache (an earlier test's cache dir),
 * WorkManager's instance (an earlier application, whose scheduled work would go on running) and the
 * preferences DataStores (an earlier test's files). A real process starts without them, so each test's
 * application starts without them too: this runs before Robolectric creates it.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val workManager = staticField("androidx.work.impl.WorkManagerImpl", "sDefaultInstance")
        (workManager.get(null) as? WorkManager)?.cancelAllWork()?.result?.get()
        workManager.set(null, null)
        (staticField("androidx.core.content.FileProvider", "sCache").get(null) as MutableMap<*, *>).clear()
        for (store in listOf("GoalStoreKt.goalDataStore", "NotifySettingsKt.notifyDataStore",
                "RecordDraftStoreKt.recordDraftDataStore", "SessionStoreKt.sessionDataStore")) {
            val (owner, name) = store.split('.')
            val delegate = staticField("com.ralnevik.app.data.local.$owner", "$name\$delegate").get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
    }

    private fun staticField(owner: String, name: String) =
        Class.forName(owner).getDeclaredField(name).apply { isAccessible = true }
}
