// Stand-in for Gateway's SSH command executor, over JSch: one SSH session, opened again when it has dropped, that
// runs remote commands and opens SFTP channels.
package com.jetbrains.gateway.ssh.deploy.impl

import com.intellij.remote.RemoteCredentials
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.OptionalSftpChannelProvider
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.rd.util.lifetime.Lifetime

class SshCommandExecutor(private val credentials: RemoteCredentials) : OptionalSftpChannelProvider {
  private var session: Session? = null

  @Synchronized
  private fun session(): Session = session?.takeIf { it.isConnected } ?: credentials.openSession().also { session = it }

  /** Starts a remote command that ends when [lifetime] terminates. */
  fun executeCommand(
    lifetime: Lifetime,
    vararg arguments: ShellArgument,
    mergeStderrIntoStdout: Boolean,
    commandLineStringifier: (Array<ShellArgument>) -> String = ShellFacade.Companion::stringifyPosixCommandLine,
  ): CommandExecutionResultWithRawStreams {
    val channel = session().openChannel("exec") as ChannelExec
    channel.setCommand(commandLineStringifier(arrayOf(*arguments)) + if (mergeStderrIntoStdout) " 2>&1" else "")
    return CommandExecutionResultWithRawStreams(channel).also { process -> lifetime.onTermination { process.kill(true) } }
  }

  override fun openSftpChannel(): ChannelSftp = (session().openChannel("sftp") as ChannelSftp).apply { connect() }
}

internal fun RemoteCredentials.openSession(): Session = JSch().run {
  addIdentity(privateKeyFile)
  getSession(userName, host, port).apply {
    setConfig("StrictHostKeyChecking", "no")
    setDaemonThread(true)
    connect(30_000)
  }
}
