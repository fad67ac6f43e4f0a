// Stand-in for Gateway's SFTP file accessor, over JSch: uploads a file, creating missing parent folders and
// reporting the transferred bytes and the speed; it stops when the tracker is cancelled.
package com.jetbrains.gateway.ssh.deploy.impl

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.SftpProgressMonitor
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.OptionalSftpChannelProvider
import com.jetbrains.gateway.ssh.deploy.TransferProgressTracker
import java.nio.file.Path
import java.util.concurrent.CancellationException

class SshSftpFileAccessor(private val provider: OptionalSftpChannelProvider) : HostFileAccessor {
  override fun uploadFile(localFile: Path, remotePath: String, progressTracker: TransferProgressTracker) {
    val sftp = provider.openSftpChannel()
    try {
      createParentFolders(sftp, remotePath)
      sftp.put(localFile.toString(), remotePath, object : SftpProgressMonitor {
        private val started = System.nanoTime()
        private var transferred = 0L

        override fun init(op: Int, src: String?, dest: String?, max: Long) = Unit

        override fun count(count: Long): Boolean {
          transferred += count
          val elapsedMillis = (System.nanoTime() - started) / 1_000_000
          progressTracker.updateProgress(transferred, if (elapsedMillis > 0) transferred * 1000 / elapsedMillis else null)
          return !progressTracker.isCancelled
        }

        override fun end() = Unit
      })
      if (progressTracker.isCancelled) throw CancellationException("Upload of $localFile to $remotePath was cancelled")
    }
    finally {
      sftp.disconnect()
    }
  }

  private fun createParentFolders(sftp: ChannelSftp, remotePath: String) {
    val names = remotePath.split('/').dropLast(1)
    for (depth in 1..names.size) {
      val folder = names.take(depth).joinToString("/").ifEmpty { continue }
      try {
        sftp.stat(folder)
      }
      catch (e: SftpException) {
        if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw e
        sftp.mkdir(folder)
      }
    }
  }
}
