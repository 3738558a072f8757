package com.seldetra.fusion.account;

import com.seldetra.core.util.Strings;

/**
 * A Fusion account this user may authenticate to with a JWT.
 *
 * <p>{@code toString} prints the short name and host, never the key material.
 */
public final class FusionAccount {
	private final String shortName;
	private final String host;
	private final String publicCert;
	private final String privateKey;
	private final String fingerprint;
	private final String certUuid;

	public FusionAccount(final String shortName, final String host, final String publicCert,
						 final String privateKey, final String fingerprint, final String certUuid) {
		this.shortName = shortName;
		this.host = host;
		this.publicCert = publicCert;
		this.privateKey = privateKey;
		this.fingerprint = fingerprint;
		this.certUuid = certUuid;
	}

	public String shortName() { return shortName; }
	public String host() { return host; }
	public String publicCert() { return publicCert; }
	public String privateKey() { return privateKey; }
	public String fingerprint() { return fingerprint; }
	public String certUuid() { return certUuid; }

	/** A directory row missing material is not an account this can log in with. */
	public boolean hasJwtCredentials() {
		// All four key fields must pass Strings.isValid; short name and host are not checked.
		return Strings.isValid(publicCert)
				&& Strings.isValid(privateKey)
				&& Strings.isValid(fingerprint)
				&& Strings.isValid(certUuid);
	}

	@Override
	public String toString() {
		// Key material never appears here, so accounts can go into log messages as
		// AccountDirectory does.
		return "FusionAccount[" + shortName + " @ " + host
				+ (hasJwtCredentials() ? ", jwt" : ", credentials only") + "]";
	}
}
