// Stand-in for the IntelliJ Platform's mutual TLS factory: fresh EC key pairs for IJent and for the client.
package com.intellij.platform.ijent.impl.base.tcp

import com.intellij.platform.ijent.tcp.MutualTlsCertificates
import java.security.KeyPairGenerator

object MutualTlsCertificatesFactory {
  fun generateCertificates(): MutualTlsCertificates {
    val generator = KeyPairGenerator.getInstance("EC").apply { initialize(256) }
    return MutualTlsCertificates(generator.generateKeyPair(), generator.generateKeyPair())
  }
}
