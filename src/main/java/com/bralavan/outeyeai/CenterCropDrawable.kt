/*
 * Draws one launch image so that it fills the drawable's bounds like centre-crop: the picture is
 * scaled until it covers both dimensions and then centred, so any overflow falls outside the
 * bounds. The bitmap is decoded once in the constructor and kept for the drawable's lifetime.
 * Decoding uses a cheap bounds-only pass first, which lets the full decode be downsampled to
 * roughly screen size. Alpha and colour filter are stored on the shared Paint and take effect on
 * the next draw.
 */
package com.bralavan.outeyeai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable

class CenterCropDrawable(context: Context) : Drawable() {
    private val bitmap: Bitmap
    private val paint: Paint

    init {
        // The decode runs synchronously here, so constructing this drawable costs a full image
        // decode on the calling thread.
        bitmap = decodeSampledBitmapFromResource(context)
        paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
    }

    private fun decodeSampledBitmapFromResource(context: Context): Bitmap {
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight in options
        // and allocates no pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(
            context.resources,
            R.drawable.launch,
            options
        )

        val metrics = context.resources.displayMetrics
        val targetWidth = metrics.widthPixels
        val targetHeight = metrics.heightPixels

        options.inJustDecodeBounds = false
        // The target is the whole display in pixels, not the drawable's bounds.
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight)
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, so the image loses
        // any transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565

        return BitmapFactory.decodeResource(
            context.resources,
            R.drawable.launch,
            options
        )
    }

    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // The sample size doubles while halving it once more would still leave both sides at
            // or above the target. For example, a 4320x7680 image on a 1080x1920 screen steps 1 to
            // 2 to 4 and stops, decoding at 1080x1920.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return maxOf(inSampleSize, 1)
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()

        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()

        val scaleX = width / bitmapWidth
        val scaleY = height / bitmapHeight
        // Taking the larger ratio makes the image cover the bounds. For example, a 1080x1920
        // bitmap in 1080x2400 bounds gives scale 1.25, so it is drawn 1350x2400 at left -135.
        val scale = maxOf(scaleX, scaleY)

        val scaledWidth = bitmapWidth * scale
        val scaledHeight = bitmapHeight * scale
        val left = (width - scaledWidth) / 2f
        val top = (height - scaledHeight) / 2f

        canvas.drawBitmap(
            bitmap,
            null,
            RectF(left, top, left + scaledWidth, top + scaledHeight),
            paint
        )
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * TRANSLUCENT is reported whatever the alpha or image content.
     */
    override fun getOpacity(): Int {
        return android.graphics.PixelFormat.TRANSLUCENT
    }
}
