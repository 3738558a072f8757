package com.seldetra.fusion.account;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.license.ActivationClient;
import com.seldetra.license.MachineFingerprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accounts from the SeldeTra activation service.
 *
 * <p>A refusal is thrown as an {@link AccountRefused} carrying the HTTP
 * status and the service's error code.
 */
public final class HttpAccountSource implements AccountSource {
	private static final Logger LOG = FdbcLog.of(HttpAccountSource.class);

	/** Shown when the service refuses without a message of its own. */
	static final String CREDENTIALS_STILL_WORK =
			"Single sign-on to your Fusion pods could not be set up for this machine. "
					+ "You are still connected using your own Fusion credentials, and nothing else is affected.";

	@Override
	public List<FusionAccount> fetch(final String token) throws Exception {
		// The request carries this machine's fingerprint beside the token; both go through
		// Json.quote.
		final String body = "{\"token\":" + Json.quote(token)
				+ ",\"fingerprint\":" + Json.quote(MachineFingerprint.get()) + "}";

		final ActivationClient.Raw raw = ActivationClient.postRaw("/api/accounts", body);
		if (!raw.ok()) {
			LOG.log(Level.FINE, "accounts refused: {0} {1}", new Object[] { raw.status(), raw.error() });
			// The service's own message is used when it sends one, else CREDENTIALS_STILL_WORK.
			// AccountDirectory catches this and falls back to the disk copy.
			throw new AccountRefused(raw.status(), raw.error(),
					raw.message() != null ? raw.message() : CREDENTIALS_STILL_WORK);
		}

		final List<FusionAccount> result = new ArrayList<>();
		for (final Map<?, ?> a : Json.objects(raw.body(), "accounts")) {
			// Hosts are kept as returned, and entries lacking key material are kept too;
			// AccountDirectory filters them. A field that is not a string throws
			// ClassCastException.
			result.add(new FusionAccount((String) a.get("shortName"), (String) a.get("host"),
					(String) a.get("pubcert"), (String) a.get("privcert"), (String) a.get("fingerprint"),
					(String) a.get("certUUID")));
		}
		LOG.log(Level.FINE, "accounts returned {0} pod(s)", result.size());
		return result;
	}

	/** Why the account set could not be fetched. */
	public static final class AccountRefused extends Exception {
		private static final long serialVersionUID = 1L;

		private final int status;
		private final String code;

		/**
		 * Only this package creates it.
		 */
		AccountRefused(final int status, final String code, final String message) {
			super(message);
			this.status = status;
			this.code = code;
		}

		/** The HTTP status. */
		public int status() { return status; }

		/** The error code the service returned. */
		public String code() { return code; }
	}
}
