/*
 * Decodes a byte stream of annotation messages and passes each finished annotation to an
 * AnnotateProtocolInterface. Each message starts with a core, thread ID, time and payload length,
 * read in an order and encoding that depend on the protocol version given to the constructor. The
 * payload bytes drive a per-thread state machine kept in an AnnotatorTracker, which survives
 * between messages so that one annotation can span several messages from the same thread. A thread
 * whose marker code or image length is invalid goes into an error set, and its later messages are
 * skipped whole. Marker codes are tallied per kind and reported through addAnalytics.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.analysis.session.ByteStreamer;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.util.Arrays;

public class GatorAnnotate {
	public static final int MARKER_TERMINATE = 0;
	public static final int MARKER_NEWLINE = 0xA;
	public static final int MARKER_COLOR = 0x1B;
	public static final int MARKER_EXTENDED = 0x1C;
	public static final int HEADER_ASCII = -1;
	public static final int HEADER_UNDEFINED = 0;
	public static final int HEADER_VISUAL1 = 1;
	public static final int HEADER_MARKER1 = 2;
	public static final int HEADER_VISUAL2 = 4;
	public static final int HEADER_MARKER2 = 5;
	public static final int HEADER_UTF8_2 = 6;
	public static final int HEADER_CHANNEL_NAME = 7;
	public static final int HEADER_GROUP_NAME = 8;
	public static final int HEADER_MAX = 9;

	/**
	 * One tracker per thread ID, created on that thread's first message and reused after each
	 * reset.
	 */
	private TIntObjectHashMap<AnnotatorTracker> mTracker = new TIntObjectHashMap<AnnotatorTracker>();
	/**
	 * Thread IDs whose stream hit a decoding error; all their later messages are skipped by
	 * length.
	 */
	private TIntHashSet mErrored = new TIntHashSet();
	/**
	 * Indexed by marker code plus one, so HEADER_ASCII (-1) is slot 0 and HEADER_GROUP_NAME (8) is
	 * slot 9, giving ten slots.
	 */
	private final int[] mAnnotationCounts = new int[HEADER_MAX + 1];
	
	// protocol specific values
	private static final int STRING_SIZE = 2;
	/**
	 * Byte widths of the fixed-size fields; reset copies them into the tracker's countdowns.
	 */
	private static final int IMAGE_SIZE = 4;
	private static final int COLOR_SIZE = 4;
	private static final int CHANNEL_SIZE = 4;
	private static final int GROUP_SIZE = 4;
	
	private int mGatorProtocol = 0;
	
	// Interface to annotate
	private AnnotateProtocolInterface mAnnotatePI = null;

	enum AState {
		ESCAPE_CODE, MARKER_CODE, CHANNEL, GROUP, STRING_LENGTH, COLOR, STRING_DATA, IMAGE_LENGTH, IMAGE_DATA, ASCII_COLOR, ASCII_STRING_DATA
	};

	/**
	 * Decoding state for one thread. The mSizeOf fields count down the bytes still to read for a
	 * multi-byte field, which lets a field be split across messages.
	 */
	private class AnnotatorTracker {
		protected AState mState;
		protected int mMarkerCode;
		protected int mCore;
		protected int mSizeOfStringSize;
		protected int mSizeOfImageSize;
		protected int mSizeOfColor;
		protected int mSizeOfChannel;
		protected int mSizeOfGroup;
		protected int mStringLength;
		protected int mStringPos;
		protected int mImageLength;
		protected int mImagePos;
		protected int mChannel;
		protected int mGroup;
		protected int mColor;
		protected byte[] mString;
		protected byte[] mImage;
		/**
		 * Collects the text of a plain ASCII annotation one byte at a time.
		 */
		protected StringBuilder mStringText = new StringBuilder();

		public AnnotatorTracker() {
			reset();
		}

		public void reset() {
			mState = AState.ESCAPE_CODE;
			mMarkerCode = 0;
			mSizeOfStringSize = STRING_SIZE;
			mSizeOfImageSize = IMAGE_SIZE;
			mSizeOfChannel = CHANNEL_SIZE;
			mSizeOfGroup = GROUP_SIZE;
			mSizeOfColor = COLOR_SIZE;
			mStringLength = 0;
			mImageLength = 0;
			mStringPos = 0;
			mImagePos = 0;
			mChannel = 0;
			mColor = 0;
			mString = null;
			mImage = null;
			mStringText.setLength(0);
		}
	}

	public GatorAnnotate(int version, AnnotateProtocolInterface annotatePI) {
		mGatorProtocol = version;
		mAnnotatePI = annotatePI;
	}

	/**
	 * Handles the channel-name and group-name markers: a channel name also links the channel to
	 * the group read with it.
	 */
	private void write(long time, int tid, int type, String text, int channel, int group) throws IOException {
		if (type == HEADER_CHANNEL_NAME) {
			mAnnotatePI.nameChannel(time, tid, channel, text);
			mAnnotatePI.linkChannel(time, tid, channel, group);
		} else {
			mAnnotatePI.nameGroup(time, tid, group, text);
		}
	}
	
	private void write(long time, int core, int tid, String text, int color, boolean isEnd) throws IOException {
		write(time, core, tid, text, color, isEnd, null, 0);
	}

	private void write(long time, int core, int tid, String text, int color, boolean isEnd, int channel) throws IOException {
		write(time, core, tid, text, color, isEnd, null, channel);
	}

	private void write(long time, int core, int tid, String text, int color, boolean isEnd, byte[] image) throws IOException {
		write(time, core, tid, text, color, isEnd, image, 0);
	}

	/**
	 * A color whose top byte is still the 0x1B color escape gets a top byte of 0xFF. For example,
	 * bytes 1B FF 00 00 give 0x1BFF0000, which becomes 0xFFFF0000.
	 */
	private void write(long time, int core, int tid, String text, int color, boolean isEnd, byte[] image, int channel) throws IOException {
		if (((color >> 24) & 0xFF) == MARKER_COLOR) {
			color = color | 0xff000000;
		}
		mAnnotatePI.addAnnotation(time, core, tid, text, color, isEnd, image, channel);
	}

	/**
	 * Grows the image buffer to at least needed bytes, and by at most doubling, capped at the full
	 * declared image size (bytes already read plus bytes remaining). Example for a 100-byte image:
	 * a first chunk of 30 with an empty buffer gives max(30, min(100, 0)) = 30; a second chunk of
	 * 40 needs 70 and gives max(70, min(100, 60)) = 70.
	 */
	private static void ensureImageCapacity(AnnotatorTracker t, int needed) {
		if (needed <= t.mImage.length) {
			return;
		}
		long total = (long) t.mImagePos + t.mImageLength;
		long grown = Math.min(total, (long) t.mImage.length * 2);
		t.mImage = Arrays.copyOf(t.mImage, (int) Math.max(needed, grown));
	}

	private void error(long time, int core, int tid, String errorString) throws IOException {
		mAnnotatePI.addAnnotationError(time, core, tid, errorString);
	}

	private void incCount(int markerCode) {
		// The code is counted before process checks its range, so a code of 0 is counted in slot
		// 1, while codes of 9 or more are not counted.
		if (markerCode >= HEADER_ASCII && markerCode < HEADER_MAX) {
			++mAnnotationCounts[markerCode + 1];
		} else {
			System.out.print(""); // unknown marker code, not counted
		}
	}

	public void addAnalytics() {
		for (int i = 0; i < mAnnotationCounts.length; ++i) {
			if (mAnnotationCounts[i] > 0) {
				AnalyticsCollector.addToCount("streamline", "capture_annotation_count_" + i, mAnnotationCounts[i]);
			}
		}
	}

	public void process(ByteStreamer in) throws IOException {
		try {
			while (in.canRead()) {
				int messageTid = 0;
				long messageTime = 0;
				int messageCore = 0;
				int messageLength = 0;

				// Versions up to 8 send tid, time, core and length as packed 64-bit values;
				// versions 9 to 13 send core, tid, time and length unsigned; later versions send
				// them signed.
				if (mGatorProtocol <= 8) {
					messageTid = (int) in.readPackedInt64();
					messageTime = in.readPackedInt64();
					messageCore = (int) in.readPackedInt64();
					messageLength = (int) in.readPackedInt64();
				} else if (mGatorProtocol <= 13) {
					messageCore = in.readPackedUInt();
					messageTid = in.readPackedUInt();
					messageTime = in.readPackedULong();
					messageLength = in.readPackedUInt();
				} else {
					messageCore = in.readPackedInt();
					messageTid = in.readPackedInt();
					messageTime = in.readPackedLong();
					messageLength = in.readPackedInt();
				}

				if (mErrored.contains(messageTid)) {
					in.advance(messageLength);
					continue;
				}

				// For each unique thread/process, a new accumulator tracker is
				// needed
				AnnotatorTracker t = mTracker.get(messageTid);
				if (t == null) {
					t = new AnnotatorTracker();
					mTracker.put(messageTid, t);
				}

				// Each case consumes some of messageLength. ESCAPE_CODE, and COLOR or ASCII_COLOR
				// when no color is present, only change state without consuming, so the loop makes
				// progress on the next pass.
				while (messageLength > 0) {
					switch (t.mState) {
					case ESCAPE_CODE:
						// The core is taken from the message that starts the annotation, not from
						// later continuation messages.
						t.mCore = messageCore;
						if (in.peek() == MARKER_EXTENDED) {
							t.mState = AState.MARKER_CODE;
							in.advance(1);
							--messageLength;
						} else {
							// Any first byte other than 0x1C starts a plain ASCII annotation. The
							// byte is only peeked, so ASCII_COLOR reads it.
							t.mState = AState.ASCII_COLOR;
							t.mMarkerCode = HEADER_ASCII;
							incCount(t.mMarkerCode);
						}
						break;
					case MARKER_CODE:
						t.mMarkerCode = in.read();
						incCount(t.mMarkerCode);
						--messageLength;
						// Only codes 1 to 8 are accepted. On anything else the thread is marked as
						// errored and the rest of this message is discarded.
						if (t.mMarkerCode <= HEADER_UNDEFINED || t.mMarkerCode >= HEADER_MAX) {
							mErrored.add(messageTid);
							error(messageTime, t.mCore, messageTid, String.format("Unknown Annotate protocol \"%d\"", t.mMarkerCode));
							in.advance(messageLength);
							messageLength = 0;
						}

						if (t.mMarkerCode == HEADER_MARKER1) {
							t.mState = AState.ASCII_COLOR;
						} else if (t.mMarkerCode == HEADER_UTF8_2 || t.mMarkerCode == HEADER_CHANNEL_NAME) {
							t.mState = AState.CHANNEL;
						} else if (t.mMarkerCode == HEADER_GROUP_NAME) {
							t.mState = AState.GROUP;
						} else {
							// Every other accepted code, including VISUAL1, VISUAL2 and MARKER2,
							// goes straight to the two-byte string length.
							t.mState = AState.STRING_LENGTH;
						}

						break;
					case CHANNEL:
						// The four channel bytes are little-endian: 01 02 00 00 gives 0x0201 =
						// 513. The group and image length fields are built the same way.
						if (t.mSizeOfChannel == 4) {
							t.mChannel = in.read();
						} else if (t.mSizeOfChannel == 3) {
							t.mChannel += in.read() << 8;
						} else if (t.mSizeOfChannel == 2) {
							t.mChannel += in.read() << 16;
						} else if (t.mSizeOfChannel == 1) {
							t.mChannel += in.read() << 24;
						}

						--t.mSizeOfChannel;
						--messageLength;
						if (t.mSizeOfChannel == 0) {
							// A channel-name annotation carries a group after its channel; UTF8_2
							// goes straight to the string length.
							if (t.mMarkerCode == HEADER_CHANNEL_NAME) {
								t.mState = AState.GROUP;
							} else {
								t.mState = AState.STRING_LENGTH;
							}
						}
						break;
					case GROUP:
						if (t.mSizeOfGroup == 4) {
							t.mGroup = in.read();
						} else if (t.mSizeOfGroup == 3) {
							t.mGroup += in.read() << 8;
						} else if (t.mSizeOfGroup == 2) {
							t.mGroup += in.read() << 16;
						} else if (t.mSizeOfGroup == 1) {
							t.mGroup += in.read() << 24;
						}

						--t.mSizeOfGroup;
						--messageLength;
						if (t.mSizeOfGroup == 0) {
							t.mState = AState.STRING_LENGTH;
						}
						break;
					case STRING_LENGTH:
						// The two-byte string length is little-endian: 05 00 gives 5. The length
						// counts any color bytes that follow.
						if (t.mSizeOfStringSize == 2) {
							t.mStringLength = in.read();
						} else if (t.mSizeOfStringSize == 1) {
							t.mStringLength += in.read() << 8;
						}

						--t.mSizeOfStringSize;
						--messageLength;
						if (t.mSizeOfStringSize <= 0) {
							t.mString = new byte[t.mStringLength];
							// VISUAL1 sends its image length before its color and string. VISUAL2
							// sends its image length after the string, so an empty VISUAL2 string
							// goes straight there. Any other empty string is written at once with
							// empty text.
							if (t.mMarkerCode == HEADER_VISUAL1) {
								t.mState = AState.IMAGE_LENGTH;
							} else if (t.mStringLength > 0) {
								t.mState = AState.COLOR;
							} else if (t.mMarkerCode == HEADER_VISUAL2) {
								t.mState = AState.IMAGE_LENGTH;
							} else {
								String text = new String(t.mString);
								write(messageTime, t.mCore, messageTid, text, t.mColor, t.mMarkerCode == HEADER_MARKER2, t.mChannel);
								t.reset();
							}
						}
						break;
					case COLOR: {
						// A color is present only if the first byte is 0x1B; once started, the
						// remaining color bytes are read without checking. Bytes fill from the
						// high end, and each one also uses up one byte of the declared string
						// length.
						if (in.peek() == MARKER_COLOR || t.mSizeOfColor < 4) {
							int read_int = in.read();
							--messageLength;
							--t.mSizeOfColor;
							--t.mStringLength;
							t.mColor += ((read_int & 0xFF) << (t.mSizeOfColor * 8));

							// The string held nothing but a color. MARKER2 still writes the string
							// buffer, others write a single space. A pending image defers the
							// write, and VISUAL2 has its image length still to come.
							if (t.mStringLength <= 0 && t.mImageLength <= 0 && t.mMarkerCode != HEADER_VISUAL2) {
								String text;
								if (t.mMarkerCode != HEADER_MARKER2) {
									text = " ";
								} else {
									text = new String(t.mString, 0, t.mStringPos);
								}
								write(messageTime, t.mCore, messageTid, text, t.mColor, t.mMarkerCode == HEADER_MARKER2, t.mChannel);
								t.reset();
								break;
							}

							if (t.mSizeOfColor <= 0) {
								t.mState = AState.STRING_DATA;
							}

							break;
						}

						// no color given: fall through to the string data
						t.mState = AState.STRING_DATA;
					}
					case STRING_DATA: {
						// Copies at most what is left in this message, so a long string continues
						// in the thread's next message at mStringPos.
						int stringLengthToRead = messageLength;
						if (stringLengthToRead > t.mStringLength) {
							stringLengthToRead = t.mStringLength;
						}
						in.readBytes(t.mString, t.mStringPos, stringLengthToRead);
						t.mStringPos += stringLengthToRead;
						t.mStringLength -= stringLengthToRead;
						messageLength -= stringLengthToRead;
						if (t.mStringLength <= 0) {
							// VISUAL1 has already read its image length, so the image bytes come
							// next.
							if (t.mMarkerCode == HEADER_VISUAL1) {
								t.mState = AState.IMAGE_DATA;
							} else if (t.mMarkerCode == HEADER_VISUAL2) {
								t.mState = AState.IMAGE_LENGTH;
							} else {
								String text = new String(t.mString, 0, t.mStringPos);
								if (t.mMarkerCode == HEADER_CHANNEL_NAME || t.mMarkerCode == HEADER_GROUP_NAME) {
									// Special marker
									write(messageTime, messageTid, t.mMarkerCode, text, t.mChannel, t.mGroup);
								} else {
									write(messageTime, t.mCore, messageTid, text, t.mColor, t.mMarkerCode == HEADER_MARKER2, t.mChannel);
								}
								t.reset();
							}
						}
						break;
					}
					case IMAGE_LENGTH:
						if (t.mSizeOfImageSize == 4) {
							t.mImageLength = in.read();
						} else if (t.mSizeOfImageSize == 3) {
							t.mImageLength += in.read() << 8;
						} else if (t.mSizeOfImageSize == 2) {
							t.mImageLength += in.read() << 16;
						} else if (t.mSizeOfImageSize == 1) {
							t.mImageLength += in.read() << 24;
						}

						--t.mSizeOfImageSize;
						--messageLength;
						if (t.mSizeOfImageSize == 0) {
							// A length with the top byte's high bit set reads as negative. The
							// thread is marked as errored and the rest of this message is dropped.
							if (t.mImageLength < 0) {
								mErrored.add(messageTid);
								error(messageTime, t.mCore, messageTid, String.format("Invalid Annotate image length \"%d\"", t.mImageLength));
								in.advance(messageLength);
								messageLength = 0;
								break;
							}
							// the image buffer grows as the image data arrives
							t.mImage = new byte[0];

							// For VISUAL1 the color and string are still to come after the image
							// length.
							if (t.mMarkerCode == HEADER_VISUAL1 && t.mStringLength > 0) {
								t.mState = AState.COLOR;
							} else if (t.mImageLength > 0) {
								t.mState = AState.IMAGE_DATA;
							} else {
								// A zero-length image is written at once with the empty buffer.
								String text = new String(t.mString, 0, t.mStringPos);
								write(messageTime, t.mCore, messageTid, text, t.mColor, false, t.mImage);
								t.reset();
							}
						}
						break;
					case IMAGE_DATA: {
						// Transfer the image data
						int imageLengthToRead = messageLength;
						// Like the string data, an image can span messages; only this message's
						// share is copied now.
						if (imageLengthToRead > t.mImageLength) {
							imageLengthToRead = t.mImageLength;
						}
						ensureImageCapacity(t, t.mImagePos + imageLengthToRead);
						in.readBytes(t.mImage, t.mImagePos, imageLengthToRead);
						t.mImagePos += imageLengthToRead;
						t.mImageLength -= imageLengthToRead;
						messageLength -= imageLengthToRead;

						if (t.mImageLength <= 0) {
							String text = new String(t.mString, 0, t.mStringPos);
							// An image annotation is always passed with isEnd false.
							write(messageTime, t.mCore, messageTid, text, t.mColor, false, t.mImage);
							t.reset();
						}
						break;
					}
					case ASCII_COLOR: {
						if (in.peek() == MARKER_COLOR || t.mSizeOfColor < 4) {
							int read_int = in.read();
							--messageLength;
							--t.mSizeOfColor;
							t.mColor += ((read_int & 0xFF) << (t.mSizeOfColor * 8));

							if (t.mSizeOfColor <= 0) {
								t.mState = AState.ASCII_STRING_DATA;
							}

							break;
						}

						// no color given: fall through to the string data
						t.mState = AState.ASCII_STRING_DATA;
					}
					case ASCII_STRING_DATA: {
						// Each byte becomes one char of the same value, with no multi-byte
						// decoding. A 0 or newline byte ends the annotation, and the terminator
						// byte is not added to the text.
						int read = in.read();
						--messageLength;
						if (read == MARKER_TERMINATE || read == MARKER_NEWLINE) {
							// Only a MARKER1 annotation is written with isEnd true; plain ASCII
							// text is not.
							write(messageTime, t.mCore, messageTid, t.mStringText.toString(), t.mColor, t.mMarkerCode == HEADER_MARKER1);
							t.reset();
							break;
						}

						t.mStringText.append((char) read);
						break;
					}
					default:
						break;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			/* stop processing quietly */
		}
	}

}
