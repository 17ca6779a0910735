/*
 * Renders the stage into an MP4 on a background thread. Each frame is drawn with android.graphics
 * the way the stage shows it (backdrop, camera picture or floor band, characters with their
 * names, caption banner, name label), converted to NV12 and encoded as H.264. The audio track of
 * the captured video or recording, when there is one, is copied into the same file.
 */
package com.melletor.autoanim

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextPaint
import android.text.TextUtils
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.roundToInt

object Mp4Exporter {
    /** Frames per second of the video; the recorder samples poses at the same rate. */
    const val FRAME_RATE = 24

    private const val LONG_SIDE = 640
    private const val BIT_RATE = 2_000_000
    private const val STILL_DURATION_US = 3_000_000L
    private const val TIMEOUT_US = 10_000L

    /**
     * Calls [onResult] exactly once, on the export thread, with success or the first error.
     * [customFrames] items that are [CharacterPoseSample]s give one frame each and drive the first
     * character; without them the picture stays still for as long as the audio lasts.
     */
    fun export(
        context: Context,
        outputUri: Uri,
        aspectRatio: Float,
        backgroundColorArgb: Int,
        cameraUri: Uri?,
        characters: List<ExportCharacter>,
        caption: String,
        characterName: String,
        captureVideoUri: Uri?,
        captureVideoPath: String?,
        customFrames: List<Any>?,
        onResult: (Result<Unit>) -> Unit
    ) {
        thread(name = "mp4-export") {
            val result = runCatching {
                val samples = customFrames.orEmpty().filterIsInstance<CharacterPoseSample>()
                val stage = StageRenderer(context, aspectRatio, backgroundColorArgb, cameraUri, characters, caption, characterName)
                try {
                    encode(context, outputUri, stage, samples, captureVideoUri, captureVideoPath)
                } finally {
                    stage.release()
                }
            }
            onResult(result)
        }
    }

    private fun encode(context: Context, outputUri: Uri, stage: StageRenderer, samples: List<CharacterPoseSample>, captureVideoUri: Uri?, captureVideoPath: String?) {
        val audio = openAudio(context, captureVideoUri, captureVideoPath)
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var pfd: ParcelFileDescriptor? = null
        try {
            val fd = context.contentResolver.openFileDescriptor(outputUri, "rwt").also { pfd = it }
                ?: throw FileNotFoundException("Cannot open $outputUri")
            val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, stage.width, stage.height).apply {
                // The frames are converted to NV12, which is what the semi-planar format means.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { codec = it }
            encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            val mux = MediaMuxer(fd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }

            var videoTrack = -1
            var audioTrack = -1
            val info = MediaCodec.BufferInfo()

            // Writes whatever the encoder has ready; at the end of the stream, waits for its flag.
            fun drain(endOfStream: Boolean) {
                while (true) {
                    val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (endOfStream) continue else return
                    }
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        videoTrack = mux.addTrack(encoder.outputFormat)
                        if (audio != null) audioTrack = mux.addTrack(audio.format)
                        mux.start()
                        continue
                    }
                    if (index < 0) continue
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (!isConfig && info.size > 0) {
                        check(videoTrack >= 0) { "Encoder gave data before its output format" }
                        val buffer = encoder.getOutputBuffer(index)!!
                        buffer.position(info.offset).limit(info.offset + info.size)
                        mux.writeSampleData(videoTrack, buffer, info)
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }

            // A null frame queues the end of the stream.
            fun queue(frame: ByteArray?, ptsUs: Long) {
                var index = encoder.dequeueInputBuffer(TIMEOUT_US)
                while (index < 0) {
                    drain(false)
                    index = encoder.dequeueInputBuffer(TIMEOUT_US)
                }
                frame?.let { encoder.getInputBuffer(index)!!.apply { clear(); put(it) } }
                val flags = if (frame == null) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                encoder.queueInputBuffer(index, 0, frame?.size ?: 0, ptsUs, flags)
            }

            // One frame per pose sample, timed by the sample clock (kept strictly increasing);
            // otherwise one still picture repeated at FRAME_RATE for the audio's length.
            val stillDurationUs = audio?.durationUs ?: STILL_DURATION_US
            val frameCount = if (samples.isNotEmpty()) samples.size else ((stillDurationUs * FRAME_RATE + 999_999L) / 1_000_000L).toInt().coerceAtLeast(1)
            val still = if (samples.isEmpty()) stage.draw(null) else null
            var ptsUs = -1L
            for (i in 0 until frameCount) {
                val frame = still ?: stage.draw(samples[i])
                val nextUs = if (still == null) samples[i].timeUs - samples[0].timeUs else i * 1_000_000L / FRAME_RATE
                ptsUs = maxOf(nextUs, ptsUs + 1)
                queue(frame, ptsUs)
                drain(false)
            }
            queue(null, ptsUs + 1_000_000L / FRAME_RATE)
            drain(true)

            if (audio != null) copyAudio(audio.extractor, mux, audioTrack)
            mux.stop()
        } finally {
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { muxer?.release() }
            runCatching { audio?.extractor?.release() }
            runCatching { pfd?.close() }
        }
    }

