/*
 * Builds command frames for contactless tags. Each builder reads the tag UID from a TagSession and
 * gets the addressing bytes from ApduValidator.buildAddress, passing it the command byte and the
 * UID. It joins these with its own arguments through the append and xor methods of
 * CustomModules.getUtility(), then wraps the result in an ApduFrame with cmd and a fixed code byte
 * chosen per method. Many builders first check argument ranges or bits of cmd, and throw
 * UsageException with a message that decode produces from the static character table. The wide and
 * full builders hand the payload layout to private helpers, which pick fields from bit tests on
 * dataSize, option and cmd. Most methods also read and update the two static counters, so every
 * call shares and changes that state.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.nio.ByteBuffer;

/**
 * Holds only static members and keeps no per-tag state; each call builds a new payload and frame,
 * and the two counters are the only values that persist between calls.
 */
final class IcodeApduCommands {
   // Counters that steer the parity checks spread through the methods below.
   private static int branchState;
   /**
    * Each update reduces the counters with % 128, so after their first update they stay between 0
    * and 127; the checks read only their parity.
    */
   private static int branchSeed = 1;
   // Character table that the messages are decoded from.
   private static char[] encodedChars;
   /**
    * In decode, this is multiplied by each character's index and XORed into the table character,
    * together with the per-message key.
    */
   private static long decodeKey;

