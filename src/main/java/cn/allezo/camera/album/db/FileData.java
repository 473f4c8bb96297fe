/*
 * Declares an empty public class with no fields or methods.
 */
package cn.allezo.camera.album.db;

public class FileData {
}