    private class AudioSource(val extractor: MediaExtractor, val format: MediaFormat) {
        val durationUs = format.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }?.getLong(MediaFormat.KEY_DURATION)
    }

    // The captured video's Uri wins over the recording's path; no source or no audio track gives null.
    private fun openAudio(context: Context, uri: Uri?, path: String?): AudioSource? {
        if (uri == null && path.isNullOrBlank()) return null
        val extractor = MediaExtractor()
        try {
            if (uri != null) extractor.setDataSource(context, uri, null) else extractor.setDataSource(path!!)
            for (track in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(track)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    extractor.selectTrack(track)
                    return AudioSource(extractor, format)
                }
            }
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        extractor.release()
        return null
    }

    private fun copyAudio(extractor: MediaExtractor, muxer: MediaMuxer, track: Int) {
        check(track >= 0) { "Audio track was not added to the muxer" }
        val buffer = ByteBuffer.allocate(512 * 1024)
        val info = MediaCodec.BufferInfo()
        while (true) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) return
            val isSync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
            info.set(0, size, extractor.sampleTime, if (isSync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }

    /**
     * Draws the stage on one reused Bitmap and converts it into one reused NV12 array. Sizes
     * that the stage gives in dp use [dp], a frame's width over the 360 dp of a phone stage.
     */
    private class StageRenderer(
        context: Context, aspectRatio: Float, private val backgroundArgb: Int, cameraUri: Uri?,
        private val characters: List<ExportCharacter>, private val caption: String, private val characterName: String,
    ) {
        val width: Int
        val height: Int
        init {
            val ratio = aspectRatio.takeIf { it.isFinite() && it > 0f } ?: 1f
            val even = { side: Float -> ((side / 2f).roundToInt() * 2).coerceAtLeast(2) }
            width = if (ratio >= 1f) LONG_SIDE else even(LONG_SIDE * ratio)
            height = if (ratio >= 1f) even(LONG_SIDE / ratio) else LONG_SIDE
        }

        private val dp = width / 360f
        private val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(bitmap)
        private val pixels = IntArray(width * height)
        private val yuv = ByteArray(width * height * 3 / 2)
        private val camera: Bitmap? = cameraUri?.let { uri ->
            runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF1F5F9.toInt(); isFakeBoldText = true }

        /** Draws one frame, with [lead] driving the first character when given, and returns its NV12 bytes. */
        fun draw(lead: CharacterPoseSample?): ByteArray {
            canvas.drawColor(backgroundArgb)
            if (camera != null) {
                // Centre crop: the largest part of the picture with the frame's aspect.
                val scale = maxOf(width / camera.width.toFloat(), height / camera.height.toFloat())
                val srcW = (width / scale).toInt()
                val srcH = (height / scale).toInt()
                val left = (camera.width - srcW) / 2
                val top = (camera.height - srcH) / 2
                canvas.drawBitmap(camera, Rect(left, top, left + srcW, top + srcH), Rect(0, 0, width, height), fill)
            } else {
                fill.color = 0xFF131B32.toInt()
                canvas.drawRect(0f, height * 0.75f, width.toFloat(), height.toFloat(), fill)
            }
            characters.forEachIndexed { index, c ->
                val pose = lead?.takeIf { index == 0 }
                drawCharacter(c, pose?.x ?: c.x, pose?.y ?: c.y, pose?.scale ?: c.scale, pose?.rotationZ ?: 0f, pose?.mouthOpen ?: false)
            }
            // Same look as the stage's caption banner: StudioCard at 88% with a half-cyan border.
            if (caption.isNotBlank()) drawLabel(caption, 11f, centerX = width / 2f, top = 8 * dp)
            if (characterName.isNotBlank()) drawLabel(characterName, 9f, centerX = null, top = null)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            toNv12()
            return yuv
        }

        private fun drawCharacter(c: ExportCharacter, x: Float, y: Float, scale: Float, rotation: Float, mouthOpen: Boolean) {
            // Placement as on the stage: clamped centre, figure 64 × 88 dp times scale, top 50 dp above it.
            val w = 64 * dp * scale
            val h = 88 * dp * scale
            val cx = x.coerceIn(0.06f, 0.94f) * width
            val top = y.coerceIn(0.12f, 0.92f) * height - 50 * dp
            text.textSize = 9 * dp
            canvas.save()
            canvas.rotate(rotation, cx, top + (h + 12 * dp) / 2f)
            canvas.translate(cx - w / 2f, top)
            val mid = w * 0.5f
            val headR = w * 0.42f
            val headTop = h * 0.08f
            fun line(color: Int, x0: Float, y0: Float, x1: Float, y1: Float, widthFraction: Float) {
                stroke.color = color
                stroke.strokeWidth = w * widthFraction
                canvas.drawLine(x0, y0, x1, y1, stroke)
            }
            fun oval(color: Int, left: Float, ovalTop: Float, ovalW: Float, ovalH: Float) {
                fill.color = color
                canvas.drawOval(RectF(left, ovalTop, left + ovalW, ovalTop + ovalH), fill)
            }
            // ProHumanCharacter's drawing, in the same order and fractions.
            line(c.pantsColorArgb, mid - w * 0.11f, h * 0.68f, mid - w * 0.14f, h * 0.92f, 0.13f)
            line(c.pantsColorArgb, mid + w * 0.11f, h * 0.68f, mid + w * 0.14f, h * 0.92f, 0.13f)
            line(0xFF1E222D.toInt(), mid - w * 0.14f, h * 0.93f, mid - w * 0.02f, h * 0.94f, 0.11f)
            line(0xFF1E222D.toInt(), mid + w * 0.14f, h * 0.93f, mid + w * 0.25f, h * 0.94f, 0.11f)
            line(c.skinColorArgb, mid - w * 0.18f, h * 0.38f, mid - w * 0.29f, h * 0.60f, 0.10f)
            line(c.skinColorArgb, mid + w * 0.18f, h * 0.38f, mid + w * 0.29f, h * 0.60f, 0.10f)
            oval(c.skinColorArgb, mid - w * 0.07f, h * 0.26f, w * 0.14f, h * 0.14f)
            oval(c.shirtColorArgb, mid - w * 0.24f, h * 0.33f, w * 0.48f, h * 0.37f)
            oval(c.skinColorArgb, mid - headR * 0.5f, headTop, headR, h * 0.32f)
            oval(c.hairColorArgb, mid - headR * 0.52f, headTop - h * 0.02f, headR * 1.04f, h * 0.14f)
            oval(0xFF1C1816.toInt(), mid - headR * 0.26f, headTop + h * 0.14f, headR * 0.11f, h * 0.04f)
            oval(0xFF1C1816.toInt(), mid + headR * 0.15f, headTop + h * 0.14f, headR * 0.11f, h * 0.04f)
            if (mouthOpen) {
                oval(0xFF7A1C2E.toInt(), mid - headR * 0.15f, headTop + h * 0.22f, headR * 0.30f, h * 0.05f)
            } else {
                line(0xFF8C3E43.toInt(), mid - headR * 0.12f, headTop + h * 0.245f, mid + headR * 0.12f, headTop + h * 0.245f, 0.03f)
            }
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(c.name, mid, h + 10 * dp, text)
            canvas.restore()
        }

        // A rounded pill of text; centreX and top null put it in the bottom-left corner.
        private fun drawLabel(label: String, sizeSp: Float, centerX: Float?, top: Float?) {
            text.textSize = sizeSp * dp
            text.textAlign = Paint.Align.LEFT
            val shown = TextUtils.ellipsize(label, text, width - 36 * dp, TextUtils.TruncateAt.END).toString()
            val boxW = text.measureText(shown) + 20 * dp
            val boxH = text.textSize * 1.3f + 8 * dp
            val left = centerX?.minus(boxW / 2f) ?: (8 * dp)
            val boxTop = top ?: (height - 8 * dp - boxH)
            val box = RectF(left, boxTop, left + boxW, boxTop + boxH)
            fill.color = 0xE0141929.toInt()
            canvas.drawRoundRect(box, 12 * dp, 12 * dp, fill)
            stroke.color = 0x8000E5FF.toInt()
            stroke.strokeWidth = dp
            canvas.drawRoundRect(box, 12 * dp, 12 * dp, stroke)
            canvas.drawText(shown, left + 10 * dp, box.centerY() - (text.ascent() + text.descent()) / 2f, text)
        }

        // BT.601 limited range: a full Y plane, then U and V interleaved for each 2 × 2 block.
        private fun toNv12() {
            var uv = width * height
            for (row in 0 until height) {
                for (col in 0 until width) {
                    val p = pixels[row * width + col]
                    val r = Color.red(p)
                    val g = Color.green(p)
                    val b = Color.blue(p)
                    yuv[row * width + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                    if (row % 2 == 0 && col % 2 == 0) {
                        yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                        yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    }
                }
            }
        }

        fun release() {
            bitmap.recycle()
            camera?.recycle()
        }
    }
}
