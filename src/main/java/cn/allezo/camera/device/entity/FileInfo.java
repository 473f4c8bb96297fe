/*
 * Holds a file's path, video width and height, and state as serializable strings.
 */
package cn.allezo.camera.device.entity;

import java.io.Serializable;

public class FileInfo implements Serializable {
    private String FilePath;
    public String VideoWidth;
    public String VideoHeight;
    private String FileState;
}
