package com.melderia.ui.theme

import androidx.compose.runtime.Composable
import com.melderia.AppContainer

/** Whether buttons carry a word beside their icon: the app ships no icon art, so they always do. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun appIconLabels(container: AppContainer): Boolean = true
