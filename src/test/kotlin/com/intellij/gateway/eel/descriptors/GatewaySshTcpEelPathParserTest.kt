/*
 * Checks that GatewaySshTcpEelPathParser turns names made by SshEelConsts.internalName back into
 * SSH descriptors and refuses names of other machines.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.tcp.SshEelConsts
import com.intellij.platform.eel.tcp.SshEelDescriptor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class GatewaySshTcpEelPathParserTest {
  private val parser = GatewaySshTcpEelPathParser()

  @Test
  fun `an SSH machine's internal name gives a descriptor with its config id`() {
    val name = SshEelConsts.internalName("me@host:22")
    // The descriptor keeps the config id "me@host:22" and the OS family that was passed in.
    assertEquals(SshEelDescriptor("me@host:22", EelOsFamily.Posix), parser.toDescriptor(name, EelOsFamily.Posix))
  }

  @Test
  fun `a name that is not of an SSH machine is refused`() {
    assertFalse(parser.isInternalNameCompatible("wsl-Ubuntu"))
    assertNull(parser.toDescriptor("wsl-Ubuntu", EelOsFamily.Posix))
  }
}
