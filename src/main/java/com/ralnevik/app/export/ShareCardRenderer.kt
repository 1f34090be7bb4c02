/*
 * Renders share cards as 1080×1350 PNG files: one card for a single drink record and one for a
 * month summary. Each public suspend function moves to the IO dispatcher and builds a bitmap
 * through draw. draw paints the shared background, glow and watermark, runs the card-specific
 * lambda, and then overlays the header and footer with drawChrome. The bitmap is compressed into
 * the cache "share" folder and recycled before the file is returned. Layout is manual: each card
 * advances a running baseline y and builds its TextPaint objects per call, and wrap breaks notes
 * by measured width.
 */
package com.ralnevik.app.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import com.ralnevik.app.domain.model.DrinkRecord
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareCardRenderer(private val context: Context) {

    /**
     * The file name depends only on record.id, so rendering the same record again overwrites the
     * earlier PNG in the cache.
     */
    suspend fun renderRecord(record: DrinkRecord): File = withContext(Dispatchers.IO) {
        val bitmap =
            draw {
                drawRecord(this, record)
            }

        val file =
            File(context.cacheDir, "share").apply { mkdirs() }
                .resolve("mojito-record-${record.id}.png")

        file.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }

        // Recycling is safe here because the PNG has already been written and the bitmap is not
        // used after this point.
        bitmap.recycle()
        file
    }

    suspend fun renderMonth(
        year: Int,
        month: Int,
        activeDays: Int,
        recordCount: Int,
        totalGrams: Double
    ): File = withContext(Dispatchers.IO) {
        // Same pipeline as renderRecord; only the content lambda and the file name differ.
        val bitmap =
            draw {
                drawMonth(
                    canvas = this,
                    year = year,
                    month = month,
                    activeDays = activeDays,
                    recordCount = recordCount,
                    totalGrams = totalGrams
                )
            }

        // Year and month are joined without padding, so year 2024 and month 3 give
        // "mojito-month-20243.png".
        val file =
            File(context.cacheDir, "share").apply { mkdirs() }
                .resolve("mojito-month-$year$month.png")

        file.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }

        bitmap.recycle()
        file
    }

    // ---------- drawing primitives ----------

    private fun draw(content: Canvas.() -> Unit): Bitmap {
        // An ARGB_8888 bitmap at 1080×1350 uses 4 bytes per pixel, about 5.8 MB, which is why both
        // callers recycle it after compressing.
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. 纯暖黑底
        canvas.drawColor(Bg)

        // 2. 底部柔光
        val glow =
            Paint().apply {
                // The gradient runs vertically from fully transparent (color 0) at 55% of the
                // height (y 742.5) to a faint gold at the bottom edge. CLAMP holds the end colors
                // outside that span.
                shader =
                    LinearGradient(
                        0f,
                        HEIGHT * 0.55f,
                        0f,
                        HEIGHT.toFloat(),
                        0,
                        Color.argb(40, 220, 203, 162),
                        Shader.TileMode.CLAMP
                    )
            }
        canvas.drawRect(0f, HEIGHT * 0.55f, WIDTH.toFloat(), HEIGHT.toFloat(), glow)

        // 3. 水印「酒」
        val mark =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(16, 220, 203, 162)
                textSize = 460f
                typeface = serifBold
                textAlign = Paint.Align.RIGHT
            }
        // With RIGHT alignment, x is the right edge of the glyph, so the watermark sits 40px
        // inside the right edge with its baseline at y 1200.
        canvas.drawText("酒", WIDTH - 40f, HEIGHT - 150f, mark)

        // 4. 内容 + 页眉页脚
        content(canvas)
        drawChrome(canvas)

        return bitmap
    }

    /** 页眉酒志标志，页脚网址 + slogan + 分割线。 */
    private fun drawChrome(canvas: Canvas) {
        val wordmark =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Gold
                textSize = 46f
                typeface = serifBold
            }
        canvas.drawText("酒志", MARGIN, 118f, wordmark)

        val tag =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 22f
                letterSpacing = 0.16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        // The tag starts after the measured width of the wordmark plus an 18px gap. Its baseline
        // is 112, six pixels above the wordmark's 118.
        canvas.drawText("DRINK LOG", MARGIN + wordmark.measureText("酒志") + 18f, 112f, tag)

        val url =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 26f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        canvas.drawText("sharecard.example", MARGIN, HEIGHT - 74f, url)

        val slogan =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(178, 220, 203, 162)
                textSize = 26f
                textAlign = Paint.Align.RIGHT
                typeface = serifRegular
            }
        canvas.drawText("DRINK BETTER", WIDTH - MARGIN, HEIGHT - 74f, slogan)

        // 底部细分割线
        val rule =
            Paint().apply {
                color = Color.argb(28, 255, 255, 255)
                strokeWidth = 2f
            }
        // The rule sits at y 1222, between the bottom of the card content and the footer text
        // baseline at 1276.
        canvas.drawLine(MARGIN, HEIGHT - 128f, WIDTH - MARGIN, HEIGHT - 128f, rule)
    }

    private fun drawRecord(canvas: Canvas, record: DrinkRecord) {
        // The date fields and the HH:mm time are read after attaching the system default zone to
        // drankAt.
        val local = record.drankAt.atZone(ZoneId.systemDefault())
        // y is the text baseline and each block advances it. For example, the date sits at 260,
        // the big number at 440, ALCOHOL at 500 and the first drink at 600.
        var y = 260f

        // 日期 Eyebrow
        val date =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 30f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        canvas.drawText(
            "${local.year} 年 ${local.monthValue} 月 ${local.dayOfMonth} 日 · " +
                local.format(DateTimeFormatter.ofPattern("HH:mm")),
            MARGIN,
            y,
            date
        )
        y += 180f

        // 主数字
        val number =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Gold
                textSize = 170f
                typeface = serifBold
            }
        // Locale.US keeps a dot as the decimal separator whatever the device locale; 12.0 grams
        // prints as "12.0".
        val numberText = String.format(Locale.US, "%.1f", record.alcoholGrams)
        canvas.drawText(numberText, MARGIN - 6f, y, number)

        val unit =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Gold
                textSize = 56f
                typeface = serifRegular
            }
        // The number is drawn at MARGIN - 6 but "g" is placed from MARGIN, so the visible gap
        // between them is 18px rather than 12.
        canvas.drawText("g", MARGIN + number.measureText(numberText) + 12f, y, unit)
        y += 60f

        val metric =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 26f
                letterSpacing = 0.12f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        canvas.drawText("ALCOHOL", MARGIN, y, metric)
        y += 100f

        // 杯内列表
        val drinkName =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Text
                textSize = 40f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        val drinkMeta =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 28f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        // Only the first four items are drawn and any others are left out; four items advance y by
        // 248px.
        record.items.take(4).forEach { item ->
            canvas.drawText("· ${item.name}", MARGIN, y, drinkName)
            val meta = "${formatVolume(item.volumeMl)} · ${formatAbv(item.abv)}"
            // drinkMeta is switched to RIGHT for the meta text and back to LEFT because the same
            // paint draws the left-aligned location line below.
            drinkMeta.textAlign = Paint.Align.RIGHT
            canvas.drawText(meta, WIDTH - MARGIN, y, drinkMeta)
            drinkMeta.textAlign = Paint.Align.LEFT
            y += 62f
        }

        // 地点
        if (record.locationName.isNotBlank()) {
            y += 10f
            canvas.drawText("在 ${record.locationName}", MARGIN, y, drinkMeta)
            y += 46f
        }

        // 想法
        if (record.note.isNotBlank()) {
            y += 14f
            val noteText =
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = TextSecondary
                    textSize = 34f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                }
            // The note wraps to the content width of 1080 - 2 × 96 = 888px and is cut to at most
            // three lines, each 52px apart.
            val lines = wrap(record.note, noteText, WIDTH - MARGIN * 2, maxLines = 3)
            lines.forEach { line ->
                canvas.drawText(line, MARGIN, y, noteText)
                y += 52f
            }
        }
    }

    private fun drawMonth(
        canvas: Canvas,
        year: Int,
        month: Int,
        activeDays: Int,
        recordCount: Int,
        totalGrams: Double
    ) {
        // Baselines on this card are: date 240, title 360, total 580, TOTAL ALCOHOL 640, the
        // metric values 860 with their labels at 912, and the summary 1030.
        var y = 240f

        val date =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 30f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        canvas.drawText("$year 年 $month 月", MARGIN, y, date)
        y += 120f

        val title =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Text
                textSize = 96f
                typeface = serifBold
            }
        canvas.drawText("这个月", MARGIN, y, title)
        y += 220f

        // 总数字：酒精总量
        val number =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Gold
                textSize = 170f
                typeface = serifBold
            }
        val numberText = String.format(Locale.US, "%.1f", totalGrams)
        canvas.drawText(numberText, MARGIN - 6f, y, number)

        val unit =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Gold
                textSize = 56f
                typeface = serifRegular
            }
        canvas.drawText("g", MARGIN + number.measureText(numberText) + 12f, y, unit)
        y += 60f

        val metric =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 28f
                letterSpacing = 0.12f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        canvas.drawText("TOTAL ALCOHOL", MARGIN, y, metric)
        y += 220f

        // 两个次级指标
        drawMetric(canvas, MARGIN, y, "$activeDays", "天", "饮酒")
        // The second metric is placed at a fixed 300px offset rather than after the measured width
        // of the first, so a very wide first value can reach it.
        drawMetric(canvas, MARGIN + 300f, y, "$recordCount", "次", "记录")
        y += 170f

        // 一句小总结
        val summary =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = TextSecondary
                textSize = 34f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        // The guard avoids dividing by zero when there are no active days; for example, 84.0 g
        // over 6 days gives 14.0.
        val daily = if (activeDays > 0) totalGrams / activeDays else 0.0
        val line = String.format(Locale.US, "喝酒的日子平均每天 %.1f g", daily)
        canvas.drawText(line, MARGIN, y, summary)
    }

    private fun drawMetric(
        canvas: Canvas,
        x: Float,
        y: Float,
        value: String,
        unit: String,
        label: String
    ) {
        val number =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Gold
                textSize = 96f
                typeface = serifBold
            }
        canvas.drawText(value, x, y, number)

        val unitPaint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Muted
                textSize = 30f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
        // The unit follows the value's measured width plus 8px. The label reuses the same muted
        // paint and sits 52px below the value baseline.
        canvas.drawText(unit, x + number.measureText(value) + 8f, y, unitPaint)
        canvas.drawText(label, x, y + 52f, unitPaint)
    }

    // ---------- 工具 ----------

    private fun wrap(text: String, paint: TextPaint, maxWidth: Float, maxLines: Int): List<String> {
        val lines = mutableListOf<String>()
        var current = StringBuilder()
        // Carriage returns are removed, the text is split at newlines, and each paragraph is
        // filled greedily one Char at a time. Each candidate line is measured with the paint that
        // will draw it.
        text.replace("\r", "").split('\n').forEach { paragraph ->
            paragraph.forEach { char ->
                val candidate = current.toString() + char
                // The isNotEmpty check places a single character wider than maxWidth on a line of
                // its own, so no empty line is produced.
                if (paint.measureText(candidate) > maxWidth && current.isNotEmpty()) {
                    lines += current.toString()
                    current = StringBuilder().append(char)
                } else {
                    current.append(char)
                }
            }
            // An empty paragraph adds nothing because current is empty, so consecutive newlines do
            // not produce blank lines.
            if (current.isNotEmpty()) {
                lines += current.toString()
                current = StringBuilder()
            }
        }
        // Only overflow triggers trimming. If wrap yields 5 lines with maxLines 3, lines one to
        // three are kept and the third loses its last character for "…". Exactly three lines pass
        // through unchanged.
        if (lines.size > maxLines) {
            val trimmed = lines.take(maxLines).toMutableList()
            trimmed[maxLines - 1] = trimmed[maxLines - 1].dropLast(1) + "…"
            return trimmed
        }
        return lines
    }

    private fun formatVolume(ml: Int): String = "$ml ml"

    private fun formatAbv(abv: Double): String =
        if (abv <= 0.0) "" else String.format(Locale.US, "%.1f%%", abv)

    companion object {
        // 竖版画布
        private const val WIDTH = 1080
        private const val HEIGHT = 1350
        // MARGIN is the left and right inset used by text, the note wrap width and the divider
        // rule.
        private const val MARGIN = 96f

        // 设计语言色板
        private val Bg = Color.rgb(12, 7, 3)
        private val Gold = Color.rgb(220, 203, 162)
        private val Text = Color.rgb(232, 227, 216)
        private val TextSecondary = Color.rgb(175, 168, 156)
        private val Muted = Color.rgb(133, 127, 117)

        // Both serif typefaces are created once in the companion and shared by every paint on both
        // card types.
        private val serifBold: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        private val serifRegular: Typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
    }
}
