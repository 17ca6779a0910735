/*
 * Opens the camera on the requested side once the surface exists, previews into it and, where
 * supported, runs face detection. The first face becomes a normalized centre, a scale and a tilt,
 * which are posted to the main thread. The holder shares the camera and texture, and destroying
 * the surface releases and clears both.
 */
package com.melletor.autoanim

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.compose.runtime.State
import kotlin.ranges.coerceIn

internal class LiveFaceSurfaceListener(
    private val holder: CameraFaceHolder,
    private val useFrontCamera: Boolean,
    private val currentOnFace: State<(Float, Float, Float, Float) -> Unit>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        holder.texture = st
        runCatching {
            val facing = if (useFrontCamera) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
            // Any exception in this block is swallowed; a failed open leaves holder.camera null
            // while holder.texture stays set.
            val count = Camera.getNumberOfCameras(); if (count <= 0) return@runCatching
            // If no camera matches the requested facing, camera 0 is used.
            var camId = 0
            val info = Camera.CameraInfo()
            for (i in 0 until count) {
                Camera.getCameraInfo(i, info)
                if (info.facing == facing) {
                    camId = i
                    break
                }
            }
            // Stored before the setup, so that destroying the surface releases it even if the setup fails.
            Camera.open(camId).also { holder.camera = it }.apply {
                setDisplayOrientation(90)
                setPreviewTexture(st)
                startPreview()

                val params = parameters
                if (params.maxNumDetectedFaces > 0) {
                    setFaceDetectionListener { faces, _ ->
                        if (faces.isNotEmpty()) {
                            val face = faces[0]
                            // Face coordinates range from -1000 to 1000 in sensor space; map them to 0..1 on the
                            // preview, which mirrors the front camera and then turns the image 90 degrees: the
                            // sensor's y runs right to left across the screen, its x down it (up when mirrored).
                            val nx = 1f - (face.rect.centerY() + 1000f) / 2000f
                            // For a front camera, a centerX of 200 gives 1200 / 2000 = 0.6, which
                            // is mirrored to 0.4.
                            val ny = if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (1f - (face.rect.centerX() + 1000f) / 2000f) else ((face.rect.centerX() + 1000f) / 2000f)
                            val normalizedFaceWidth = face.rect.height() / 2000f
                            // A face 640 units wide on screen (high in sensor space) gives 0.32 and a scale
                            // of 1.0. A full-width face gives 3.125, which is clamped to 1.8.
                            val scale = (normalizedFaceWidth / 0.32f).coerceIn(0.6f, 1.8f)

                            var tiltDeg = 0f
                            val leftEye = face.leftEye
                            val rightEye = face.rightEye
                            // Without both eye points the tilt stays 0. The eyes are turned upright like the
                            // face, so eyes of an upright face, apart only along the sensor's y, give 0.
                            // A right eye 100 right of and 100 below the left one upright gives 45 degrees,
                            // negated to -45 for the front camera.
                            if (leftEye != null && rightEye != null) {
                                val dx = if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (rightEye.y - leftEye.y) else (leftEye.y - rightEye.y)
                                val dy = if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (leftEye.x - rightEye.x) else (rightEye.x - leftEye.x)
                                val degrees = Math.toDegrees(kotlin.math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
                                tiltDeg = if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) -degrees else degrees
                            }

                            // The state's value is read when the post runs, so the latest callback
                            // is used rather than the one present when the listener was created.
                            Handler(Looper.getMainLooper()).post {
                                currentOnFace.value(nx, ny, scale, tiltDeg)
                            }
                        }
                    }
                    startFaceDetection()
                }
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        runCatching { holder.camera?.stopFaceDetection(); holder.camera?.stopPreview(); holder.camera?.release() }
        holder.camera = null
        holder.texture = null
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
}
