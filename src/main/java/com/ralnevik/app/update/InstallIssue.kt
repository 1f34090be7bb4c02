package com.ralnevik.app.update

/**
 * Why a downloaded update could not be installed yet (kept on [UpdateState.Ready]).
 */
enum class InstallIssue {
    /** 需要用户允许「安装未知应用」。 */
    NeedsPermission,

    /** 安装包已被清理，需要重新下载。 */
    MissingFile,
}
