/*
 * Reads, writes and appends text files under a MyTools folder on shared external storage,
 * addressed by subfolder and file name. Every read or write except fileFor first checks isReady.
 * Failures give an empty list, null or no effect rather than an exception.
 */
package net.ixlavex.mytools.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File

object Storage {
  fun isReady(ctx: Context): Boolean {
    // From Android 11 on, all-files access is required; older releases need the legacy write
    // permission instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Environment.isExternalStorageManager()
    } else {
      ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
  }

  fun root(): File {
    val base = Environment.getExternalStorageDirectory()
    return File(base, "MyTools")
  }

  fun listFiles(ctx: Context, dir: String): List<String> {
    if (!isReady(ctx)) return emptyList()
    // A missing folder makes list() return null, which becomes an empty list.
    return File(root(), dir).list()?.toList() ?: emptyList()
  }

  fun readText(ctx: Context, dir: String, name: String): String? {
    return try {
      if (isReady(ctx)) File(File(root(), dir), name).readText() else null
    } catch (_: Exception) { null }
  }

  /** 返回文件的绝对路径，仅当文件存在时 */
  fun fileFor(ctx: Context, dir: String, name: String): String? {
    val f = File(File(root(), dir), name)
    return if (f.isFile) f.absolutePath else null
  }

  fun writeText(ctx: Context, dir: String, name: String, text: String) {
    if (!isReady(ctx)) return
    try {
      val f = File(File(root(), dir), name)
      // Creates any missing folders so that the first write to a new subfolder succeeds.
      f.parentFile?.mkdirs()
      f.writeText(text)
    } catch (_: Exception) {}
  }

  fun append(ctx: Context, dir: String, name: String, text: String) {
    if (!isReady(ctx)) return
    try {
      val f = File(File(root(), dir), name)
      f.parentFile?.mkdirs()
      f.appendText(text)
    } catch (_: Exception) {}
  }
}
