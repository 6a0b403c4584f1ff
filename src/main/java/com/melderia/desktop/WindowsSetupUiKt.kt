package com.melderia.desktop

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment

internal fun translucencySupported(): Boolean = try {
    GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
} catch (e: Throwable) {
    false
}
