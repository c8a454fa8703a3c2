/*
 * Helpers that mirror a bitmap, decode a resource and optionally crop and resize it, and turn
 * pure-black pixels transparent. The resource helpers decode first, then transform. They recycle
 * each intermediate bitmap only when the next step produced a different one, so the bitmap they
 * return has not been recycled. translateBgInBitmap recycles its argument, while
 * flipHorizontalBitmap leaves its input untouched. Callers own every returned bitmap.
 */
package com.elvitro.jtpu.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix

class BitmapUtil {
    companion object {

        /**
         * 镜像翻转Bitmap
         */
        fun flipHorizontalBitmap(originBitmap: Bitmap): Bitmap {
            // Draws into a new ARGB_8888 bitmap of the same size, so the source bitmap stays as it
            // is and remains owned by the caller.
            val bitmap = Bitmap.createBitmap(
                originBitmap.width, originBitmap.height, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val matrix: Matrix = canvas.matrix
            // The mirror is a scale about x=0 followed by a shift of one width. For width 100,
            // x=10 goes to -10 and then to 90. Translating before scaling would put every pixel at
            // a negative x, off the canvas.
            matrix.setScale(-1f, 1f)
            matrix.postTranslate(originBitmap.width.toFloat(), 0f)

            canvas.drawBitmap(originBitmap, matrix, null)
            return bitmap
        }

        /**
         * 截取并且缩放图片
         *
         * @param context
         * @param bitmapResId  要截取的源图片资源id
         * @param pickX   截取位置X
         * @param pickY   截取位置Y
         * @param pickW   截取的宽度
         * @param pickH   截取的高度
         * @param scaleW  缩放宽度
         * @param scaleH  缩放高度
         *
         * @return 处理后的图片
         */
        fun pickAndScaleBitmap(
            context: Context,
            bitmapResId: Int,
            pickX: Int,
            pickY: Int,
            pickW: Int,
            pickH: Int,
            scaleW: Int,
            scaleH: Int
        ): Bitmap {
            //取出原图
            val copyBitmap =
                BitmapFactory.decodeResource(context.resources, bitmapResId)

            //截取部分图
            val pickBitmap = Bitmap.createBitmap(
                copyBitmap, pickX, pickY, pickW, pickH
            )

            if (pickBitmap != copyBitmap) {
                //截取整张图时，createBitmap方法返回原图本身，这时就不能释放原图
                copyBitmap.recycle()
            }

            //缩放图片
            val scaledBitmap = Bitmap.createScaledBitmap(
                pickBitmap, scaleW, scaleH,true
            )

            if (scaledBitmap != pickBitmap) {
                //当指定宽高和原图宽高一致时，createScaledBitmap方法不会创建新的Bitmap，这时就不能释放pickBitmap
                //否者会出现 pickBitmap was not recycled，从而导致crash
                pickBitmap.recycle()
            }
            return scaledBitmap
        }

        /**
         * 缩放图片
         *
         * @param context
         * @param bitmapResId  要缩放的源图片资源id
         * @param scaleW  缩放宽度
         * @param scaleH  缩放高度
         *
         * @return 缩放后的图片
         */
        fun scaleBitmap(
            context: Context,
            bitmapResId: Int,
            scaleW: Int,
            scaleH: Int
        ): Bitmap {
            //取出原图
            val sourceBitmap =
                BitmapFactory.decodeResource(context.resources, bitmapResId)

            //缩放图片
            val scaledBitmap = Bitmap.createScaledBitmap(
                sourceBitmap, scaleW, scaleH,true
            )

            if (scaledBitmap != sourceBitmap) {
                //当指定宽高和原图宽高一致时，createScaledBitmap方法不会创建新的Bitmap，这时就不能释放sourceBitmap
                //否者会出现 sourceBitmap was not recycled，从而导致crash
                sourceBitmap.recycle()
            }
            return scaledBitmap
        }

        /**
         * 将bitmap中指定高度范围内的黑色背景替换成透明色
         *
         * @param originBitmap 要处理的bitmap，处理后会被回收
         * @param height 指定处理图片的高度范围（不包含该行像素），该参数如果大于这张图片的高或不大于0，则直接处理整张图片
         *
         * @return 处理后的bitmap
         */
        fun translateBgInBitmap(originBitmap: Bitmap, height: Int = 0): Bitmap {
            //设置可变
            val bitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, true)
            // The input is recycled right after the mutable copy is made, so callers must drop
            // their reference to it.
            originBitmap.recycle()

            //获取图片宽， 高
            val width = bitmap.width
            val maxHeight = bitmap.height
            // Rows 0 until realMaxHeight are processed. For a 200-pixel-tall bitmap, height 0 or
            // 300 gives all 200 rows, and height 50 gives rows 0 to 49.
            var realMaxHeight = if (height <= 0 || height > maxHeight) maxHeight else height

            // The inclusive range 0..width-1 visits every column; a zero width gives an empty
            // range.
            val maxWidth = width - 1
            //处理
            for (i in 0..maxWidth) {
                for (j in 0 until realMaxHeight) {
                    //获取当前像素RGB
                    val color = bitmap.getPixel(i, j)
                    // Alpha is not checked, so any pixel whose RGB is all 0 becomes transparent
                    // whatever its opacity, while near-black such as (1,0,0) is kept.
                    val r = Color.red(color)
                    val g = Color.green(color)
                    val b = Color.blue(color)

                    //如果当前像素为黑色则透明化
                    if (r == 0 && g == 0 && b == 0) {
                        bitmap.setPixel(i, j, Color.TRANSPARENT)
                    }
                }
            }
            return bitmap
        }
    }
}
