/*
 * Keeps one WireGuard configuration text, a restart-after-reboot flag and a single backup of the
 * previous text in encrypted shared preferences. Each path that writes configuration text parses
 * it first, so text that Config.parse rejects throws before anything is stored. updateDns keeps
 * the replaced text as the backup. save and restoreBackup both clear the backup, so there is at
 * most one step to undo.
 */
package com.raldevex.citadel

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.wireguard.config.Config

object ConfigStore {
    private const val PERSIST = "persistent"
    private const val CONFIG = "wireguard_config"
    private const val CONFIG_BACKUP = "wireguard_config_backup"
    /**
     * Opens the encrypted store again on every call, with no cached instance. Keys are encrypted
     * with AES256-SIV and values with AES256-GCM under an AES256-GCM master key.
     */
    private fun prefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "citadel_protection",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    fun save(context: Context, rawConfig: String, persistent: Boolean) {
        // The trimmed text is both the one validated and the one stored.
        val config = rawConfig.trim()
        // The result is discarded because this call only validates; on a parse failure it throws
        // and the stored text, flag and backup stay as they were.
        parse(config)
        // The DNS backup belongs to the config being replaced, so it is dropped in the same write
        // and a restore can never bring that earlier config back over this one.
        prefs(context).edit()
            .putString(CONFIG, config)
            .remove(CONFIG_BACKUP)
            .putBoolean(PERSIST, persistent)
            .apply()
    }
    fun parse(rawConfig: String): Config {
        return Config.parse(rawConfig.toByteArray(Charsets.UTF_8).inputStream())
    }
    /**
     * Blank stored text counts as no configuration, so MainActivity's start checks treat it as
     * unsaved.
     */
    fun load(context: Context): String? = prefs(context).getString(CONFIG, null)?.ifBlank { null }
    fun persistent(context: Context): Boolean = prefs(context).getBoolean(PERSIST, false)
    fun setPersistent(context: Context, value: Boolean) = prefs(context).edit().putBoolean(PERSIST, value).apply()

    fun updateDns(context: Context, address: String) {
        val current = load(context) ?: throw IllegalArgumentException("Configuration is not saved")
        val updated = WireGuardDnsEditor.update(current, address)
        parse(updated)
        // commit rather than apply makes a failed write surface as an exception. The backup and
        // the new text go in one edit, so one is never written without the other.
        val committed = prefs(context).edit()
            .putString(CONFIG_BACKUP, current)
            .putString(CONFIG, updated)
            .commit()
        if (!committed) throw IllegalStateException("Configuration update was not committed")
    }

    /**
     * Treats a blank backup like a missing one, the same way load treats the configuration.
     */
    fun hasBackup(context: Context): Boolean = prefs(context).getString(CONFIG_BACKUP, null)?.isNotBlank() == true

    fun restoreBackup(context: Context) {
        val preferences = prefs(context)
        val backup = requireNotNull(preferences.getString(CONFIG_BACKUP, null)) { "No configuration backup exists" }
        // A backup that no longer parses throws here and leaves the current configuration in
        // place.
        parse(backup)
        if (!preferences.edit().putString(CONFIG, backup).remove(CONFIG_BACKUP).commit()) {
            throw IllegalStateException("Configuration restore was not committed")
        }
    }
}
