package com.ralnevik.app.ui.record

/**
 * Private to this file; lists DATE before TIME.
 */
private enum class DrankAtStage { DATE, TIME }
