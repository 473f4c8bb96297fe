/*
 * Cuts the range from startMs to endMs out of an MP4 using mp4parser, without re-encoding. It
 * moves the start back to a keyframe of the first video track that has sync samples, crops every
 * track to the samples inside the range, and writes the kept tracks to dst. The start is moved
 * before any track is cropped, so audio begins at the same earlier time as video.
 */
package cn.allezo.camera.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

/**
 * 不重新编码地截取 MP4 的一段（视频和音频），起点对齐到前一个关键帧
 */
public class VideoCutTool {

	/**
	 * 同步执行；写出文件返回 true，截取范围内没有视频帧返回 false
	 */
	public static boolean startTrim(String src, File dst, long startMs, long endMs) throws IOException {
		Movie movie = MovieCreator.build(src);
		List<Track> tracks = movie.getTracks();
		// The original tracks stay in the tracks list, while the movie gets an empty list so that
		// only cropped tracks are added back.
		movie.setTracks(new LinkedList<Track>());
		double startTime = startMs / 1000.0;
		double endTime = endMs / 1000.0;
		// 起点只能从关键帧开始
		for (Track track : tracks) {
			long[] syncSamples = track.getSyncSamples();
			if ("vide".equals(track.getHandler()) && syncSamples != null && syncSamples.length > 0) {
				startTime = syncTimeBefore(track, syncSamples, startTime);
				break;
			}
		}
		boolean hasVideo = false;
		for (Track track : tracks) {
			long[] durations = track.getSampleDurations();
			long timescale = track.getTrackMetaData().getTimescale();
			long startSample = -1;
			long endSample = durations.length;
			// 以 timescale 为单位累加，免得浮点误差多截一帧
			long time = 0;
			for (int i = 0; i < durations.length; i++) {
				// Sample start times are summed in timescale units and compared with seconds
				// multiplied by the timescale. With timescale 1000 and 40-unit samples, cutting
				// from 1.0 s to 2.0 s gives startSample 25 and endSample 50. If the end lies past
				// the last sample, endSample stays at the track length.
				if (startSample < 0 && time >= startTime * timescale) {
					startSample = i;
				}
				if (time >= endTime * timescale) {
					endSample = i;
					break;
				}
				time += durations[i];
			}
			// A track with no sample in the range is left out, and only a kept video track causes
			// the file to be written.
			if (startSample < 0 || startSample >= endSample) {
				continue;
			}
			if ("vide".equals(track.getHandler())) {
				hasVideo = true;
			}
			movie.addTrack(new CroppedTrack(track, startSample, endSample));
		}
		if (hasVideo) {
			Container out = new DefaultMp4Builder().build(movie);
			FileOutputStream fos = new FileOutputStream(dst);
			try {
				out.writeContainer(fos.getChannel());
			} finally {
				fos.close();
			}
		}
		for (Track track : tracks) {
			track.close();
		}
		return hasVideo;
	}

	/**
	 * time 之前（含）最近一个关键帧的时间（秒）
	 */
	private static double syncTimeBefore(Track track, long[] syncSamples, double time) {
		long[] durations = track.getSampleDurations();
		long timescale = track.getTrackMetaData().getTimescale();
		long syncTime = 0;
		long t = 0;
		// Example: with 40-unit samples at timescale 1000 and keyframes at sample numbers 1 and 31
		// (index 30, at t = 1200), a start of 1.3 s scans up to the sample at 1280 and returns 1.2
		// s.
		for (int i = 0; i < durations.length && t <= time * timescale; i++) {
			// 关键帧序号从 1 开始
			if (Arrays.binarySearch(syncSamples, i + 1) >= 0) {
				syncTime = t;
			}
			t += durations[i];
		}
		return (double) syncTime / timescale;
	}
}
