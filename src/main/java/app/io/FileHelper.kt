/*
 * Path-based file utilities that read, write, copy and probe files, catching their own exceptions
 * and reporting failure through a false, null or empty return. Writers and copiers call
 * FileUtils.mkdirsParent first so the target's directories exist before a stream opens. Each
 * stream or channel is closed in a finally block, so an early return or exception does not leave a
 * file handle open.
 */
package app.io

import android.text.TextUtils
import app.android.extensions.CloseableUtils
import app.android.extensions.FileUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.jvm.JvmStatic

object FileHelper {

    /**
     * Returns silently for an empty path or a missing file; whether delete succeeded is not
     * reported.
     */
    @JvmStatic fun deleteFile(filePath: String) {
        if (TextUtils.isEmpty(filePath))
            return

        val file = File(filePath)
        if (file.exists())
            file.delete()
    }

    /**
     * Returns true only after the bytes are written and flushed; on any exception the file is
     * deleted so a partial write is not left at savePath.
     */
    fun writeBytesToFile(bytes: ByteArray, savePath: String): Boolean {
        var file: File? = null
        var os: FileOutputStream? = null
        try {
            file = File(savePath)
            FileUtils.mkdirsParent(file)

            os = FileOutputStream(file)
            os.write(bytes)
            os.flush()

            return true

        } catch(e: Exception) {
            file?.delete()
            return false

        } finally {
            os?.let { CloseableUtils.closeSafe(os) }
        }
    }

    /**
     * Returns the name of the directory holding path, e.g. "/a/b/c.txt" gives "b"; a path with no
     * parent, or any error, gives an empty string.
     */
    fun getParentDirName(path: String): String {
        try {
            File(path)?.parentFile?.name?.let { return it }
        } catch(e: Throwable) {

        }

        return ""
    }

    /**
     * Reads the whole file into a heap buffer sized to the channel's length; returns null for a
     * missing or empty file or after an exception.
     */
    fun readFileToByteBuffer(path: String): ByteBuffer? {
        var s: FileInputStream? = null
        var channel: FileChannel? = null
        var byteBuffer: ByteBuffer? = null

        try {
            val file = File(path)
            if(file.exists() && file.length() > 0) {
                s = FileInputStream(file)
                channel = s.channel

                byteBuffer = ByteBuffer.allocate(channel.size().toInt())
                channel.read(byteBuffer)
                // The read advanced the position, so rewinding to zero lets callers read the
                // buffer from its start.
                byteBuffer.rewind()
            }

        } catch(e: Throwable) {
            e.printStackTrace()

        } finally {
            closeQuietly(s)
            closeQuietly(channel)
        }

        return byteBuffer
    }

    /**
     * Checks the file's leading bytes for the ASCII signature GIF; any error, including a missing
     * file, yields false.
     */
    fun isGifFile(path: String): Boolean {
        var fis: FileInputStream? = null

        try {
            fis = FileInputStream(File(path))
            // A file shorter than ten bytes still works, since the unread tail of the array stays
            // zero and only the first three bytes are compared.
            val bytes = ByteArray(10)
            fis.read(bytes)

            return String(bytes).startsWith("GIF")

        } catch(e: Exception) {
            // Ignore

        } finally {
            fis?.let { CloseableUtils.closeSafe(fis!!) }
        }

        return false
    }

    /**
     * Copies the file in 1024-byte chunks; if opening or reading fails it returns the bytes
     * gathered so far, an empty array when the file cannot be opened.
     */
    fun readFileBytes(filePath: String)
    : ByteArray {
        var fis: FileInputStream? = null
        val baos = ByteArrayOutputStream()

        try {
            fis = FileInputStream(File(filePath))
            val bytes = ByteArray(1024)

            var len = fis.read(bytes)
            while(len != -1) {
                baos.write(bytes, 0, len)
                len = fis.read(bytes)
            }

        } catch(e: Exception) {
            // Ignore

        } finally {
            fis?.let { CloseableUtils.closeSafe(fis!!) }
        }

        return baos.toByteArray()
    }

