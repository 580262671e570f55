package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class NTag213TagTamperImpl extends NTag210u implements INTag213TagTamper{

    private boolean pwdAuthenticated = false;
    private static final byte[] emptyBytes;

    NTag213TagTamperImpl(CustomModules module) {
        super(module);
        totalMemory = 184;
        userMemory = 144;
        lastCCEntryBlockNumber = 4;
        lastPageNumber = 39;
        offsetLockBytes = 45;
        cardType = CardType.NTag213TagTamper;
        tagName = decodeString(17, '\u0000', 0).intern();
    }

    static byte[] getEmptyBytes() {
        int step = transceiveSeed + 3;
        utilitySeed = step % 128;
        byte[] _tmp = null;
        if (step % 2 == 0) {
            _tmp = emptyBytes;
        } else {
            _tmp = emptyBytes;
            int x = 15/0;
        }
        return _tmp;
    }

    /**
     * Overrides API from {@link NTag203x#getCardDetails()}.
     */
    @Override
    public final NTag203x.CardDetails getCardDetails() {
        NTag203x.CardDetails details = new NTag203x.CardDetails();
        details.userMemory = 144;
        details.totalMemory = 184;
        CardType.NTag213TagTamper.getTagName();
        decodeString(17, '\u0000', 0).intern();
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        
        if (protocolDetails != null) {
            int step = utilitySeed + 1;
            transceiveSeed = step % 128;
            details.uid = protocolDetails.uid;
            details.atqa = protocolDetails.atqa;
            details.sak = protocolDetails.sak;
            details.maxTransceiveLength = protocolDetails.maxTransceiveLength;
            step = transceiveSeed + 23;
            utilitySeed = step % 128;
        }
        return details;
    }

    /**
     * Sends the GET_VERSION command (0x60).
     */
    @Override
    public final byte[] getVersion() {
        int step = utilitySeed + 13;
        transceiveSeed = step % 128;
        byte[] _tmp;
        if (step % 2 != 0) {
            _tmp = sendCommand(new byte[] { (byte) 0x60 });
        } else {
            _tmp = sendCommand(new byte[] { (byte) 0x60 });
            int x = 5/0;
        }
        return _tmp;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#programPWDPack(byte[], byte[])}.
     */
    @Override
    public final void programPWDPack(byte[] pin, byte[] pack) {
        int step = transceiveSeed + 15;
        utilitySeed = step % 128;
        if (pin.length != 4 || pack.length != 2) {
            throw new UsageException(decodeString(110, '\ue8fc', 17).intern());
        }
        writePage((byte) 0x2b, pin, false);
        writePage((byte) 0x2c, Arrays.copyOfRange(pack, 0, 4), false);
        step = transceiveSeed + 115;
        utilitySeed = step % 128;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#readCounter()}.
     */
    @Override
    public final byte[] readCounter() {
    	int step = transceiveSeed + 29;
    	utilitySeed = step % 128;
    	byte[] _tmp = null;
    	
    	if (step % 2 == 0) {
    		_tmp = sendCommand(new byte[] { (byte) 0x39, (byte) 0x02 });
    	}
    	else {
    		_tmp = sendCommand(new byte[] { (byte) 0x39, (byte) 0x02 });
    		int x = 0/0;
    	}
    	
    	step = transceiveSeed + 77;
    	utilitySeed = step % 128;
    	if (step % 2 != 0) {
    		int length = ((Object[]) null).length;
    	}
        return _tmp;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#authenticatePwd(byte[], byte[])}.
     */
    @Override
    public final void authenticatePwd(byte[] pin, byte[] status) {
    	int step = transceiveSeed + 17;
    	utilitySeed = step % 128;
        if (pin.length != 4) {
            throw new UsageException(decodeString(61, '\ua901', 127).intern());
        }
        byte[] response = sendCommand(CustomModules.getUtility().append(new byte[][] { { 0x1b }, pin }));
        if (response.length != 2) {
            throw new SecurityException(decodeString(18, '\u0000', 188).intern());
        }
        if (!Arrays.equals(response, status)) {
            throw new SecurityException(decodeString(31, '\u670d', 206).intern());
        }
        pwdAuthenticated = true;
        step = utilitySeed + 121;
        transceiveSeed = step % 128;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#isPwdAuthenticated()}.
     */
    @Override
    public final boolean isPwdAuthenticated() {
    	int seed = utilitySeed;
    	int step = seed + 23;
    	transceiveSeed = step % 128;
    	boolean _tmp;
    	if (step % 2 != 0) {
    		_tmp = pwdAuthenticated;
    	} else {
    		_tmp = pwdAuthenticated;
    		int length = ((Object[]) null).length;
    	}
    	seed += 5;
    	transceiveSeed = seed % 128;
        return _tmp;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#fastRead(int, int)}.
     */
    @Override
    public final byte[] fastRead(int startPg, int endPg) {
    	int step = transceiveSeed + 113;
    	utilitySeed = step % 128;
    	validatePageNumber(startPg);
    	validatePageNumber(endPg);
    	checkPageAccess(startPg,true);
    	checkPageAccess(endPg,true);
    	byte[] _fastReadResponse = sendCommand(new byte[] { (byte) 0x3a, (byte) startPg, (byte) endPg });
    	step = transceiveSeed + 107;
    	utilitySeed = step % 128;
    	if (step % 2 != 0) {
    		int z = 5/0;
    	}
        return _fastReadResponse;
    }

	/**
     * Overrides API from {@link NTag210u#writeCompatibility(int, byte[])}.
     */
    @Override
    public final void writeCompatibility(int pageNumber, byte[] data) {
		int step = utilitySeed + 71;
		transceiveSeed = step % 128;
		super.writeCompatibility(pageNumber, data);
		step = transceiveSeed + 95;
		utilitySeed = step % 128;
		if (step % 2 != 0) {
		  int length = ((Object[]) null).length;
		}
  }

    /**
     * Overrides API from {@link NTag210u#read(int)}.
     */
    @Override
    public final byte[] read(int pageNumber) {
    	int step = transceiveSeed + 97;
    	utilitySeed = step % 128;
    	int _tmp = step % 2 != 0 ? 73 : 14;
        var _readResponse = super.read(pageNumber);
        
        if (_tmp != 14) {
        	int length = ((Object[]) null).length;
        }
		return _readResponse;
    }

    @Override
    public final byte[] readTTStatus() {
    	int step = transceiveSeed + 73;
    	utilitySeed = step % 128;
    	byte[] resp;
        if (step % 2 != 0) {
            resp = sendCommand(new byte[] { (byte) 0xA4, (byte) 0x00 });
            int z = 69/0;
        } else {
            resp = sendCommand(new byte[] { (byte) 0xA4, (byte) 0x00 });
        }
        step = utilitySeed + 25;
        transceiveSeed = step % 128;
        return resp;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#getConfigBytes()}.
     */
    @Override
    public final byte[] getConfigBytes() {
        byte[] configBytes;
        int step;
        if (super.configCache == null) {
        	step = transceiveSeed + 71;
        	utilitySeed = step % 128;
        	if (step % 2 == 0) {
        		super.configCache = readPages(0x29);
        		configBytes = Arrays.copyOfRange(super.configCache, 0, 0x08);
            }
            else {
                super.configCache = readPages(0x70);
                configBytes = Arrays.copyOfRange(super.configCache, 0, 0x57);
            }
            return configBytes;
        }
        configBytes = Arrays.copyOfRange(super.configCache, 0, 0x08);
        step = transceiveSeed + 49;
        utilitySeed = step % 128;
        if (step % 2 != 0) {
        	((NTag213TagTamperImpl) null).superHashCode();
        }
        return configBytes;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#writeConfigBytes(byte[])}.
     */
    @Override
    public final void writeConfigBytes(byte[] configBytes) {
    	int step = transceiveSeed + 65;
    	utilitySeed = step % 128;
    	if (configBytes.length != 8)
    	    throw new UsageException(decodeString(56, '\ued93', 237).intern());
    	writePage((byte) 0x29, Arrays.copyOfRange(configBytes, 0, 4), true);
    	writePage((byte) 0x2a, Arrays.copyOfRange(configBytes, 4, 8), true);
    	super.configCache = Arrays.copyOfRange(configBytes, 0, 16);
    	step = utilitySeed + 95;
    	transceiveSeed = step % 128;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#lockTheConfiguration()}.
     */
    @Override
    public final void lockTheConfiguration() {
    	int step = utilitySeed + 13;
    	transceiveSeed = step % 128;
        byte[] em = readPages(0x2a);
        byte[] tmp =  Arrays.copyOfRange(em, 0, em.length);
        tmp[0] = (byte) (tmp[0] | 1 << 6);
        writePage((byte) 0x2a, Arrays.copyOfRange(tmp, 0, 4), true);
        step = utilitySeed + 113;
        transceiveSeed = step % 128;
    	if (step % 2 == 0) {
    		((NTag213TagTamperImpl) null).superHashCode();
    	}
    }
    
    /**
     * Overrides API from {@link INTag213TagTamper#enableCounter(boolean)}.
     */
    @Override
    public final void enableCounter(boolean enable) {
    	int step = utilitySeed + 39;
    	transceiveSeed = step % 128;
    	 
        if (step % 2 == 0) {
        	((NTag213TagTamperImpl) null).superHashCode();
        	if (super.configCache == null)
        		super.configCache = readPages(0x29);
        } else {
          if (super.configCache == null)
            super.configCache = readPages(0x29);
        }
        
        byte[] tmp = Arrays.copyOfRange(super.configCache, 0, super.configCache.length);
        if (!enable) {
            tmp[0x4] = (byte) (tmp[0x4] & (byte) 0xef);
        }
        else
        {
        	step = utilitySeed + 35;
        	transceiveSeed = step % 128;
            tmp[0x4] = (byte) (tmp[0x4] | 1 << 4);
        }
        writePage((byte) 0x2a, Arrays.copyOfRange(tmp, 0x04, 0x08), true);
        super.configCache = tmp;
    }

    /**
     * Overrides API from {@link INTag213TagTamper#enableMirroring(MirrorType, int, byte)}.
     */
    @Override
    public final void enableMirroring(MirrorType mirrorOption, int mirrorPage, byte byteIndex) {
        int numberOfPages = 0;
        int step;
        if (mirrorOption == null)
          throw new UsageException(decodeString(25, '\u0162', 293).intern());
        if (byteIndex > 3 || byteIndex < 0)
          throw new UsageException(decodeString(56, '\u67c0', 318).intern());
        
        if (super.configCache == null) {
        	step = transceiveSeed + 113;
        	utilitySeed = step % 128;
        	if (step % 2 != 0) {
        		super.configCache = readPages(0x4d);
        	}else {
        		super.configCache = readPages(0x29);
        	}
        } 
        
        byte[] tmp = Arrays.copyOfRange(super.configCache, 0, super.configCache.length);
        
        switch (mirrorOption) {
        case UID_ASCII_MIRROR:
          numberOfPages = 14 + byteIndex;
          break;
        case NFC_CNT_ASCII_MIRROR:
          numberOfPages = 6 + byteIndex;
          break;
        case UID_NFC_CNT_ASCII_MIRROR:
          numberOfPages = 21 + byteIndex;
          break;
        case TT_ASCII_MIRROR:
          numberOfPages = 8 + byteIndex;
          break;
        case UID_TT_ASCII_MIRROR:
        {
          numberOfPages = 23 + byteIndex;
          step = transceiveSeed + 7;
          utilitySeed = step % 128;
          break;
        }

        case NFC_CNT_TT_ASCII_MIRROR:
          numberOfPages = 15 + byteIndex;
          break;

        case UID_NFC_CNT_TT_ASCII_MIRROR:
        {
          numberOfPages = 30 + byteIndex;
          step = transceiveSeed + 55;
          utilitySeed = step % 128;
          break;
        }
        case NO_ASCII_MIRROR:
          numberOfPages = 0;
          break;
          
        default:
          return;
   
        }
        if (numberOfPages != 0) {
        	step = transceiveSeed + 49;
        	utilitySeed = step % 128;
        	int requiredPages;
        	if (step % 2 != 0) {
        		requiredPages = numberOfPages + 5 + (numberOfPages * 5 > 0 ? 1 : 0);
        	}
        	else {
        		requiredPages = numberOfPages / 4 + (numberOfPages % 4 > 0 ? 1 : 0);
        	}
        	
          if (mirrorPage < 3 || mirrorPage + requiredPages > offsetLockBytes) {
              throw new UsageException(new StringBuilder().append(decodeString(66, '\u0000', 374).intern()).append(offsetLockBytes - requiredPages).toString());
          }
          tmp[0x00] = (byte)(MirrorType.getCode(mirrorOption) << 5);
          tmp[0x00] = (byte) (tmp[0x00] | byteIndex << 3);
          tmp[0x02] = (byte) mirrorPage;
        } else {
          tmp[0x00] = (byte)(MirrorType.getCode(mirrorOption) << 5);
          tmp[0x02] = 0;
        } 
        writePage((byte) 0x29, Arrays.copyOfRange(tmp, 0, 4), true);
        super.configCache = tmp;
      }

    /**
     * Overrides API from {@link INTag213TagTamper#setMirrorPage(int)}.
     */
    @Override
    public final void setMirrorPage(int startPageNo) {
        int step = transceiveSeed + 43;
        int seed = step % 128;
        utilitySeed = seed;
        if (startPageNo >= 3) {
          seed += 77;
          transceiveSeed = seed % 128;
          if (startPageNo <= 0x27) {
            if (super.configCache == null)
              super.configCache = readPages(0x29);

            byte[] _mirrorPg = Arrays.copyOfRange(super.configCache, 0, super.configCache.length);
            _mirrorPg[0x02] = (byte) startPageNo;
            writePage((byte) 0x29, Arrays.copyOfRange(_mirrorPg, 0, 4), true);
            super.configCache = _mirrorPg;

            step = utilitySeed + 123;
            transceiveSeed = step % 128;
            return;
          }
        }
        throw new UsageException(decodeString(69, '\u44f6', 440).intern());
      }

    /**
     * Overrides API from {@link INTag213TagTamper#enablePasswordProtection(boolean, int)}.
     */
    @Override
    public final void enablePasswordProtection(boolean onlyWrite, int startPage) {
        if (startPage >= 0) {
          int step = utilitySeed + 41;
          transceiveSeed = step % 128;
          if (startPage <= 0xff) {
            if (super.configCache == null) {
              step = utilitySeed + 111;
              transceiveSeed = step % 128;
              super.configCache = readPages(0x29);
            }
            byte[] config = Arrays.copyOfRange(super.configCache, 0, super.configCache.length);
            config[0x03] = (byte) startPage;
            writePage((byte) 0x29, Arrays.copyOfRange(config, 0, 4), true);
            if (onlyWrite) {
              config[0x04] = (byte) (config[0x04] | 1 << 7);
            } else {
              config[0x04] = (byte) (config[0x04] & 0x7f);
            }
            writePage((byte) 0x2a, Arrays.copyOfRange(config, 4, 8), true);
            super.configCache = config;
            return;
          }
        }
        throw new UsageException(decodeString(67, '\u0000', 509).intern());
      }

    /**
     * Overrides API from {@link INTag213TagTamper#setNegativePwdLimit(byte)}.
     */
    @Override
    public final void setNegativePwdLimit(byte maxInvalidPwdAttempts) {
    	int step = utilitySeed + 87;
    	transceiveSeed = step % 128;
        if (maxInvalidPwdAttempts < 0 || maxInvalidPwdAttempts > 7) {
            throw new UsageException(decodeString(56, '\u0000', 576).intern());
        }
        if (super.configCache == null) {
          super.configCache = readPages(0x29);
          step = transceiveSeed + 77;
          utilitySeed = step % 128;
        }
        byte[] config = Arrays.copyOfRange(super.configCache, 0, super.configCache.length);
        // The limit occupies the low three bits of the access byte
        config[0x04] = (byte) ((config[0x04] & 0xf8) | maxInvalidPwdAttempts);
        writePage((byte) 0x2a, Arrays.copyOfRange(config, 4, 8), true);
        super.configCache = config;

        step = transceiveSeed + 3;
        utilitySeed = step % 128;
      }

    /**
     * Overrides API from {@link INTag213TagTamper#enableConfigPwdProtection(boolean)}.
     */
    @Override
    public final void enableConfigPwdProtection(boolean enable) {
    	if (super.configCache == null) {
    		super.configCache = readPages(0x29);
    	}
        byte[] config = Arrays.copyOfRange(super.configCache, 0, super.configCache.length);
        int mod = CustomModules.getUtility().bytesToInt(new byte[] { config[0x03] });
        int step;
        if (enable) {
          if (mod > 0x29) {
            step = transceiveSeed + 61;
            utilitySeed = step % 128;
            if (step % 2 != 0)
              config[0x05] = (byte) 0x19;
            else
              config[0x03] = (byte) 0x29;
          }
          writePage((byte) 0x29, Arrays.copyOfRange(config, 0, 4), true);
        } else {
          if (mod <= 0x29) {
            step = transceiveSeed + 95;
            utilitySeed = step % 128;
            if (step % 2 != 0)
              config[0x02] = (byte) 0x4;
            else
              config[0x03] = (byte) 0x2e;
          }
          writePage((byte) 0x29, Arrays.copyOfRange(config, 0, 4), true);
        } 
        super.configCache = config;
      }

    /**
     * Overrides API from {@link INTag213TagTamper#writeCustomTTMessage(byte[])}.
     */
    @Override
    public final void writeCustomTTMessage(byte[] customMessage) {
      int mirrorTtCnfg = 0;
      int step = transceiveSeed + 47;
      utilitySeed = step % 128;
      if (step % 2 == 0) {
        mirrorTtCnfg = CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(getConfigBytes(), 1, 2));
        checkPage(0x2d);
        checkPageAccess(0x2d, false);
      } else {
        mirrorTtCnfg = CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(getConfigBytes(), 0, 2));
        checkPage(0x7a);
        checkPageAccess(0x5f, false);
      }
      if (mirrorTtCnfg != 0) {
        if (!(mirrorTtCnfg == 1 || mirrorTtCnfg == 8 || mirrorTtCnfg == 9))
          throw new UsageException(decodeString(46, '\u0000', 666).intern());
      }

      if (customMessage != null) {
        step = utilitySeed + 75;
        transceiveSeed = step % 128;
        if (customMessage.length == 4) {
          sendCommand(CustomModules.getUtility().append(new byte[][] { { (byte) 0xa2, 0x2d }, customMessage }));
          step = utilitySeed + 123;
          transceiveSeed = step % 128;
          return;
        }
      }
      throw new UsageException(decodeString(34, '\u0000', 632).intern());
    }

    /**
     * Overrides API from {@link INTag213TagTamper#lockBlockOfPage(int)}.
     */
    @Override
    public final void lockBlockOfPage(int pageNo) {
        int step = transceiveSeed + 37;
        int seed = step % 128;
        utilitySeed = seed;
        boolean _tmp = step % 2 != 0 ? pageNo != 2 : pageNo != 40;
        if (_tmp && pageNo >= 0x10) {
          seed += 85;
          transceiveSeed = seed % 128;
          if (pageNo <= 0x27) {
            byte[] dyLckBts = Arrays.copyOfRange(readPages(0x28), 0, 4);
            int blkLckPg = (pageNo - 16) / 2;
            int byteIndex = blkLckPg / 8;
            byte byteToUpdate = dyLckBts[byteIndex];
            dyLckBts[byteIndex] = (byte) (byteToUpdate | 1 << blkLckPg % 8);
            writePage((byte) 0x28, Arrays.copyOfRange(dyLckBts, 0, 4), true);
          
            step = transceiveSeed + 59;
            utilitySeed = step % 128;
            if (step % 2 != 0) {
              ((NTag213TagTamperImpl) null).superHashCode();
            }
            return;
          }
        }
        throw new UsageException(decodeString(92, '\u0000', 712).intern());
      }

    /**
     * Overrides API from {@link INTag213TagTamper#isBlockOfPageLocked(int)}.
     */
    @Override
    public final boolean isBlockOfPageLocked(int pageNo) {
        if (pageNo != 40) {
          int step = transceiveSeed + 77;
          int seed = step % 128;
          utilitySeed = seed;
          if (step % 2 != 0 ? pageNo >= 0x70 : pageNo >= 0x10) {
            seed += 71;
            transceiveSeed = seed % 128;
            if (seed % 2 == 0 ? pageNo <= 0x1d : pageNo <= 0x27) {
              byte[] dyLckBts = Arrays.copyOfRange(readPages(0x28), 0, 4);
              int byteIndex = (pageNo - 16) / 2;
              byte temp = (byte) (1 << byteIndex % 8);
              if ((dyLckBts[byteIndex / 8] & temp) != temp) {
                return false;
              }
              step = utilitySeed + 37;
              seed = step % 128;
              transceiveSeed = seed;
              boolean locked = step % 2 != 0;
              seed += 43;
              utilitySeed = seed % 128;
              return locked;
            }
          }
        }
        throw new UsageException(decodeString(109, '\uf71f', 804).intern());
      }

    /**
     * Overrides API from {@link INTag213TagTamper#blockDynamicLocking(int)}.
     */
    @Override
    public final void blockDynamicLocking(int pageNo) {
        if (pageNo != 40 && pageNo >= 0x10) {
          int step = transceiveSeed + 77;
          utilitySeed = step % 128;
          if (step % 2 != 0 ? pageNo <= 0x75 : pageNo <= 0x27) {
            byte[] dyLckBts = Arrays.copyOfRange(readPages(0x28), 0, 4);
            int blkNo = (pageNo - 16) / 4;
            dyLckBts[2] = (byte) (dyLckBts[2] | 1 << blkNo);
            writePage((byte) 0x28, Arrays.copyOfRange(dyLckBts, 0, 4), true);
          
            step = transceiveSeed + 77;
            utilitySeed = step % 128;
            if (step % 2 != 0) {
              int length = ((Object[]) null).length;
            }
            return;
          }
        }
        throw new UsageException(decodeString(108, '\u7274', 913).intern());
      }

    /**
     * Overrides API from {@link INTag213TagTamper#lockTheBlockingOfAllDynamicPages()}.
     */
    @Override
    public final void lockTheBlockingOfAllDynamicPages() {
    	int step = transceiveSeed + 99;
    	utilitySeed = step % 128;
        byte[] dyLckBts = Arrays.copyOfRange(readPages(0x28), 0, 4);
        dyLckBts[2] = (byte) (dyLckBts[2] | 0x3f);
        writePage((byte) 0x28, Arrays.copyOfRange(dyLckBts, 0, 4), true);
        step = transceiveSeed + 109;
      	utilitySeed = step % 128;
      }

    /**
     * Checks that the given page may be accessed under the current password configuration.
     */
    @Override
    final void checkPageAccess(final int pageNo, final boolean flag) {
      if (pwdAuthenticated) {
        int step = transceiveSeed + 121;
        utilitySeed = step % 128;
        if (step % 2 != 0) {
          int y = 54/0;
        }
        return;
      } 
      if (super.configCache == null) {
        int step = transceiveSeed + 27;
        utilitySeed = step % 128;
        super.configCache = readPages(0x29);
      } 
      
      if (super.configCache == null || super.configCache.length != 16)
      {
        throw new UsageException(decodeString(69, '\u0000', 1021).intern());
      }
      byte[] tmpTT = Arrays.copyOfRange(super.configCache, 0, super.configCache.length);
      int authLmt = CustomModules.getUtility().bytesToInt(new byte[] { tmpTT[0x03] });	     
      if (pageNo >= authLmt) {
        if (!flag) {
          throw new UsageException(new StringBuilder().append(decodeString(13, '\u1a5b', 1128).intern()).append(pageNo).append(decodeString(25, '\u0000', 1103).intern()).toString());
        }
        if ((tmpTT[0x04] & 0x80) == 128) {
          throw new UsageException(new StringBuilder().append(decodeString(13, '\u9647', 1090).intern()).append(pageNo).append(decodeString(25, '\u0000', 1103).intern()).toString());
        } 
      } 
      super.checkPageAccess(pageNo, flag);
    }
    
	 private static long cryptoKey;
	  private static char[] charTable;
	private static int utilitySeed = 0;
	  private static int transceiveSeed = 1;
	  static {
		    initCharTable();
		    emptyBytes = new byte[] {};
		    int step = utilitySeed + 119;
		    transceiveSeed = step % 128;
		  }
		   
		  /**
		   * Decodes an obfuscated string from the character table.
		   */
		  private static String decodeString(int length, char key, int offset) {
		    char[] chars = new char[length];
		    int i = 0;
		    while (i < length) { 
		    	int step = transceiveSeed + 37;
		    	int seed = utilitySeed = step % 128;
		    	chars[i] = (char) (charTable[i + offset] ^ i * cryptoKey ^ key);
		    	i = i + 1;
		    	step = seed + 107;
		    	transceiveSeed = step % 128;
		    } 
		    return new String(chars);
		  }
		
		  static void initCharTable() {
		    try {
		      char[] charString = new char[1141];
		      ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(charString, 0, 1141);
		      charTable = charString;
		      cryptoKey = -1606134911499794622L;
		    } catch (Throwable throwable) {
		      throw sneakyThrow(throwable);
		    }
		  }

		  /**
		   * Rethrows the given throwable without declaring it.
		   */
		  @SuppressWarnings("unchecked")
		  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		    throw (T) thrown;
		  }

		  private int superHashCode() {
		    return super.hashCode();
		  }
}
