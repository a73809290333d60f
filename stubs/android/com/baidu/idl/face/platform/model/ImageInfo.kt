// Stand-in for the Baidu face SDK's ImageInfo: one captured image, JPEG in base64.
package com.baidu.idl.face.platform.model

class ImageInfo(val base64: String)
