package com.melderia.desktop

/**
 * How this app was installed.
 *
 * The [platform] is the platform suffix of the matching release asset, or null for installs that are updated by
 * a store or package manager.
 */
enum class InstallKind(val platform: String?) {
    /**
     * Several kinds share a suffix, such as MSI and WINDOWS_OTHER both using "windows"; kinds with
     * a null platform have no matching release asset.
     */
    MSI("windows"),
    PORTABLE("windows-portable"),
    DMG("macos"),
    DEB("linux"),
    /** Windows install whose exact installer type couldn't be determined. */
    WINDOWS_OTHER("windows"),
    /** macOS install that isn't a .dmg. */
    MAC_OTHER("macos"),
    /** Linux install that isn't a .deb or a store/package-manager install. */
    LINUX_OTHER("linux"),
    /** Microsoft Store install. */
    MS_STORE(null),
    /** Flatpak / Snap sandboxed installs, updated by their store/runtime. */
    FLATPAK(null),
    SNAP(null),
    /** Arch User Repository package install. */
    AUR(null),
    /** Install delivered by another store. */
    OTHER_STORE(null),
}
