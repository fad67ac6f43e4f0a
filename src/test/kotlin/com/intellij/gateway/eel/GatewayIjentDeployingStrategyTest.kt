/*
 * Checks two pieces of GatewayIjentDeployingStrategy: the mapping of a Gateway DeployTargetOS onto
 * an EelPlatform, and the reading of IJent's startup output. The output tests feed lines from an
 * in-memory stream. The strategy is created with a ParentOfIjentScopes around the runBlocking
 * scope, so any work it starts belongs to the test's coroutine.
 */
package com.intellij.gateway.eel

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelPlatform.Arch
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

class GatewayIjentDeployingStrategyTest {
  @Test
  fun `toEel maps each OS kind and arch and refuses an unknown OS`() {
    assertEquals(EelPlatform.Linux(Arch.X86_64), DeployTargetOS(OSKind.Linux, OSArch.X86_64).toEel())
    assertEquals(EelPlatform.Darwin(Arch.ARM_64), DeployTargetOS(OSKind.MacOs, OSArch.ARM_64).toEel())
    assertEquals(EelPlatform.Windows(Arch.Unknown), DeployTargetOS(OSKind.Windows, OSArch.UNKNOWN).toEel())
    // An unknown OS kind must throw IllegalStateException rather than map to some platform,
    // whereas an unknown arch just maps to Arch.Unknown.
    assertFailsWith<IllegalStateException> { DeployTargetOS(OSKind.Unknown, OSArch.X86_64).toEel() }
  }

  @Test
  fun `readPortFromJsonOutput completes the PID from the self-check line and returns the port`() = runBlocking {
    val strategy = GatewayIjentDeployingStrategy.create(ParentOfIjentScopes(this), localSshConfig())
    val remotePid = CompletableDeferred<Long>()
    // The first line has no marker and is skipped. The self-check line carries the PID and the
    // output line the port, so both values come from one pass over the stream.
    val output = "starting\n~SELF-CHECK: {\"pid\": 42}\n~OUTPUT: {\"remote_port\": 4242}\n"

    assertEquals(4242, with(strategy) { output.byteInputStream().readPortFromJsonOutput(remotePid) })
    assertEquals(42, remotePid.await())
  }

  @Test
  fun `readPortFromJsonOutput fails on a port line without a port and at EOF`() = runBlocking {
    val strategy = GatewayIjentDeployingStrategy.create(ParentOfIjentScopes(this), localSshConfig())
    // The first input has an output line whose JSON lacks remote_port. The second ends after the
    // self-check line with no port line, so the reader reaches end of stream.
    for (output in listOf("~OUTPUT: {\"port\": 1}\n", "~SELF-CHECK: {\"pid\": 42}\n")) {
      assertFailsWith<IllegalStateException> {
        with(strategy) { output.byteInputStream().readPortFromJsonOutput(CompletableDeferred()) }
      }
    }
  }
}
