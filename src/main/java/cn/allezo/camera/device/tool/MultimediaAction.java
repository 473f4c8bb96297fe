/*
 * Static relay that hands video frames and audio packets to one registered listener, dropping data
 * while none is set. Both callbacks share that listener, so one object implements both methods.
 */
package cn.allezo.camera.device.tool;

public class MultimediaAction {

    private static MultimediaListener mListener = null;

    /**
     * 视频数据
     */
    public static void ActionMultimediaVideoCallback(byte[] bytes_pkg, int bytes_len, int frameType, int frameNo, long pts, int resolution) {
        if (mListener != null) {
            mListener.OnMultimediaVideoCallback(bytes_pkg, bytes_len, frameType, frameNo, pts, resolution);
        }
    }

    /**
     * 音频数据
     */
    public static void ActionMultimediaAudioCallback(byte[] bytes_pkg, int bytes_len) {
        if (mListener != null) {
            mListener.OnMultimediaAudioCallback(bytes_pkg, bytes_len);
        }
    }

    /**
     * Replaces any earlier listener; passing null detaches it so later data is dropped.
     */
    public static void SetMultimediaActionListener(MultimediaListener mlistener) {
        mListener = mlistener;
    }

    public interface MultimediaListener {
        void OnMultimediaVideoCallback(byte[] bytes_pkg, int bytes_len, int frameType, int frameNo, long pts, int resolution);

        void OnMultimediaAudioCallback(byte[] bytes_pkg, int bytes_len);
    }
}
