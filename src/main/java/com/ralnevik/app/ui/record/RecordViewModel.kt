/*
 * Drives the form for recording a drinking session. It keeps the form in one StateFlow and the
 * drink picker's search in another, and turns the form into a create or update request. With no
 * editRecordId, init restores a saved draft and then watches every state change, saving or
 * clearing the draft after a debounce. With an editRecordId, it loads the existing record instead
 * and writes no drafts. Edits to individual rows go through updateItem by each EditableItem's key,
 * and uploads and searches write back by that key or into searchState. A successful submit sets
 * saved and draftDisabled, so the watcher stops writing the draft.
 */
package com.ralnevik.app.ui.record

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.data.local.RecordDraft
import com.ralnevik.app.data.local.RecordDraftCatalog
import com.ralnevik.app.data.local.RecordDraftItem
import com.ralnevik.app.data.local.RecordDraftStore
import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.DrinkItem
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.DrinkUnit
import com.ralnevik.app.domain.repository.DrinkRepository
import com.ralnevik.app.domain.repository.NewDrinkCatalog
import com.ralnevik.app.domain.repository.NewDrinkItem
import com.ralnevik.app.domain.repository.NewDrinkRecord
import com.ralnevik.app.domain.repository.RecordRepository
import com.ralnevik.app.domain.repository.UploadRepository
import com.ralnevik.app.ui.common.toUserMessage
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * draftOwnerId is the key for every draftStore call, so drafts are separated per owner.
 */
