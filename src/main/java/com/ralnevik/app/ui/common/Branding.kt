package com.ralnevik.app.ui.common

/** 品牌名。改名只需改这里。 */
const val AppName = "酒志"
