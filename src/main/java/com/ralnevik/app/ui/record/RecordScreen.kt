/*
 * Renders the screen for logging a new drink record or editing an existing one, driven by two
 * state flows from RecordViewModel: the record form state and the catalog search state. While the
 * form state holds a pickingItem, the whole column shows DrinkPicker instead of the form, and its
 * selection and create callbacks go straight to the view model. Every form edit is forwarded as a
 * view-model call keyed by the item's key, and the screen only reads state back. The drink-time
 * dialog, the discard confirmation and the new-drink dialog are driven by local flags outside the
 * view model.
 */
package com.ralnevik.app.ui.record

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.DrinkUnit
import com.ralnevik.app.domain.repository.NewDrinkCatalog
import com.ralnevik.app.theme.Bg
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.MetricUnitStyle
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.PillCorner
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.CategoryChips
import com.ralnevik.app.ui.component.ConfirmDialog
import com.ralnevik.app.ui.component.CustomDrinkDialog
import com.ralnevik.app.ui.component.FilterPill
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTextField
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.PrimaryButton
import com.ralnevik.app.ui.component.StarRating
import com.ralnevik.app.ui.component.mojitoDatePickerColors
import com.ralnevik.app.ui.component.panel
import com.ralnevik.app.ui.icon.ChevronRightIcon
import com.ralnevik.app.ui.icon.CloseIcon
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Private to this file; lists DATE before TIME.
 */
private enum class DrankAtStage { DATE, TIME }

/** 例如 "2024 年 3 月 5 日 21:07"，按设备当前时区显示。 */
private val DrankAtFormatter = DateTimeFormatter.ofPattern("yyyy 年 M 月 d 日 HH:mm")

/**
 * 记一杯 / 编辑记录：同一个表单，[RecordViewModel] 带 editRecordId 时为编辑模式。
 * 选酒时表单换成酒库搜索面板（后退关闭面板）。
 */
@Composable
fun RecordScreen(
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: RecordViewModel,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so state updates pause while the screen is below the
    // started state and resume afterward.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Search state is collected even while the form is shown, so DrinkPicker has current results
    // as soon as picking starts.
    val search by viewModel.searchState.collectAsStateWithLifecycle()
    // Hoisted here so the form keeps its scroll position while the picker panel is shown.
    val formScroll = rememberScrollState()
    // Saveable, so an open drink-time dialog is still open after the activity is recreated.
    var showDrankAt by rememberSaveable { mutableStateOf(false) }
    // Also saveable, for the same reason as showDrankAt; it only controls the discard
    // confirmation, not the discard itself.
    var showDiscard by rememberSaveable { mutableStateOf(false) }

    // The system photo picker returns null when the user backs out without choosing, and that case
    // is ignored rather than forwarded.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.onPhotoPicked(uri)
    }

    // Read once into a local value so the back handler and the branch below decide from the same
    // snapshot of state.
    val picking = state.pickingItem
    // Back is intercepted only while picking, and it closes the picker rather than leaving the
    // screen. Otherwise the handler is disabled and back falls through to outer handlers.
    BackHandler(enabled = picking != null) { viewModel.stopPicking() }

    // safeDrawingPadding keeps content clear of system bars, and imePadding lifts it above the
    // keyboard so focused fields stay visible.
    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
    ) {
        // The picker fully replaces the top bar and the form instead of overlaying them, which is
        // why the form's scroll state is hoisted above this branch.
        if (picking != null) {
            // Each callback is a direct method reference except onCreate. That one is a lambda
            // that passes the draft and the completion callback from the dialog through to the
            // view model unchanged.
            DrinkPicker(
                search = search,
                onBack = viewModel::stopPicking,
                onQueryChange = viewModel::onSearchQueryChange,
                onCategoryChange = viewModel::onSearchCategoryChange,
                onPick = viewModel::selectDrink,
                onCreate = { draft, onCreated -> viewModel.createDrink(draft, onCreated) },
                onClearCreateError = viewModel::clearCreateDrinkError,
            )
        } else {
            // The title depends only on editingId, the same test the save button and the draft
            // notice use to tell edit mode from new mode.
            MojitoTopBar(
                title = if (state.editingId != null) "编辑记录" else "记一杯",
                onBack = onBack,
            )
            // While loading, a centered spinner stands in for the whole form, so no field can be
            // edited before the state has arrived.
            if (state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
                }
            } else {
                // onSave hands onSaved to submit instead of calling it here, so navigation after
                // saving is left to the view model.
                RecordForm(
                    state = state,
                    viewModel = viewModel,
                    scroll = formScroll,
                    onPickPhoto = {
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    onOpenDrankAt = { showDrankAt = true },
                    onDiscardDraft = { showDiscard = true },
                    onSave = { viewModel.submit(onSaved) },
                )
            }
        }
    }

    // The dialog is composed outside the column so it does not depend on which branch is showing.
    // Confirming first forwards the chosen instant and then closes the dialog.
    if (showDrankAt) {
        DrankAtDialog(
            initial = state.drankAt,
            onDismiss = { showDrankAt = false },
            onConfirm = {
                viewModel.onDrankAtChange(it)
                showDrankAt = false
            },
        )
    }
    // Confirming closes the dialog, then discards the draft, then navigates back, so the draft is
    // cleared before the screen is left. Dismissing only closes the dialog.
    if (showDiscard) {
        ConfirmDialog(
            title = "丢弃草稿？",
            message = "已填写的内容会被清空，并退出本页。",
            confirmText = "丢弃",
            onConfirm = {
                showDiscard = false
                viewModel.discardDraft()
                onBack()
            },
            onDismiss = { showDiscard = false },
        )
    }
}

