/*
 * Tests VersionGate.evaluate, which maps installed version 2, an optional ShellControl and the
 * allowed download hosts to one Decision: None, SoftPrompt, HardBlock or Killed. A kill range
 * covering the version wins over a minimum version. A target is offered only when its APK URL is
 * https on an allowed host and its digest is lowercase.
 */
package com.h5.shell

import com.h5.shell.protocol.ShellControl
import com.h5.shell.protocol.ShellKillRange
import com.h5.shell.protocol.ShellUpdateTarget
import com.h5.shell.runtime.VersionGate
import com.h5.shell.runtime.VersionGate.Decision
import org.junit.Assert.assertEquals
import org.junit.Test

class VersionGateTest {
    private val hosts = setOf("downloads.app-links.example")
    private val latest = ShellUpdateTarget(5, "https://downloads.app-links.example/shell-5.apk", "a".repeat(64))

    @Test
    fun evaluatesItsFourOutcomes() {
        // No control at all gives None; a newer latest with no minimum only prompts; a minimum of
        // 3 above 2 blocks.
        assertEquals(Decision.None, VersionGate.evaluate(2, null, hosts))
        assertEquals(Decision.SoftPrompt(latest), VersionGate.evaluate(2, ShellControl(latest = latest), hosts))
        assertEquals(Decision.HardBlock(latest), VersionGate.evaluate(2, ShellControl(minVersion = 3, latest = latest), hosts))
        assertEquals(
            Decision.Killed("broken", latest),
            VersionGate.evaluate(2, ShellControl(listOf(ShellKillRange(1, 2, "broken")), minVersion = 3, latest = latest), hosts),
        )
    }

    @Test
    fun unusableTargetsNeverPrompt() {
        val offHost = latest.copy(apkUrl = "https://elsewhere.example/shell-5.apk")
        val upperDigest = latest.copy(apkSha256 = "A".repeat(64))
        val plainHttp = latest.copy(apkUrl = "http://downloads.app-links.example/shell-5.apk")
        // Each unusable target turns the hard block into None rather than blocking with nothing to
        // install.
        listOf(offHost, upperDigest, plainHttp).forEach {
            assertEquals(Decision.None, VersionGate.evaluate(2, ShellControl(minVersion = 3, latest = it), hosts))
        }
        // A kill still applies with an unusable target, carrying null in place of it.
        assertEquals(Decision.Killed("old", null), VersionGate.evaluate(2, ShellControl(listOf(ShellKillRange(2, 2, "old")), latest = offHost), hosts))
        // An empty host set makes every target unusable, so even the prompt is dropped.
        assertEquals(Decision.None, VersionGate.evaluate(2, ShellControl(latest = latest), emptySet()))
    }
}
