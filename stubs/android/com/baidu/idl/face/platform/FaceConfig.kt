// Stand-in for the Baidu face SDK's FaceConfig, FaceStatusNewEnum and LivenessTypeEnum (a device
// camera and recognition service no registry serves): the capture settings and the members called.
package com.baidu.idl.face.platform

class FaceConfig {
    var blurnessValue = 0.5f
    var brightnessValue = 40f
    var cropHeight = 640
    var minFaceSize = 200
    var headPitchValue = 10
    var headRollValue = 10
    var headYawValue = 10
    var occlusionValue = 0.5f
    var notFaceValue = 0.6f
    var livenessTypeList: List<LivenessTypeEnum> = listOf(LivenessTypeEnum.Eye)
    var isLivenessRandom = false
}

enum class FaceStatusNewEnum { OK, DetectRemindCodeTimeout, FaceLivenessActionCodeTimeout }

enum class LivenessTypeEnum { Eye, Mouth, HeadUp, HeadDown, HeadLeft, HeadRight, HeadLeftOrRight }
