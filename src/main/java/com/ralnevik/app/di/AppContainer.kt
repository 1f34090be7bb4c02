/*
 * Builds and holds the app's shared objects by hand. The three local stores and the post event bus
 * are created with the container, while the API and every repository and helper are built on first
 * access through Kotlin's lazy, which synchronizes that first build by default. All repositories
 * share the single API instance, so callers must use one container to share state.
 */
package com.ralnevik.app.di

import android.content.Context

import com.ralnevik.app.data.local.GoalStore
import com.ralnevik.app.data.local.RecordDraftStore
import com.ralnevik.app.data.local.SessionStore
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.data.repository.AuthRepositoryImpl
import com.ralnevik.app.data.repository.DrinkRepositoryImpl
import com.ralnevik.app.data.repository.FeedbackRepositoryImpl
import com.ralnevik.app.data.repository.HealthRepositoryImpl
import com.ralnevik.app.data.repository.HomeRepositoryImpl
import com.ralnevik.app.data.repository.PostRepositoryImpl
import com.ralnevik.app.data.repository.RecordRepositoryImpl
import com.ralnevik.app.data.repository.StatsRepositoryImpl
import com.ralnevik.app.data.repository.UploadRepositoryImpl
import com.ralnevik.app.domain.event.PostEvents
import com.ralnevik.app.domain.repository.AuthRepository
import com.ralnevik.app.domain.repository.DrinkRepository
import com.ralnevik.app.domain.repository.FeedbackRepository
import com.ralnevik.app.domain.repository.HealthRepository
import com.ralnevik.app.domain.repository.HomeRepository
import com.ralnevik.app.domain.repository.PostRepository
import com.ralnevik.app.domain.repository.RecordRepository
import com.ralnevik.app.domain.repository.StatsRepository
import com.ralnevik.app.domain.repository.UploadRepository
import com.ralnevik.app.export.RecordCsvExporter
import com.ralnevik.app.export.ShareCardRenderer
import com.ralnevik.app.update.UpdateManager

/** 极简手动容器：懒加载创建 Api 与各 Repository */
class AppContainer(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so the long-lived stores and
     * helpers do not hold on to a shorter-lived context such as an activity.
     */
    private val appContext = context.applicationContext

    val sessionStore = SessionStore(appContext)
    val recordDraftStore = RecordDraftStore(appContext)
    val goalStore = GoalStore(appContext)
    /**
     * One bus per container, so subscribers only see events emitted through this same instance.
     */
    val postEvents = PostEvents()

    /**
     * Built once, on first use, with the session store; each repository below reads this property
     * and so gets the same client.
     */
    val api: MojitoApi by lazy { NetworkModule.api(sessionStore) }

    val authRepository: AuthRepository by lazy { AuthRepositoryImpl(api, sessionStore) }
    val healthRepository: HealthRepository by lazy { HealthRepositoryImpl(api) }
    val homeRepository: HomeRepository by lazy { HomeRepositoryImpl(api) }
    val recordRepository: RecordRepository by lazy { RecordRepositoryImpl(api) }
    val drinkRepository: DrinkRepository by lazy { DrinkRepositoryImpl(api) }
    val statsRepository: StatsRepository by lazy { StatsRepositoryImpl(api) }
    val postRepository: PostRepository by lazy { PostRepositoryImpl(api) }
    val feedbackRepository: FeedbackRepository by lazy { FeedbackRepositoryImpl(api) }
    val uploadRepository: UploadRepository by lazy { UploadRepositoryImpl(api, appContext) }
    /**
     * Reading the exporter first creates the record repository, and through it the API, if they do
     * not exist yet.
     */
    val recordCsvExporter: RecordCsvExporter by lazy { RecordCsvExporter(appContext, recordRepository) }
    val shareCardRenderer: ShareCardRenderer by lazy { ShareCardRenderer(appContext) }
    val updateManager: UpdateManager by lazy { UpdateManager(appContext) }
}
