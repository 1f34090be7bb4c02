/*
 * Renders a record into a share image and hands it to the share sheet.
 */
package com.ralnevik.app.ui.detail

import android.content.Context

import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.export.ShareCardRenderer
import com.ralnevik.app.export.shareImage

/** 渲染分享卡并弹出分享面板；结束后清除 loading 状态 */
internal suspend fun shareRecord(
    renderer: ShareCardRenderer,
    record: DrinkRecord,
    context: Context,
    setSharing: (Boolean) -> Unit,
) {
    // Failures in either step are swallowed, so the setSharing(false) call below still runs.
    runCatching { renderer.renderRecord(record) }.onSuccess { runCatching { shareImage(context, it, "我在酒志记了一杯") } }
    setSharing(false)
}
