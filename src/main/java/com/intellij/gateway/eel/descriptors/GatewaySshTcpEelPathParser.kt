/*
 * Maps internal names that start with "ssh" to SSH descriptors with the given OS family.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.tcp.SshEelConsts
import com.intellij.platform.eel.tcp.SshEelDescriptor
import com.intellij.platform.eel.tcp.TcpEelDescriptor
import com.intellij.platform.eel.tcp.TcpEelPathParser

class GatewaySshTcpEelPathParser : TcpEelPathParser {
  override fun isInternalNameCompatible(internalName: String): Boolean = internalName.startsWith("ssh")

  override fun toDescriptor(internalName: String, osFamily: EelOsFamily): TcpEelDescriptor? {
    // Returns null when no config id can be extracted, so no descriptor is created.
    val sshConfigId = SshEelConsts.extractSshConfigId(internalName) ?: return null
    return SshEelDescriptor(sshConfigId, osFamily)
  }
}
