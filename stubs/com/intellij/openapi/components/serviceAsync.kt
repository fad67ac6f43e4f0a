// Stand-in for the IntelliJ Platform's service container: creates each requested class once, handing the
// application CoroutineScope to a constructor that takes one.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

private val applicationScope = CoroutineScope(SupervisorJob() + CoroutineName("application"))
private val services = ConcurrentHashMap<Class<*>, Any>()

suspend inline fun <reified T : Any> serviceAsync(): T = service(T::class.java)

@PublishedApi
internal fun <T : Any> service(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
  val constructor = serviceClass.constructors.single()
  if (constructor.parameterCount == 1) constructor.newInstance(applicationScope) else constructor.newInstance()
})