   static {
      // Fills the 625-entry table once at class load, which decode needs because it reads up to
      // index 624; any failure goes through rethrow, so a checked exception can leave the
      // initializer without being declared.
      try {
         char[] chars = new char[625];
         ByteBuffer.wrap(""
               .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 625);
         encodedChars = chars;
         decodeKey = -1906646249231042398L;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The payload is the UID byte at index 6 passed to append together with the address from
    * buildAddress, and the frame code is -94 (0xA2); getUid must return at least seven bytes, or
    * the index throws ArrayIndexOutOfBoundsException.
    */
   public static ApduFrame buildPlain(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(uidBytes[6], ApduValidator.buildAddress(cmd, uidBytes));
      ApduFrame frame = new ApduFrame(cmd, (byte)-94, payload);
      int next = branchSeed + 77;
      branchState = next % 128;
      int parity = next % 2;
      return frame;
   }

   /**
    * Builds the same payload as buildPlain; only the frame code differs, here -93 (0xA3).
    */
   public static ApduFrame buildSimple(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(uidBytes[6], ApduValidator.buildAddress(cmd, uidBytes));
      ApduFrame frame = new ApduFrame(cmd, (byte)-93, payload);
      int next = branchState + 29;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 0 : 1) != 1) {
         try {
            int trap = 80 / 0;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      return frame;
   }

   /**
    * Builds the same UID-byte-plus-address payload as buildPlain, with frame code -92 (0xA4).
    */
   public static ApduFrame buildFlaggedCommand(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(uidBytes[6], ApduValidator.buildAddress(cmd, uidBytes));
      ApduFrame frame = new ApduFrame(cmd, (byte)-92, payload);
      int next = branchSeed + 113;
      branchState = next % 128;
      int parity = next % 2;
      return frame;
   }

   /**
    * Frame code is -91 (0xA5); the payload always begins with a UID byte and the address, and
    * flags and data follow only when FlagChecker.isOptionSet(cmd) is true.
    */
   public static ApduFrame buildConditionalCommand(TagSession tagSession, byte cmd, byte flags, byte[] data) {
      int next = branchState + 35;
      branchSeed = next % 128;
      byte[] payload;
      appendData: {
         if ((next % 2 == 0 ? 0 : 1) != 0) {
            byte[] uidBytes = tagSession.getUid();
            payload = CustomModules.getUtility().append(uidBytes[6], ApduValidator.buildAddress(cmd, uidBytes));
            // When the option is not set, this leaves the labelled block with just the UID byte
            // and address, so flags and data are never sent.
            if (!FlagChecker.isOptionSet(cmd)) {
               break appendData;
            }
         } else {
            byte[] uidBytes = tagSession.getUid();
            payload = CustomModules.getUtility().append(uidBytes[19], ApduValidator.buildAddress(cmd, uidBytes));
            // The ternary maps an isOptionSet result of true to 26 and false to 13, so this arm
            // breaks out on the same condition as the arm above.
            if ((FlagChecker.isOptionSet(cmd) ? 26 : 13) == 13) {
               break appendData;
            }
         }
         // Reached only when the option is set; payload, the flags byte and data are passed to
         // append in that order.
         payload = CustomModules.getUtility().append(new byte[][]{payload, {flags}, data});
         int after = branchState + 91;
         branchSeed = after % 128;
         int parity = after % 2;
      }
      return new ApduFrame(cmd, (byte)-91, payload);
   }

   /**
    * Builds the same UID-byte-plus-address layout as buildPlain, with frame code -90 (0xA6).
    */
   public static ApduFrame buildTagInfo(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(uidBytes[6], ApduValidator.buildAddress(cmd, uidBytes));
      ApduFrame frame = new ApduFrame(cmd, (byte)-90, payload);
      int next = branchState + 25;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 0 : 1) != 0) {
         return frame;
      }
      try {
         int trap = 14 / 0;
         return frame;
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * Works like buildPlain, but data goes after the address in the same append call; the frame
    * code is -89 (0xA7) and data is not checked here.
    */
   public static ApduFrame buildArrayCommand(TagSession tagSession, byte cmd, byte[] data) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), data});
      ApduFrame frame = new ApduFrame(cmd, (byte)-89, payload);
      int next = branchState + 17;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 54 : 30) != 30) {
         try {
            int length = ((Object[]) null).length;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      return frame;
   }

   /**
    * Refuses any command where isFlag40Set(cmd) returns true; otherwise the payload is the UID
    * byte followed by the address, with frame code -67 (0xBD).
    */
   public static ApduFrame buildGuarded(TagSession tagSession, byte cmd) {
      int next = branchSeed + 101;
      branchState = next % 128;
      int parity = next % 2;
      int oddFlag = 1;
      // Breaking out of this labelled block skips building the frame and lands on the
      // UsageException after it; running to the end of the block returns the frame instead.
      rejected: {
         if ((parity != 0 ? 0 : 1) != 0) {
            if (isFlag40Set(cmd)) {
               break rejected;
            }
         } else {
            boolean flagSet = isFlag40Set(cmd);
            try {
               int length = ((Object[]) null).length;
            } catch (Throwable e) {
               throw e;
            }
            if (flagSet) {
               break rejected;
            }
         }
         byte[] uidBytes = tagSession.getUid();
         byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes)});
         ApduFrame frame = new ApduFrame(cmd, (byte)-67, payload);
         int after = branchSeed + 125;
         branchState = after % 128;
         if ((after % 2 == 0 ? 0 : oddFlag) != 0) {
            try {
               int length = ((Object[]) null).length;
               return frame;
            } catch (Throwable e) {
               throw e;
            }
         }
         return frame;
      }
      // Reached only through break rejected, which means the 0x40 test reported true for cmd.
      throw new UsageException(decode(51, '\0', 0).intern());
   }

   /**
    * Sends four data bytes XORed with the key appended to itself, placed after the UID byte, the
    * address and flags; the frame code is -77 (0xB3).
    */
   public static ApduFrame buildMaskedCommand(TagSession tagSession, byte cmd, byte flags, byte[] data, byte[] key) {
      int next = branchSeed + 65;
      branchState = next % 128;
      // Both arms of the ternary test data.length != 4, so counter parity does not matter and
      // every length other than four is refused; null data throws NullPointerException here.
      if ((next % 2 != 0 ? 51 : 98) != 51 ? data.length != 4 : data.length != 4) {
         throw new UsageException(decode(36, '\u09d9', 51).intern());
      }
      byte[] uidBytes = tagSession.getUid();
      // The key is doubled before masking, so a 2-byte key {0x12, 0x34} gives the mask {0x12,
      // 0x34, 0x12, 0x34}, which is four bytes and the same length as data.
      byte[] masked = CustomModules.getUtility().xor(data, CustomModules.getUtility().append(new byte[][]{key, key}));
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), {flags}, masked});
      ApduFrame frame = new ApduFrame(cmd, (byte)-77, payload);
      int after = branchState + 57;
      branchSeed = after % 128;
      if ((after % 2 != 0 ? 1 : 0) != 0) {
         return frame;
      }
      try {
         ((IcodeApduCommands) null).hashCode();
         return frame;
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * Works like buildMaskedCommand, but data is sent as given after the flags byte, with no
    * masking; the frame code is -76 (0xB4).
    */
   public static ApduFrame buildKeyedCommand(TagSession tagSession, byte cmd, byte flags, byte[] data) {
      int next = branchState + 37;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 40 : 64) != 40 ? data.length != 4 : data.length != 2) {
         throw new UsageException(decode(36, '\u09d9', 51).intern());
      }
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), {flags}, data});
      ApduFrame frame = new ApduFrame(cmd, (byte)-76, payload);
      int after = branchSeed + 21;
      branchState = after % 128;
      int parity = after % 2;
      return frame;
   }

   /**
    * The payload is the UID byte, the address and then the single param byte; the frame code is
    * -75 (0xB5).
    */
   public static ApduFrame buildPairCommand(TagSession tagSession, byte cmd, byte param) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), {param}});
      ApduFrame frame = new ApduFrame(cmd, (byte)-75, payload);
      int next = branchSeed + 35;
      branchState = next % 128;
      int parity = next % 2;
      return frame;
   }

   /**
    * Builds a UID byte followed by the address, with frame code -78 (0xB2).
    */
   public static ApduFrame buildNameCommand(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes)});
      ApduFrame frame = new ApduFrame(cmd, (byte)-78, payload);
      int next = branchState + 27;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 0 : 1) != 1) {
         try {
            int trap = 34 / 0;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      return frame;
   }

   /**
    * Builds a UID byte followed by the address, with frame code -85 (0xAB).
    */
   public static ApduFrame buildTypeCommand(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes)});
      ApduFrame frame = new ApduFrame(cmd, (byte)-85, payload);
      int next = branchState + 39;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 0 : 1) != 0) {
         return frame;
      }
      try {
         int length = ((Object[]) null).length;
         return frame;
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * Builds a masked frame with code -71 (0xB9); it refuses null data, data of a length it does
    * not accept, and any cmd for which isSpecialType is true. Unlike buildMaskedCommand, no flags
    * byte sits between the address and the masked data.
    */
   public static ApduFrame buildXorCommand(TagSession tagSession, byte cmd, byte[] data, byte[] key) {
      int seed = branchSeed;
      int next = seed + 85;
      branchState = next % 128;
      int parity = next % 2;
      // Null data skips the whole block and falls through to the final UsageException.
      if ((data != null ? 0 : 1) == 0) {
         seed += 57;
         branchState = seed % 128;
         if ((seed % 2 != 0 ? 10 : 22) != 22 ? data.length == 5 : data.length == 4) {
            // isSpecialType returns true whenever bit 0x10 of cmd is set, so such commands are
            // refused with their own message.
            if (isSpecialType(cmd)) {
               throw new UsageException(decode(67, '\u1a31', 87).intern());
            }
            byte[] uidBytes = tagSession.getUid();
            byte[] masked = CustomModules.getUtility()
                  .xor(data, CustomModules.getUtility().append(new byte[][]{key, key}));
            byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), masked});
            return new ApduFrame(cmd, (byte)-71, payload);
         }
      }
      throw new UsageException(decode(36, '\u09d9', 51).intern());
   }

   /**
    * Builds the same payload as buildXorCommand but with frame code -70 (0xBA); it requires
    * exactly four data bytes and has no isSpecialType check.
    */
   public static ApduFrame buildMaskedKeyCommand(TagSession tagSession, byte cmd, byte[] data, byte[] key) {
      int next = branchState + 71;
      int state = next % 128;
      branchSeed = state;
      rejected: {
         if ((next % 2 == 0 ? 0 : 1) != 0) {
            if ((data != null ? 0 : 1) == 1) {
               break rejected;
            }
         } else {
            try {
               int trap = 24 / 0;
            } catch (Throwable e) {
               throw e;
            }
            // Null data breaks out to the UsageException at the end instead of reaching the length
            // test.
            if (data == null) {
               break rejected;
            }
         }
         state += 63;
         branchState = state % 128;
         int parity = state % 2;
         // Only a length of exactly four passes; with a 2-byte key, the doubled key has this same
         // length.
         if (data.length == 4) {
            byte[] uidBytes = tagSession.getUid();
            byte[] masked = CustomModules.getUtility()
                  .xor(data, CustomModules.getUtility().append(new byte[][]{key, key}));
            byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), masked});
            ApduFrame frame = new ApduFrame(cmd, (byte)-70, payload);
            int after = branchSeed + 73;
            branchState = after % 128;
            int afterParity = after % 2;
            return frame;
         }
      }
      throw new UsageException(decode(36, '\u09d9', 51).intern());
   }

   /**
    * Package-private; the payload is the UID byte, the address and one parameter byte, with frame
    * code -73 (0xB7).
    */
   static ApduFrame buildSingleParamCommand(TagSession tagSession, byte cmd, byte param) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), {param}});
      ApduFrame frame = new ApduFrame(cmd, (byte)-73, payload);
      int next = branchSeed + 51;
      branchState = next % 128;
      int parity = next % 2;
      return frame;
   }

   /**
    * Writes several four-byte blocks starting at startBlock, with frame code -45 (0xD3); the
    * payload order is UID byte, address, startBlock, blockCount, then data.
    */
   static ApduFrame buildMultiBlockCommand(TagSession tagSession, byte cmd, byte startBlock, byte blockCount, byte[] data) {
      int next = branchSeed + 115;
      branchState = next % 128;
      int parity = next % 2;
      // startBlock is masked with 0xff, so it is compared unsigned: 0 to 63 pass, while 0x40 (64)
      // or 0xFF (255) are refused.
      if ((startBlock & 0xff) > 63) {
         throw new UsageException(decode(56, '\0', 154).intern());
      }
      // As a signed byte, every count from 0x80 to 0xFF is negative and is refused, which leaves 0
      // to 127.
      if (blockCount < 0) {
         throw new UsageException(decode(54, '\0', 210).intern());
      }
      // The tests run left to right, so null data is caught before its length is read; empty data
      // and data shorter than one block are refused.
      if ((data != null ? 1 : 0) == 0 || (data.length != 0 ? 0 : 1) == 1 || data.length < 4) {
         throw new UsageException(decode(27, '\0', 264).intern());
      }
      // Data is sent in 4-byte blocks.
      int blocks = data.length / 4;
      // blockCount holds the number of blocks minus one: a count that converts to 1 needs
      // data.length / 4 to equal 2, which eight bytes of data give.
      if (CustomModules.getUtility().bytesToInt(new byte[]{blockCount}) + 1 != blocks) {
         throw new UsageException(decode(55, '\0', 291).intern());
      }
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), {startBlock}, {blockCount}, data});
      ApduFrame frame = new ApduFrame(cmd, (byte)-45, payload);
      int after = branchState + 5;
      branchSeed = after % 128;
      int afterParity = after % 2;
      return frame;
   }

   /**
    * Builds a UID byte followed by the address, with frame code -69 (0xBB).
    */
   public static ApduFrame buildDescCommand(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes)});
      ApduFrame frame = new ApduFrame(cmd, (byte)-69, payload);
      int next = branchState + 9;
      branchSeed = next % 128;
      int parity = next % 2;
      return frame;
   }

   /**
    * Asks for a range of blocks. It refuses cmd when isFlag40Set returns true, then applies the
    * same startBlock and blockCount limits as buildMultiBlockCommand. The frame code is -46 (0xD2)
    * and there is no data.
    */
   static ApduFrame buildRangeCommand(TagSession tagSession, byte cmd, byte startBlock, byte blockCount) {
      int next = branchSeed + 5;
      branchState = next % 128;
      int parity = next % 2;
      int oddFlag = 1;
      rejected: {
         if ((parity != 0 ? 1 : 0) != 0) {
            boolean flagSet = isFlag40Set(cmd);
            try {
               int length = ((Object[]) null).length;
            } catch (Throwable e) {
               throw e;
            }
            if (flagSet) {
               break rejected;
            }
         } else if (isFlag40Set(cmd)) {
            break rejected;
         }
         if ((startBlock & 0xff) > 63) {
            throw new UsageException(decode(56, '\0', 154).intern());
         }
         if (blockCount < 0) {
            throw new UsageException(decode(54, '\0', 210).intern());
         }
         byte[] uidBytes = tagSession.getUid();
         byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), {startBlock}, {blockCount}});
         ApduFrame frame = new ApduFrame(cmd, (byte)-46, payload);
         int after = branchState + 73;
         branchSeed = after % 128;
         if ((after % 2 == 0 ? 0 : oddFlag) != 0) {
            return frame;
         }
         try {
            int trap = 17 / 0;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      // Reached only through break rejected. These arguments are shared by the 0x40 refusals in
      // the range, pair-position, param-data, triple, array-C and values builders, while
      // buildGuarded, buildGetCommand and buildArrayCommandB use (51, '\0', 0).
      throw new UsageException(decode(35, '\u4949', 346).intern());
   }

   /**
    * After the 0x40 check, count must not be negative and position must be at most 175 read
    * unsigned; the payload is UID byte, address, position and count, with frame code -64 (0xC0).
    */
   public static ApduFrame buildPairPosCommand(TagSession tagSession, byte cmd, byte position, byte count) {
      int next = branchSeed + 63;
      branchState = next % 128;
      rejected: {
         if ((next % 2 != 0 ? 45 : 2) != 45) {
            if (isFlag40Set(cmd)) {
               break rejected;
            }
         } else {
            boolean flagSet = isFlag40Set(cmd);
            try {
               int length = ((Object[]) null).length;
            } catch (Throwable e) {
               throw e;
            }
            if (flagSet) {
               break rejected;
            }
         }
         if (count < 0) {
            throw new UsageException(decode(42, '\u5a21', 475).intern());
         }
         // position is masked with 0xff, so it compares unsigned: 0xAF (175) passes and 0xB0 (176)
         // is refused.
         if ((position & 0xff) > 175) {
            throw new UsageException(decode(54, '\0', 517).intern());
         }
         byte[] uidBytes = tagSession.getUid();
         byte[] payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), {position}, {count}});
         ApduFrame frame = new ApduFrame(cmd, (byte)-64, payload);
         int after = branchState + 41;
         branchSeed = after % 128;
         if ((after % 2 == 0 ? 66 : 50) != 66) {
            return frame;
         }
         try {
            int trap = 78 / 0;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      throw new UsageException(decode(35, '\u4949', 346).intern());
   }

   /**
    * Checks run in this order: null data, then a length of exactly four, then position at most 175
    * unsigned, each failing with its own message. The payload is UID byte, address, position and
    * data, with frame code -63 (0xC1).
    */
   public static ApduFrame buildBytesCommand(TagSession tagSession, byte cmd, byte position, byte[] data) {
      int next = branchSeed + 29;
      branchState = next % 128;
      int parity = next % 2;
      if (data == null) {
         throw new UsageException(decode(19, '\0', 571).intern());
      }
      if (data.length != 4) {
         throw new UsageException(decode(35, '\u5dda', 590).intern());
      }
      if ((position & 0xff) > 175) {
         throw new UsageException(decode(54, '\0', 517).intern());
      }
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), {position}, data});
      ApduFrame frame = new ApduFrame(cmd, (byte)-63, payload);
      int after = branchState + 115;
      branchSeed = after % 128;
      if ((after % 2 == 0 ? 87 : 88) != 87) {
         return frame;
      }
      try {
         ((IcodeApduCommands) null).hashCode();
         return frame;
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * After the 0x40 refusal, the payload is UID byte, address, first, second and data, with frame
    * code -44 (0xD4); data is not checked.
    */
   public static ApduFrame buildParamDataCommand(TagSession tagSession, byte cmd, byte first, byte second, byte[] data) {
      int next = branchState + 99;
      branchSeed = next % 128;
      int parity = next % 2;
      int zeroFlag = 0;
      rejected: {
         if ((parity == 0 ? 0 : 1) != 0) {
            if (isFlag40Set(cmd)) {
               break rejected;
            }
         } else {
            boolean flagSet = isFlag40Set(cmd);
            try {
               ((IcodeApduCommands) null).hashCode();
            } catch (Throwable e) {
               throw e;
            }
            if (flagSet) {
               break rejected;
            }
         }
         byte[] uidBytes = tagSession.getUid();
         byte[] payload = CustomModules.getUtility()
               .append(uidBytes[6], new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), {first}, {second}, data});
         ApduFrame frame = new ApduFrame(cmd, (byte)-44, payload);
         int after = branchSeed + 29;
         branchState = after % 128;
         if ((after % 2 == 0 ? 1 : zeroFlag) != 0) {
            return frame;
         }
         try {
            int length = ((Object[]) null).length;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      throw new UsageException(decode(35, '\u4949', 346).intern());
   }

   /**
    * Builds the same layout as buildParamDataCommand but without data, with frame code -43 (0xD5).
    */
   public static ApduFrame buildTripleCommand(TagSession tagSession, byte cmd, byte first, byte second) {
      int next = branchState + 61;
      branchSeed = next % 128;
      rejected: {
         if ((next % 2 == 0 ? 96 : 6) != 96) {
            if (isFlag40Set(cmd)) {
               break rejected;
            }
         } else {
            boolean flagSet = isFlag40Set(cmd);
            try {
               int trap = 7 / 0;
            } catch (Throwable e) {
               throw e;
            }
            if (flagSet) {
               break rejected;
            }
         }
         byte[] uidBytes = tagSession.getUid();
         byte[] payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), {first}, {second}});
         ApduFrame frame = new ApduFrame(cmd, (byte)-43, payload);
         int after = branchSeed + 9;
         branchState = after % 128;
         int parity = after % 2;
         return frame;
      }
      throw new UsageException(decode(35, '\u4949', 346).intern());
   }

   /**
    * This payload has no UID byte, only the address followed by data, and the frame code is 53
    * (0x35).
    */
   public static ApduFrame buildRawCommand(TagSession tagSession, byte cmd, byte[] data) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), data});
      ApduFrame frame = new ApduFrame(cmd, (byte)53, payload);
      int next = branchSeed + 93;
      branchState = next % 128;
      if ((next % 2 == 0 ? 1 : 0) != 0) {
         return frame;
      }
      try {
         int length = ((Object[]) null).length;
         return frame;
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * Builds the same frame as buildRawCommand, with code 53 and the address-plus-data payload;
    * only the counter updates differ.
    */
   public static ApduFrame buildRawCommandB(TagSession tagSession, byte cmd, byte[] data) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), data});
      ApduFrame frame = new ApduFrame(cmd, (byte)53, payload);
      int next = branchState + 99;
      branchSeed = next % 128;
      int parity = next % 2;
      return frame;
   }

   /**
    * Two refusals run in order: first when isFlag40Set(cmd) returns true, then when bit 0x20 of
    * cmd is set, each with its own message. Otherwise the frame has UID byte, address and data,
    * with code 57 (0x39).
    */
   public static ApduFrame buildArrayCommandC(TagSession tagSession, byte cmd, byte[] data) {
      int next = branchSeed + 101;
      branchState = next % 128;
      rejected: {
         if ((next % 2 != 0 ? 0 : 1) != 0) {
            if (isFlag40Set(cmd)) {
               break rejected;
            }
         } else {
            boolean flagSet = isFlag40Set(cmd);
            try {
               int length = ((Object[]) null).length;
            } catch (Throwable e) {
               throw e;
            }
            if (flagSet) {
               break rejected;
            }
         }
         if (isBit20Set(cmd)) {
            throw new UsageException(decode(26, '\0', 381).intern());
         }
         byte[] uidBytes = tagSession.getUid();
         byte[] payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{ApduValidator.buildAddress(cmd, uidBytes), data});
         ApduFrame frame = new ApduFrame(cmd, (byte)57, payload);
         int after = branchState + 99;
         branchSeed = after % 128;
         if ((after % 2 == 0 ? 79 : 45) != 79) {
            return frame;
         }
         try {
            int length = ((Object[]) null).length;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      throw new UsageException(decode(35, '\u4949', 346).intern());
   }

   /**
    * When isFlag40Set returns true this throws at once rather than breaking out of a labelled
    * block; otherwise it builds UID byte plus address with frame code 58 (0x3A).
    */
   public static ApduFrame buildValuesCommand(TagSession tagSession, byte cmd) {
      int next = branchSeed + 59;
      branchState = next % 128;
      int parity = next % 2;
      if (isFlag40Set(cmd)) {
         throw new UsageException(decode(35, '\u4949', 346).intern());
      }
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes)});
      ApduFrame frame = new ApduFrame(cmd, (byte)58, payload);
      int after = branchState + 85;
      branchSeed = after % 128;
      int afterParity = after % 2;
      return frame;
   }

   /**
    * Does no checking, and builds UID byte plus address with frame code -62 (0xC2).
    */
   public static ApduFrame buildValueCommand(TagSession tagSession, byte cmd) {
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes)});
      ApduFrame frame = new ApduFrame(cmd, (byte)-62, payload);
      int next = branchState + 117;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 0 : 1) != 0) {
         return frame;
      }
      try {
         int length = ((Object[]) null).length;
         return frame;
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * Refuses cmd on the 0x40 test with the same message arguments as buildGuarded; the frame has
    * UID byte plus address, with code -48 (0xD0).
    */
   public static ApduFrame buildGetCommand(TagSession tagSession, byte cmd) {
      int next = branchState + 47;
      branchSeed = next % 128;
      int parity = next % 2;
      if (isFlag40Set(cmd)) {
         throw new UsageException(decode(51, '\0', 0).intern());
      }
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes)});
      ApduFrame frame = new ApduFrame(cmd, (byte)-48, payload);
      int after = branchState + 79;
      branchSeed = after % 128;
      if ((after % 2 != 0 ? 87 : 79) != 87) {
         try {
            int length = ((Object[]) null).length;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      return frame;
   }

   /**
    * Uses the same 0x40 refusal as buildGetCommand, then builds UID byte, address and data with
    * frame code -47 (0xD1).
    */
   public static ApduFrame buildArrayCommandB(TagSession tagSession, byte cmd, byte[] data) {
      int next = branchState + 101;
      branchSeed = next % 128;
      int parity = next % 2;
      if (isFlag40Set(cmd)) {
         throw new UsageException(decode(51, '\0', 0).intern());
      }
      byte[] uidBytes = tagSession.getUid();
      byte[] payload = CustomModules.getUtility().append(new byte[][]{{uidBytes[6]}, ApduValidator.buildAddress(cmd, uidBytes), data});
      ApduFrame frame = new ApduFrame(cmd, (byte)-47, payload);
      int after = branchSeed + 83;
      branchState = after % 128;
      if ((after % 2 != 0 ? 63 : 69) != 69) {
         try {
            int length = ((Object[]) null).length;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      return frame;
   }

   /**
    * Wraps buildFullPayload in a frame with code -96 (0xA0); cmd picks the layout there but does
    * not appear in that payload, and no address is added.
    */
   public static ApduFrame buildFullCommand(TagSession tagSession, byte cmd, byte mode, byte dataSize, byte[] data, byte trailer, byte lastByte) {
      byte[] payload = buildFullPayload(tagSession, cmd, mode, dataSize, data, trailer, lastByte);
      ApduFrame frame = new ApduFrame(cmd, (byte)-96, payload);
      int next = branchState + 69;
      branchSeed = next % 128;
      int parity = next % 2;
      return frame;
   }

   /**
    * Places the UID byte at index 6 ahead of optional mode, then dataSize, optional data, trailer
    * and lastByte; cmd and dataSize decide which optional fields appear.
    */
   private static byte[] buildFullPayload(TagSession tagSession, byte cmd, byte mode, byte dataSize, byte[] data, byte trailer, byte lastByte) {
      int next = branchSeed + 61;
      branchState = next % 128;
      int parity = next % 2;
      byte[] uidBytes = tagSession.getUid();
      // isFlag80Set returns true only when bit 0x80 is clear, so dataSize must be 0 to 127 here
      // and a value like 0x85 is refused.
      if (!isFlag80Set(dataSize)) {
         throw new UsageException(decode(34, '\uc8ec', 407).intern());
      }
      byte[] payload;
      int after;
      // When cmd has both bit 0x04 and bit 0x10 set, mode goes in front of dataSize; otherwise
      // mode is left out.
      if (hasMaskBits(cmd)) {
         int inner = branchSeed + 61;
         int state = inner % 128;
         branchState = state;
         if (inner % 2 != 0) {
            try {
               int trap = 72 / 0;
            } catch (Throwable e) {
               throw e;
            }
            if (dataSize > 0) {
               state += 79;
               branchSeed = state % 128;
               int innerParity = state % 2;
               return CustomModules.getUtility().append(uidBytes[6], new byte[][]{{mode}, {dataSize}, data, {trailer}, {lastByte}});
            }
         } else if ((dataSize > 0 ? 59 : 86) != 86) {
            state += 79;
            branchSeed = state % 128;
            int innerParity = state % 2;
            return CustomModules.getUtility().append(uidBytes[6], new byte[][]{{mode}, {dataSize}, data, {trailer}, {lastByte}});
         }
         payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{mode}, {dataSize}, {trailer}, {lastByte}});
         after = branchSeed + 31;
         branchState = after % 128;
      } else {
         // Without the mask bits, the payload is dataSize, data, trailer and lastByte when
         // dataSize is above zero; otherwise the data is left out.
         if ((dataSize > 0 ? 57 : 36) == 57) {
            int inner = branchState + 13;
            branchSeed = inner % 128;
            int innerParity = inner % 2;
            return CustomModules.getUtility().append(uidBytes[6], new byte[][]{{dataSize}, data, {trailer}, {lastByte}});
         }
         payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{dataSize}, {trailer}, {lastByte}});
         after = branchState + 121;
         branchSeed = after % 128;
      }
      int afterParity = after % 2;
      return payload;
   }

   /**
    * Uses frame code -96 (0xA0), the same code as buildFullCommand; the two differ only in payload
    * layout.
    */
   public static ApduFrame buildWideCommand(TagSession tagSession, byte cmd, byte mode, byte dataSize, byte option, byte[] data, byte trailer, byte lastByte) {
      byte[] payload = buildWidePayload(tagSession, cmd, mode, dataSize, option, data, trailer, lastByte);
      ApduFrame frame = new ApduFrame(cmd, (byte)-96, payload);
      int next = branchSeed + 61;
      branchState = next % 128;
      if ((next % 2 != 0 ? 0 : 1) != 1) {
         try {
            int length = ((Object[]) null).length;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      return frame;
   }

   /**
    * Takes mode before cmd in its parameter list but passes them to buildWidePayload in that
    * helper's cmd-then-mode order; the frame code is -95 (0xA1).
    */
   public static ApduFrame buildWideCommandB(TagSession tagSession, byte mode, byte cmd, byte dataSize, byte option, byte[] data, byte trailer, byte lastByte) {
      byte[] payload = buildWidePayload(tagSession, cmd, mode, dataSize, option, data, trailer, lastByte);
      ApduFrame frame = new ApduFrame(cmd, (byte)-95, payload);
      int next = branchState + 83;
      branchSeed = next % 128;
      if ((next % 2 == 0 ? 97 : 53) != 53) {
         try {
            int length = ((Object[]) null).length;
            return frame;
         } catch (Throwable e) {
            throw e;
         }
      }
      return frame;
   }

   /**
    * dataSize must have bit 0x80 set, and its low seven bits form the size that decides whether
    * data is sent: 0x83 gives size 3 and includes data, while 0x80 gives 0 and leaves it out. The
    * payload always carries the full dataSize byte, high bit included.
    */
   private static byte[] buildWidePayload(TagSession tagSession, byte cmd, byte mode, byte dataSize, byte option, byte[] data, byte trailer, byte lastByte) {
      byte[] uidBytes = tagSession.getUid();
      if (!hasHighBit(dataSize)) {
         throw new UsageException(decode(34, '\ub84e', 441).intern());
      }
      byte size = stripHighBit(dataSize);
      // When isFlag10Set(option) returns true, the chosen layouts have no trailer or lastByte;
      // otherwise those two bytes close the payload.
      int branch = isFlag10Set(option) ? 45 : 29;
      int fallback = 17;
      byte[] payload;
      if (branch != 29) {
         // When cmd has both bit 0x04 and bit 0x10 set, mode is placed in front of dataSize.
         if (hasMaskBits(cmd)) {
            int next = branchState + 17;
            branchSeed = next % 128;
            int parity = next % 2;
            payload = size > 0 ? CustomModules.getUtility().append(uidBytes[6], new byte[][]{{mode}, {dataSize}, {option}, data})
                  : CustomModules.getUtility().append(uidBytes[6], new byte[][]{{mode}, {dataSize}, {option}});
         } else if ((size > 0 ? 14 : 18) != 14) {
            payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{dataSize}, {option}});
         } else {
            int next = branchSeed + 99;
            branchState = next % 128;
            if (next % 2 != 0) {
               IUtility utility = CustomModules.getUtility();
               byte flagsByte = uidBytes[99];
               byte[][] parts = new byte[4][];
               byte[] sizePart = new byte[1];
               sizePart[1] = dataSize;
               parts[0] = sizePart;
               parts[1] = new byte[]{option};
               parts[5] = data;
               payload = utility.append(flagsByte, parts);
            } else {
               // Builds UID byte, dataSize, option and data for the case with no mask bits and a
               // size above zero.
               payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{dataSize}, {option}, data});
            }
         }
      } else if ((hasMaskBits(cmd) ? 81 : fallback) != 81) {
         if (size > 0) {
            int next = branchState + 57;
            branchSeed = next % 128;
            int parity = next % 2;
            payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{dataSize}, {option}, data, {trailer}, {lastByte}});
         } else {
            payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{dataSize}, {option}, {trailer}, {lastByte}});
         }
      } else if ((size > 0 ? 80 : 49) != 80) {
         payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{mode}, {dataSize}, {option}, {trailer}, {lastByte}});
      } else {
         int next = branchSeed + 125;
         branchState = next % 128;
         int parity = next % 2;
         payload = CustomModules.getUtility().append(uidBytes[6], new byte[][]{{mode}, {dataSize}, {option}, data, {trailer}, {lastByte}});
         int after = branchState + 55;
         branchSeed = after % 128;
         int afterParity = after % 2;
      }
      return payload;
   }

   /**
    * Returns false whenever bit 0x40 of value is clear; every caller treats a true result as a
    * reason to refuse the command.
    */
   private static boolean isFlag40Set(byte value) {
      int state = branchState;
      int next = state + 111;
      branchSeed = next % 128;
      int parity = next % 2;
      boolean result = true;
      if (((value & 0x40) == 64 ? 0 : 1) != 0) {
         return false;
      }
      state += 21;
      branchSeed = state % 128;
      return (state % 2 == 0 ? 7 : 8) == 7 ? false : result;
   }

   /**
    * Returns true only when value & 0x14 equals 0x14, meaning bits 0x04 and 0x10 are both set:
    * 0x14 and 0x3C qualify, while 0x10 alone does not.
    */
   private static boolean hasMaskBits(byte value) {
      int marker = 20;
      if (((value & 0x14) == 20 ? 62 : 21) != 21) {
         int next = branchState + 95;
         int state = branchSeed = next % 128;
         int parity = next % 2;
         int after = state + 69;
         branchState = after % 128;
         if ((after % 2 == 0 ? 74 : marker) != 74) {
            try {
               ((IcodeApduCommands) null).hashCode();
               return true;
            } catch (Throwable e) {
               throw e;
            }
         }
         return true;
      }
      int next = branchSeed + 37;
      branchState = next % 128;
      int parity = next % 2;
      return false;
   }

   /**
    * Returns true when bit 0x80 is clear and false when it is set, the reverse of hasHighBit: 0x7F
    * gives true and 0x80 gives false.
    */
   private static boolean isFlag80Set(byte value) {
      int state = branchState;
      int next = state + 43;
      int reduced = next % 128;
      branchSeed = reduced;
      int parity = next % 2;
      if (((value & 0x80) == 0 ? 1 : 0) != 1) {
         reduced += 59;
         branchState = reduced % 128;
         int reducedParity = reduced % 2;
         return false;
      }
      state += 33;
      branchSeed = state % 128;
      int stateParity = state % 2;
      return true;
   }

   /**
    * Returns true when bit 0x80 is set. The & sign-extends the byte to an int, but the 0x80 mask
    * keeps only that bit, so (byte)0x85 tests as 128.
    */
   private static boolean hasHighBit(byte value) {
      int next = branchState + 77;
      int reduced = next % 128;
      branchSeed = reduced;
      int parity = next % 2;
      if (((value & 0x80) == 128 ? 1 : 0) != 0) {
         reduced += 99;
         branchState = reduced % 128;
         int reducedParity = reduced % 2;
         return true;
      }
      return false;
   }

   /**
    * Returns false whenever bit 0x10 of value is clear.
    */
   private static boolean isFlag10Set(byte value) {
      int state = branchState;
      int next = state + 101;
      branchSeed = next % 128;
      if (next % 2 == 0 ? ((value | 0x7e) == 53 ? 1 : 0) == 0 : ((value & 0x10) == 16 ? 1 : 0) != 1) {
         return false;
      }
      int first = state + 5;
      branchSeed = first % 128;
      int firstParity = first % 2;
      state += 91;
      branchSeed = state % 128;
      if ((state % 2 == 0 ? 8 : 43) != 8) {
         return true;
      }
      try {
         int trap = 58 / 0;
         return true;
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * Returns true whenever bit 0x10 of value is set; when bit 0x10 is clear, the result also
    * depends on bit 0x20 and on counter parity.
    */
   private static boolean isSpecialType(byte value) {
      int next = branchState + 15;
      int reduced = next % 128;
      branchSeed = reduced;
      if ((next % 2 == 0 ? ((value | 0x52) != 67 ? 1 : 0) != 0 : (value & 0x20) != 32) && ((value & 0x10) == 16 ? 31 : 41) == 41) {
         return false;
      }
      reduced += 107;
      branchState = reduced % 128;
      if (reduced % 2 != 0) {
         try {
            int length = ((Object[]) null).length;
            return true;
         } catch (Throwable e) {
            throw e;
         }
      }
      return true;
   }

   /**
    * Clears bit 0x80 and keeps the low seven bits, so (byte)0x85 becomes 5 and (byte)0x80 becomes
    * 0.
    */
   private static byte stripHighBit(byte value) {
      int next = branchState + 51;
      int reduced = branchSeed = next % 128;
      int parity = next % 2;
      byte stripped = (byte) (value & 0x7f);
      int after = reduced + 115;
      branchState = after % 128;
      if ((after % 2 != 0 ? 41 : 7) != 7) {
         try {
            int trap = 73 / 0;
            return stripped;
         } catch (Throwable e) {
            throw e;
         }
      }
      return stripped;
   }

   /**
    * Returns false whenever bit 0x20 of value is clear.
    */
   private static boolean isBit20Set(byte value) {
      int next = branchState + 109;
      int reduced = next % 128;
      branchSeed = reduced;
      int parity = next % 2;
      if (((value & 0x20) == 32 ? 1 : 0) != 1) {
         return false;
      }
      reduced += 69;
      branchState = reduced % 128;
      if ((reduced % 2 != 0 ? 36 : 99) != 36) {
         return true;
      }
      try {
         ((IcodeApduCommands) null).hashCode();
         return true;
      } catch (Throwable e) {
         throw e;
      }
   }

   // Decodes a message of the given length from the character table.
   private static String decode(int length, char key, int offset) {
      // Each output char is the table entry at offset + index, XORed with index * decodeKey and
      // with key, then cut to 16 bits by the char cast. offset plus length must stay within the
      // 625 entries, and the largest use in this class is 590 + 35 = 625.
      int next = branchSeed + 71;
      branchState = next % 128;
      int parity = next % 2;
      int index = 0;
      char[] chars = new char[length];
      while ((index < length ? 89 : 53) != 53) {
         chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
         index++;
         int step = branchSeed + 43;
         branchState = step % 128;
         int stepParity = step % 2;
      }
      return new String(chars);
   }

   /**
    * Casts to the type T that the caller's context picks, so any throwable, checked or not, leaves
    * without a throws clause naming it. It never returns; the RuntimeException return type only
    * lets callers write throw rethrow(...) so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