    /**
     * Returns the file's whole text decoded with the platform default charset, or null on any
     * failure.
     */
    fun readFileText(filePath: String)
    : String? {
        var text: String? = null
        var br: BufferedReader? = null
        try {
            br = BufferedReader(InputStreamReader(FileInputStream(filePath)))
            text = br.readText()

        } catch(e: Throwable) {

        } finally {
            br?.let { CloseableUtils.closeSafe(br!!) }
        }

        return text
    }

    /**
     * Returns false on any error; unlike writeBytesToFile, it leaves a partly written file in
     * place.
     */
    fun writeText(string: String, savePath: String)
    : Boolean {
        var writer: BufferedWriter? = null
        try {
            val file = File(savePath)
            FileUtils.mkdirsParent(file)

            writer = BufferedWriter(FileWriter(file))
            writer.write(string)

        } catch(e: Throwable) {
            e.printStackTrace()
            return false

        } finally {
            writer?.let { CloseableUtils.closeSafe(writer!!) }
        }

        return true
    }

    /**
     * Streams source to target in 64 KB chunks, polling shouldCancel before each chunk; returns
     * false when cancelled or on error, leaving whatever was already copied in target.
     */
    fun copyFileCancelable(source: String, target: String, shouldCancel: (() -> Boolean)? = null)
    : Boolean {
        var isCanceled = false
        var ins: BufferedInputStream? = null
        var outS: BufferedOutputStream? = null
        try {
            FileUtils.mkdirsParent(File(target))

            ins = BufferedInputStream(FileInputStream(source))
            outS = BufferedOutputStream(FileOutputStream(target))
            // 64 shl 10 is 64 * 1024 = 65536 bytes per read.
            val computeDataSize = 64 shl 10
            val `in` = ByteArray(computeDataSize)
            while(true) {
                if(shouldCancel != null && shouldCancel()) {
                    isCanceled = true
                    break
                }

                val len = ins.read(`in`, 0, computeDataSize)
                if(len == -1) {
                    break
                }

                outS.write(`in`, 0, len)
            }

        } catch(e: Throwable) {
            e.printStackTrace()
            return false

        } finally {
            closeQuietly(ins)
            closeQuietly(outS)
        }

        return !isCanceled
    }

    /**
     * Deletes any existing target, then copies with a single FileChannel.transferTo call covering
     * the source's full size; returns true only when no exception is thrown.
     */
    fun copyFile(source: String, target: String): Boolean {
        var input: FileInputStream? = null
        var output: FileOutputStream? = null
        var inputChannel: FileChannel? = null
        var outputChannel: FileChannel? = null
        try {
            val sourceFile = File(source)
            val targetFile = File(target)
            if(targetFile.exists())
                targetFile.delete()

            FileUtils.mkdirsParent(targetFile)

            input = FileInputStream(sourceFile)
            output = FileOutputStream(targetFile)
            inputChannel = input.channel
            outputChannel = output.channel
            inputChannel.transferTo(0, inputChannel.size(), outputChannel)
            return true

        } catch (e: Throwable) {
            e.printStackTrace()

        } finally {
            closeQuietly(input)
            closeQuietly(inputChannel)
            closeQuietly(output)
            closeQuietly(outputChannel)
        }

        return false
    }

    /**
     * Creates an empty file, truncating any existing one; returns false when it cannot be created.
     */
    fun createFile(target: String): Boolean {
        var os: BufferedOutputStream? = null
        try {
            FileUtils.mkdirsParent(File(target))

            os = BufferedOutputStream(FileOutputStream(target))

            return true

        } catch(e: Throwable) {
            e.printStackTrace()
            return false

        } finally {
            os?.let { CloseableUtils.closeSafe(os) }
        }
    }

    /**
     * Reads the stream to its end as text; closing the reader in finally also closes the caller's
     * stream, so input cannot be read again afterwards.
     */
    fun readStreamToString(input: InputStream)
    : String {
        var `in`: InputStreamReader? = null
        try {
            `in` = InputStreamReader(input)
            return BufferedReader(`in`).readText()

        } catch (e: Exception) {
            e.printStackTrace()
            return ""

        } finally {
            closeQuietly(`in`)
        }
    }

    /**
     * Logs rather than propagates an IOException from close, so a failed close cannot replace a
     * method's return value.
     */
    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
