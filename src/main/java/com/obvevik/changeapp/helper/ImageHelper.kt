/*
 * Bitmap helpers: downscaling to size limits, rotating a bitmap upright from the EXIF orientation
 * of its file, and loading a URL into an ImageView with Glide. scaleImage computes both aspect
 * ratios and hands them to getScaledBitmap, which picks the width or height route from the
 * bitmap's shape; the other functions stand alone.
 */
package com.obvevik.changeapp.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import java.io.IOException

object ImageHelper {

    private fun scaleDimensionsFromHeight(
        bm: Bitmap,
        maxHeight: Int,
        bmOriginalHeight: Int,
        originalWidthToHeightRatio: Double
    ): Bitmap {
        // The height becomes the smaller of the limit and 55% of the original, even when the limit
        // would allow more; 3000x4000 with a 1024 limit gives a height of 1024 and a width of 1024
        // times 0.75, so 768.
        val finalHeight: Int = Math.min(maxHeight.toDouble(), bmOriginalHeight * .55).toInt()
        val finalWidth = (finalHeight * originalWidthToHeightRatio).toInt()
        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, false)
    }

    private fun scaleDimensionsFromWidth(
        bm: Bitmap,
        maxWidth: Int,
        bmOriginalWidth: Int,
        originalHeightToWidthRatio: Double
    ): Bitmap {
        // Landscape images are capped at 75% of their original width or the limit, whichever is
        // smaller; 4000x3000 with a 1024 limit gives 1024 by 768.
        val finalWidth = Math.min(maxWidth.toDouble(), bmOriginalWidth * .75).toInt()
        val finalHeight = (finalWidth * originalHeightToWidthRatio).toInt()
        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, false)
    }

    private fun getScaledBitmap(
        bm: Bitmap,
        bmOriginalWidth: Int,
        bmOriginalHeight: Int,
        originalWidthToHeightRatio: Double,
        originalHeightToWidthRatio: Double,
        maxHeight: Int,
        maxWidth: Int
    ): Bitmap {
        var bm = bm
        // A bitmap already within both limits is returned as the same instance, unscaled.
        if (bmOriginalWidth > maxWidth || bmOriginalHeight > maxHeight) {

            // A wider-than-tall image is scaled by width; square and portrait images go by height.
            if (bmOriginalWidth > bmOriginalHeight) {
                bm = scaleDimensionsFromWidth(bm, maxWidth, bmOriginalWidth, originalHeightToWidthRatio)
            } else {
                bm = scaleDimensionsFromHeight(
                    bm,
                    maxHeight,
                    bmOriginalHeight,
                    originalWidthToHeightRatio
                )
            }
        }
        return bm
    }

    private fun reRotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Filtering is on, so the rotated pixels are smoothed; for 90 and 270 degrees the result
        // swaps width and height.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    @Throws(IOException::class)
    fun fixImageOrientation(image: Bitmap, imagePath: Uri): Bitmap {
        var rotatedBitmap: Bitmap = image

        // EXIF is read from the Uri's file path, so it only works for Uris that map to a file; a
        // null path becomes an empty path. A missing tag reads as 0, which like every other value
        // except the three rotations leaves the image unchanged.
        val orientation =  ExifInterface(imagePath.path ?: "")
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotatedBitmap = reRotateImage(image, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotatedBitmap = reRotateImage(image, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotatedBitmap = reRotateImage(image, 270f)
        }

        return rotatedBitmap
    }

    fun scaleImage(image: Bitmap, width: Int, height: Int): Bitmap {

        val originalWidth = image.width
        val originalHeight = image.height

        // Both ratios are computed in double; a zero width or height gives an infinite or NaN
        // ratio.
        val originalWidthToHeightRatio = 1.0 * originalWidth / originalHeight
        val originalHeightToWidthRatio = 1.0 * originalHeight / originalWidth

        return getScaledBitmap(
            image,
            originalWidth,
            originalHeight,
            originalWidthToHeightRatio,
            originalHeightToWidthRatio,
            height,
            width
        )
    }

    fun loadImage(context: Context, url:String?, target: ImageView, placeholder: Drawable? = null, crossfade: Boolean = false){
        if(!url.isNullOrBlank()){
            // The crossfade branch fades the image in over 1000 ms and sets no placeholder; the
            // other branch shows the placeholder while loading.
            if(crossfade){
                GlideApp.with(context)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade(1000))
                    .into(target)
            }else {
                GlideApp.with(context)
                    .load(url)
                    .placeholder(placeholder)
                    .into(target)
            }
        }else{
            // Clearing cancels any pending request for the target first, so an earlier load cannot
            // later overwrite the placeholder.
            Glide.with(context).clear(target)
            target.setImageDrawable(placeholder)
        }
    }
}
