// Stand-in for Gateway's SSH tunnel connector, over JSch: a local port forwarded through its own SSH session.
package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import com.jetbrains.gateway.ssh.deploy.impl.openSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress

class SshHostTunnelConnector(private val credentials: RemoteCredentials) {
  /**
   * Forwards a free port on [localAddress] to [remoteHost]:[remotePort] as the SSH host sees them, until [lifetime]
   * terminates. Returns the local port.
   */
  fun connect(lifetime: Lifetime, localAddress: InetAddress, remoteHost: String, remotePort: Int): Int {
    val session = credentials.openSession()
    val localPort = session.setPortForwardingL(localAddress.hostAddress, 0, remoteHost, remotePort)
    lifetime.onTermination { session.disconnect() }
    return localPort
  }
}
