/*
 * Holds one static media listener and forwards each frame given to ActionMediaListener to it,
 * dropping frames while none is set.
 */
package cn.allezo.camera.device.tool;

public class ActionMedia {
    private static OnMediaListener mListener;

    public static void ActionMediaListener(byte[] buf, int frameLength, int frameNo, long framePts, int frameType) {
        if (mListener != null) {
            mListener.onMediaData(buf, frameLength, frameNo, framePts, frameType);
        }
    }

    public static void setOnMediaListener(OnMediaListener listener) {
        mListener = listener;
    }

    public interface OnMediaListener {
        public void onMediaData(byte[] buf, int frameLength, int frameNo, long framePts, int frameType);
    }


}
