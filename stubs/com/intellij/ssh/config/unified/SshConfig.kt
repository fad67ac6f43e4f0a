// Stand-in for the IntelliJ Platform's SSH configuration: an id and the credentials it stands for.
package com.intellij.ssh.config.unified

import com.intellij.remote.RemoteCredentials

class SshConfig(val id: String, private val credentials: RemoteCredentials) {
  fun copyToCredentials(): RemoteCredentials = credentials.copy()
}
