/*
 * Runs the deployment against a real SSH host from localSshConfig and checks its remote effects
 * with separate SSH commands through remote. Each deploy hangs its IJent scope under parentJob, so
 * cancelling that job in tearDown is what kills the remote IJent. Cleanup running in
 * GatewayScopeHolder's scope is then joined, so a test ends only after that cleanup. The log
 * manager tests write a stderr log by hand and then either read it from a chosen line or follow it
 * as it grows.
 */
package com.intellij.gateway.eel

import com.intellij.gateway.eel.descriptors.GatewaySshEelMachine
import com.intellij.openapi.components.serviceAsync
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelPlatform.Arch
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.gateway.ssh.deploy.executeAndWait
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.Socket
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The local SSH host that scripts/local-ssh-host.sh starts. */
internal fun localSshConfig(): SshConfig {
  // The ssh.host property and the SSH_PORT variable override the host and port. The user is the
  // local one and the key is a relative path under target, so the config id reads like
  // user@localhost:2222.
  val host = System.getProperty("ssh.host", "localhost")
  val port = (System.getenv("SSH_PORT") ?: "2222").toInt()
  val user = System.getProperty("user.name")
  return SshConfig("$user@$host:$port", RemoteCredentials(host, port, user, "target/ssh-host/id_ed25519"))
}

class RemoteIjentTest {
  private val remote = SshCommandExecutor(localSshConfig().copyToCredentials())
  /**
   * It is a supervisor, so a failing deployment child does not cancel its siblings before tearDown
   * does.
   */
  private val parentJob = SupervisorJob()

  private suspend fun deploy(): IjentConnectionContext =
    GatewaySshEelMachine(localSshConfig(), ParentOfIjentScopes(CoroutineScope(parentJob))).createStrategy().deploy()

  @AfterTest
  fun tearDown() = runBlocking {
    parentJob.cancelAndJoin()
    // Waits for every child of the application scope, such as a remote cleanup launched on
    // cancellation, so later assertions and tests don't race it.
    serviceAsync<GatewayScopeHolder>().coroutineScope.coroutineContext.job.children.toList().joinAll()
  }

  private suspend fun remoteLogManager(vararg lines: String): Pair<String, IjentRemoteStderrLogManager> {
    val ijentPath = "/tmp/ijent/${UUID.randomUUID()}/ijent"
    remote.executeAndWait("mkdir", "-p", ijentPath.substringBeforeLast('/'))
    // With sh -c, the "-" becomes $0 and the given lines become "$@", which printf writes one per
    // line unsplit, so lines with spaces stay whole.
    remote.executeAndWait("sh", "-c", "printf '%s\\n' \"$@\" > $ijentPath.stderr.log", "-", *lines)
    return ijentPath to IjentRemoteStderrLogManager(remote, EelPlatform.Linux(Arch.Unknown), "test", ijentPath, gatewayStrategyLog)
  }

  @Test
  fun `deploy starts IJent on the SSH host and forwards its port`() = runBlocking {
    val context = deploy()

    // uname -sm prints for example "Linux aarch64", which is split into the kernel and the machine
    // name.
    val (kernel, machine) = remote.executeAndWait("uname", "-sm").stdout.trim().split(" ")
    assertEquals("Linux", kernel)
    assertEquals(EelPlatform.Linux(if (machine == "aarch64") Arch.ARM_64 else Arch.X86_64), context.platform)
    val tcp = assertIs<IjentConnectionStrategy.Tcp>(context.strategy)
    assertNotNull(tcp.tls)
    // Connects to the forwarded local port. The remote end's first line names its PID, which ties
    // this port to the process in remotePid.
    val answer = Socket(InetAddress.getLoopbackAddress(), tcp.deployInfo.port).use { it.getInputStream().bufferedReader().readLine() }
    assertEquals("ijent stand-in pid ${context.mediator.remotePid.await()}", answer)
  }

  @Test
  fun `the exit deferred completes once the remote IJent is gone`() = runBlocking {
    val context = deploy()
    // The process is killed from outside, not through its scope, so processExit must notice the
    // exit by itself.
    remote.executeAndWait("kill", context.mediator.remotePid.await().toString())
    withTimeout(20.seconds) { context.mediator.processExit.await() }
  }

  @Test
  fun `cancelling the parent scope kills the remote IJent and deletes its stderr log`() = runBlocking {
    val pid = deploy().mediator.remotePid.await()
    // /proc/<pid>/cmdline is NUL-separated. Turned into lines, the one under /tmp/ijent/ is the
    // binary path, and the log is that path plus .stderr.log.
    val ijentPath = remote.executeAndWait("sh", "-c", "tr '\\0' '\\n' < /proc/$pid/cmdline | grep /tmp/ijent/").stdout.trim()
    assertEquals(0, remote.executeAndWait("test", "-f", "$ijentPath.stderr.log", ignoreExitCode = true).exitCode)

    // Called mid-test so that the assertions below see the effect of cancellation. The AfterTest
    // call then finds parentJob already cancelled.
    tearDown()
    // kill -0 sends no signal and only fails once the process is gone.
    assertNotEquals(0, remote.executeAndWait("kill", "-0", "$pid", ignoreExitCode = true).exitCode)
    assertNotEquals(0, remote.executeAndWait("test", "-e", "$ijentPath.stderr.log", ignoreExitCode = true).exitCode)
  }

  @Test
  fun `a read from a given line returns the next line to read`() = runBlocking {
    val (_, manager) = remoteLogManager("one", "two", "three")
    val lines = MutableSharedFlow<String>(replay = 30)
    val consumer = IjentSessionMediatorUtils.createIjentStderrLineConsumer("test", lines, gatewayStrategyLog)

    // Lines count from 1. Starting at 2 reads "two" and "three" and returns 4, the next line to
    // read.
    assertEquals(4, manager.readRemoteIjentStderrFromLine(2, false, LifetimeDefinition(), consumer) { true })
    assertEquals(listOf("two", "three"), lines.replayCache)
    manager.cleanupRemoteLog()
  }

  @Test
  fun `the stderr relay follows the remote log into the recent lines, each line once`() = runBlocking {
    val (ijentPath, manager) = remoteLogManager("one", "two")
    val lines = MutableSharedFlow<String>(replay = 30)
    val exit = CompletableDeferred<Unit>()
    // Runs on the IO dispatcher because the relay keeps reading the remote log until exit is
    // completed.
    val relay = launch(Dispatchers.IO) { manager.reconnectableIjentProcessStderrLogger(lines, exit) }

    withTimeout(10.seconds) { lines.first { it == "two" } }
    remote.executeAndWait("sh", "-c", "echo three >> $ijentPath.stderr.log")
    withTimeout(10.seconds) { lines.first { it == "three" } }
    exit.complete(Unit)
    relay.join()
    // The replay holds each line exactly once, so following the appended "three" did not emit
    // "one" or "two" again.
    assertEquals(listOf("one", "two", "three"), lines.replayCache)
    manager.cleanupRemoteLog()
  }
}
