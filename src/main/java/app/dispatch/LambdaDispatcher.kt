/*
 * Runs one of many small actions chosen by `kind`, casting `target` to the type that branch
 * expects. `invoke` sends kinds 0 to 3 to `runAction` and returns Unit, handles kinds 4 to 21
 * inline, and sends every other kind to `collectEntries`. Kind 16 decodes a bitmap in three passes
 * over one source: bounds, orientation, then pixels, with sampling and scaling derived from the
 * request. The last `collectEntries` branch lists class-path roots and reads each jar's central
 * directory to build a zip file system. The only state is the two constructor values, and a
 * `target` of the wrong type fails with ClassCastException.
 */
package app.dispatch

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Collections

/**
 * The suppression covers unchecked casts such as the function-type cast in `runAction`; `kind`
 * picks the branch and `target` is the single value that branch needs.
 */
@Suppress("UNCHECKED_CAST")
class LambdaDispatcher(
    val kind: Int,
    val target: Any?,
) : Function0<Any?> {

    /** Runs the actions that produce no value. */
    fun runAction() {
        // Any kind other than 0, 1 or 2 reaches the else branch, so a direct call with a kind
        // above 3 also casts `target` to z1.g1_2.
        when (kind) {
            // The safe call means nothing runs when `I` is null.
            0 -> (target as y1.h1_2).I?.X0()
            1 -> {
                // The lambda gets the shared `a0` instance, and `O` is recomputed only after it
                // returns, so the result reflects any `L`, `N` or `M` the lambda changed;
                // computing it first would use the old values.
                val scope = y1.h1_2.a0
                (target as (h1.p0_2) -> Unit).invoke(scope)
                scope.O = scope.I.h(scope.L, scope.N, scope.M)
            }
            2 -> wa.h_2.A((target as z1.f1_2).w, null)
            else -> {
                (target as z1.g1_2).b = null
            }
        }
    }

    override fun invoke(): Any? = when (kind) {
        0, 1, 2, 3 -> {
            // Action kinds yield Unit, so `invoke` returns a non-null value for them.
            runAction()
            Unit
        }
        4 -> (target as m2.q_2).a.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The false argument makes this connection not a full editor.
        5 -> BaseInputConnection((target as m2.j0).a, false)
        6 -> {
            val state = target as q2.b_2
            val offsetState = state.c
            // Yields null when the packed value equals the fixed constant or when `g1.f_2.e`
            // accepts it; otherwise the value is mapped through `state.a.b`.
            if ((offsetState.value as g1.f_2).a != 9205357640488583168L &&
                !g1.f_2.e((offsetState.value as g1.f_2).a)
            ) {
                state.a.b((offsetState.value as g1.f_2).a)
            } else {
                null
            }
        }
        7 -> {
            val popup = target as v2.t_2
            // True only when `h` returns a non-null value whose `M()` is true and
            // `popupContentSize` is already set.
            v2.t_2.h(popup)?.takeIf { it.M() } != null && popup.popupContentSize != null
        }
        8 -> androidx.lifecycle.w0_2.e(target as androidx.lifecycle.j1_2)
        9 -> {
            // The cast only checks the type; a new instance is returned whatever `target` holds.
            target as n6.o_2
            n6.d0_2()
        }
        10 -> n6.t_2(target as String)
        11 -> (target as l.d_2).d()
        12 -> {
            val factory = target as a7.f_2
            val helper: SQLiteOpenHelper
            // A non-null `v` with `x` set places the database file under noBackupFilesDir;
            // otherwise `v` is passed on unchanged, including null.
            if (factory.v != null && factory.x) {
                val file = File(factory.u.noBackupFilesDir, factory.v)
                helper = a7.e_2(factory.u, file.absolutePath, a5.q_2(6, null), factory.w, factory.y)
            } else {
                helper = a7.e_2(factory.u, factory.v, a5.q_2(6, null), factory.w, factory.y)
            }
            // Write-ahead logging is set before the helper is returned, and the helper is not
            // opened here.
            helper.setWriteAheadLoggingEnabled(factory.A)
            helper
        }
        13 -> (target as h7.m_2).e()
        // Gives an all-null array the same length as the input array.
        14 -> arrayOfNulls<s7.c_2>((target as Array<sb.g_2>).size)
        15 -> (target as c8.r_2).M.value as l8.j_2
        16 -> {
            val decoder = target as d8.e_2
            val options = BitmapFactory.Options()
            val source = decoder.a
            // `catchingSource` keeps a read failure in `v` instead of letting it reach
            // BitmapFactory, so after each pass `v` is checked and rethrown, and a read error is
            // never reported as a bad image.
            val catchingSource = d8.b_2(source.m())
            val bufferedSource = ya.f_2.d(catchingSource)

            // --- Bounds ---
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds only outWidth, outHeight, outMimeType and outConfig are
            // filled, and no pixels are allocated.
            BitmapFactory.decodeStream(qc.i_2(ya.f_2.d(qc.b0_2(bufferedSource)), 1), null, options)
            val boundsError = catchingSource.v
            if (boundsError != null) throw boundsError
            // Reset so the final pass produces a bitmap.
            options.inJustDecodeBounds = false

            // --- Exif data ---
            val mimeType = options.outMimeType
            // Ordinal 0 ignores orientation; 1 reads it only for mime types in `d8.m_2.a`; 1 or 2
            // otherwise read it; any other ordinal throws.
            val policy = decoder.d.ordinal
            val exifData = when {
                policy == 0 -> d8.i_2.c
                policy == 1 && (mimeType == null || !d8.m_2.a.contains(mimeType)) -> d8.i_2.c
                policy == 1 || policy == 2 -> {
                    val exif = d4.g_2(d8.j_2(qc.i_2(ya.f_2.d(qc.b0_2(bufferedSource)), 1)))
                    // The orientation tag is read once for the flip and once for the rotation.
                    val flipOrientation = exif.c("Orientation")?.let {
                        try {
                            // A value that fails to parse counts as 1, the same as a missing tag.
                            it.e(exif.f)
                        } catch (e: NumberFormatException) {
                            1
                        }
                    } ?: 1
                    // In the EXIF orientation scale, values 2, 4, 5 and 7 are the mirrored ones.
                    val isFlipped = flipOrientation == 2 || flipOrientation == 7 ||
                        flipOrientation == 4 || flipOrientation == 5
                    val rotateOrientation = exif.c("Orientation")?.let {
                        try {
                            it.e(exif.f)
                        } catch (e: NumberFormatException) {
                            1
                        }
                    } ?: 1
                    // Orientation 6 gives 90 degrees with no flip, 7 gives 90 degrees flipped, and
                    // 1 or any unknown value gives 0.
                    val rotationDegrees = when (rotateOrientation) {
                        3, 4 -> 180
                        5, 8 -> 270
                        6, 7 -> 90
                        else -> 0
                    }
                    d8.i_2(rotationDegrees, isFlipped)
                }
                else -> throw androidx.fragment.app.v_2(0, 0)
            }
            val exifError = catchingSource.v
            if (exifError != null) throw exifError

            // --- Decoding options ---
            options.inMutable = false
            val request = decoder.b
            val colorSpace = request.c
            if (colorSpace != null) {
                options.inPreferredColorSpace = colorSpace
            }
            options.inPremultiplied = request.h
            val totalRotation = exifData.b
            var targetConfig = request.b
            val isFlipped = exifData.a
            // A flip or rotation is later drawn through a software Canvas, which cannot draw
            // HARDWARE bitmaps, so a null or HARDWARE config becomes ARGB_8888.
            if ((isFlipped || totalRotation > 0) &&
                (targetConfig == null || targetConfig == Bitmap.Config.HARDWARE)
            ) {
                targetConfig = Bitmap.Config.ARGB_8888
            }
            // The RGB_565 downgrade is allowed only for JPEG data, which has no alpha channel.
            if (request.g &&
                targetConfig == Bitmap.Config.ARGB_8888 &&
                options.outMimeType == "image/jpeg"
            ) {
                targetConfig = Bitmap.Config.RGB_565
            }
            // A source whose bounds pass reported RGBA_F16 keeps that depth unless HARDWARE was
            // requested.
            options.inPreferredConfig =
                if (options.outConfig == Bitmap.Config.RGBA_F16 && targetConfig != Bitmap.Config.HARDWARE) {
                    Bitmap.Config.RGBA_F16
                } else {
                    targetConfig
                }

            // --- Sampling options ---
            val size = source.j()
            val context = request.a
            val scale = request.d
            // For a `d8.p_2` source at scale `m8.g_2.c`, the decoder scales from that source's
            // density `c` to the screen dpi and does no sampling.
            if (size is d8.p_2 && scale == m8.g_2.c) {
                options.inSampleSize = 1
                options.inScaled = true
                options.inDensity = size.c
                options.inTargetDensity = context.resources.displayMetrics.densityDpi
            } else {
                val rawWidth = options.outWidth
                val rawHeight = options.outHeight
                if (rawWidth > 0 && rawHeight > 0) {
                    // Width and height swap for 90 or 270 degrees so they match the displayed
                    // orientation: 4000x3000 rotated 90 compares as 3000x4000.
                    val correctWidth = if (totalRotation != 90 && totalRotation != 270) rawWidth else rawHeight
                    val correctHeight = if (totalRotation != 90 && totalRotation != 270) rawHeight else rawWidth
                    val scaling = request.e
                    // At scale `m8.g_2.c` the requested size equals the source, so both ratios
                    // below come out as 1.
                    val requestedWidth = if (scale == m8.g_2.c) correctWidth else p8.d_2.e(scale.a, scaling)
                    val requestedHeight = if (scale == m8.g_2.c) correctHeight else p8.d_2.e(scale.b, scaling)

                    // highestOneBit rounds each ratio down to a power of two: 4000x3000 against
                    // 1000x1000 gives 4 and 2, so ordinal 0 picks 2 and ordinal 1 picks 4.
                    val widthRatio = Integer.highestOneBit(correctWidth / requestedWidth)
                    val heightRatio = Integer.highestOneBit(correctHeight / requestedHeight)
                    var sampleSize = when (scaling.ordinal) {
                        0 -> Math.min(widthRatio, heightRatio)
                        1 -> Math.max(widthRatio, heightRatio)
                        else -> throw androidx.fragment.app.v_2(0, 0)
                    }
                    // A ratio is 0 when the request is larger than the source, so it is raised to
                    // 1.
                    if (sampleSize < 1) {
                        sampleSize = 1
                    }
                    options.inSampleSize = sampleSize

                    val sample = sampleSize.toDouble()
                    // This is the scale left after sampling: with sample 2, 4000x3000 becomes
                    // 2000x1500, giving 0.5 and about 0.667, and ordinal 0 keeps the larger one.
                    val scaleWidth = requestedWidth / (correctWidth / sample)
                    val scaleHeight = requestedHeight / (correctHeight / sample)
                    var finalScale = when (scaling.ordinal) {
                        0 -> Math.max(scaleWidth, scaleHeight)
                        1 -> Math.min(scaleWidth, scaleHeight)
                        else -> throw androidx.fragment.app.v_2(0, 0)
                    }
                    // `request.f` stops any upscaling past the sampled size.
                    if (request.f && finalScale > 1.0) {
                        finalScale = 1.0
                    }
                    options.inScaled = finalScale != 1.0
                    if (options.inScaled) {
                        if (finalScale > 1.0) {
                            // The scale is encoded as the ratio inTargetDensity/inDensity, with
                            // Int.MAX_VALUE on one side to keep precision; 0.667 gives an
                            // inDensity of MAX and an inTargetDensity of about two thirds of MAX.
                            options.inDensity = ya.f_2.o(Int.MAX_VALUE / finalScale)
                            options.inTargetDensity = Int.MAX_VALUE
                        } else {
                            options.inDensity = Int.MAX_VALUE
                            options.inTargetDensity = ya.f_2.o(Int.MAX_VALUE * finalScale)
                        }
                    }
                } else {
                    // When the bounds are unknown, the image is decoded at full size.
                    options.inSampleSize = 1
                    options.inScaled = false
                }
            }

            // --- Actual decode ---
            val decoded: Bitmap? = bufferedSource.use {
                BitmapFactory.decodeStream(qc.i_2(it, 1), null, options)
            }
            val decodeError = catchingSource.v
            if (decodeError != null) throw decodeError
            // BitmapFactory returns null when it cannot decode the data.
            var decodedResult: Bitmap = checkNotNull(decoded) {
                "BitmapFactory returned a null bitmap. Often this means BitmapFactory could not decode the image data read from the input source (e.g. network, disk, or memory) as it's not encoded as a valid image format."
            }
            // Setting the density to the screen dpi makes the drawable below draw the bitmap at
            // its pixel size.
            decodedResult.density = context.resources.displayMetrics.densityDpi

            // --- Exif transformations ---
            if (isFlipped || totalRotation > 0) {
                // The flip is added before the rotation, both around the centre; reversing them
                // changes the result for orientations 5 and 7.
                val matrix = Matrix()
                val pivotX = decodedResult.width / 2.0f
                val pivotY = decodedResult.height / 2.0f
                if (isFlipped) {
                    matrix.postScale(-1.0f, 1.0f, pivotX, pivotY)
                }
                if (totalRotation > 0) {
                    matrix.postRotate(totalRotation.toFloat(), pivotX, pivotY)
                }
                val targetRect = RectF(0.0f, 0.0f, decodedResult.width.toFloat(), decodedResult.height.toFloat())
                // Rotating a 400x200 bitmap 90 degrees about (200,100) maps it to left 100, top
                // -100, so it is moved back to the origin.
                matrix.mapRect(targetRect)
                if (targetRect.left != 0.0f || targetRect.top != 0.0f) {
                    matrix.postTranslate(-targetRect.left, -targetRect.top)
                }
                // For 90 or 270 degrees the output swaps width and height.
                val finalBitmap = if (totalRotation != 90 && totalRotation != 270) {
                    Bitmap.createBitmap(
                        decodedResult.width, decodedResult.height,
                        decodedResult.config ?: Bitmap.Config.ARGB_8888
                    )
                } else {
                    Bitmap.createBitmap(
                        decodedResult.height, decodedResult.width,
                        decodedResult.config ?: Bitmap.Config.ARGB_8888
                    )
                }
                Canvas(finalBitmap).drawBitmap(decodedResult, matrix, d8.l_2.a)
                // The source is recycled after the copy, so only `finalBitmap` is still usable.
                decodedResult.recycle()
                decodedResult = finalBitmap
            }

            val drawable = BitmapDrawable(context.resources, decodedResult)
            // Marks the result as changed when it was either sampled or density-scaled.
            val transformed = options.inSampleSize > 1 || options.inScaled
            d8.g_2(drawable, transformed)
        }
        17 -> i.a_2(2, target as q8.a_2)
        18 -> ya.f_2.m(target as Array<Any?>)
        // Returns `target` unchanged.
        19 -> target
        20 -> {
            val captured = target as xb.c_2
            // Builds a descriptor named "kotlinx.serialization.Polymorphic" with no type
            // parameters, then pairs it with `captured.a`.
            val descriptor = wa.h_2.y(
                "kotlinx.serialization.Polymorphic",
                yb.c_2.a,
                arrayOf<yb.f_2>(),
                m1.b_2(29, captured)
            )
            yb.b_2(descriptor, captured.a)
        }
        21 -> {
            val capturedH = target as yb.h_2
            za.a_2.M1(capturedH, capturedH.g)
        }
        else -> collectEntries()
    }

    /**
     * Reached from `invoke` for kinds 22 and up and for negative kinds.
     */
    fun collectEntries(): List<*> = when (kind) {
        22 -> target as List<*>
        // `e!!` throws when `e` is null, and each element is cast to X509Certificate.
        23 -> (target as hc.m_2).e!!.a().map { it as X509Certificate }
        else -> {
            // Collects directory roots and jar roots from the class loader `b`, then merges both
            // lists.
            val rScan = target as rc.e_2
            val fileSystem = rScan.c

            // Class path roots that are plain directories.
            val fsResources = Collections.list(rScan.b.getResources("")).mapNotNull { url ->
                if (url.protocol == "file") {
                    // Only file: URLs are kept; roots with any other protocol are dropped.
                    sa.g_2(fileSystem, kc.e0_2.k(File(url.toURI())))
                } else {
                    null
                }
            }

            // Class path roots that are jar archives, each opened as a zip file system.
            val jarEntries = Collections.list(rScan.b.getResources("META-INF/MANIFEST.MF")).mapNotNull { url ->
                val s = url.toString()
                // The "!" that separates the archive from the entry is searched from index 6; a
                // URL without the prefix or without "!" is skipped.
                val bangIndex = if (nb.j_2.E0(s, "jar:file:", false)) nb.j_2.r0(s, "!", 6) else -1
                if (bangIndex == -1) {
                    null
                } else {
                    // Dropping the first four characters, "jar:", turns
                    // jar:file:/x/a.jar!/META-INF/MANIFEST.MF into file:/x/a.jar.
                    val zipPath = kc.e0_2.k(File(URI.create(s.substring(4, bangIndex))))
                    // The handle is closed when this block ends; only the zip file system built
                    // from the entries is kept.
                    val zipFileSystem = fileSystem.j(zipPath).use { handle ->
                        // Scan backwards for the end of central directory record, past a possible comment.
                        var scanOffset = handle.d() - 22
                        if (scanOffset < 0L) {
                            throw IOException("not a zip: size=" + handle.d())
                        }
                        // A zip comment is at most 65535 bytes, so the scan goes back no more than
                        // 65536 bytes.
                        val stopOffset = Math.max(scanOffset - 65536L, 0L)
                        var eocdSource = ya.f_2.d(handle.j(scanOffset))
                        while (true) {
                            val signature = try {
                                eocdSource.C()
                            } catch (e: Throwable) {
                                eocdSource.close()
                                throw e
                            }
                            // On a match `eocdSource` stays open, positioned just after the
                            // signature, for the reads below.
                            if (signature == 101010256) {
                                break
                            }
                            // Each miss closes the source and moves back one byte.
                            eocdSource.close()
                            scanOffset--
                            if (scanOffset < stopOffset) {
                                throw IOException("not a zip: end of central directory signature not found")
                            }
                            eocdSource = ya.f_2.d(handle.j(scanOffset))
                        }
                        var record = try {
                            // The 16-bit fields are masked to unsigned values, and archives spread
                            // over several disks are rejected.
                            val diskNumber = eocdSource.d().toInt() and 0xffff
                            val diskWithCentralDir = eocdSource.d().toInt() and 0xffff
                            val entryCount = (eocdSource.d().toInt() and 0xffff).toLong()
                            val totalEntryCount = (eocdSource.d().toInt() and 0xffff).toLong()
                            if (entryCount != totalEntryCount || diskNumber != 0 || diskWithCentralDir != 0) {
                                throw IOException("unsupported zip: spanned")
                            }
                            // Skips the 4-byte central directory size.
                            eocdSource.o(4L)
                            // The 32-bit offset is masked so that it stays non-negative.
                            val centralDirectoryOffset = eocdSource.C().toLong() and 0xffffffffL
                            val commentLength = eocdSource.d().toInt() and 0xffff
                            // Fields read back later as `c` for the comment length, `a` for the
                            // entry count and `b` for the central directory offset.
                            val eocdRecord = h.u0_2(commentLength, entryCount, centralDirectoryOffset)
                            // Skips over the comment.
                            eocdSource.j(commentLength.toLong())
                            eocdRecord
                        } catch (e: Throwable) {
                            eocdSource.close()
                            throw e
                        }
                        eocdSource.close()

                        // A zip64 locator directly before the record points to the zip64 record.
                        val zip64LocatorOffset = scanOffset - 20
                        if (zip64LocatorOffset > 0L) {
                            ya.f_2.d(handle.j(zip64LocatorOffset)).use { locator ->
                                if (locator.C() == 117853008) {
                                    val diskWithZip64Record = locator.C()
                                    val zip64RecordOffset = locator.N()
                                    // The third value read, the total disk count, must be 1.
                                    if (locator.C() != 1 || diskWithZip64Record != 0) {
                                        throw IOException("unsupported zip: spanned")
                                    }
                                    record = ya.f_2.d(handle.j(zip64RecordOffset)).use { zip64 ->
                                        val zip64Signature = zip64.C()
                                        if (zip64Signature != 101075792) {
                                            throw IOException(
                                                "bad zip: expected " + wa.h_2.G0(101075792) +
                                                    " but was " + wa.h_2.G0(zip64Signature)
                                            )
                                        }
                                        // Skips the record size and the two version fields.
                                        zip64.o(12L)
                                        val diskNumber = zip64.C()
                                        val diskWithCentralDir = zip64.C()
                                        val entryCount = zip64.N()
                                        // The entry count must equal the total count that follows
                                        // it.
                                        if (entryCount != zip64.N() || diskNumber != 0 || diskWithCentralDir != 0) {
                                            throw IOException("unsupported zip: spanned")
                                        }
                                        // Skips the central directory size.
                                        zip64.o(8L)
                                        val centralDirectoryOffset = zip64.N()
                                        h.u0_2(record.c, entryCount, centralDirectoryOffset)
                                    }
                                }
                            }
                        }

                        // Read the central directory entries.
                        val entries = ArrayList<rc.f_2>()
                        ya.f_2.d(handle.j(record.b)).use { centralDirectory ->
                            val entryCount = record.a
                            var index = 0L
                            while (index < entryCount) {
                                val entry = wa.h_2.k1(centralDirectory)
                                // An entry whose local header offset is at or past the central
                                // directory is rejected.
                                if (entry.g >= record.b) {
                                    throw IOException("bad zip: local file header offset >= central directory offset")
                                }
                                // Every entry is read so the stream moves forward, but only those
                                // accepted by `kc.e0_2.b` are kept.
                                if (kc.e0_2.b(entry.a)) {
                                    entries.add(entry)
                                }
                                index++
                            }
                        }
                        qc.m0_2(zipPath, fileSystem, wa.h_2.x(entries))
                    }
                    sa.g_2(zipFileSystem, rc.e_2.e)
                }
            }
            // Merges the jar roots with the directory roots.
            ta.r_2.M3(jarEntries, fsResources)
        }
    }
}
