package com.ralnevik.app.export

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** 与 AndroidManifest 中 FileProvider 的 authorities 一致；可共享的目录见 res/xml/file_paths.xml。 */
const val FILE_PROVIDER_AUTHORITY = "com.ralnevik.app.fileprovider"

/**
 * 通过 FileProvider 把 cacheDir 下的 [file] 交给系统分享面板（ACTION_SEND）。
 * 接收方只获得该 URI 的临时读权限。
 */
fun shareImage(context: Context, file: File, title: String, mime: String = "image/png") {
    val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // ClipData carries the read grant through the chooser to the chosen app.
        clipData = ClipData.newRawUri(title, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, title).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Started from a non-Activity context (e.g. the application), a new task is required.
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
}

/** 分享导出的 CSV 文件。 */
fun Context.shareCsv(file: File) {
    shareImage(this, file, "导出饮酒记录", "text/csv")
}
