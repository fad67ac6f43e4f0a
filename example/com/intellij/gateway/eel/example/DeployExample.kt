/*
 * Runs an end-to-end check against one SSH host. It builds an SSH config and a machine whose IJent
 * scopes sit under a local supervisor job, then deploys. It reads one line through the forwarded
 * loopback port. Finally it cancels that job and waits on the gateway scope before exiting.
 */
package com.intellij.gateway.eel.example

import com.intellij.gateway.eel.GatewayScopeHolder
import com.intellij.gateway.eel.descriptors.GatewaySshEelMachine
import com.intellij.gateway.eel.descriptors.GatewaySshTcpEelPathParser
import com.intellij.openapi.components.serviceAsync
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.tcp.SshEelDescriptor
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/** Does the host's part: deploys IJent to an SSH host, talks to it through the forwarded port, then tears it down. */
fun main(args: Array<String>) = runBlocking {
  // Destructuring below needs exactly four entries, and a port that isn't an integer makes toInt
  // throw.
  require(args.size == 4) { "usage: HOST PORT USER PRIVATE_KEY_FILE" }
  val (host, port, user, keyFile) = args
  val config = SshConfig("$user@$host:$port", RemoteCredentials(host, port.toInt(), user, keyFile))
  // A SupervisorJob stops one failing child from cancelling its siblings; shutdown cancels it to
  // stop work started under it.
  val parentJob = SupervisorJob()
  val machine = GatewaySshEelMachine(config, ParentOfIjentScopes(CoroutineScope(parentJob)))
  val descriptor = GatewaySshTcpEelPathParser().toDescriptor(machine.internalName, EelOsFamily.Posix) as SshEelDescriptor
  println("SSH config id: ${descriptor.sshConfigId}")

  val context = machine.createStrategy().deploy()
  // This cast throws if deploy returns a strategy that isn't TCP.
  val localPort = (context.strategy as IjentConnectionStrategy.Tcp).deployInfo.port
  println("platform: ${context.platform}")
  println("local port: $localPort")
  Socket(InetAddress.getLoopbackAddress(), localPort).use {
    println("IJent answers: ${it.getInputStream().bufferedReader().readLine()}")
  }

  parentJob.cancelAndJoin()
  // Joins a snapshot of the gateway scope's current children so their work ends before the final
  // message; children started afterwards are not awaited.
  serviceAsync<GatewayScopeHolder>().coroutineScope.coroutineContext.job.children.toList().joinAll()
  println("IJent stopped and cleaned up")
}
