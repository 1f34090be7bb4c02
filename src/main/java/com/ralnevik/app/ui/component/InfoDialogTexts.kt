/*
 * Holds two composable text blocks for informational dialogs: a health notice and an about text.
 * Each block stacks three Text lines separated by spacers. Color steps down from TextPrimary
 * through TextSecondary to TextMuted, and style from bodyLarge to bodyMedium, so the first line
 * reads as the lead.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary

/**
 * The health notice says the app only records and gives no medical advice. It cites daily
 * pure-alcohol limits of 25g for men and 15g for women, and suggests seeing a doctor.
 */
@Suppress("ktlint:standard:property-naming")
internal val healthNoticeText: @Composable () -> Unit =
    {
        Text(
            text = "酒志只做记录，不提供医疗建议。",
            style = MaterialTheme.typography.bodyLarge,
            color = TextPrimary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text =
                "常见的「适度饮酒」参考是：成年男性每日纯酒精不超过 25g，" +
                    "女性不超过 15g，每周至少留出两天不喝。但个体差异很大——" +
                    "孕期、服药期间，或患有肝病、胰腺疾病时不应饮酒。",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "如果饮酒开始影响睡眠、工作或关系，建议咨询医生。",
            style = MaterialTheme.typography.bodyMedium,
            color = TextMuted,
        )
    }

/**
 * The about text gives the name and version, a tagline, and a note that data stays on the
 * connected server; its spacers are 10dp rather than 12dp.
 */
@Suppress("ktlint:standard:property-naming")
internal val aboutText: @Composable () -> Unit =
    {
        Text(
            text = "酒志 1.22",
            style = MaterialTheme.typography.bodyLarge,
            color = TextPrimary,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "记录每一杯，也记录和谁、在哪、当时的心情。",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "记录与图片保存在你连接的服务端，不上传到第三方。",
            style = MaterialTheme.typography.bodyMedium,
            color = TextMuted,
        )
    }
