/*
 * Draws a guitar headstock picture with one circle per string entry, each labeled with its name,
 * and tracks which entry is selected and which are tuned. On each changed layout the subclass
 * hooks pick a crop area, the picture is cropped and scaled to the full view height, the mirrored
 * copy for left mode is rebuilt, and the entries and their coordinates are set up, in that order.
 * Switching the mode repeats the pick, entry and coordinate steps on the UI queue. A tap on a
 * circle selects that entry and may play its sound. tunOk and autoSelectChord match a frequency
 * against the entries' yinFen.hz values to mark progress and fire a one-time listener.
 */
package com.elvitro.jtpu.view.lin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.google.gson.Gson
import com.elvitro.jtpu.R
import com.elvitro.jtpu.SoundPoolHelper
import com.elvitro.jtpu.YinFen
import com.elvitro.jtpu.util.BitmapUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

abstract class BaseHeadStockView : View {

     //view 宽度
     var selfWidth = 0
     /**
      * Both sizes come from the layout bounds in onLayout and stay 0 until the first changed
      * layout.
      */
     var selfHeight = 0
     /**
      * The right-mode image is the cropped, scaled and shifted picture from loadHeadStockImg. The
      * left-mode image is its mirror, built lazily. headerStockImg holds whichever of the two
      * onDraw paints.
      */
     var rightModeHeaderStockImg: Bitmap? = null
     var leftModeHeaderStockImg: Bitmap? = null
     var headerStockImg: Bitmap? = null

     //头部 原文x 坐标
     var headerImgLeft = 0f

     //头部 原文 y 坐标
     var headerImgTop = 0f

     /**
      * Crop rectangle in the source drawable, read by loadHeadStockImg. pickH must not be 0
      * because the scaled width divides by it.
      */
     var pickX = 0f
     var pickY = 0f
     var pickW = 0f
     var pickH = 0f

     //头部图片水平偏移量
     var headerImgLeftMargin = 0f

     /**
      * One ninth of the view height, set in onLayout; for example, 900 px tall gives 100 px.
      */
     var cellHeight = 0f

     /**
      * Passed to BitmapUtil.translateBgInBitmap after the picture is scaled.
      */
     var translateActionHeight = 100

     /**
      * Radius of every entry circle, also used as the tap hit radius; it is not assigned in this
      * class.
      */
     var cirTextR = 0f
     /**
      * Set to 1 dp in init. An unchecked circle is a colored disc with a black disc this much
      * smaller drawn over it, which leaves a ring of this width.
      */
     var cirLineWidth = 0f

     /**
      * Pending task that clears isPlaying. It is replaced on each tap that plays a sound.
      */
     var playTask: Runnable? = null

     var chordTipPaoBitmap: Bitmap? = null

     var highLightLeftBitmap: Bitmap? = null
     var highLightRightBitmap: Bitmap? = null

     var chordDataSelectListener:  ((TunChordData) -> Unit)? = null

     var tunChordDataArray: Array<TunChordData>? = null

     /**
      * Called once when every entry is tuned. The flag below blocks repeat calls, and reset() does
      * not clear it.
      */
     var allTunOkListener: (() -> Unit)? = null
     var allTunOkListenerCallFinish: Boolean = false
     /**
      * True from a tap that plays a sound until the reported audio duration plus 200 ms has
      * passed.
      */
     var isPlaying = false

     constructor(context: Context) : super(context) {
          init()
     }

     constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
          init()
     }

     constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
          context,
          attributeSet,
          defStyleAttr
     ) {
          init()
     }

     /**
      * Writes the view's drawing cache as a PNG in the app's external files folder, then prints
      * sizes and the entries as JSON to standard output. Stream errors propagate as IOException.
      */
     @Throws(IOException::class)
     fun saveBitmap() {
          val file = File(context.getExternalFilesDir(null), "screen_bitmap.png")
          // The cache has to be enabled before reading drawingCache so that the bitmap gets built;
          // it is turned off again after the write.
          this.isDrawingCacheEnabled = true
          val bitmap = this.drawingCache
          val fileOutputStream = FileOutputStream(file)
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
          fileOutputStream.flush()
          fileOutputStream.close()
          isDrawingCacheEnabled = false

          tunChordDataArray?.let { chordDataArray ->
               println("width : $selfWidth, height : $selfHeight, cirTextR : $cirTextR, btnPointIntos: ${Gson().toJson(chordDataArray)}")
               println("left high light : ${highLightLeftBitmap?.width}, ${highLightLeftBitmap?.height}")
               println("qipao : ${chordTipPaoBitmap?.width}, ${chordTipPaoBitmap?.height}")
               println("img margin left : ${headerImgLeftMargin}")
          }
          println("save finish!!")
     }

     /**
      * Unchecks the previous entry, checks the new one and queues a redraw; setting null clears
      * the selection.
      */
     var currentSelectedChordData: TunChordData? = null
          set(value) {
               field?.isCheck = false
               field = value
               value?.isCheck = true
               post { postInvalidate() }
          }

     /**
      * Every assignment reloads the picture, entries and coordinates through switchMode, even when
      * the mode is unchanged.
      */
     var currentMode: MODE = MODE.MODE_RIGHT
          set(value) {
               field = value
               switchMode()
          }

     /**
      * Read by loadHeadStockImg, so a subclass must change it before the first layout for the
      * change to take effect.
      */
     var headerStockImgResId = R.drawable.final_header_stock_stand_guitar

     val paint = Paint(Paint.ANTI_ALIAS_FLAG)

     /**
      * Scales both highlight images to 40 x 54 dp; at density 2.0 that is 80 x 108 px.
      */
     open fun initHighLightBitmap() {
          val width = TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP, 40f,
               context.resources.displayMetrics
          )

          val height = TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP, 54f,
               context.resources.displayMetrics
          )

          highLightLeftBitmap =
               BitmapUtil.scaleBitmap(
                    this.context,
                    R.drawable.icon_hight_light_left,
                    width.toInt(),
                    height.toInt()
               )
          highLightRightBitmap =
               BitmapUtil.scaleBitmap(
                    this.context,
                    R.drawable.icon_hight_light_right,
                    width.toInt(),
                    height.toInt()
               )
     }
     /**
      * Keeps the screen on, sets the ring width and scales the tip bubble to 44 x 54 dp.
      */
     private fun init() {
          this.keepScreenOn = true
          cirLineWidth = TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP, 1f,
               context.resources.displayMetrics
          )

          val width = TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP, 44f,
               context.resources.displayMetrics
          )
          val height = TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP, 54f,
               context.resources.displayMetrics
          )
          chordTipPaoBitmap =
               BitmapUtil.scaleBitmap(
                    this.context,
                    R.drawable.chord_tip_pao,
                    width.toInt(),
                    height.toInt()
               )

          // This runs during construction, so an override must not rely on subclass properties,
          // which are not yet initialized at this point.
          initHighLightBitmap()
     }

     /**
      * Marks each untuned entry whose hz equals the selected entry's hz as tuned; entries with
      * equal hz are all marked together. allTunOk stays true only if every entry is tuned after
      * this pass. For example, if five of six entries are tuned and the selection matches the
      * sixth, the listener fires. Nothing happens when there are no entries or no selection.
      */
     fun tunOk() {
          tunChordDataArray?.let { chordDataArray ->
               currentSelectedChordData?.let { currentChord ->
                    var allTunOk = true
                    for (chordData in chordDataArray) {
                         if (chordData.tunOk) {
                              continue
                         }
                         chordData.tunOk = chordData.yinFen.hz == currentChord.yinFen.hz
                         allTunOk = chordData.tunOk && allTunOk
                    }
                    postInvalidate()
                    if (allTunOk && !allTunOkListenerCallFinish) {
                         allTunOkListener?.let { it() }
                         allTunOkListenerCallFinish = true
                    }
               }

          }

     }

     /**
      * Clears the selection and every entry's check and tuned flags, but leaves
      * allTunOkListenerCallFinish as it is.
      */
     fun reset() {
          currentSelectedChordData = null
          tunChordDataArray?.let { chordDataArray ->
               for (chordData in chordDataArray) {
                    chordData.isCheck = false
                    chordData.tunOk = false
               }
          }
          postInvalidate()
     }

     /**
      * Finds the entry hz nearest to the given hz, using -1 as a marker that none has been seen
      * yet. On ties the earlier entry wins because the comparison is strict. For example, with
      * entries at 82 and 110 and an input of 100, 110 is chosen (10 away). Returns null when the
      * nearest is more than 32 away.
      */
     fun autoSelectChord(hz: Float): TunChordData? {
          var deltaHz = -1f
          var findHz = 0f
          tunChordDataArray?.let { chordDataArray ->
               for (chordData in chordDataArray) {
                    val delta = Math.abs(hz - chordData.yinFen.hz)
                    if (deltaHz == -1f) {
                         findHz = chordData.yinFen.hz
                         deltaHz = delta
                    } else if (delta < deltaHz) {
                         findHz = chordData.yinFen.hz
                         deltaHz = delta
                    }
               }
          }

          if (Math.abs(findHz - hz) > 32) {
               return null
          }


          var sameHzTunChordDatas = mutableListOf<TunChordData>()
          tunChordDataArray?.let { chordDataArray ->
               for (chordData in chordDataArray) {
                    if (chordData.yinFen.hz == findHz) {
                         sameHzTunChordDatas.add(chordData)
                    }
                    // Every entry sharing the found hz is flagged checked, so several circles can
                    // show as selected at the same time.
                    chordData.isCheck = chordData.yinFen.hz == findHz
               }
          }

          // Prefers the first untuned entry with that hz. If all are tuned, the first one is
          // returned. The setter queues a redraw in both cases.
          for (chordData in sameHzTunChordDatas) {
               if (!chordData.tunOk) {
                    currentSelectedChordData = chordData
                    return chordData
               }
          }
          currentSelectedChordData = sameHzTunChordDatas.get(0)
          postInvalidate()
          return currentSelectedChordData
     }

     /**
      * Posted to the UI queue. It runs the same steps in the same order as onLayout, apart from
      * reloading the picture, so it needs a picture that is already loaded.
      */
     fun switchMode() {
          post {
               initHeaderStockImg()
               initTunChordDataArray()
               initCoordinate()
               postInvalidate()
          }

     }

     /**
      * Work is skipped unless the bounds changed, so the scaled bitmaps are rebuilt only on a size
      * change.
      */
     override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
          super.onLayout(changed, left, top, right, bottom)
          if (!changed) {
               return
          }
          selfHeight = bottom - top
          cellHeight = selfHeight.toFloat() / 9f
          selfWidth = right - left

          initHeaderStockImgParams()
          loadHeadStockImg()
          // The mirrored image is made again from the image just loaded at the new size.
          leftModeHeaderStockImg = null
          initHeaderStockImg()

          initTunChordDataArray()

          initCoordinate()
     }


     /**
      * Crops the pick rectangle and scales it to the full view height, keeping the crop's aspect
      * ratio. For example, a 300 x 600 crop in a 1200 px tall view becomes 600 x 1200.
      */
     open fun loadHeadStockImg() {
          rightModeHeaderStockImg =
               BitmapUtil.pickAndScaleBitmap(
                    context, headerStockImgResId,
                    pickX.toInt(), pickY.toInt(), pickW.toInt(), pickH.toInt(),
                    //按照图片原比例放大
                    (selfHeight * (pickW / pickH)).toInt(), selfHeight
               )
          rightModeHeaderStockImg =
               BitmapUtil.translateBgInBitmap(
                    rightModeHeaderStockImg!!,
                    translateActionHeight
               )
     }


     fun initHeaderStockImg() {
          // The left-mode image is the right-mode image mirrored. It is created once per layout
          // and then reused, so rightModeHeaderStockImg must already be loaded.
          headerStockImg = if (currentMode == MODE.MODE_LEFT) {
               if (leftModeHeaderStockImg == null) {
                    leftModeHeaderStockImg =
                         BitmapUtil.flipHorizontalBitmap(
                              rightModeHeaderStockImg!!
                         )
               }

               leftModeHeaderStockImg
          } else {
               rightModeHeaderStockImg
          }

          // Centers the picture horizontally, then shifts it by the margin, and aligns its bottom
          // with the view's bottom. For example, a 1080 px wide view and a 600 px wide image give
          // 240, and a margin of 20 gives 260.
          headerImgLeft = (selfWidth - headerStockImg!!.width) / 2f
          headerImgLeft += headerImgLeftMargin
          headerImgTop = (selfHeight - headerStockImg!!.height).toFloat()
     }

     /**
      * Right mode shows the loaded picture; left mode shows its horizontal mirror.
      */
     enum class MODE {
          MODE_LEFT,
          MODE_RIGHT
     }


     /**
      * The picture is drawn first so that the circles are painted over it. headerStockImg must
      * already be set by a layout.
      */
     override fun onDraw(canvas: Canvas?) {
          canvas?.let {
               it.drawBitmap(headerStockImg!!, headerImgLeft, headerImgTop, null)
               drawYinFuText(canvas)
          }
     }

     /**
      * For each entry it draws the circle and the name, then, for a checked entry, the tip bubble
      * with the name and a left or right highlight image.
      */
     private fun drawYinFuText(canvas: Canvas) {
          val context = this.context
          val displayMetrics = context.resources.displayMetrics

          tunChordDataArray?.let { chordDataArray ->
               for (chordData in chordDataArray) {
                    if (chordData.isCheck) {
                         paint.color = Color.WHITE
                         canvas.drawCircle(chordData.x, chordData.y, cirTextR, paint)
                    } else {
                         // The unchecked style draws a ring: the color3B3D3C disc, with a black
                         // disc drawn over it.
                         paint.color = context.resources.getColor(R.color.color3B3D3C)
                         canvas.drawCircle(chordData.x, chordData.y, cirTextR, paint)
                         paint.color = Color.BLACK
                         canvas.drawCircle(
                              chordData.x, chordData.y, cirTextR - cirLineWidth, paint
                         )
                    }

                    val textSize = TypedValue.applyDimension(
                         TypedValue.COMPLEX_UNIT_SP, 24f, displayMetrics
                    )
                    paint.textSize = textSize
                    val bound = Rect()
                    paint.getTextBounds(chordData.name, 0, chordData.name.length, bound)
                    // Tuned entries take color7DB01E first. A checked entry gets black text on its
                    // white disc, and all others get white text.
                    if (chordData.tunOk) {
                         paint.color = context.resources.getColor(R.color.color7DB01E)
                    } else if (chordData.isCheck) {
                         paint.color = Color.BLACK
                    } else {
                         paint.color = Color.WHITE
                    }
                    // Centers the text on the circle, using the baseline at half the text height
                    // below the center. For example, with text 40 x 30 px at (200, 300), it is
                    // drawn at (180, 315).
                    canvas.drawText(
                         chordData.name,
                         chordData.x - (bound.width() / 2f),
                         chordData.y + (bound.height() / 2f),
                         paint
                    )

                    if (chordData.isCheck) {
                         canvas.drawBitmap(
                              chordTipPaoBitmap!!, chordData.tipIconX, chordData.tipIconY, null
                         )

                         val textSize = TypedValue.applyDimension(
                              TypedValue.COMPLEX_UNIT_SP, 22f, displayMetrics
                         )
                         paint.textSize = textSize
                         paint.color = Color.BLACK
                         val bound = Rect()
                         paint.getTextBounds(chordData.name, 0, chordData.name.length, bound)
                         // The subtraction and addition of bound.height cancel out, so the
                         // baseline sits at half the bubble's height. A 108 px bubble puts it 54
                         // px below tipIconY.
                         val textY =
                              chordData.tipIconY + (chordTipPaoBitmap!!.height / 4f * 2 - bound.height()) + bound.height()
                         val x =
                              chordData.tipIconX + (chordTipPaoBitmap!!.width - bound.width()) / 2f
                         canvas.drawText(
                              chordData.name, x, textY, paint
                         )

                         // indexOf compares using the data class equals, so it returns the first
                         // entry equal to this one in every field.
                         var needSetLeftHighLight = isUseLeftHighLight(chordDataArray.indexOf(chordData))
                         canvas.drawBitmap(
                              if (needSetLeftHighLight) highLightLeftBitmap!! else highLightRightBitmap!!,
                              chordData.highLightX,
                              chordData.highLightY,
                              null
                         )
                    }
               }
          }

     }

     /**
      * Returns true for every event so that the view receives the whole gesture up to ACTION_UP,
      * which is when hits are tested.
      */
     override fun onTouchEvent(event: MotionEvent?): Boolean {
          if (event != null && event.action == MotionEvent.ACTION_UP) {
               tunChordDataArray?.let { chordDataArray ->
                    for (chordData in chordDataArray) {
                         val dx = Math.abs(event.x - chordData.x)
                         val dy = Math.abs(event.y - chordData.y)
                         // Straight-line distance from the tap to the circle center; for example,
                         // dx 3 and dy 4 give 5. The loop does not stop at a hit, so with
                         // overlapping circles the last hit becomes the selection.
                         val d = Math.sqrt((dx * dx + dy * dy).toDouble())
                         if (d <= cirTextR) {
                              currentSelectedChordData?.let { it.isCheck = false }
                              currentSelectedChordData = chordData
                              currentSelectedChordData!!.isCheck = true
                              postInvalidate()
                              chordDataSelectListener?.let { it(chordData) }
                              //点击事件
                              if (chordData.soundId > 0) {
                                   isPlaying = true
                                   SoundPoolHelper.playSound(
                                        chordData.soundId
                                   )
                                   // Cancels the earlier timer so that it cannot clear isPlaying
                                   // while a newer sound is still playing.
                                   playTask?.let { handler.removeCallbacks(it) }
                                   playTask = Runnable {
                                        isPlaying = false
                                   }
                                   val audioTime =
                                        SoundPoolHelper.getAudioDuration(
                                             context,
                                             chordData.soundId
                                        )
                                   // The delay is the reported duration plus 200, in the
                                   // milliseconds that postDelayed expects; 1500 gives 1700.
                                   handler.postDelayed(playTask!!, audioTime.toLong() + 200)
                              }
                         }
                    }
               }
          }
          return true
     }


     /**
      * Runs in onLayout just before loadHeadStockImg, so the crop values it sets are the ones used
      * for the load.
      */
     abstract fun initHeaderStockImgParams()

     /**
      * Runs last in both onLayout and switchMode, after headerImgLeft, headerImgTop and the
      * entries are set.
      */
     abstract fun initCoordinate()

     /**
      * Runs after the picture for the current mode is chosen, and again on each mode switch.
      */
     abstract fun initTunChordDataArray()

     /**
      * Receives the checked entry's index in tunChordDataArray; true selects the left highlight
      * image.
      */
     abstract fun isUseLeftHighLight(index: Int): Boolean


     /**
      * One string entry. x and y are the circle center, the highLight and tipIcon pairs are bitmap
      * top-left corners, and yinFen.hz is what matching compares. Because every field is mutable,
      * equality and hashing change when the flags change.
      */
     data class TunChordData constructor(
          var name: String,
          var yinFen: YinFen,
          var x: Float = 0f,
          var y: Float = 0f,
          var highLightX: Float = 0f,
          var highLightY: Float = 0f,
          var tipIconX: Float = 0f,
          var tipIconY: Float = 0f,
          var soundId: Int = 0,
          var isCheck: Boolean = false,
          var tunOk: Boolean = false
     )
}
