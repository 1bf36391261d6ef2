/*
 * Cuts fixed fractional regions out of obverse and reverse photos and saves each one as a JPEG
 * temp file in the app cache. The public suspend functions run on the Default dispatcher and call
 * cropRegionToSlotFile once per region. That helper gets a downsampled, EXIF-upright bitmap from
 * decodeUprightBitmap, clamps the ratio box to it, crops, compresses and recycles. A failure
 * yields null for that region alone, so the reverse pair may hold one file and one null.
 */
package com.example.poc_android_app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SmartMacroAutoCropper {

    /**
     * Crops the OBVERSE image to isolate the Eagle Swastika section.
     */
    suspend fun generateObverseMacroCrop(context: Context, obverseFile: File): File? = withContext(Dispatchers.Default) {
        cropRegionToSlotFile(
            context = context,
            sourceFile = obverseFile,
            slot = ScanPhotoSlotType.EAGLE_SWASTIKA,
            leftRatio = 0.20f,
            topRatio = 0.08f,
            rightRatio = 0.80f,
            bottomRatio = 0.54f
        )
    }

    /**
     * Crops the REVERSE image to isolate the Hinge and Catch sections.
     */
    suspend fun generateReverseMacroCrops(context: Context, reverseFile: File): Pair<File?, File?> = withContext(Dispatchers.Default) {
        val hinge = cropRegionToSlotFile(
            context = context,
            sourceFile = reverseFile,
            slot = ScanPhotoSlotType.HINGE,
            leftRatio = 0.22f,
            topRatio = 0.06f,
            rightRatio = 0.78f,
            bottomRatio = 0.52f
        )
        // The catch box starts at 0.48 of the height, overlapping the hinge box's lower 0.04.
        val catch = cropRegionToSlotFile(
            context = context,
            sourceFile = reverseFile,
            slot = ScanPhotoSlotType.CATCH,
            leftRatio = 0.22f,
            topRatio = 0.48f,
            rightRatio = 0.78f,
            bottomRatio = 0.94f
        )
        Pair(hinge, catch)
    }

    private fun cropRegionToSlotFile(
        context: Context,
        sourceFile: File,
        slot: ScanPhotoSlotType,
        leftRatio: Float,
        topRatio: Float,
        rightRatio: Float,
        bottomRatio: Float
    ): File? {
        if (!sourceFile.exists()) return null

        try {
            val inputBitmap = decodeUprightBitmap(sourceFile) ?: return null
            val bitmapWidth = inputBitmap.width
            val bitmapHeight = inputBitmap.height

            // For a 1000 px wide bitmap with leftRatio 0.22, left is 220; clamping leaves at least
            // 10 pixels to its right.
            val left = (bitmapWidth * leftRatio).toInt().coerceIn(0, maxOf(0, bitmapWidth - 10))
            val top = (bitmapHeight * topRatio).toInt().coerceIn(0, maxOf(0, bitmapHeight - 10))
            // With the same bitmap and ratios 0.22 to 0.78, width is 560, ending at 780. If the
            // bitmap is under 10 pixels, the range is empty and coerceIn throws, which the catch
            // turns into null.
            val width = ((rightRatio - leftRatio) * bitmapWidth).toInt().coerceIn(10, bitmapWidth - left)
            val height = ((bottomRatio - topRatio) * bitmapHeight).toInt().coerceIn(10, bitmapHeight - top)

            val croppedBitmap = Bitmap.createBitmap(inputBitmap, left, top, width, height)
            // createBitmap may hand back the source itself, so the source is recycled only when a
            // distinct bitmap came back.
            if (croppedBitmap != inputBitmap) {
                inputBitmap.recycle()
            }

            // The temp name gets a unique middle part, so repeated crops of one slot do not
            // overwrite each other.
            val outputFile = File.createTempFile("mildex_${slot.key}_", ".jpg", context.cacheDir)
            FileOutputStream(outputFile).use { out ->
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
            }
            croppedBitmap.recycle()
            return outputFile
        } catch (e: Exception) {
            Log.e("SmartMacroAutoCropper", "Failed to auto-crop ${slot.key}", e)
            return null
        }
    }

    private fun decodeUprightBitmap(file: File): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        var inSampleSize = 1
        val maxDim = maxOf(options.outWidth, options.outHeight)
        // Doubles the sample size until the longer side fits 2200; 5000 px gives 4, loading about
        // 1250 px.
        while (maxDim / inSampleSize > 2200) {
            inSampleSize *= 2
        }
        val loadOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
        val inputBitmap = BitmapFactory.decodeFile(file.absolutePath, loadOptions) ?: return null

        // Unreadable EXIF, and orientations other than the three rotations, leave the bitmap
        // unrotated.
        val exif = try { ExifInterface(file.absolutePath) } catch (e: Exception) { null }
        val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL

        val rotationAngle = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        if (rotationAngle == 0f) return inputBitmap

        // Rotating by 90 or 270 swaps width and height, so the crop ratios apply to the upright
        // image.
        val matrix = Matrix().apply { postRotate(rotationAngle) }
        val rotated = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.width, inputBitmap.height, matrix, true)
        if (rotated != inputBitmap) {
            inputBitmap.recycle()
        }
        return rotated
    }
}
