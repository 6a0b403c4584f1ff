/*
 * Exposes the application's exitApplication as a plain no-argument function by delegation.
 */
package com.melderia.desktop

import androidx.compose.ui.window.ApplicationScope

internal class ExitAction(application: ApplicationScope) : () -> Unit by application::exitApplication
