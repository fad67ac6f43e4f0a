// Stand-in for Gateway's ShellFacade: the remote OS from `uname -sm` (Windows when that fails) and the quoting of
// command lines for POSIX shells and for Windows.
package com.jetbrains.gateway.ssh.deploy

import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor

class ShellFacade private constructor(val os: DeployTargetOS) {
  companion object {
    suspend fun fromExecutor(executor: SshCommandExecutor): ShellFacade {
      val uname = executor.executeAndWait("uname", "-sm", ignoreExitCode = true, logOutput = false)
      if (uname.exitCode != 0) return ShellFacade(DeployTargetOS(OSKind.Windows, OSArch.UNKNOWN))
      val words = uname.stdout.trim().split(Regex("\\s+"))
      val kind = when (words[0]) {
        "Linux" -> OSKind.Linux
        "Darwin" -> OSKind.MacOs
        else -> OSKind.Unknown
      }
      val arch = when (words.getOrNull(1)) {
        "x86_64", "amd64" -> OSArch.X86_64
        "aarch64", "arm64" -> OSArch.ARM_64
        else -> OSArch.UNKNOWN
      }
      return ShellFacade(DeployTargetOS(kind, arch))
    }

    fun stringifyPosixCommandLine(arguments: Array<out ShellArgument>): String = arguments.joinToString(" ") {
      when (it) {
        is ShellArgument.PlainText -> "'" + it.value.replace("'", "'\\''") + "'"
        is ShellArgument.ShellPipeline -> it.value
      }
    }

    /** Quotes as the Windows C runtime splits a command line: backslashes are doubled only before a quote. */
    fun stringifyWindowsCommandLine(arguments: Array<out ShellArgument>): String = arguments.joinToString(" ") {
      when {
        it is ShellArgument.ShellPipeline -> it.value
        it.value.isNotEmpty() && it.value.none { c -> c == ' ' || c == '\t' || c == '"' } -> it.value
        else -> "\"" + it.value.replace(Regex("(\\\\*)\""), "$1$1\\\\\"").replace(Regex("(\\\\+)$"), "$1$1") + "\""
      }
    }
  }
}
