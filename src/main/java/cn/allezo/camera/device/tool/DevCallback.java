/*
 * Callback contract registered with AVAPIs, which forwards native audio and video data to it.
 */
package cn.allezo.camera.device.tool;

public interface DevCallback {
    void AudioCallback(byte[] bytes_pkg, int bytes_len);

    void VideoCallback(byte[] bytes_pkg, int len, int frameType, int frameNo, long pts, int resolution);

    void DevStateCallback(int state);
}
