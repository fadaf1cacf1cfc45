/*
 * Holds a block title and its ready-to-display lines.
 */
package ru.welvalor.lifetime

data class PortraitBlock(val title: String, val lines: List<String>)
