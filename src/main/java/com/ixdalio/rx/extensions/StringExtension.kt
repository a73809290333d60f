/*
 * Writes and reads text in the app's private files through Context. saveToFile stores the receiver
 * string and reports success as a Boolean. readFile treats the receiver as a file name and returns
 * its contents, or an empty string if the file cannot be opened.
 */
package com.ixdalio.rx.extensions

import android.content.Context
import java.io.ByteArrayOutputStream

/**
 * 存入文本至文件
 */
fun String.saveToFile(context: Context, fileName: String, mode: Int): Boolean {
    return try {
        val output = context.openFileOutput(fileName, mode)
        // Kotlin's toByteArray encodes as UTF-8, which matches the UTF-8 decoding in readFile.
        output.write(this.toByteArray())
        output.flush()
        output.close()
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * 从文件中读取内容
 */
fun String.readFile(context: Context): String {
    // 先收集全部字节再解码，避免多字节字符被缓冲区截断
    val builder = ByteArrayOutputStream()
    try {
        val input = context.openFileInput(this)
        val buffer = ByteArray(1024)
        var len: Int = input.read(buffer)
        // read returns -1 at the end of the stream, which ends the loop.
        while (len > 0) {
            builder.write(buffer, 0, len)
            len = input.read(buffer)
        }
        input.close()
    } catch (e: Exception) {
    }
    // If reading fails partway, the bytes collected so far are still returned.
    return builder.toString("UTF-8")
}
