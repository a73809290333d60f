package com.ixdalio.rx.face

/**
 * The server check a liveness capture is sent to.
 */
enum class FaceVerifyApiType {
    Verify, Add, ScanVerify, VideoPlayingVerify, RealNameAuth
}
