package com.ralvelor.nfclib.desfire;

import java.nio.ByteBuffer;

class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

	private static char[] decodeChars;
	private static long apduExchange;

	// Loads the encoded character table and the exchange key.
	static void BuildConfig() {
		try {
			char[] result = new char[5238];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(result, 0, 5238);
			decodeChars = result;
			apduExchange = -1377571099827051698L;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static class AdditionalAccessRightsInfo {
		final byte numberOfAdditionalAccessRights;
		final byte[] additionalAccessRights;

		AdditionalAccessRightsInfo(byte numberOfAdditionalAccessRights,
				byte[] additionalAccessRights) {
			this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
			this.additionalAccessRights = additionalAccessRights;
		}
	}

	private int superHashCode() {
		return super.hashCode();
	}

}
