/*
 * Builds the byte frames of a DESFire card command in one of two layouts: native, where the
 * command byte leads and parameters and data follow it directly, or ISO 7816-4 wrapped, where CLA,
 * INS, P1, P2, an Lc length byte and a trailing Le byte surround the same content. The
 * constructors fill mHeader and mData. On first use, getDataToSend, getFrameDESFireEV1 or
 * getFrameDESFireEV2 joins header, data and MAC into mDataToSend, rewrites the length fields, and
 * caches the total in mDataToSendLength. The two frame methods then hand out the cached bytes
 * piece by piece, advancing mFrameDataPointer and clearing mHasAdditionalFrame on the last piece,
 * so a caller repeats the call until hasAdditionalFrame returns false. Because consolidation runs
 * only once, mMAC and the expected data length have to be set before the first of these calls.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.support.cipher.CharMixer;

import java.util.Arrays;

class DESFireCommand {
	private static char xorSeed = 0;
	private static int handlerState;
	private static long configKey = 5778681587709894879l;
	/**
	 * Class byte that marks a DESFire native command wrapped in an ISO 7816-4 APDU; the ISO frame
	 * code checks mDataToSend[0] against it to decide whether a long frame may be split by
	 * chaining.
	 */
	static final byte NATIVE_ISO_CLA = (byte) 0x90;
	private static int exchangeKey;
	private static int readerState = 1;
	static com.ralvelor.nfclib.CustomModules modulesObj;

	byte[] mHeader = null;
	byte[] mData = null;
	/**
	 * Message authentication bytes placed after the data during consolidation; they are read only
	 * when the frame is first built, so an assignment after that does not reach an already
	 * consolidated frame.
	 */
	byte[] mMAC = null;
	/**
	 * Cached consolidated frame, built once from header, data and MAC and then shared by every
	 * later frame request.
	 */
	private byte[] mDataToSend = null;
	/**
	 * Length of mDataToSend, with -1 meaning not yet consolidated; every build path checks this
	 * value, so whichever of getDataToSend and the frame methods runs first fixes the bytes the
	 * others reuse.
	 */
	private int mDataToSendLength = -1;
	/**
	 * Expected response length; getFrameDESFireEV2 switches to a multi-byte length field when it
	 * exceeds 255, while -1 keeps the short form.
	 */
	private int expectedDataLength = -1;
	ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
	/**
	 * Offset in mDataToSend of the first byte not yet handed out in a frame; it reaches
	 * mDataToSendLength once the last frame is produced.
	 */
	private int mFrameDataPointer = 0;
	/**
	 * Starts true so the first frame request produces output; the frame methods clear it when they
	 * hand out the final piece.
	 */
	private boolean mHasAdditionalFrame = true;
	public boolean mIsMacDataIncomplete = false;
	final byte mCommand;
	/**
	 * Le byte appended after the body when mAddLE is set; only the ISO layout reads either field.
	 */
	private byte mLE;
	private boolean mAddLE;
	final IDESFireEV1.CommandSet mCmdSet;
	final IDESFireEV1.CommunicationType mComType;

	/**
	 * ISO layout with class byte 0x00 and no body: the four header bytes are followed only by the
	 * Le byte, which is appended at consolidation.
	 */
	public DESFireCommand(byte command, byte p1, byte p2, byte le,
			IDESFireEV1.CommunicationType comType) {
		mHeader = new byte[] { 0x00, command, p1, p2 };
		mCommand = command;
		mLE = le;
		mAddLE = true;
		mCmdSet = IDESFireEV1.CommandSet.ISO;
		mComType = comType;
	}

	public DESFireCommand(byte command, byte p1, byte p2, byte[] data,
			byte le, IDESFireEV1.CommunicationType comType) {
		if (null == data) {
			throw new NullPointerException(buildStrFromStc("", "", -243101871, '\0', "").intern());
		}
		mCommand = command;
		// The fifth byte is a placeholder for Lc; consolidation overwrites it with the data
		// length, so 3 data bytes give the frame 00 cmd p1 p2 03 d1 d2 d3 le.
		mHeader = new byte[] { 0x00, mCommand, p1, p2, 0x00};
		mLE = le;
		mAddLE = true;
		// The data is copied so later changes to the caller's array do not alter the frame.
		mData = Arrays.copyOf(data, data.length);
		mCmdSet = IDESFireEV1.CommandSet.ISO;
		mComType = comType;
	}

	/**
	 * Same layout as the previous constructor but with mAddLE false, so no Le byte is appended and
	 * the frame ends with the data.
	 */
	public DESFireCommand(byte command, byte p1, byte p2, byte[] data,
			IDESFireEV1.CommunicationType comType) {
		if (null == data) {
			throw new NullPointerException(buildStrFromStc("", "", -243101871, '\0', "").intern());
		}
		mCommand = command;
		mHeader = new byte[] { 0x00, mCommand, p1, p2, 0x00};
		mAddLE = false;
		mData = Arrays.copyOf(data, data.length);
		mCmdSet = IDESFireEV1.CommandSet.ISO;
		mComType = comType;
	}

    /**
     * Command without parameters or data. The native layout builds the header from the command
     * byte alone with the utility's append, and getCommand reads it back from mHeader[0]. The ISO
     * layout wraps it as 90 cmd 00 00; since that header is only four bytes, consolidation adds no
     * Lc and appends Le, giving 90 cmd 00 00 00. Any other command set leaves mHeader null.
     */
    public DESFireCommand(byte command, IDESFireEV1.CommunicationType comType, IDESFireEV1.CommandSet cmdSet) {
        mCommand = command;
        switch (cmdSet) {
            case Native:
                mHeader = com.ralvelor.nfclib.CustomModules.getUtility().append(command, new byte[0][]);
                mAddLE = false;
                break;
            case ISO:
                mHeader = new byte[] { NATIVE_ISO_CLA, command, 0x00, 0x00 };
                mLE = 0x00;
                mAddLE = true;
                break;
            default:
                break;
        }
        mCmdSet = cmdSet;
        mComType = comType;
    }

    /**
     * Data is required and must be non-empty. It is folded into mHeader right after the command
     * (native) or after the Lc placeholder (ISO), so mData stays null and consolidation takes the
     * whole frame from mHeader. For example, two ISO data bytes end up as 90 cmd 00 00 02 d1 d2
     * 00.
     */
    public DESFireCommand(byte command, byte[] data, IDESFireEV1.CommunicationType comType, IDESFireEV1.CommandSet cmdSet) {
        mCommand = command;
        if (data == null) {
            throw new NullPointerException(buildStrFromStc("", "", -746875041, '\0', "").intern());
        }
        if (data.length == 0) {
            throw new IllegalArgumentException(buildStrFromStc("", "", -303100476, '\0', "").intern());
        }

        switch (cmdSet) {
            case Native:
                mHeader = com.ralvelor.nfclib.CustomModules.getUtility().append(command, data);
                mAddLE = false;
                break;
            case ISO:
                mHeader = new byte[] { NATIVE_ISO_CLA, command, 0x00, 0x00, 0x00 };
                mHeader = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { mHeader, data });
                mLE = 0x00;
                mAddLE = true;
                break;
            default:
                break;
        }
        mCmdSet = cmdSet;
        mComType = comType;
    }

    /**
     * Keeps command parameters (header) separate from the payload (data), which is copied into
     * mData and appended after the header at consolidation. Unlike the constructor above, an empty
     * data array is allowed here; in the ISO layout it selects a four-byte base header without the
     * Lc placeholder.
     */
    public DESFireCommand(byte command, byte[] header, byte[] data, IDESFireEV1.CommunicationType comType,
            IDESFireEV1.CommandSet cmdSet) {
        if (data == null) {
            throw new NullPointerException(buildStrFromStc("", "", -243101871, '\0', "").intern());
        }
        mCommand = command;
        switch (cmdSet) {
            case Native:
                if (header != null) {
                    mHeader = com.ralvelor.nfclib.CustomModules.getUtility().append(command, header);
                } else {
                    mHeader = com.ralvelor.nfclib.CustomModules.getUtility().append(command, new byte[0][]);
                }
                mAddLE = false;
                break;
            case ISO:
                if (data.length > 0) {
                    mHeader = new byte[] { NATIVE_ISO_CLA, command, 0x00, 0x00, 0x00 };
                } else
                    mHeader = new byte[] { NATIVE_ISO_CLA, command, 0x00, 0x00 };

                // The parameter bytes follow the Lc placeholder, and Lc counts parameters and data
                // together: one parameter byte and four data bytes give 90 cmd 00 00 05 p d1 d2 d3
                // d4 00.
                if (header != null) {
                    mHeader = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { mHeader, header });
                }
                mLE = 0x00;
                mAddLE = true;
                break;
            default:
                break;
        }
        mData = Arrays.copyOf(data, data.length);
        mCmdSet = cmdSet;
        mComType = comType;
    }

	public byte getCommandCode() {
		int state = handlerState + 95;
		int next = state % 128;
		readerState = next;
		byte cmd;
		if (state % 2 != 0) {
			cmd = mCommand;
		} else {
			cmd = mCommand;
			int trap = 95 / 0;
		}
		next += 67;
		handlerState = next % 128;
		if (next % 2 != 0) {
			((DESFireCommand) null).superHashCode();
		}
		return cmd;
	}

	/**
	 * Reports whether a frame method still has bytes to hand out; it is true before the first
	 * frame request and false after the last one.
	 */
	public final boolean hasAdditionalFrame() {
		int state = readerState + 87;
		handlerState = state % 128;
		boolean hasFrame = mHasAdditionalFrame;
		if (state % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		return hasFrame;
	}

	/**
	 * Returns the whole consolidated frame without splitting it, building it on the first call and
	 * returning the cached array afterwards. Here the MAC is added only together with mData,
	 * whereas the frame methods append it whenever it is set.
	 */
	public final byte[] getDataToSend() {
		int state = readerState + 25;
		int next = state % 128;
		handlerState = next;
		if (state % 2 != 0) {
			int dataLength = mDataToSendLength;
			int length = ((Object[]) null).length;
			if (dataLength != -1) {
				return mDataToSend;
			}
		} else if (mDataToSendLength != -1) {
			return mDataToSend;
		}
		if (mHeader != null) {
			next += 93;
			readerState = next % 128;
			if (next % 2 == 0) {
				this.mDataToSend = Arrays.copyOf(mHeader, mHeader.length);
				((DESFireCommand) null).superHashCode();
			} else {
				this.mDataToSend = Arrays.copyOf(mHeader, mHeader.length);
			}
		}
		if (mData != null) {
			mDataToSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { mDataToSend, mData, mMAC });
		}
		if (mCmdSet == IDESFireEV1.CommandSet.ISO) {
			int isoState = handlerState + 123;
			readerState = isoState % 128;
			// Lc is a single byte holding the body length after the five header bytes, and the
			// cast keeps only its low eight bits; getFrameDESFireEV2 is the path with a longer
			// length field. A frame that is exactly the five-byte header drops its Lc placeholder
			// instead, leaving CLA INS P1 P2.
			if (mDataToSend.length > 4) {
				/*** Replace dataLen in the Header ***/
				if ((mDataToSend.length - 5) > 0) { /*** There is something other than the header ***/
					mDataToSend[4] = (byte) (mDataToSend.length - 5);
				} else { /*** Only Header. No Data ***/
					mDataToSend = CustomModules.getUtility().append(new byte[][] { Arrays.copyOfRange(mDataToSend, 0, 4) });
				}
			}
			// Le comes last, after any Lc and body, for example 90 cmd 00 00 00 when the header
			// had no body.
			if (mAddLE) {
				mDataToSend = CustomModules.getUtility().append(new byte[][] { mDataToSend, new byte[] { mLE } });
			}
		}

		mDataToSendLength = mDataToSend.length;
		return mDataToSend;
	}

	/**
	 * Consolidates header, data and MAC once, then returns the next frame of at most maxFrameSize bytes.
	 */
	public final byte[] getFrameDESFireEV1(int maxFrameSize) {
		if (mDataToSendLength == -1) { /*** Consolidate only once ***/
			if (mHeader != null) {
				mDataToSend = Arrays.copyOf(mHeader, mHeader.length);
			}
			// Unlike getDataToSend, data and MAC are appended independently, so a MAC is sent even
			// when mData is null, as for frames whose data was folded into mHeader.
			if (mData != null) {
				int state = handlerState + 85;
				readerState = state % 128;
				mDataToSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { mDataToSend, mData });
			}
			if (mMAC != null) {
				int state = readerState + 67;
				handlerState = state % 128;
				mDataToSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { mDataToSend, mMAC });
			}
			if (mCmdSet == IDESFireEV1.CommandSet.ISO) {
				int state = handlerState + 45;
				readerState = state % 128;
				boolean hasBody = (state % 2 == 0) ? (mDataToSend.length + 2) > 0 : (mDataToSend.length - 5) > 0;
				if (hasBody) { /*** There is something other than the header ***/
					mDataToSend[4] = (byte) (mDataToSend.length - 5);
				} else { /*** Only Header. No Data ***/
					mDataToSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { Arrays.copyOfRange(mDataToSend, 0, 4) });
				}
				if (mAddLE) {
					int leState = handlerState + 75;
					readerState = leState % 128;
					if (leState % 2 == 0) {
						IUtility utility = CustomModules.getUtility();
						byte[][] parts = new byte[5][];
						parts[0] = mDataToSend;
						byte[] le = new byte[1];
						le[1] = mLE;
						parts[1] = le;
						mDataToSend = utility.append(parts);
					} else {
						mDataToSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { mDataToSend, new byte[] { mLE } });
					}
					int endState = readerState + 113;
					handlerState = endState % 128;
				}
			}
			mDataToSendLength = mDataToSend.length;
		}

		byte[] toSend = null;
		switch (mCmdSet) {
		case Native: {
			if (!mHasAdditionalFrame) {
				break;
			}
			// In the native layout the first frame is the raw start of the consolidated bytes.
			// Each later frame begins with 0xAF, the DESFire additional-frame code, followed by at
			// most maxFrameSize - 1 bytes, so every frame stays within maxFrameSize.
			int pointer = mFrameDataPointer;
			if (pointer == 0) { /*** Send the first frame ***/
				if (mDataToSendLength > maxFrameSize) {
					toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { null,
							Arrays.copyOfRange(mDataToSend, mFrameDataPointer, mFrameDataPointer + maxFrameSize) });
					mFrameDataPointer += maxFrameSize;
					break;
				}
				toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { null,
						Arrays.copyOfRange(mDataToSend, mFrameDataPointer, mDataToSendLength) });
				mHasAdditionalFrame = false;
				mFrameDataPointer = mDataToSendLength;
				break;
			}
			int chunk = maxFrameSize - 1;
			// Worked example: 100 bytes with maxFrameSize 60 give a first frame of bytes 0 to 59.
			// The remaining 40 are below 59, so the second frame is 0xAF plus bytes 60 to 99 and
			// the flag clears. When exactly maxFrameSize - 1 bytes remain, the test fails and they
			// go out as an intermediate frame; one more call then yields a frame holding only
			// 0xAF.
			if ((mDataToSendLength - pointer) < chunk) { /*** Last frame ***/
				int state = readerState + 67;
				handlerState = state % 128;
				mHasAdditionalFrame = false;
				toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] {
						new byte[] { (byte) 0xAF }, Arrays.copyOfRange(mDataToSend, mFrameDataPointer, mDataToSendLength) });
				mFrameDataPointer = mDataToSendLength;
				break;
			}
			/*** Intermediate Frame ***/
			toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] {
					new byte[] { (byte) 0xAF }, Arrays.copyOfRange(mDataToSend, mFrameDataPointer, maxFrameSize + mFrameDataPointer - 1) });
			mFrameDataPointer += chunk;
			break;
		}
		case ISO: {
			int dataLength = mDataToSendLength;
			// A frame that fits is returned in one piece as a copy.
			if (dataLength <= maxFrameSize) {
				toSend = Arrays.copyOf(mDataToSend, dataLength);
				mFrameDataPointer = mDataToSendLength;
				mHasAdditionalFrame = false;
				break;
			}
			/*** Need to break the packet into Frame [Chaining] ***/
			if (mDataToSend[0] == NATIVE_ISO_CLA) {
				// these two commands are sent whole, without chaining
				if (mCommand != (byte) 0x8D && mCommand != (byte) 0x8B) {
					// Chaining applies only to wrapped native commands other than 0x8D and 0x8B.
					// Each chained frame carries a five-byte header and ends with Le, so it has
					// room for maxFrameSize - 6 data bytes.
					int pointer = mFrameDataPointer;
					if (pointer == 0) { /*** Send the first frame ***/
						int state = handlerState + 73;
						readerState = state % 128;
						if (state % 2 == 0) {
							toSend = new byte[maxFrameSize];
							System.arraycopy(mDataToSend, 1, toSend, 0, maxFrameSize % 1);
							toSend[2] = (byte) (maxFrameSize + 32);
							toSend[maxFrameSize >>> 1] = 0x00;
							mFrameDataPointer = maxFrameSize;
						} else {
							toSend = new byte[maxFrameSize];
							// First chained frame: copies the first maxFrameSize - 1 consolidated
							// bytes, header included, and ends with Le. With maxFrameSize 60 that
							// is the header plus 54 data bytes; Lc becomes 54 and the pointer
							// moves to 59.
							System.arraycopy(mDataToSend, 0, toSend, 0, maxFrameSize - 1);
							toSend[4] = (byte) (maxFrameSize - 6); /*** Replacing value of dataLen ***/
							toSend[maxFrameSize - 1] = 0x00; /*** Append Le = 0x00 ***/
							/** Calculate the number of bytes transferred ***/
							mFrameDataPointer = maxFrameSize - 1;
						}
						break;
					}
					int chunk = maxFrameSize - 6;
					if ((dataLength - pointer) <= chunk) { /*** Last frame ***/
						// The last frame is sized for five header bytes plus the remaining data,
						// with no trailing Le; for 30 remaining bytes it is 35 bytes long.
						toSend = new byte[(dataLength - pointer) + 5];
						System.arraycopy(new byte[] { }, 0, toSend, 0, 5);
						System.arraycopy(mDataToSend, mFrameDataPointer, toSend, 5, mDataToSendLength - mFrameDataPointer);
						mFrameDataPointer = mDataToSendLength;
						mHasAdditionalFrame = false;
						break;
					}
					/*** Intermediate Frame ***/
					toSend = new byte[maxFrameSize];
					System.arraycopy(new byte[] { }, 0, toSend, 0, 5);
					// Intermediate frames take the next maxFrameSize - 6 data bytes at offset 5
					// and put Le in the final slot.
					System.arraycopy(mDataToSend, mFrameDataPointer, toSend, 5, chunk);
					toSend[(maxFrameSize - 1)] = 0x00; /*** Append Le = 0x00 ***/
					/** Calculate the number of bytes transferred ***/
					mFrameDataPointer = mFrameDataPointer + maxFrameSize - 6;
					break;
				}
				// Commands 0x8D and 0x8B are returned whole even when longer than maxFrameSize.
				// The returned array is the cached mDataToSend itself rather than a copy.
				mHasAdditionalFrame = false;
				return mDataToSend;
			}
			// Without the 0x90 class byte the frame is cut to maxFrameSize and marked complete, so
			// bytes past that point are not returned by any later call.
			toSend = Arrays.copyOf(mDataToSend, maxFrameSize);
			mFrameDataPointer = mDataToSendLength;
			mHasAdditionalFrame = false;
			break;
		}
		default:
			break;
		}
		return toSend;
	}

	/**
	 * Like getFrameDESFireEV1, but ISO frames whose data or expected length exceeds 255 bytes
	 * get an extended length field.
	 */
	public final byte[] getFrameDESFireEV2(int maxFrameSize) {
		if (mDataToSendLength == -1) { /*** Consolidate only once ***/
			if (mHeader != null) {
				mDataToSend = Arrays.copyOf(mHeader, mHeader.length);
			}
			if (mData != null) {
				mDataToSend = com.ralvelor.nfclib.CustomModules.getUtility().append(
						new byte[][] { mDataToSend, mData });
			}
			if ((mMAC != null)) {
				mDataToSend = com.ralvelor.nfclib.CustomModules.getUtility().append(
						new byte[][] { mDataToSend, mMAC });
			}
			if (mCmdSet == IDESFireEV1.CommandSet.ISO) {
				if ((mDataToSend.length - 5) > 0) { /*** There is something other than the header ***/
					// The short form is used while both the frame and the expected response length
					// stay within 255. Otherwise the body length, for example 295 for a 300-byte
					// frame, is turned into two bytes by intToBytes, reversed, and prefixed with
					// 0x00. The resulting three-byte length is handed to replaceWithByteArray with
					// offset 5, after which one 0x00 byte is appended.
					if (mDataToSend.length <= 255 && expectedDataLength <= 255) {
						mDataToSend[4] = (byte) (mDataToSend.length - 5);
					} else {
						byte[] temp = CustomModules.getUtility().intToBytes(mDataToSend.length - 5, 2);
						temp = CustomModules.getUtility().reverseBytes(temp);
						temp = CustomModules.getUtility().append(new byte[][] { { (byte) 0x00 }, temp });
						mDataToSend = CustomModules.getUtility().replaceWithByteArray(mDataToSend, 5, temp);
						mDataToSend = CustomModules.getUtility().append(mDataToSend, (byte) 0x00);
					}
				} else { /*** Only Header. No Data ***/
					mDataToSend = CustomModules.getUtility().append(new byte[][] { Arrays.copyOfRange(mDataToSend, 0, 4) });
				}
				if (mAddLE) {
					mDataToSend = CustomModules.getUtility().append(new byte[][] { mDataToSend, new byte[] { mLE } });
				}
			}
			mDataToSendLength = mDataToSend.length;
		}

		byte[] toSend = null;
		switch (mCmdSet) {
		case Native:
			if (mHasAdditionalFrame) {
				// Later native frames follow the same 0xAF rule as getFrameDESFireEV1.
				int pointer = mFrameDataPointer;
				if (pointer != 0) {
					int chunk = maxFrameSize - 1;
					if ((mDataToSendLength - pointer) < chunk) { /*** Last frame ***/
						mHasAdditionalFrame = false;
						toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] {
								new byte[] { (byte) 0xAF }, Arrays.copyOfRange(mDataToSend, mFrameDataPointer, mDataToSendLength) });
						mFrameDataPointer = mDataToSendLength;
						break;
					}
					/*** Intermediate Frame ***/
					toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] {
							new byte[] { (byte) 0xAF }, Arrays.copyOfRange(mDataToSend, mFrameDataPointer, maxFrameSize + mFrameDataPointer - 1) });
					mFrameDataPointer += chunk;
					break;
				}
				/*** Send the first frame ***/
				int state = readerState + 113;
				int next = state % 128;
				handlerState = next;
				// This first-frame test differs from getFrameDESFireEV1: a frame of exactly
				// maxFrameSize bytes goes out as a full first frame with the flag still set, so
				// the next call returns a frame holding only 0xAF.
				if (mDataToSendLength < maxFrameSize) {
					next += 19;
					readerState = next % 128;
					toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { null,
							Arrays.copyOfRange(mDataToSend, mFrameDataPointer, mDataToSendLength) });
					mHasAdditionalFrame = false;
					mFrameDataPointer = mDataToSendLength;
					break;
				}
				toSend = com.ralvelor.nfclib.CustomModules.getUtility().append(new byte[][] { null,
						Arrays.copyOfRange(mDataToSend, mFrameDataPointer, mFrameDataPointer + maxFrameSize) });
				mFrameDataPointer += maxFrameSize;
				int endState = readerState + 47;
				handlerState = endState % 128;
			}
			break;
		case ISO: {
			int dataLength = mDataToSendLength;
			if (dataLength > maxFrameSize) { /*** Need to break the packet into Frame [Chaining] ***/
				int state = handlerState + 89;
				int next = readerState = state % 128;
				// Same chaining rules as getFrameDESFireEV1: only wrapped commands other than 0x8D
				// and 0x8B are split. The first frame takes maxFrameSize - 1 bytes with Lc set to
				// maxFrameSize - 6, and later frames carry maxFrameSize - 6 data bytes each.
				if (mDataToSend[0] == NATIVE_ISO_CLA) {
					// these two commands are sent whole, without chaining
					if (mCommand != (byte) 0x8D) {
						int innerState = next + 5;
						handlerState = innerState % 128;
						if (mCommand != (byte) 0x8B) {
							int pointer = mFrameDataPointer;
							if (pointer == 0) { /*** Send the first frame ***/
								toSend = new byte[maxFrameSize];
								System.arraycopy(mDataToSend, 0, toSend, 0, maxFrameSize - 1);
								toSend[4] = (byte) (maxFrameSize - 6); /*** Replacing value of dataLen ***/
								toSend[maxFrameSize - 1] = 0x00; /*** Append Le = 0x00 ***/
								/** Calculate the number of bytes transferred ***/
								mFrameDataPointer = maxFrameSize - 1;
								break;
							}
							int chunk = maxFrameSize - 6;
							if ((dataLength - pointer) > chunk) { /*** Intermediate Frame ***/
								toSend = new byte[maxFrameSize];
								System.arraycopy(new byte[] { }, 0, toSend, 0, 5);
								System.arraycopy(mDataToSend, mFrameDataPointer, toSend, 5, chunk);
								toSend[(maxFrameSize - 1)] = 0x00; /*** Append Le = 0x00 ***/
								/** Calculate the number of bytes transferred ***/
								mFrameDataPointer = mFrameDataPointer + maxFrameSize - 6;
								break;
							}
							/*** Last frame ***/
							toSend = new byte[(dataLength - pointer) + 5];
							System.arraycopy(new byte[] { }, 0, toSend, 0, 5);
							System.arraycopy(mDataToSend, mFrameDataPointer, toSend, 5, mDataToSendLength - mFrameDataPointer);
							mFrameDataPointer = mDataToSendLength;
							mHasAdditionalFrame = false;
							break;
						}
					}
					// Reached for 0x8D and 0x8B, which are returned whole as the cached array.
					mHasAdditionalFrame = false;
					return mDataToSend;
				}
				toSend = Arrays.copyOf(mDataToSend, maxFrameSize);
				mFrameDataPointer = mDataToSendLength;
				mHasAdditionalFrame = false;
				break;
			}
			// Fits in one frame: returned as a copy with the flag cleared.
			toSend = Arrays.copyOf(mDataToSend, dataLength);
			mFrameDataPointer = mDataToSendLength;
			mHasAdditionalFrame = false;
			break;
		}
		default:
			break;
		}
		return toSend;
	}

	/**
	 * Reads the instruction back from the header: native frames start with it, while ISO frames
	 * carry it after the class byte. An unknown command set yields 0.
	 */
	final byte getCommand() {
		switch (mCmdSet) {
		case Native: {
			byte command = mHeader[0];
			int state = readerState + 55;
			handlerState = state % 128;
			if (state % 2 != 0) {
				int length = ((Object[]) null).length;
			}
			return command;
		}
		case ISO: {
			byte command = mHeader[1];
			int state = handlerState + 61;
			readerState = state % 128;
			if (state % 2 == 0) {
				((DESFireCommand) null).superHashCode();
			}
			return command;
		}
		default:
			return 0;
		}
	}

	/**
	 * ISO returns the first five bytes, CLA INS P1 P2 Lc, and Arrays.copyOfRange pads with zeros
	 * when the header is only four bytes long. Native returns every header byte after the command
	 * byte, and other command sets return null.
	 */
	final byte[] getHeader() {
		int state = readerState + 71;
		handlerState = state % 128;
		if (state % 2 == 0) {
			switch (mCmdSet) {
			case Native:
				break;
			case ISO:
				return Arrays.copyOfRange(mHeader, 0, 5);
			default: {
				int nextState = handlerState + 49;
				readerState = nextState % 128;
				return null;
			}
			}
		} else {
			IDESFireEV1.CommandSet cmdSet = mCmdSet;
			int length = ((Object[]) null).length;
			switch (cmdSet) {
			case Native:
				break;
			case ISO:
				return Arrays.copyOfRange(mHeader, 0, 5);
			default: {
				int nextState = handlerState + 49;
				readerState = nextState % 128;
				return null;
			}
			}
		}
		/*** Native header without the command byte ***/
		return Arrays.copyOfRange(mHeader, 1, mHeader.length);
	}

	/**
	 * Only getFrameDESFireEV2 reads this value, and only when it first consolidates, so it must be
	 * set before that call.
	 */
	public void setExpectedDataLength(int expectedDataLength) {
		int state = readerState + 73;
		handlerState = state % 128;
		this.expectedDataLength = expectedDataLength;
		if (state % 2 != 0) {
			int length = ((Object[]) null).length;
		}
	}

	/**
	 * Produces the message text for the constructors' exceptions. Each output character is the
	 * matching character of value3 XORed with an element of a working array that CharMixer.mix
	 * updates on each pass, and with the static configKey, exchangeKey and xorSeed.
	 */
	private static String buildStrFromStc(String value, String value2, int moneyAmount, char age, String value3) {
		char[] arrayA = null;
		char[] arrayB = null;
		char[] arrayC = null;
		if (value3 != null) {
			int state = readerState + 97;
			handlerState = state % 128;
			arrayC = value3.toCharArray();
			if (state % 2 != 0) {
				int length = ((Object[]) null).length;
			}
		}
		if (value2 != null) {
			int state = readerState + 3;
			handlerState = state % 128;
			arrayB = value2.toCharArray();
		}
		if (value != null) {
			int state = handlerState + 81;
			readerState = state % 128;
			arrayA = value.toCharArray();
		}

		char[] arrayD = (char[]) arrayB.clone();
		char[] arrayE = (char[]) arrayA.clone();
		arrayD[0] = (char) (age ^ arrayD[0]);
		arrayE[2] += (char) moneyAmount;

		int charLength = arrayC.length;
		char[] arrayF = new char[charLength];
		for (int index = 0; index < charLength; index++) {
			CharMixer.mix(arrayD, arrayE, index);
			arrayF[index] = (char) (int) (arrayC[index]
					^ arrayD[(index + 3) % 4]
					^ configKey
					^ exchangeKey
					^ xorSeed);
		}
		return new String(arrayF);
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
