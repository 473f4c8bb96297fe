// Part of the dash cam stand-in (DashCam): the camera's H.264 handling. Splits an Annex-B stream into access
// units, and has isoparser write recorded access units as an MP4 file (one video track), as the camera's recorder does.
package stubs.camera;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class H264 {

	/** Access units of an Annex-B stream, each with its start codes; a unit ends before a non-VCL NAL or a new picture. */
	static List<byte[]> accessUnits(byte[] d) {
		List<byte[]> out = new ArrayList<>();
		int start = -1;
		boolean vcl = false;
		for (int i = 0; i + 3 < d.length; i++) {
			if (d[i] != 0 || d[i + 1] != 0 || d[i + 2] != 1) continue;
			int at = i > 0 && d[i - 1] == 0 ? i - 1 : i, type = d[i + 3] & 0x1f;
			boolean picture = type == 1 || type == 5;
			if (vcl && (!picture || i + 4 < d.length && (d[i + 4] & 0x80) != 0)) {
				out.add(Arrays.copyOfRange(d, start, at));
				start = at;
				vcl = false;
			}
			if (start < 0) start = at;
			vcl |= picture;
			i += 2;
		}
		if (start >= 0) out.add(Arrays.copyOfRange(d, start, d.length));
		return out;
	}

	/** Whether an access unit holds an IDR picture. */
	static boolean idr(byte[] au) {
		for (int i = 0; i + 3 < au.length; i++)
			if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1 && (au[i + 3] & 0x1f) == 5) return true;
		return false;
	}

	/** An MP4 of the access units at fps pictures a second, made by isoparser from their Annex-B stream. */
	static byte[] mp4(List<byte[]> aus, int fps) throws IOException {
		ByteArrayOutputStream annexB = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (byte[] au : aus) annexB.write(au);
		Movie movie = new Movie();
		movie.addTrack(new H264TrackImpl(new MemoryDataSourceImpl(annexB.toByteArray()), "eng", fps, 1));
		DefaultMp4Builder builder = new DefaultMp4Builder();
		builder.setFragmenter(track -> new long[] {1}); // one chunk: the default leaves a clip of a few frames none
		builder.build(movie).writeContainer(Channels.newChannel(out));
		return out.toByteArray();
	}
}
