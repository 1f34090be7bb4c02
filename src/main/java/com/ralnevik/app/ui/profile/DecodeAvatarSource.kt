/*
 * Delegates avatar decoding of the given Uri to decodeSource, passing its nullable Bitmap through.
 */
package com.ralnevik.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun decodeAvatarSource(context: Context, uri: Uri): Bitmap? =
    decodeSource(context, uri)
