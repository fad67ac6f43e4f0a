// Stand-in for the IntelliJ Platform's TCP Eel API: machines reached over TCP, their descriptors and internal names.
package com.intellij.platform.eel.tcp

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.ijent.spi.IjentConnectionContext

abstract class TcpEelMachine(val internalName: String) {
  abstract suspend fun createStrategy(): FusReportingStrategy

  /** Deploys IJent to the machine and connects to it. */
  abstract class FusReportingStrategy {
    abstract suspend fun deploy(): IjentConnectionContext
  }
}

object SshEelConsts {
  private const val PREFIX = "ssh-"

  fun internalName(sshConfigId: String): String = PREFIX + sshConfigId

  /** The SSH config id in an [internalName], or null when the name is not one of an SSH machine. */
  fun extractSshConfigId(internalName: String): String? = internalName.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)
}

interface TcpEelDescriptor {
  val osFamily: EelOsFamily
}

data class SshEelDescriptor(val sshConfigId: String, override val osFamily: EelOsFamily) : TcpEelDescriptor

interface TcpEelPathParser {
  fun isInternalNameCompatible(internalName: String): Boolean

  fun toDescriptor(internalName: String, osFamily: EelOsFamily): TcpEelDescriptor?
}
