/*
 * Suspending function that writes the optional mutual TLS certificates to the held output stream
 * through writeTLSData.
 */
package com.intellij.gateway.eel

import com.intellij.platform.ijent.tcp.MutualTlsCertificates

import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope

internal class GatewayIjentDeployingStrategyCreateDeploymentResultClosure3(
  private val tlsData: MutualTlsCertificates?,
  private val stdin: OutputStream,
) : suspend (CoroutineScope) -> Unit? {
  /**
   * When tlsData is null, nothing is written and the result is null.
   */
  override suspend fun invoke(scope: CoroutineScope): Unit? =
    tlsData?.writeTLSData(stdin)
}