/**
 * Lays out the scrollable form in this order: draft notice, drink items, photo, drink time,
 * location, rating, mood, companions, note, total, and save. It reads values from state and sends
 * every edit to viewModel. Opening dialogs, picking a photo and saving go through the lambdas
 * passed in, so the caller owns that state.
 */
@Composable
private fun RecordForm(
    state: RecordUiState,
    viewModel: RecordViewModel,
    scroll: ScrollState,
    onPickPhoto: () -> Unit,
    onOpenDrankAt: () -> Unit,
    onDiscardDraft: () -> Unit,
    onSave: () -> Unit,
) {
    // Uses the scroll state passed in from RecordScreen rather than its own, so the position
    // survives switching to the picker and back.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(bottom = 24.dp),
    ) {
        // 草稿恢复提示：只在新建时出现（编辑模式没有草稿）。
        if (state.draftRestored && state.editingId == null) {
            // The draft notice is a panel row where the message takes the remaining width and the
            // discard action sits at the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .panel(RoundedCornerShape(16.dp))
                    .padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp)
                    .testTag("record_draft_notice"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the message take all width left over by the discard action,
                // which keeps the action right-aligned.
                Text(
                    "已恢复上次未保存的草稿",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Tapping discard only opens the confirmation through onDiscardDraft; nothing is
                // cleared until the user confirms.
                Text(
                    "丢弃",
                    color = ErrorRed,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .clip(PillCorner)
                        .clickable(onClick = onDiscardDraft)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("record_discard_draft"),
                )
            }
            // The gap below the notice sits inside the condition, so it is absent whenever the
            // notice is hidden.
            Spacer(Modifier.height(16.dp))
        }

        // ── 酒项 ──
        state.items.forEachIndexed { index, item ->
            ItemEditor(
                index = index,
                item = item,
                removable = state.items.size > 1,
                viewModel = viewModel,
            )
            // Each item editor gets its own trailing gap, so the add action below is spaced the
            // same way as the items.
            Spacer(Modifier.height(12.dp))
        }
        // Adds another empty drink item through viewModel.addItem. The remove button on every item
        // appears once more than one item exists.
        Text(
            "＋ 再加一杯",
            color = Gold,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .clip(PillCorner)
                .clickable(onClick = viewModel::addItem)
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag("record_add_item"),
        )

        // ── 照片（挂在第一杯上）──
        Spacer(Modifier.height(20.dp))
        // The photo heading is shown even when PhotoSection draws nothing because photoItem is
        // null.
        CapsLabel("照片")
        Spacer(Modifier.height(8.dp))
        // The photo is tied to state.photoItem rather than to each item, and removal goes straight
        // to the view model.
        PhotoSection(
            item = state.photoItem,
            onPick = onPickPhoto,
            onRemove = viewModel::removePhoto,
        )

        // ── 时间 ──
        Spacer(Modifier.height(20.dp))
        CapsLabel("饮用时间")
        Spacer(Modifier.height(8.dp))
        // The stored instant is converted to the device's current zone for display. For example,
        // an instant at 13:07 UTC shows as 21:07 on a device set to UTC+8.
        Text(
            state.drankAt.atZone(ZoneId.systemDefault()).format(DrankAtFormatter),
            color = TextPrimary,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .panel(PillCorner)
                .clickable(onClick = onOpenDrankAt)
                .padding(horizontal = 18.dp, vertical = 12.dp)
                .testTag("record_drank_at"),
        )

        Spacer(Modifier.height(20.dp))
        // Location is a single free-text field whose value and changes go straight to the view
        // model.
        MojitoTextField(
            value = state.locationName,
            onValueChange = viewModel::onLocationChange,
            label = "地点",
            placeholder = "在哪儿喝的",
            imeAction = ImeAction.Next,
            testTag = "record_location",
        )

        Spacer(Modifier.height(20.dp))
        CapsLabel("评分")
        Spacer(Modifier.height(8.dp))
        // Rating and mood use the same StarRating control and differ only in the state field and
        // the callback each uses.
        StarRating(
            value = state.rating,
            onChange = viewModel::onRatingChange,
            modifier = Modifier.testTag("record_rating"),
        )
        Spacer(Modifier.height(16.dp))
        CapsLabel("心情")
        Spacer(Modifier.height(8.dp))
        // Mood is edited like rating but kept in its own field and sent through onMoodChange.
        StarRating(
            value = state.mood,
            onChange = viewModel::onMoodChange,
            modifier = Modifier.testTag("record_mood"),
        )

        // ── 同行 ──
        Spacer(Modifier.height(20.dp))
        // Typing only updates the input text. A companion is added when the trailing add action
        // calls addCompanion, which takes no argument and so relies on the input held in
        // view-model state.
        MojitoTextField(
            value = state.companionInput,
            onValueChange = viewModel::onCompanionInputChange,
            label = "同行",
            placeholder = "和谁一起",
            imeAction = ImeAction.Done,
            testTag = "record_companion_input",
            trailing = {
                Text(
                    "添加",
                    color = Gold,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .clip(PillCorner)
                        .clickable(onClick = viewModel::addCompanion)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .testTag("record_companion_add"),
                )
            },
        )
        // The companion row and its top gap appear only when at least one companion exists.
        if (state.companions.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Scrolls horizontally so any number of companion chips fits on one line.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping anywhere on a chip removes that companion by name. The test tag also
                // uses the name, so two companions with the same name get the same tag.
                state.companions.forEach { name ->
                    Row(
                        modifier = Modifier
                            .panel(PillCorner)
                            .clickable { viewModel.removeCompanion(name) }
                            .padding(start = 14.dp, end = 10.dp, top = 8.dp, bottom = 8.dp)
                            .testTag("record_companion_$name"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The close icon is visual only; its description names the companion for
                        // screen readers, while the click is handled by the chip.
                        Text(name, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.width(6.dp))
                        Icon(CloseIcon, contentDescription = "移除$name", tint = TextMuted, modifier = Modifier.size(14.dp))
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        // The note is the only multi-line field, starting at three lines high and growing with its
        // content.
        MojitoTextField(
            value = state.note,
            onValueChange = viewModel::onNoteChange,
            label = "备注",
            placeholder = "这一杯的故事",
            singleLine = false,
            minLines = 3,
            testTag = "record_note",
        )

        // ── 合计 + 保存 ──
        Spacer(Modifier.height(24.dp))
        // The total panel shows state.totalGrams rounded to one decimal, such as 12.345 showing as
        // "12.3", followed by a smaller "g" unit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CardCorner)
                .background(PanelSurface)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CapsLabel("合计纯酒精", modifier = Modifier.weight(1f))
            // Bottom alignment, plus the unit's 3 dp bottom padding, lines the small unit up with
            // the base of the large number.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    formatGrams(state.totalGrams),
                    color = Gold,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.testTag("record_total_grams"),
                )
                Spacer(Modifier.width(3.dp))
                Text("g", color = Gold, style = MetricUnitStyle, modifier = Modifier.padding(bottom = 3.dp))
            }
        }
        // The error text and its gap are composed only when errorMessage is non-null.
        state.errorMessage?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                color = ErrorRed,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("record_error"),
            )
        }
        Spacer(Modifier.height(16.dp))
        // The label is picked by priority: an upload in progress wins even in edit mode, then edit
        // mode, then the default. The spinner follows state.submitting, which is separate from
        // photo upload.
        PrimaryButton(
            text = when {
                state.photoUploading -> "照片上传中…"
                state.editingId != null -> "保存修改"
                else -> "保存记录"
            },
            onClick = onSave,
            loading = state.submitting,
            modifier = Modifier.testTag("record_save"),
        )
    }
}

