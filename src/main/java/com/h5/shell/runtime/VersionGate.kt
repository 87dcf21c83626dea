/*
 * Turns a shell control payload and the running version code into one update decision: none, a
 * soft prompt, a hard block or a kill. evaluate checks kill ranges first, then the minimum
 * version, then a newer latest target, so a kill beats a block and a block beats a prompt. Any
 * target offered must pass isRecoverableTarget, which compares hosts after normalizedHostname.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.ShellControl
import com.h5.shell.protocol.ShellKillRange
import com.h5.shell.protocol.ShellUpdateTarget
import java.net.URI

object VersionGate {
    sealed interface Decision {
        data object None : Decision
        data class SoftPrompt(val latest: ShellUpdateTarget) : Decision
        data class HardBlock(val latest: ShellUpdateTarget) : Decision
        data class Killed(val reason: String?, val latest: ShellUpdateTarget? = null) : Decision
    }

    fun evaluate(
        currentVersionCode: Int,
        shell: ShellControl?,
        allowedDownloadHosts: Set<String> = emptySet(),
    ): Decision {
        if (shell == null) return Decision.None

        shell.killSwitch?.let { ranges ->
            val killed = ranges.firstOrNull { range ->
                currentVersionCode in range.minVersion..range.maxVersion
            }
            if (killed != null) {
                val latest = shell.latest
                val latestForKill = if (
                    latest != null &&
                    latest.versionCode > currentVersionCode &&
                    latest.isRecoverableTarget(minVersion = 1, allowedDownloadHosts)
                ) {
                    latest
                } else {
                    null
                }
                return Decision.Killed(killed.reason, latestForKill)
            }
        }

        val minVersion = shell.minVersion
        val latest = shell.latest
        // An unusable latest falls through, e.g. current 3, min 5, latest 4 fails here but yields
        // SoftPrompt below.
        if (minVersion != null && currentVersionCode < minVersion && latest?.isRecoverableTarget(minVersion, allowedDownloadHosts) == true) {
            return Decision.HardBlock(latest)
        }
        if (latest != null && latest.versionCode > currentVersionCode && latest.isRecoverableTarget(minVersion = 1, allowedDownloadHosts)) {
            return Decision.SoftPrompt(latest)
        }
        return Decision.None
    }

    // A target is only usable when it has a well-formed SHA-256 and an https URL on an allowed host.
    private fun ShellUpdateTarget.isRecoverableTarget(
        minVersion: Int,
        allowedDownloadHosts: Set<String>,
    ): Boolean {
        if (versionCode < minVersion) return false
        // Only lowercase hex passes.
        if (!apkSha256.matches(Regex("^[0-9a-f]{64}$"))) return false
        val uri = try {
            URI(apkUrl)
        } catch (_: Exception) {
            return false
        }
        // An empty allowed set matches no host, so every target is rejected.
        val allowedHosts = allowedDownloadHosts.mapNotNull { it.normalizedHostname() }.toSet()
        val apkHost = uri.host?.normalizedHostname()
        return uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            apkHost != null &&
            apkHost in allowedHosts
    }

    /**
     * " Example.COM. " becomes "example.com"; a blank input gives null.
     */
    private fun String.normalizedHostname(): String? =
        trim()
            .lowercase()
            .trimEnd('.')
            .takeIf { it.isNotEmpty() }
}
