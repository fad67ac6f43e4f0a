package com.intellij.gateway.eel

import kotlinx.coroutines.CoroutineScope

/**
 * Application service holding the long-lived scope in which work that must outlive an IJent process scope runs
 * (the remote stderr logger, the remote cleanup).
 */
class GatewayScopeHolder(val coroutineScope: CoroutineScope)