/**
 * Edits one drink item. Its callbacks capture item.key rather than index, so each edit reaches the
 * right item even after items before it are removed. index is used only for the visible "第 n 杯"
 * label and for test tags.
 */
@Composable
private fun ItemEditor(
    index: Int,
    item: EditableItem,
    removable: Boolean,
    viewModel: RecordViewModel,
) {
    // Captured once so every lambda below refers to the key of the item this editor was built for.
    val key = item.key
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .panel()
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the index plus one, so the first item reads "第 1 杯".
            CapsLabel("第 ${index + 1} 杯", modifier = Modifier.weight(1f))
            // Each item's estimated grams use the same one-decimal formatting as the total.
            Text(
                "≈ ${formatGrams(item.grams)} g",
                color = Gold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Hidden when this is the only item, so the form always keeps at least one item.
            if (removable) {
                Spacer(Modifier.width(8.dp))
                // The 32 dp circular box gives the small close icon a larger tap target.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .clickable { viewModel.removeItem(key) }
                        .testTag("record_item_remove_$index"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(CloseIcon, contentDescription = "删除这一杯", tint = TextMuted, modifier = Modifier.size(16.dp))
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // A catalog item replaces the name, category and ABV inputs with a read-only summary;
        // without one, those three are entered by hand.
        val catalog = item.catalogItem
        if (catalog != null) {
            // 来自酒库：名称、分类、度数由目录带出。
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        catalog.name,
                        color = TextPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.testTag("record_item_catalog_$index"),
                    )
                    Spacer(Modifier.height(2.dp))
                    // ABV goes through trimNumber, so 5.0 shows as "5" and 4.8 stays "4.8".
                    Text(
                        "${catalog.category.label} · ${trimNumber(catalog.abv)}%",
                        color = TextMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Reopens the picker for this item, which replaces the whole form with
                // DrinkPicker.
                SmallAction("更换", tag = "record_item_pick_$index") { viewModel.startPicking(key) }
                // Drops the catalog link so the manual fields are shown.
                SmallAction("手动填写", tag = "record_item_manual_$index") { viewModel.clearCatalogItem(key) }
            }
        } else {
            // The manual name field carries the same pick action as a trailing button, so a manual
            // item can still switch to a catalog drink.
            MojitoTextField(
                value = item.name,
                onValueChange = { viewModel.onItemNameChange(key, it) },
                label = "酒名",
                placeholder = "例如：青岛啤酒",
                imeAction = ImeAction.Next,
                testTag = "record_item_name_$index",
                trailing = {
                    SmallAction("从酒库选", tag = "record_item_pick_$index") { viewModel.startPicking(key) }
                },
            )
            Spacer(Modifier.height(12.dp))
            // Category is chosen with chips and forwarded by key, like the other manual fields.
            CategoryChips(
                selected = item.category,
                onSelect = { viewModel.onItemCategoryChange(key, it) },
            )
            Spacer(Modifier.height(12.dp))
            // ABV is kept as raw text, so partial input such as "12." can be typed; turning it
            // into a number is left to the view model.
            MojitoTextField(
                value = item.abvText,
                onValueChange = { viewModel.onItemAbvChange(key, it) },
                label = "酒精度（%）",
                placeholder = "如 12",
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Next,
                testTag = "record_item_abv_$index",
            )
            // 手动输入时度数必填：名字写了但度数还空着就提示一句。
            if (item.needsAbv && item.name.isNotBlank()) {
                // The hint appears only for a manual item that has a name but still needs an ABV.
                Spacer(Modifier.height(4.dp))
                Text("填上酒精度，才能换算酒精克数", color = TextMuted, style = MaterialTheme.typography.labelMedium)
            }
        }

        Spacer(Modifier.height(12.dp))
        // Bottom alignment lines the unit pills up with the quantity field's input rather than its
        // label.
        Row(verticalAlignment = Alignment.Bottom) {
            // Quantity takes a fixed 88 dp, and the unit pills share the rest of the row.
            MojitoTextField(
                value = item.quantityText,
                onValueChange = { viewModel.onQuantityChange(key, it) },
                label = "数量",
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Next,
                testTag = "record_item_quantity_$index",
                modifier = Modifier.width(88.dp),
            )
            Spacer(Modifier.width(14.dp))
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One pill per DrinkUnit entry, with exactly one active: the one matching
                // item.unit.
                DrinkUnit.entries.forEach { unit ->
                    FilterPill(
                        label = unit.label,
                        active = item.unit == unit,
                        onClick = { viewModel.onUnitChange(key, unit) },
                    )
                }
            }
        }
        // A per-bottle volume is asked for only when the unit is BOTTLE. The placeholder shows the
        // item's default volume when it is positive; otherwise it shows an example value.
        if (item.unit == DrinkUnit.BOTTLE) {
            Spacer(Modifier.height(12.dp))
            MojitoTextField(
                value = item.unitVolumeText,
                onValueChange = { viewModel.onUnitVolumeChange(key, it) },
                label = "每瓶容量（ml）",
                placeholder = if (item.defaultVolumeMl > 0) item.defaultVolumeMl.toString() else "如 500",
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next,
                testTag = "record_item_bottle_ml_$index",
            )
        }
        // The computed total volume is shown only when positive, so an empty or zero quantity
        // shows nothing.
        if (item.volumeMl > 0) {
            Spacer(Modifier.height(6.dp))
            Text("共 ${item.volumeMl} ml", color = TextMuted, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * The shared small gold text action. The clip comes before clickable so the ripple follows the
 * pill shape, and the padding after clickable widens the tap area.
 */
@Composable
private fun SmallAction(text: String, tag: String, onClick: () -> Unit) {
    Text(
        text,
        color = Gold,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .clip(PillCorner)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag(tag),
    )
}

/**
 * Draws nothing without an item, an add tile when there is no photo, and otherwise a thumbnail
 * with status text and actions.
 */
@Composable
private fun PhotoSection(
    item: EditableItem?,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    if (item == null) return
    // A locally picked uri wins over the stored url. A blank url counts as no photo, and a
    // non-blank one is made absolute before loading; with no uri and a blank url, model is null.
    val model: Any? = item.photoUri ?: item.photoUrl.takeIf { it.isNotBlank() }?.let { NetworkModule.absoluteUrl(it) }
    if (model == null) {
        // The add tile is the only tap target for a first pick, and returning right after it skips
        // the thumbnail layout.
        Box(
            modifier = Modifier
                .size(88.dp)
                .panel(RoundedCornerShape(14.dp))
                .clickable(onClick = onPick)
                .testTag("record_add_photo"),
            contentAlignment = Alignment.Center,
        ) {
            Text("＋ 照片", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(PanelSurface),
            contentAlignment = Alignment.Center,
        ) {
            // Crop fills the fixed 88 dp square and cuts off overflow rather than letterboxing.
            AsyncImage(
                model = model,
                contentDescription = "记录照片",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // While uploading, a half-transparent overlay with a small spinner covers the
            // thumbnail.
            if (item.photoUploading) {
                Box(Modifier.fillMaxSize().background(Bg.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Gold, strokeWidth = 2.dp)
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        Column {
            // The error state takes priority over the uploading text and offers a re-pick through
            // the same onPick used by the add tile.
            if (item.photoError) {
                Text("上传失败", color = ErrorRed, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(4.dp))
                SmallAction("重新选择", tag = "record_repick_photo", onClick = onPick)
            } else if (item.photoUploading) {
                Text("上传中…", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
            }
            // Remove is offered in every state, including during upload and after an error.
            SmallAction("移除照片", tag = "record_remove_photo", onClick = onRemove)
        }
    }
}

/** 选酒面板：关键词 + 分类搜索酒库，结果按规格组（variantGroup）归并。 */
@Composable
private fun DrinkPicker(
    search: DrinkSearchUiState,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onCategoryChange: (DrinkCategory?) -> Unit,
    onPick: (DrinkCatalogItem) -> Unit,
    onCreate: (NewDrinkCatalog, () -> Unit) -> Unit,
    onClearCreateError: () -> Unit,
) {
    // expandedGroup holds at most one group name (see DrinkGroupItemContent).
    val expandedGroup = rememberSaveable { mutableStateOf<String?>(null) }
    // Non-null while the new-drink dialog is open. It holds the dialog title and an optional
    // starting draft, and is kept with plain remember, not rememberSaveable.
    var createFor by remember { mutableStateOf<CreateRequest?>(null) }
    // 同组（variantGroup，空则按名称）归在一起，组的顺序按搜索结果中首次出现的位置。
    val groups: List<Pair<String, List<DrinkCatalogItem>>> = remember(search.items) {
        // groupBy keeps keys in order of first appearance. For example, items A with group "x", B
        // with a blank group and name "B", then C with group "x", give [("x", [A, C]), ("B",
        // [B])]. This is recomputed only when the item list changes.
        search.items.groupBy { it.variantGroup.ifBlank { it.name } }.toList()
    }

    Column(Modifier.fillMaxSize()) {
        MojitoTopBar(title = "选择酒款", onBack = onBack)
        MojitoTextField(
            value = search.query,
            onValueChange = onQueryChange,
            label = "搜索酒库",
            placeholder = "酒名 / 品牌",
            imeAction = ImeAction.Search,
            testTag = "record_search",
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // "全部" stands for a null category and is active only when no category filter is set.
            FilterPill(label = "全部", active = search.category == null, onClick = { onCategoryChange(null) })
            DrinkCategory.entries.forEach { category ->
                FilterPill(label = category.label, active = search.category == category, onClick = { onCategoryChange(category) })
            }
        }
        Spacer(Modifier.height(8.dp))
        // Opens the new-drink dialog with no starting draft, unlike the add-variant action in
        // expanded groups.
        Text(
            "＋ 找不到？新建一款",
            color = Gold,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .clip(PillCorner)
                .clickable { createFor = CreateRequest("新建酒款", null) }
                .padding(vertical = 8.dp)
                .testTag("record_create_drink"),
        )
        Spacer(Modifier.height(4.dp))

        // The checks run in order: an error hides everything, then a spinner appears only while
        // searching with no results yet, so existing results stay visible during a new search,
        // then the empty message, then the list.
        when {
            // Retry sends the current query again through onQueryChange, so no separate retry call
            // is needed.
            search.searchError != null -> InlineErrorRow(
                message = search.searchError,
                onRetry = { onQueryChange(search.query) },
            )
            search.searching && groups.isEmpty() -> Box(
                Modifier.fillMaxWidth().padding(vertical = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
            }
            groups.isEmpty() -> Text(
                "没有找到匹配的酒款",
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 24.dp),
            )
            else -> {
                // One content object serves every list row. Its create callback builds a draft
                // from the first variant of the currently expanded group, copying its fields but
                // leaving the default volume at 0. If no group matches expandedGroup, the dialog
                // opens with no draft.
                val content = DrinkGroupItemContent(
                    groups,
                    onPick,
                    {
                        // 「加个规格」：以展开组的第一款为底稿，容量留空让用户填。
                        val base = groups.firstOrNull { it.first == expandedGroup.value }?.second?.firstOrNull()
                        createFor = CreateRequest(
                            "加个规格",
                            base?.let {
                                NewDrinkCatalog(
                                    name = it.name,
                                    category = it.category,
                                    subcategory = it.subcategory,
                                    abv = it.abv,
                                    defaultVolumeMl = 0,
                                    brand = it.brand,
                                    country = it.country,
                                )
                            },
                        )
                    },
                    expandedGroup,
                )
                // weight(1f) gives the list the height left under the header controls, and the
                // bottom content padding keeps the last row clear of the edge.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // LazyColumn requires unique keys. groupBy gives one entry per group name, so
                    // keying by name is unique and lets rows keep their state when results change.
                    // Every row reports a null content type.
                    items(
                        count = groups.size,
                        key = IndexedItemKey({ group: Pair<String, List<DrinkCatalogItem>> -> group.first }, groups),
                        contentType = IndexedItemContentType(NullContentType, groups),
                    ) { index ->
                        content(this, index)
                    }
                }
            }
        }
    }

    // Confirming does not close the dialog itself. It passes a callback that clears createFor, so
    // the dialog stays open with its saving and error state until the view model invokes it.
    // Dismissing closes it and also clears any create error.
    createFor?.let { request ->
        CustomDrinkDialog(
            title = request.title,
            initial = request.initial,
            saving = search.creating,
            error = search.createError,
            onConfirm = { draft -> onCreate(draft) { createFor = null } },
            onDismiss = {
                createFor = null
                onClearCreateError()
            },
        )
    }
}

/** 新建酒款弹窗的标题与底稿。 */
private data class CreateRequest(val title: String, val initial: NewDrinkCatalog?)

/** 搜索结果中的一组：名称、分类与度数；多规格时可展开。 */
@Composable
internal fun DrinkGroupRow(
    name: String,
    variants: List<DrinkCatalogItem>,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    /**
     * The first variant supplies the category, ABV and spec shown for the whole group.
     */
    val first = variants.firstOrNull()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
            .testTag("drink_group_$name"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
            // An empty variant list shows only the name, with no subtitle.
            if (first != null) {
                Spacer(Modifier.height(2.dp))
                // Multi-variant groups show a count, such as "3 种规格". A single-variant group shows
                // that variant's own spec label instead.
                val spec = if (variants.size > 1) "${variants.size} 种规格" else first.getSpecLabel()
                Text(
                    "${first.category.label} · ${trimNumber(first.abv)}% · $spec",
                    color = TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The chevron appears only for groups that can expand, and it turns 90 degrees to point
        // down while expanded.
        if (variants.size > 1) {
            Icon(
                ChevronRightIcon,
                contentDescription = if (expanded) "收起" else "展开",
                tint = TextMuted,
                modifier = Modifier.size(18.dp).rotate(if (expanded) 90f else 0f),
            )
        }
    }
}

/** 展开组里的一个规格，如「罐装 330ml」。 */
@Composable
internal fun VariantRow(variant: DrinkCatalogItem, onClick: () -> Unit) {
    // The start padding comes before the clip and background, so the indent stays outside the
    // tinted, clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("drink_variant_${variant.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spec label takes the flexible width, pushing the tag and ABV to the end of the row.
        Text(
            variant.getSpecLabel(),
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // Variants reporting isUserCreated get an extra small tag before the ABV.
        if (variant.isUserCreated()) {
            Text("自建", color = TextMuted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(8.dp))
        }
        Text("${trimNumber(variant.abv)}%", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
    }
    // The gap is placed after the row rather than inside it, so it is not part of the clickable
    // area.
    Spacer(Modifier.height(4.dp))
}

/** 两步选时间：先选日期（下一步），再选时分（上一步 / 确定）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DrankAtDialog(
    initial: Instant,
    onDismiss: () -> Unit,
    onConfirm: (Instant) -> Unit,
) {
    // The device's current zone is read on each composition, and the same zone both splits the
    // initial instant and rebuilds the chosen one.
    val zone = ZoneId.systemDefault()
    // Recomputed only when initial changes, so recomposition does not reset what the pickers start
    // from.
    val start = remember(initial) { initial.atZone(zone) }
    // Saveable, so the dialog reopens on the same step after recreation; every newly opened dialog
    // starts at DATE.
    var stage by rememberSaveable { mutableStateOf(DrankAtStage.DATE) }
    // DatePicker works in UTC-midnight millis, so the local date is converted through UTC.
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = start.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // The time picker starts at the initial local hour and minute and uses a 24-hour clock to
    // match the HH:mm display on the form.
    val timeState = rememberTimePickerState(initialHour = start.hour, initialMinute = start.minute, is24Hour = true)
    // Built once and shared by the dialog and the picker, so both use the same colors.
    val dateColors = mojitoDatePickerColors()

    when (stage) {
        // Next is enabled only when a date is selected, which keeps the TIME step from being
        // reached without one.
        DrankAtStage.DATE -> DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = { stage = DrankAtStage.TIME },
                    enabled = dateState.selectedDateMillis != null,
                    modifier = Modifier.testTag("drank_at_next"),
                    content = DrankAtDialogLabels.next,
                )
            },
            dismissButton = {
                TextButton(onClick = onDismiss, content = DrankAtDialogLabels.cancel)
            },
            colors = dateColors,
        ) {
            // The picker writes into dateState, which outlives the switch to TIME, so going back
            // keeps the chosen date.
            DatePicker(state = dateState, colors = dateColors)
        }
        // Confirm reads the selected UTC-midnight millis back as a UTC date, joins it with the
        // picked hour and minute, and converts that in the local zone. For example, a chosen day
        // at 21:07 in UTC+8 becomes 13:07 UTC on that day. Previous returns to DATE without
        // resetting either picker.
        DrankAtStage.TIME -> AlertDialog(
            onDismissRequest = onDismiss,
            containerColor = PanelSurface,
            title = DrankAtDialogLabels.timeTitle,
            text = {
                TimePicker(
                    state = timeState,
                    colors = TimePickerDefaults.colors(
                        clockDialColor = Bg,
                        selectorColor = Gold,
                        containerColor = PanelSurface,
                        clockDialSelectedContentColor = Bg,
                        clockDialContentColor = TextPrimary,
                        timeSelectorSelectedContainerColor = Gold.copy(alpha = 0.2f),
                        timeSelectorContainerColor = Bg,
                        timeSelectorSelectedContentColor = Gold,
                        timeSelectorContentColor = TextPrimary,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val millis = dateState.selectedDateMillis ?: return@TextButton
                        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        val time = LocalTime.of(timeState.hour, timeState.minute)
                        onConfirm(LocalDateTime.of(date, time).atZone(zone).toInstant())
                    },
                    modifier = Modifier.testTag("drank_at_confirm"),
                    content = DrankAtDialogLabels.confirm,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { stage = DrankAtStage.DATE },
                    content = DrankAtDialogLabels.previous,
                )
            },
        )
    }
}

/** 一位小数，Locale.US 保证小数点为 "."。 */
private fun formatGrams(value: Double): String = String.format(Locale.US, "%.1f", value)

/** 整数值去掉多余的小数位（5.0 → "5"）。 */
private fun trimNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
