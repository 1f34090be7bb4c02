/*
 * Navigation key with no arguments; as a data object, there is only ever one instance.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object MyPostsKey : NavKey
