package com.ralnevik.app.ui.auth

/** 登录/注册共用的表单状态（两页共用一个 AuthViewModel）。 */
data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val nickname: String = "",
    val code: String = "",
    val sendingCode: Boolean = false,
    /** 验证码冷却剩余秒数，0 表示可以再发。 */
    val codeCooldown: Int = 0,
    val submitting: Boolean = false,
    val errorMessage: String? = null,
) {
    /** 邮箱和密码都填了且没有请求在进行中；昵称与验证码不在这里把关（为空时不发送）。 */
    val canSubmit: Boolean
        get() = !submitting && email.isNotBlank() && password.isNotEmpty()
}
