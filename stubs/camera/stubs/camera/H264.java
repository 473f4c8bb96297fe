// Part of the dash cam stand-in (DashCam): the camera's H.264 handling. Splits an Annex-B stream into access
// units, and writes recorded access units as an MP4 file (one video track), as the camera's recorder does.
package stubs.camera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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

	/** NAL units of an access unit, without start codes. */
	static List<byte[]> nals(byte[] au) {
		List<byte[]> out = new ArrayList<>();
		int from = -1;
		for (int i = 0; i + 2 < au.length; i++) {
			if (au[i] != 0 || au[i + 1] != 0 || au[i + 2] != 1) continue;
			if (from >= 0) out.add(Arrays.copyOfRange(au, from, i > 0 && au[i - 1] == 0 ? i - 1 : i));
			from = i += 3;
			i--;
		}
		if (from >= 0) out.add(Arrays.copyOfRange(au, from, au.length));
		return out;
	}

	static boolean idr(byte[] au) {
		for (byte[] n : nals(au)) if ((n[0] & 0x1f) == 5) return true;
		return false;
	}

	/** An MP4 of the access units at fps pictures a second: ftyp, mdat, moov (avc1 with SPS/PPS of the first unit). */
	static byte[] mp4(List<byte[]> aus, int fps) {
		ByteArrayOutputStream mdat = new ByteArrayOutputStream();
		byte[] sps = null, pps = null;
		int n = aus.size();
		int[] sizes = new int[n + 3], sync = new int[n + 2];
		sizes[2] = n;
		for (int k = 0; k < n; k++) {
			int before = mdat.size();
			for (byte[] nal : nals(aus.get(k))) {
				int t = nal[0] & 0x1f;
				if (t == 7 && sps == null) sps = nal;
				if (t == 8 && pps == null) pps = nal;
				if (t == 5 && sync[sync[1] + 1] != k + 1) sync[++sync[1] + 1] = k + 1;
				mdat.write(ByteBuffer.allocate(4).putInt(nal.length).array(), 0, 4);
				mdat.write(nal, 0, nal.length);
			}
			sizes[k + 3] = mdat.size() - before;
		}
		int[] wh = size(sps);
		int ms = n * 1000 / fps;
		byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), ints(512), "isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1));
		byte[] avcC = ByteBuffer.allocate(11 + sps.length + pps.length).put(new byte[] {1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1})
				.putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps).array();
		byte[] name = new byte[34];
		name[1] = 1; // frame count, then an empty compressor name
		byte[] avc1 = box("avc1", ints(0, 1, 0, 0, 0, 0, wh[0] << 16 | wh[1], 0x480000, 0x480000, 0), name, ints(0x18ffff), box("avcC", avcC));
		byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, n, 1)),
				box("stss", ints(Arrays.copyOf(sync, sync[1] + 2))), box("stsc", ints(0, 1, 1, n, 1)), box("stsz", ints(sizes)),
				box("stco", ints(0, 1, ftyp.length + 8)));
		byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
		byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, fps, n, 0x55c40000)),
				box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.ISO_8859_1), ints(0, 0, 0), new byte[1]), minf);
		int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
		byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x1000000, 0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 2)),
				box("trak", box("tkhd", ints(3, 0, 0, 1, 0, ms, 0, 0, 0, 0), ints(matrix), ints(wh[0] << 16, wh[1] << 16)), mdia));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ftyp, 0, ftyp.length);
		byte[] m = box("mdat", mdat.toByteArray());
		out.write(m, 0, m.length);
		out.write(moov, 0, moov.length);
		return out.toByteArray();
	}

	private static byte[] box(String type, byte[]... parts) {
		int len = 8;
		for (byte[] p : parts) len += p.length;
		ByteBuffer b = ByteBuffer.allocate(len).putInt(len).put(type.getBytes(StandardCharsets.ISO_8859_1));
		for (byte[] p : parts) b.put(p);
		return b.array();
	}

	private static byte[] ints(int... v) {
		ByteBuffer b = ByteBuffer.allocate(v.length * 4);
		for (int x : v) b.putInt(x);
		return b.array();
	}

	/** Picture width and height from an SPS (no scaling matrices). */
	static int[] size(byte[] sps) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int i = 0; i < sps.length; i++)
			if (!(i >= 2 && sps[i] == 3 && sps[i - 1] == 0 && sps[i - 2] == 0)) raw.write(sps[i]);
		Bits b = new Bits(raw.toByteArray());
		int profile = b.u(16) & 0xff;
		b.u(16);
		b.ue();
		if (Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128).contains(profile)) {
			if (b.ue() == 3) b.u(1);
			b.ue();
			b.ue();
			b.u(2);
		}
		b.ue();
		int poc = b.ue();
		if (poc == 0) b.ue();
		else if (poc == 1) {
			b.u(1);
			b.ue();
			b.ue();
			for (int i = b.ue(); i > 0; i--) b.ue();
		}
		b.ue();
		b.u(1);
		int w = (b.ue() + 1) * 16, h = b.ue() + 1, frames = b.u(1);
		h *= (2 - frames) * 16;
		if (frames == 0) b.u(1);
		b.u(1);
		if (b.u(1) == 1) {
			w -= 2 * (b.ue() + b.ue());
			h -= 2 * (2 - frames) * (b.ue() + b.ue());
		}
		return new int[] {w, h};
	}

	private static final class Bits {
		private final byte[] d;
		private int pos;

		Bits(byte[] d) {
			this.d = d;
		}

		int u(int n) {
			int v = 0;
			for (; n > 0; n--, pos++) v = v << 1 | (d[pos >> 3] >> (7 - (pos & 7)) & 1);
			return v;
		}

		int ue() {
			int zeros = 0;
			while (u(1) == 0) zeros++;
			return (1 << zeros) - 1 + u(zeros);
		}
	}
}
