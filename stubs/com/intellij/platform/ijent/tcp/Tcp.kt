// Stand-in for the IntelliJ Platform's IJent TCP deployment data: the port and the mutual TLS key material.
package com.intellij.platform.ijent.tcp

import java.io.OutputStream
import java.security.KeyPair
import java.util.Base64

/** A TCP port; 0 lets the listening side pick a free one. */
data class TcpDeployInfo(val port: Int) {
  companion object {
    fun localRandom(): TcpDeployInfo = TcpDeployInfo(0)
    fun localFixedPort(port: Int): TcpDeployInfo = TcpDeployInfo(port)
  }
}

class MutualTlsCertificates(val serverKeys: KeyPair, val clientKeys: KeyPair) {
  /** Writes what IJent needs of the key material (its own private key, the client's public key) as one line. */
  fun writeTLSData(stream: OutputStream) {
    val encoder = Base64.getEncoder()
    val line = listOf(serverKeys.private, clientKeys.public).joinToString(" ") { encoder.encodeToString(it.encoded) }
    stream.write("$line\n".toByteArray())
    stream.flush()
  }
}
