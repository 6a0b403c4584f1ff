/*
 * Pairs a report's text with a flag for whether it passed.
 */
package com.melderia.desktop

internal class Report(val text: String, val passed: Boolean)
