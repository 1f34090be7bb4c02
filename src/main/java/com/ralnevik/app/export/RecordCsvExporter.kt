/*
 * Collects every drinking record in a date range from RecordRepository page by page, then writes
 * them to a CSV file under the cache directory and returns that file. export drives both the
 * paging loop and the writing, row flattens one record plus one optional drink into sixteen
 * columns that line up with HEADER, and the private extensions format numbers and quote fields.
 * The whole call runs on the IO dispatcher, and all records are held in memory before the first
 * byte is written.
 */
package com.ralnevik.app.export

import android.content.Context
import com.ralnevik.app.domain.model.DrinkItem
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.repository.RecordRepository
import java.io.File
import java.math.BigDecimal
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把 [from]..[to]（含两端，yyyy-MM-dd）内的饮酒记录导出为 CSV，写到 `cacheDir/export/`。
 *
 * - UTF-8，带 BOM（Excel 打开中文不乱码），CRLF 换行，首行为表头。
 * - 每个饮品一行：记录级字段（日期、地点、评分、备注…）在同一记录的各行重复；
 *   没有饮品的记录也占一行，饮品列留空。
 * - 记录按 [RecordRepository.list] 的顺序，用返回的 cursor 逐页取完为止。
 */
class RecordCsvExporter(
    private val context: Context,
    private val recordRepository: RecordRepository,
) {

    suspend fun export(from: String, to: String): File = withContext(Dispatchers.IO) {
        val records = mutableListOf<DrinkRecord>()
        var cursor = ""
        while (true) {
            // The loop also stops on a page with no items, even if that page came back with a
            // non-blank cursor.
            val page = recordRepository.list(cursor = cursor, limit = PAGE_SIZE, from = from, to = to)
            records += page.items
            // A blank next cursor marks the last page.
            if (page.nextCursor.isBlank() || page.items.isEmpty()) break
            cursor = page.nextCursor
        }

        // mkdirs creates the export subdirectory if it is missing; the name uses the raw from/to
        // strings, so exporting the same range again overwrites the earlier file.
        val file = File(context.cacheDir, EXPORT_DIR).apply { mkdirs() }
            .resolve("mojito-records-$from-$to.csv")
        file.bufferedWriter(Charsets.UTF_8).use { out ->
            out.write(BOM)
            out.write(HEADER.joinToString(",") { it.csv() })
            out.write(LINE_END)
            for (record in records) {
                // ifEmpty substitutes a one-element list holding null, and row then fills the
                // seven drink columns with empty strings.
                val items: List<DrinkItem?> = record.items.ifEmpty { listOf(null) }
                for (item in items) {
                    out.write(row(record, item).joinToString(",") { it.csv() })
                    out.write(LINE_END)
                }
            }
        }
        file
    }

    private fun row(record: DrinkRecord, item: DrinkItem?): List<String> {
        // drankAt is shown in the device's default time zone, so the date and time columns depend
        // on the zone of the device doing the export.
        val local = record.drankAt.atZone(ZoneId.systemDefault())
        return listOf(
            record.id.toString(),
            DateFormat.format(local),
            TimeFormat.format(local),
            record.locationName,
            item?.name ?: "",
            item?.category?.label ?: "",
            item?.abv?.plain() ?: "",
            item?.quantity?.plain() ?: "",
            item?.unit?.label ?: "",
            item?.volumeMl?.toString() ?: "",
            item?.alcoholGrams?.grams() ?: "",
            record.alcoholGrams.grams(),
            record.rating?.toString() ?: "",
            record.mood?.toString() ?: "",
            record.companions.joinToString("、"),
            record.note,
        )
    }

    /** 52.0 → "52"，12.5 → "12.5"。 */
    private fun Double.plain(): String = BigDecimal(toString()).stripTrailingZeros().toPlainString()

    /**
     * Locale.ROOT keeps the dot as decimal separator so a comma never splits the field; 3.456
     * becomes "3.46".
     */
    private fun Double.grams(): String = String.format(Locale.ROOT, "%.2f", this)

    /** RFC 4180: a field with a comma, quote or line break is quoted, inner quotes doubled. */
    private fun String.csv(): String =
        if (any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + replace("\"", "\"\"") + "\"" else this

    private companion object {
        const val PAGE_SIZE = 50
        /** 导出目录，位于 cacheDir 下（res/xml/file_paths.xml 的 "export"）。 */
        const val EXPORT_DIR = "export"
        /**
         * A single U+FEFF character, which the UTF-8 writer encodes as the three bytes EF BB BF at
         * the start of the file.
         */
        const val BOM = "\uFEFF"
        const val LINE_END = "\r\n"

        val DateFormat: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
        val TimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

        val HEADER = listOf(
            "记录ID", "日期", "时间", "地点",
            "饮品", "类别", "酒精度(%)", "数量", "单位", "容量(ml)", "酒精(g)",
            "本次总酒精(g)", "评分", "心情", "同行", "备注",
        )
    }
}
