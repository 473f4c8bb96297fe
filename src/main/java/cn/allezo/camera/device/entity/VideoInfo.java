/*
 * Carries a video file's path, width, height and state as public, serializable strings.
 */
package cn.allezo.camera.device.entity;

import java.io.Serializable;

public class VideoInfo implements Serializable {
    public String FilePath;
    public String VideoWidth;
    public String VideoHeight;
    public String VideoState;
}
