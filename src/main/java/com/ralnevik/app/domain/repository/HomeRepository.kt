/*
 * Declares suspending fetches of the home background and a tip string.
 */
package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.HomeBackground

interface HomeRepository {
    suspend fun background(): HomeBackground
    suspend fun tip(): String
}
