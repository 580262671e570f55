package com.ralvelor.nfclib.icode;

/**
 * Privacy features of ICODE DNA run after a mutual authentication.
 */
enum ICodeDNAPrivacyFeature {
	MUTUAL_AUTHENTICATION, ENABLE_PRIVACY, DESTROY
}
