/*
 * Loads a file's whole contents into memory as one byte array.
 */
package com.example.des3

import java.io.File

object FileUtil {
  // 读取整个文件
  fun readFile(file: File): ByteArray = file.readBytes()
}
