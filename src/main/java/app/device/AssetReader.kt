/*
 * Reads a bundled asset file fully into a String through the context's AssetManager, returning
 * whatever text was read (empty if opening or reading throws) and closing the reader in every
 * case.
 */
package app.device

import android.content.Context
import app.android.extensions.safeClose
import java.io.BufferedReader
import java.io.InputStreamReader

object AssetReader {
    fun readAssetText(ctx: Context, name: String): String {
        var inputStreamReader: InputStreamReader? = null
        var text = ""

        try {
            inputStreamReader = InputStreamReader(ctx.resources.assets.open(name))
            text = BufferedReader(inputStreamReader).readText()
        }
        catch(e: Exception) {
            e.printStackTrace()
        }
        finally {
            inputStreamReader?.safeClose()
        }

        return text
    }
}
