/*
 * Loads the home background and tip from the remote API through apiCall, reducing each response to
 * domain values.
 */
package com.ralnevik.app.data.repository

import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.domain.model.HomeBackground
import com.ralnevik.app.domain.repository.HomeRepository

class HomeRepositoryImpl(private val api: MojitoApi) : HomeRepository {
    /**
     * Only date and imageUrl are copied into HomeBackground.
     */
    override suspend fun background(): HomeBackground = apiCall { api.homeBackground() }.let {
        HomeBackground(it.date, it.imageUrl)
    }

    override suspend fun tip(): String = apiCall { api.homeTip() }.text
}
