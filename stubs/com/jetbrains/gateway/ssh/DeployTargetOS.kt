// Stand-in for Gateway's DeployTargetOS: the OS kind and architecture of an SSH host.
package com.jetbrains.gateway.ssh

data class DeployTargetOS(val osKind: OSKind, val osArch: OSArch) {
  enum class OSKind { Unknown, Windows, Linux, MacOs }

  enum class OSArch { X86_64, ARM_64, UNKNOWN }
}
