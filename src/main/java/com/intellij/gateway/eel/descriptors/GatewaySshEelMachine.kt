/*
 * Models an SSH-configured machine as a TcpEelMachine named from the config id, and builds its
 * deploying strategy from the stored scope and config.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.gateway.eel.GatewayIjentDeployingStrategy
import com.intellij.platform.eel.tcp.SshEelConsts
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.ssh.config.unified.SshConfig

class GatewaySshEelMachine(
  private val config: SshConfig,
  private val coroutineScope: ParentOfIjentScopes,
) : TcpEelMachine(SshEelConsts.internalName(config.id)) {

  /**
   * Gives callers the config id without exposing the whole config.
   */
  val sshConfigId: String
    get() = config.id

  override suspend fun createStrategy(): TcpEelMachine.FusReportingStrategy {
    return GatewayIjentDeployingStrategy.create(coroutineScope, config)
  }
}
