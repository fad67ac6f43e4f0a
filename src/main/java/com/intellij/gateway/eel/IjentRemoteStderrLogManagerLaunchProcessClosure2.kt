/*
 * Turns an array of shell arguments into one Windows-style command-line string, as a function
 * value, by passing it to the ShellFacade companion.
 */
package com.intellij.gateway.eel

import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellFacade

internal class IjentRemoteStderrLogManagerLaunchProcessClosure2(
  private val shellFacade: ShellFacade.Companion,
) : (Array<ShellArgument>) -> String {
  /**
   * The conversion is left to stringifyWindowsCommandLine.
   */
  override fun invoke(arguments: Array<ShellArgument>): String = shellFacade.stringifyWindowsCommandLine(arguments)
}
