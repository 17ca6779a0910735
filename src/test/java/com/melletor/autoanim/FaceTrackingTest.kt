package com.melletor.autoanim

import android.graphics.Point
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** How a detected face becomes the lead's pose: the camera listener's mapping, then the easing. */
@RunWith(RobolectricTestRunner::class)
class FaceTrackingTest {
    /** Reports [face] from a camera facing the given way and returns what the listener passed on. */
    private fun detect(front: Boolean, face: Camera.Face): List<Float> {
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        })
        Camera.open(0).apply { parameters.set("max-num-detected-faces-hw", "1"); release() }
        var reported = emptyList<Float>()
        val holder = CameraFaceHolder()
        val onFace: (Float, Float, Float, Float) -> Unit = { x, y, scale, tilt -> reported = listOf(x, y, scale, tilt) }
        LiveFaceSurfaceListener(holder, front, mutableStateOf(onFace)).onSurfaceTextureAvailable(SurfaceTexture(false), 100, 100)
        val camera = holder.camera!!
        val listener = Camera::class.java.getDeclaredField("mFaceListener").apply { isAccessible = true }.get(camera) as Camera.FaceDetectionListener
        listener.onFaceDetection(arrayOf(face), camera)
        shadowOf(Looper.getMainLooper()).idle()
        return reported
    }

    private fun face(rect: Rect, leftEye: Point? = null, rightEye: Point? = null) = Camera.Face().apply {
        this.rect = rect
        this.leftEye = leftEye
        this.rightEye = rightEye
    }

    @Test
    fun theSensorIsTurnedToThePortraitPreviewAndTheFaceSizeGivesTheScale() {
        // Sensor space lies a quarter turn from the preview: its y runs right to left across the
        // stage, its x down it, or up it when the front camera mirrors. An upright face's eyes lie
        // along the sensor's y and read as no tilt.
        val front = detect(true, face(Rect(-300, 200, 340, 840), Point(0, 0), Point(0, 100)))
        assertArrayEquals(floatArrayOf(0.24f, 0.49f, 1f, 0f), front.toFloatArray(), 1e-5f)
        val back = detect(false, face(Rect(-300, 200, 340, 840), Point(0, 0), Point(100, -100)))
        assertArrayEquals(floatArrayOf(0.24f, 0.51f, 1f, 45f), back.toFloatArray(), 1e-5f)
        // A face filling the frame is clamped to the largest scale; without eyes there is no tilt.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 1.8f, 0f), detect(true, face(Rect(-1000, -1000, 1000, 1000))).toFloatArray(), 1e-5f)
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun aCameraWhosePreviewFailsIsStillReleasedWithTheSurface() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val holder = CameraFaceHolder()
        val onFace: (Float, Float, Float, Float) -> Unit = { _, _, _, _ -> }
        val listener = LiveFaceSurfaceListener(holder, true, mutableStateOf(onFace))
        val texture = SurfaceTexture(false)
        listener.onSurfaceTextureAvailable(texture, 100, 100)
        val camera = holder.camera!!
        listener.onSurfaceTextureDestroyed(texture)
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun eachReadingEasesTheLeadTowardsTheFaceAndLocksTracking() {
        val lead = SceneCharacter(CharacterPreset(1, "Alex", StudioText, StudioText, StudioText, StudioText), 0.3f, 0.7f)
        val tracked = mutableStateOf(false)
        val x = mutableFloatStateOf(0.3f)
        val y = mutableFloatStateOf(0.7f)
        val scale = mutableFloatStateOf(1f)
        val tilt = mutableFloatStateOf(0f)
        FaceUpdateCallback(mutableStateListOf(lead), tracked, x, y, scale, tilt).invoke(0.8f, 0.5f, 1.8f, -40f)
        assertTrue(tracked.value)
        // 35% of the way for position and tilt, 25% for scale.
        assertEquals(0.475f, x.floatValue, 1e-5f)
        assertEquals(0.63f, y.floatValue, 1e-5f)
        assertEquals(1.2f, scale.floatValue, 1e-5f)
        assertEquals(-14f, tilt.floatValue, 1e-5f)
        assertArrayEquals(floatArrayOf(0.475f, 0.63f, 1.2f), floatArrayOf(lead.x, lead.y, lead.scale), 1e-5f)
    }
}

/** A camera that opens but can't start its preview, as on a busy device. */
@Implements(Camera::class)
class BusyCamera : ShadowCamera() {
    @Implementation
    override fun startPreview(): Unit = throw RuntimeException("preview failed")
}
