/*
 * Wraps two Android MediaCodec decoders: an H.264 decoder that renders straight onto a caller's
 * Surface, and an AAC decoder whose output bytes go to a static callback. initVideo and initAudio
 * create, configure and start each codec. OnEncodeVideo and OnEncodeAudio then feed one packet per
 * call and drain whatever output is ready. releaseVideo stops and frees both. The feed methods do
 * nothing while their codec field is null, so they only work after the matching init call and
 * before release. The callback and START_AUDIO are static and shared by every instance, while the
 * first-audio-call flag belongs to each instance.
 */
package cn.allezo.camera.device.tool;

import android.annotation.SuppressLint;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SamMedia {
	private int buf_size;
	private String tag = "SamMedia";

	private MediaCodec mediaCodec = null;
	private MediaCodec AudioCodec = null;
	private Surface mSurface = null;

	private int mPrimePlaySize = 0;
	private int mPlayOffset = 0;

	private AudioTrack mAudioTrack;
	private int audio_num;
	/**
	 * Starts false for a new instance and is set by the first OnEncodeAudio call; releaseVideo
	 * does not clear it.
	 */
	private boolean flag;
	private long first_time;

	/**
	 * 初始化视频解码器
	 * 
	 * @param su
	 *            用于显示
	 * @return 1为已启动解码器，-1为未设置显示Surface
	 */
	@SuppressLint("NewApi")
	public int initVideo(Surface su, int w, int h, byte[] pps_sps, int resolution) {
		try {
			mSurface = su;
			// The decoder is created and stored before the surface check, so a null surface still
			// leaves mediaCodec non-null but never configured or started.
			mediaCodec = MediaCodec.createDecoderByType("video/avc");
			MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", w, h);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12 * 1024 * 1024);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30);
			// Surface color format matches configuring with a Surface below, where decoded frames
			// are rendered rather than read back as bytes.
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			byte[] header_sps = null;
			// 未提供参数集时按分辨率使用内置的SPS/PPS
			if (pps_sps == null) {
				// Only resolutions 0 to 6 have a built-in table; cases 0, 2, 3 and 6 carry
				// identical bytes, and any other value leaves header_sps null.
				switch (resolution) {
				case 0x0:
					header_sps = new byte[] { 0x00, 0x00, 0x00, 0x01,
							0x27, 0x4D, 0x00, 0x33, (byte) 0x9A, 0x64, 0x03, (byte) 0xC0, 0x11, 0x3F, 0x2C, (byte) 0xD4,
							0x04, 0x04, 0x05, 0x00, 0x00, 0x03, 0x03, (byte) 0xE9, 0x00, 0x00, (byte) 0xEA, 0x60, (byte) 0xE8, 0x60, 0x00, (byte) 0x98,
							(byte) 0x98, 0x00, 0x02, 0x62, 0x5A, (byte) 0xBB, (byte) 0xCB, (byte) 0x8D, 0x0C, 0x00, 0x13, 0x13,
							0x00, 0x00, 0x4C, 0x4B, 0x57, 0x79, 0x70, (byte) 0xA0, 0x00, 0x00, 0x00,
							0x01, 0x28, (byte) 0xEE, 0x3C, (byte) 0x80 };
					break;
				case 0x1:
					header_sps = new byte[] { 0x00, 0x00, 0x00, 0x01,
							0x27, 0x4D, 0x00, 0x33, (byte) 0x9A, 0x64, 0x01, 0x20, 0x05, 0x1D, 0x35, 0x01,
							0x01, 0x01, 0x40, 0x00, 0x00, (byte) 0xFA, 0x40, 0x00, 0x3A, (byte) 0x98, 0x3A, 0x18, 0x00, 0x2D, (byte) 0xC7, 0x00,
							0x00, (byte) 0xB7, 0x1B, 0x2E, (byte) 0xF2, (byte) 0xE3, 0x43, 0x00, 0x05, (byte) 0xB8, (byte) 0xE0, 0x00,
							0x16, (byte) 0xE3, 0x65, (byte) 0xDE, 0x5C, 0x28, 0x00, 0x00, 0x00,
							0x01, 0x28, (byte) 0xEE, 0x3C, (byte) 0x80 };
					break;
				case 0x2:
					header_sps = new byte[] { 0x00, 0x00, 0x00, 0x01,
							0x27, 0x4D, 0x00, 0x33, (byte) 0x9A, 0x64, 0x03, (byte) 0xC0, 0x11, 0x3F, 0x2C, (byte) 0xD4,
							0x04, 0x04, 0x05, 0x00, 0x00, 0x03, 0x03, (byte) 0xE9, 0x00, 0x00, (byte) 0xEA, 0x60, (byte) 0xE8, 0x60, 0x00, (byte) 0x98,
							(byte) 0x98, 0x00, 0x02, 0x62, 0x5A, (byte) 0xBB, (byte) 0xCB, (byte) 0x8D, 0x0C, 0x00, 0x13, 0x13,
							0x00, 0x00, 0x4C, 0x4B, 0x57, 0x79, 0x70, (byte) 0xA0, 0x00, 0x00, 0x00,
							0x01, 0x28, (byte) 0xEE, 0x3C, (byte) 0x80 };
					break;
				case 0x3:
					header_sps = new byte[] { 0x00, 0x00, 0x00, 0x01,
							0x27, 0x4D, 0x00, 0x33, (byte) 0x9A, 0x64, 0x03, (byte) 0xC0, 0x11, 0x3F, 0x2C, (byte) 0xD4,
							0x04, 0x04, 0x05, 0x00, 0x00, 0x03, 0x03, (byte) 0xE9, 0x00, 0x00, (byte) 0xEA, 0x60, (byte) 0xE8, 0x60, 0x00, (byte) 0x98,
							(byte) 0x98, 0x00, 0x02, 0x62, 0x5A, (byte) 0xBB, (byte) 0xCB, (byte) 0x8D, 0x0C, 0x00, 0x13, 0x13,
							0x00, 0x00, 0x4C, 0x4B, 0x57, 0x79, 0x70, (byte) 0xA0, 0x00, 0x00, 0x00,
							0x01, 0x28, (byte) 0xEE, 0x3C, (byte) 0x80 };
					break;
				case 0x4:
					header_sps = new byte[] { 0x00, 0x00, 0x00, 0x01,
							0x27, 0x4D, 0x00, 0x33, (byte) 0x9A, 0x64, 0x02, (byte) 0x80, 0x2D, (byte) 0xD3, 0x50, 0x10,
							0x10, 0x14, 0x00, 0x00, 0x0F, (byte) 0xA4, 0x00, 0x07, 0x53, 0x03, (byte) 0xA1, (byte) 0x80, 0x07, (byte) 0xA1, 0x40, 0x00,
							0x7A, 0x12, 0x2E, (byte) 0xF2, (byte) 0xE3, 0x43, 0x00, 0x0F, 0x42, (byte) 0x80, 0x00, (byte) 0xF4,
							0x24, 0x5D, (byte) 0xE5, (byte) 0xC2, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
							0x01, 0x28, (byte) 0xEE, 0x3C, (byte) 0x80 };
					break;
				case 0x5:
					header_sps = new byte[] { 0x00, 0x00, 0x00, 0x01,
							0x27, 0x4D, 0x00, 0x33, (byte) 0x9A, 0x64, 0x01, 0x40, 0x05, (byte) 0xAD, 0x35, 0x01,
							0x01, 0x01, 0x40, 0x00, 0x00, (byte) 0xFA, 0x40, 0x00, 0x3A, (byte) 0x98, 0x3A, 0x18, 0x00, 0x11, 0x2A, (byte) 0xC0,
							0x00, 0x11, 0x2A, (byte) 0x8A, (byte) 0xEF, 0x2E, 0x34, 0x30, 0x00, 0x22, 0x55, (byte) 0x80,
							0x00, 0x22, 0x55, 0x15, (byte) 0xDE, 0x5C, 0x28, 0x00, 0x00, 0x00, 0x00,
							0x01, 0x28, (byte) 0xEE, 0x3C, (byte) 0x80 };
					break;
				case 0x6:
					header_sps = new byte[] { 0x00, 0x00, 0x00, 0x01,
							0x27, 0x4D, 0x00, 0x33, (byte) 0x9A, 0x64, 0x03, (byte) 0xC0, 0x11, 0x3F, 0x2C, (byte) 0xD4,
							0x04, 0x04, 0x05, 0x00, 0x00, 0x03, 0x03, (byte) 0xE9, 0x00, 0x00, (byte) 0xEA, 0x60, (byte) 0xE8, 0x60, 0x00, (byte) 0x98,
							(byte) 0x98, 0x00, 0x02, 0x62, 0x5A, (byte) 0xBB, (byte) 0xCB, (byte) 0x8D, 0x0C, 0x00, 0x13, 0x13,
							0x00, 0x00, 0x4C, 0x4B, 0x57, 0x79, 0x70, (byte) 0xA0, 0x00, 0x00, 0x00,
							0x01, 0x28, (byte) 0xEE, 0x3C, (byte) 0x80 };
					break;
				default:
					break;
				}
			} else {
				header_sps = pps_sps;
			}
			// The same array, whether built in or from the caller, goes to csd-0 as one buffer (SPS
			// and PPS with their start codes). An unknown resolution without pps_sps sets none, and
			// the decoder takes them from the stream.
			if (header_sps != null) {
				ByteBuffer mInit_sps = ByteBuffer.wrap(header_sps);
				mediaFormat.setByteBuffer("csd-0", mInit_sps);
			}
			if (mSurface == null) {
				return -1;
			} else {
				// Passing the surface here is what lets OnEncodeVideo render frames with
				// releaseOutputBuffer(index, true).
				mediaCodec.configure(mediaFormat, mSurface, null, 0);
				mediaCodec.start();
			}
			return 1;
		} catch (IOException e) {
			// createDecoderByType's IOException reaches the caller unchanged although the method
			// declares no checked exception; the throw keyword only satisfies the compiler, since
			// sneakyThrow never returns.
			throw sneakyThrow(e);
		}
	}

	@SuppressLint("NewApi")
	public void initAudio() {
		try {
			AudioCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			MediaFormat format = new MediaFormat();
			// This string matches the AAC type the decoder was created for; no csd-0 is set, so
			// the decoder config arrives as the first OnEncodeAudio input instead.
			format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 32 * 1024);// 比特率
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, 5);
			// No surface is given, so decoded audio stays in output buffers that OnEncodeAudio
			// copies out.
			AudioCodec.configure(format, null, null, 0);
			AudioCodec.start();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 关闭通道
	 */
	@SuppressLint("NewApi")
	public void releaseVideo() {
		// Frees the audio codec too, despite the name; nulling each field makes a second call a
		// no-op and turns both feed methods into no-ops.
		if (mediaCodec != null) {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}
		if (AudioCodec != null) {
			AudioCodec.stop();
			AudioCodec.release();
			AudioCodec = null;
		}
	}

	@SuppressLint("NewApi")
	public void OnEncodeVideo(byte[] bytes_pkg, int bytes_len) {
		if (mediaCodec != null) {
			try {
				ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
				// A timeout of -1 blocks this thread until the decoder frees an input buffer.
				int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
					// If bytes_len exceeds bytes_pkg or the buffer's capacity, put throws, the
					// catch below swallows it and the frame is lost.
					inputBuffer.put(bytes_pkg, 0, bytes_len);
					// Every packet is queued with presentation time 0 and no flags.
					mediaCodec.queueInputBuffer(inputBufferIndex, 0, bytes_len, 0, 0);
				}

				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				// A zero timeout keeps the drain from waiting; frames not ready yet come out on a
				// later call, and any negative status ends the loop.
				int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 0);
				while (outputBufferIndex >= 0) {
					mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
					outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 0);
				}
			} catch (Exception e) {
				// 解码出错时丢弃该帧
			}
		}
	}

	@SuppressLint("NewApi")
	public void OnEncodeAudio(byte[] data) {
		if (AudioCodec != null) {
			try {
				ByteBuffer[] inputBuffers = AudioCodec.getInputBuffers();
				// The output array is fetched once before dequeuing and indexed by the returned
				// output index.
				ByteBuffer[] outputBuffers = AudioCodec.getOutputBuffers();
				// Blocks, like the video path, until an input buffer is free.
				int inputBufferIndex = AudioCodec.dequeueInputBuffer(-1);
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
					// Only the first call after construction puts the fixed two bytes, the AAC
					// decoder config, queued as codec config and not data. That call's packet is
					// never decoded.
					if (!flag) {
						flag = true;
						byte[] fisrtData = new byte[2];
						fisrtData[0] = 0x15;
						fisrtData[1] = (byte) 0x88;
						inputBuffer.put(fisrtData);
						AudioCodec.queueInputBuffer(inputBufferIndex, 0, fisrtData.length, 0,
								MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
					} else {
						// A null data array throws here and the catch drops the call silently.
						inputBuffer.put(data);
						AudioCodec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
					}
				}
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				int outputBufferIndex = AudioCodec.dequeueOutputBuffer(info, 0);
				while (outputBufferIndex >= 0) {
					ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
					// Copies info.size bytes counted from the start of the buffer into a new
					// array, so the callback may keep it after the buffer is released.
					outputBuffer.position(0);
					final byte[] outData = new byte[info.size];
					outputBuffer.get(outData);
					if (mAudioCallBack != null) {
						mAudioCallBack.AudioData(outData);
					}
					// Static, so one decoded audio buffer in any instance sets it for all of them.
					START_AUDIO = true;
					// false because there is no surface to render to; this returns the buffer to
					// the decoder.
					AudioCodec.releaseOutputBuffer(outputBufferIndex, false);
					outputBufferIndex = AudioCodec.dequeueOutputBuffer(info, 0);
				}
			} catch (Exception e) {
			}
		}
	}

	private int ByteToInt(byte[] arr, int start) {
		// Reads four bytes little-endian from start; the masks strip sign extension, so {0x10,
		// (byte)0xFF, 0, 0} gives 0x10 | 0xFF00 = 65296; start + 3 must be inside arr.
		int rsl = arr[start] & 0xff;
		rsl |= (arr[start + 1] << 8) & 0xff00;
		rsl |= (arr[start + 2] << 16) & 0xff0000;
		rsl |= (arr[start + 3] << 24) & 0xff000000;
		return rsl;
	}

	private static boolean START_AUDIO = false;
	private static AudioCallBack mAudioCallBack = null;

	public interface AudioCallBack {
		void AudioData(byte[] data);
	}

	/**
	 * Replaces any earlier callback for all instances; null stops delivery because OnEncodeAudio
	 * checks for it.
	 */
	public static void setAudioCallBack(AudioCallBack back) {
		mAudioCallBack = back;
	}

	// 将受检异常原样抛出，不改变方法签名
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original throwable itself is
		// thrown with no wrapping.
		throw (T) thrown;
	}
}