class RecordViewModel(
    private val recordRepository: RecordRepository,
    private val drinkRepository: DrinkRepository,
    private val uploadRepository: UploadRepository,
    private val draftStore: RecordDraftStore,
    private val draftOwnerId: Long = 0L,
    /**
     * 非 null → 进入"编辑模式"：预填现有数据、用 update 接口；保存成功**不清草稿**。
     * null → 正常的新建流程。
     */
    private val editRecordId: Long? = null,
) : ViewModel() {

    /**
     * Fixed at construction; it decides once whether drafts are used at all.
     */
    private val isEditing: Boolean = editRecordId != null

    /**
     * The initial state records its own signature as baselineSignature, so the untouched blank
     * form, or the loading placeholder in edit mode, is the reference for later comparisons.
     */
    private val _uiState = MutableStateFlow(
        RecordUiState(editingId = editRecordId, loading = isEditing).let { it.copy(baselineSignature = it.signature) }
    )
    val uiState: StateFlow<RecordUiState> = _uiState.asStateFlow()

    private val _searchState = MutableStateFlow(DrinkSearchUiState())
    val searchState: StateFlow<DrinkSearchUiState> = _searchState.asStateFlow()

    /**
     * Holds the pending debounced search; each runSearch cancels it first, so only the most recent
     * request reaches the repository.
     */
    private var searchJob: Job? = null
    /**
     * Set by discardDraft and by a successful submit and never reset, so after either one no draft
     * is restored or written again by this view model.
     */
    private var draftDisabled = false

    init {
        if (editRecordId != null) {
            // Edit mode only loads the record; it starts neither the draft restore nor the draft
            // watcher.
            loadForEdit(editRecordId)
        } else {
            // The restore is launched before the watcher, and restoreDraft itself skips the draft
            // if the user has already changed the form.
            restoreDraft()
            watchDraftChanges()
        }
    }

    /** 拉取现有记录、按 [DrinkRecord] 预填表单（仅编辑模式）。 */
    private fun loadForEdit(id: Long) {
        viewModelScope.launch {
            // On success the loaded state becomes the new baseline, so prefilled values are not
            // treated as edits.
            runCatching { recordRepository.get(id) }
                .onSuccess {
                    val state = toEditState(it)
                    _uiState.value = state.copy(baselineSignature = state.signature)
                }
                .onFailure { e ->
                    _uiState.update {
                        // On failure loading is switched off and the baseline is reset to the
                        // current state, leaving an error but no apparent change.
                        it.copy(errorMessage = e.toUserMessage(), loading = false, baselineSignature = it.signature)
                    }
                }
        }
    }

    /**
     * Editing a field clears any shown error, as the next two handlers also do.
     */
    fun onDrankAtChange(value: Instant) = _uiState.update { it.copy(drankAt = value, errorMessage = null) }
    fun onLocationChange(value: String) = _uiState.update { it.copy(locationName = value, errorMessage = null) }
    fun onNoteChange(value: String) = _uiState.update { it.copy(note = value, errorMessage = null) }
    /**
     * Picking the current value again clears it: rating 4, then 4 gives null, then 3 gives 3;
     * onMoodChange works the same way.
     */
    fun onRatingChange(value: Int) = _uiState.update { it.copy(rating = if (it.rating == value) null else value) }
    fun onMoodChange(value: Int) = _uiState.update { it.copy(mood = if (it.mood == value) null else value) }
    fun onCompanionInputChange(value: String) = _uiState.update { it.copy(companionInput = value) }

    /**
     * The input is trimmed before checking. Blank input is ignored, and a duplicate name only
     * clears the input. At MAX_COMPANIONS (50) nothing is added and the typed text is kept.
     */
    fun addCompanion() = _uiState.update { ui ->
        val name = ui.companionInput.trim()
        when {
            name.isEmpty() -> ui
            ui.companions.contains(name) -> ui.copy(companionInput = "")
            ui.companions.size >= MAX_COMPANIONS -> ui
            else -> ui.copy(companions = ui.companions + name, companionInput = "")
        }
    }

    /**
     * Removes by name; an unknown name leaves the list unchanged.
     */
    fun removeCompanion(name: String) = _uiState.update { ui ->
        ui.copy(companions = ui.companions - name)
    }

    // ── 酒项编辑 ──

    fun addItem() = _uiState.update { ui ->
        if (ui.items.size >= MAX_ITEMS) ui else ui.copy(items = ui.items + EditableItem(), errorMessage = null)
    }

    /**
     * At least one row always stays, and a key that matches nothing leaves the list unchanged.
     */
    fun removeItem(key: Long) = _uiState.update { ui ->
        if (ui.items.size <= 1) ui else ui.copy(items = ui.items.filterNot { it.key == key })
    }

    /**
     * Only the row with a matching key is transformed. An unknown key changes no row but still
     * clears errorMessage.
     */
    fun updateItem(key: Long, transform: (EditableItem) -> EditableItem) =
        _uiState.update { ui ->
            ui.copy(items = ui.items.map { if (it.key == key) transform(it) else it }, errorMessage = null)
        }

    /**
     * The name, category, ABV, quantity, unit and volume handlers all route through updateItem.
     */
    fun onItemNameChange(key: Long, value: String) = updateItem(key) { it.copy(name = value) }
    fun onItemCategoryChange(key: Long, value: DrinkCategory) = updateItem(key) { it.copy(category = value) }
    /**
     * Only digits and dots are kept, so typing "12.5%" stores "12.5"; parsing the text into a
     * number is left to EditableItem.
     */
    fun onItemAbvChange(key: Long, value: String) =
        updateItem(key) { it.copy(abvText = value.filter { c -> c.isDigit() || c == '.' }) }
    fun onQuantityChange(key: Long, value: String) =
        updateItem(key) { it.copy(quantityText = value.filter { c -> c.isDigit() || c == '.' }) }
    /**
     * Switching to BOTTLE prefills the unit volume only when it is blank and the drink has a
     * positive default; otherwise the typed volume is kept.
     */
    fun onUnitChange(key: Long, unit: DrinkUnit) = updateItem(key) { item ->
        item.copy(
            unit = unit,
            // 选「瓶」且未填单位容量时，预填为本酒的默认容量
            unitVolumeText = if (unit == DrinkUnit.BOTTLE && item.unitVolumeText.isBlank() && item.defaultVolumeMl > 0) {
                item.defaultVolumeMl.toString()
            } else {
                item.unitVolumeText
            },
        )
    }

    fun onUnitVolumeChange(key: Long, value: String) =
        updateItem(key) { it.copy(unitVolumeText = value.filter { c -> c.isDigit() || c == '.' }) }

    /** 脱离 catalog 引用，转为自定义项。 */
    fun clearCatalogItem(key: Long) = updateItem(key) { it.copy(catalogItem = null) }

    // ── 单酒项的照片 ──

    /**
     * 先挂上本地 Uri 并标为「上传中」，上传成功后写回 URL；
     * 失败则标记上传错误并提示。
     */
    fun onPhotoPicked(uri: Uri) {
        // The target row comes from photoItem. If there is none, nothing happens. The key is
        // captured here so the upload result goes back to the same row.
        val key = _uiState.value.photoItem?.key ?: return
        // The local Uri is shown at once while the upload runs.
        updateItem(key) { it.copy(photoUri = uri, photoUploading = true, photoError = false) }
        viewModelScope.launch {
            // If the row is removed before the upload finishes, updateItem finds no match and the
            // result is dropped.
            runCatching { uploadRepository.upload(uri) }
                .onSuccess { url ->
                    updateItem(key) { item ->
                        item.copy(photoUrl = url, photoUri = uri, photoUploading = false, photoError = false)
                    }
                }
                .onFailure { e ->
                    updateItem(key) { item -> item.copy(photoUploading = false, photoError = true) }
                    // The row gets photoError and the form also shows the error message.
                    _uiState.update { it.copy(errorMessage = e.toUserMessage()) }
                }
        }
    }

    /** 清掉照片（URL、本地 Uri 与上传状态）。 */
    fun removePhoto() {
        // Clears the photo on the row chosen by photoItem, or does nothing if there is none.
        val item = _uiState.value.photoItem ?: return
        updateItem(item.key) {
            it.copy(photoUrl = "", photoUri = null, photoUploading = false, photoError = false)
        }
    }

    // ── 选择酒弹窗 ──

    fun startPicking(itemKey: Long) {
        // Runs a search with the current query, so the picker fills with results when it opens.
        _uiState.update { it.copy(pickingForItemKey = itemKey) }
        runSearch(_searchState.value.query)
    }

    fun stopPicking() {
        // Only clears the target row; the search query and results are kept for the next opening.
        _uiState.update { it.copy(pickingForItemKey = null) }
    }

    fun onSearchQueryChange(query: String) {
        // The query is stored at once for the text field, while the search itself is debounced.
        _searchState.update { it.copy(query = query) }
        runSearch(query)
    }

    fun onSearchCategoryChange(category: DrinkCategory?) {
        _searchState.update { it.copy(category = category) }
        // The category is read from searchState when the search runs, so it only needs to be
        // stored before this call.
        runSearch(_searchState.value.query)
    }

    private fun runSearch(query: String) {
        // Cancelling during the delay drops the earlier keystroke. Typing within 250 ms of the
        // last key only ever sends the final text.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            _searchState.update { it.copy(searching = true, searchError = null) }
            // The category is re-read after the delay, so a change made while waiting is included.
            runCatching { drinkRepository.search(query, _searchState.value.category, SEARCH_LIMIT) }
                .onSuccess { list ->
                    _searchState.update { it.copy(searching = false, items = list) }
                }
                .onFailure { e ->
                    _searchState.update { it.copy(searching = false, searchError = e.toUserMessage()) }
                }
        }
    }

    /** 选定一杯酒：自动填入「当前正在编辑的酒项」（pickingForItemKey），后退关闭弹窗。 */
    fun selectDrink(item: DrinkCatalogItem) {
        // Does nothing unless a picker target is set. Choosing a drink replaces the row's quantity
        // and unit with 1 CUP.
        val key = _uiState.value.pickingForItemKey ?: return
        updateItem(key) { it.copy(catalogItem = item, quantityText = "1", unit = DrinkUnit.CUP) }
        // Closing the picker after the update means the key read above is still valid.
        stopPicking()
    }

    fun clearCreateDrinkError() {
        _searchState.update { it.copy(createError = null) }
    }

    /**
     * 在「选择酒」弹窗里**新建一杯自定义酒**。
     *
     * 成功 → 把新酒插到搜索结果首位 → 调用方关闭新建弹窗，并直接选定这杯酒。
     *
     * 失败 → 把文案落到 [DrinkSearchUiState.createError]，新建弹窗保持打开让用户修。
     */
    fun createDrink(draft: NewDrinkCatalog, onCreated: () -> Unit) {
        // Ignores a second tap while a create request is in flight.
        if (_searchState.value.creating) return
        _searchState.update { it.copy(creating = true, createError = null) }
        viewModelScope.launch {
            runCatching { drinkRepository.createCustom(draft) }
                .onSuccess { created ->
                    _searchState.update {
                        it.copy(
                            creating = false,
                            createError = null,
                            // 把刚建的放最前；如果搜索 prefix 也能命中就不会重复显示
                            items = listOf(created) + it.items.filterNot { existing -> existing.id == created.id },
                        )
                    }
                    // Order matters: selectDrink needs pickingForItemKey still set, and it also
                    // closes the picker.
                    onCreated()                       // 上层关闭新建弹窗
                    // The created drink fills the row that opened the picker, the same as picking
                    // it from the list.
                    selectDrink(created)              // 直接选定，跳过搜索结果那一步
                    // 再 refetch 一次让服务器排序接管
                    runSearch(_searchState.value.query)
                }
                .onFailure { e ->
                    _searchState.update { it.copy(creating = false, createError = e.toUserMessage()) }
                }
        }
    }

    // ── 草稿 ──

    fun discardDraft() {
        // 编辑模式没有草稿
        if (isEditing) return
        // The flag is set before clearing, so a pending debounced save in the watcher returns
        // early instead of writing the draft back.
        draftDisabled = true
        draftStore.clearNow(draftOwnerId)
    }

    private fun restoreDraft() {
        viewModelScope.launch {
            // A missing draft leaves the blank form as is.
            val draft = draftStore.load(draftOwnerId) ?: return@launch
            _uiState.update { state ->
                if (draftDisabled || state.isDirty) return@update state
                // The blank form's baseline is kept rather than the draft's own signature, and
                // draftRestored marks that a draft was applied.
                toUiState(draft).copy(
                    baselineSignature = state.baselineSignature,
                    draftRestored = true,
                )
            }
        }
    }

    private fun watchDraftChanges() {
        viewModelScope.launch {
            // collectLatest restarts the delay on every new state, so writing happens only after
            // 400 ms without further changes.
            _uiState
                .collectLatest { state ->
                    delay(DRAFT_DEBOUNCE_MS)
                    // saved is also checked, so the state emitted on submit success cannot save
                    // the submitted form again.
                    if (draftDisabled || state.saved) return@collectLatest
                    if (state.isDirty) {
                        // A changed form is saved; one matching its baseline clears any stored
                        // draft.
                        draftStore.save(draftOwnerId, state.toDraft())
                    } else {
                        draftStore.clear(draftOwnerId)
                    }
                }
        }
    }

    // ── 提交 ──

    fun submit(onSaved: () -> Unit) {
        // The request is built from this snapshot, so edits made while it is in flight are not
        // sent.
        val snapshot = _uiState.value
        // Blocks a double submit and a submit while a photo is still uploading.
        if (snapshot.submitting || snapshot.photoUploading) return
        if (!snapshot.canSubmit) {
            // Shows the most specific missing field instead of starting a request.
            _uiState.update { it.copy(errorMessage = missingFieldHint(it)) }
            return
        }
        // submitting is set synchronously, so a second call before the coroutine runs is also
        // blocked.
        _uiState.update { it.copy(submitting = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching {
                val payload = snapshot.toNewRecord()
                val edit = snapshot.editingId
                // editingId picks update for an existing record and create for a new one.
                if (edit != null) recordRepository.update(edit, payload) else recordRepository.create(payload)
            }
                .onSuccess {
                    // Disabled before saved is set, so the watcher skips the new state either way.
                    draftDisabled = true
                    _uiState.update { it.copy(submitting = false, saved = true) }
                    // 编辑模式不清草稿
                    if (!isEditing) draftStore.clear(draftOwnerId)
                    // Runs only on success; on failure the form stays open with the error.
                    onSaved()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(submitting = false, errorMessage = e.toUserMessage()) }
                }
        }
    }

    /**
     * canSubmit 为 false 时给出**最具体**的提示——让用户立刻知道缺的是哪个字段。
     */
    private fun missingFieldHint(state: RecordUiState): String {
        // A record still loading shows only its placeholder row, so loading is reported first.
        if (state.loading) return "正在加载，稍等一下"
        // Rows are checked in order, and the first problem found is returned.
        if (state.items.isEmpty()) return "先加一杯酒吧"
        for (item in state.items) {
            // For example, a row with a name and a catalog drink but BOTTLE and no volume fails
            // the bottle check before the general volume check.
            if (item.nameResolved.isBlank()) return "还有一杯没写酒名"
            if (item.catalogItem == null && item.abv <= 0.0) return "还有一杯没填酒精度，用来换算酒精克数"
            if (item.unit == DrinkUnit.BOTTLE && item.unitVolumeMl <= 0) return "按「瓶」记的话，需要填每瓶多少 ml"
            if (item.volumeMl <= 0) return "还有一杯的容量不对，检查一下数量与单位"
        }
        // Generic fallback when no listed check explains why canSubmit is false.
        return "还有信息没填完，检查一下"
    }

    // ── 状态 ↔ 请求 / 草稿 的转换 ──

    private fun RecordUiState.toNewRecord(): NewDrinkRecord = NewDrinkRecord(
        drankAt,
        locationName.trim(),
        mood,
        rating,
        note.trim(),
        items.map {
            // Name is trimmed here, and typedUnitVolumeMl passes the row's own volume entry.
            NewDrinkItem(it.catalogItem, it.name.trim(), it.category, it.abv, it.quantity, it.unit, it.photoUrl, it.typedUnitVolumeMl)
        },
        companions,
    )

    /**
     * Loaded rows get no catalogItem, so they are edited as custom entries with their saved ABV.
     */
    private fun toEditState(record: DrinkRecord): RecordUiState {
        // The unit volume is derived from the total: 750 ml over quantity 2 gives "375", and
        // quantity 0 leaves it blank.
        val items = record.items.map { item: DrinkItem ->
            EditableItem(
                catalogItem = null,
                name = item.name,
                category = item.category,
                abvText = formatNumber(item.abv),
                quantityText = formatNumber(item.quantity),
                unit = item.unit,
                // 由总容量反推单位容量
                unitVolumeText = if (item.quantity > 0.0 && item.volumeMl > 0) {
                    (item.volumeMl / item.quantity).roundToInt().toString()
                } else {
                    ""
                },
                photoUrl = item.photoUrl,
            )
        }.ifEmpty { listOf(EditableItem()) }
        // No baseline is set here; loadForEdit sets it from this state.
        return RecordUiState(
            drankAt = record.drankAt,
            locationName = record.locationName,
            note = record.note,
            rating = record.rating,
            mood = record.mood,
            companions = record.companions,
            items = items,
            editingId = record.id,
            loading = false,
        )
    }

    /**
     * Text fields are stored exactly as typed, so a restored draft shows the same text. The last
     * value is the save time.
     */
    private fun RecordUiState.toDraft(): RecordDraft = RecordDraft(
        drankAt.toEpochMilli(),
        locationName,
        note,
        rating,
        mood,
        companions,
        companionInput,
        items.map { it.toDraftItem() },
        System.currentTimeMillis(),
    )

    private fun EditableItem.toDraftItem(): RecordDraftItem {
        // The catalog reference is flattened so the chosen drink survives a restore.
        val catalog = catalogItem?.let {
            RecordDraftCatalog(
                it.id,
                it.name,
                it.category.apiValue,
                it.abv,
                it.cupMl,
                it.defaultVolumeMl,
                it.imagePath,
                it.source,
            )
        }
        // Enums are stored by apiValue and read back through fromApi.
        return RecordDraftItem(catalog, name, category.apiValue, abvText, quantityText, unit.apiValue, photoUrl, unitVolumeText)
    }

    private fun toUiState(draft: RecordDraft): RecordUiState {
        // A non-positive saved time falls back to the current moment.
        val instant = if (draft.drankAtEpochMilli > 0L) Instant.ofEpochMilli(draft.drankAtEpochMilli) else Instant.now()
        // An empty item list becomes one blank row, keeping the one-row minimum that removeItem
        // enforces.
        val items = draft.items.map { it.toEditableItem() }.ifEmpty { listOf(EditableItem()) }
        return RecordUiState(
            drankAt = instant,
            locationName = draft.location,
            note = draft.note,
            rating = draft.rating,
            mood = draft.mood,
            companions = draft.companions,
            companionInput = draft.companionInput,
            items = items,
            loading = false,
        )
    }

    private fun RecordDraftItem.toEditableItem(): EditableItem = EditableItem(
        catalogItem = catalog?.toCatalogItem(),
        name = name,
        category = DrinkCategory.fromApi(category),
        abvText = abv,
        quantityText = quantity,
        unit = DrinkUnit.fromApi(unit),
        unitVolumeText = unitVolumeMl,
        photoUrl = photoUrl,
    )

    /**
     * Positions the draft does not keep are filled with empty strings.
     */
    private fun RecordDraftCatalog.toCatalogItem(): DrinkCatalogItem = DrinkCatalogItem(
        id,
        name,
        "",
        DrinkCategory.fromApi(category),
        "",
        "",
        abv,
        defaultVolumeMl,
        "",
        imagePath = imagePath,
        cupMl = cupMl,
        source = source,
    )

    /** 整数去掉小数点显示。 */
    private fun formatNumber(value: Double): String =
        if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

    /**
     * Debounce times are in milliseconds. MAX_ITEMS and MAX_COMPANIONS cap addItem and
     * addCompanion, and SEARCH_LIMIT is passed to every search.
     */
    private companion object {
        const val DRAFT_DEBOUNCE_MS = 400L
        const val SEARCH_LIMIT = 30
        const val MAX_ITEMS = 20
        const val MAX_COMPANIONS = 50
        const val SEARCH_DEBOUNCE_MS = 250L
    }
}
