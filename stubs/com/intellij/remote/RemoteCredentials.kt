// Stand-in for the IntelliJ Platform's RemoteCredentials: what an SSH connection with a private key needs.
package com.intellij.remote

data class RemoteCredentials(val host: String, val port: Int, val userName: String, val privateKeyFile: String)
