package com.melletor.autoanim

import android.graphics.SurfaceTexture
import android.hardware.Camera

/**
 * Mutable holder for a camera and its preview texture.
 */
class CameraFaceHolder(
    var camera: Camera? = null,
    var texture: SurfaceTexture? = null
)
