package com.baidu.idl.face.platform;

/**
 * Stand-in for the Baidu face SDK's FaceSDKManager (a device camera and recognition service no
 * registry serves): holds the shared FaceConfig that the liveness screen reads.
 */
public class FaceSDKManager {

    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}
