package uts.sdk.modules.xlbNativeWebrtc;

public final class R {
    private R() {}
}
