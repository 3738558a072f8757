package com.seldetra.fusion.account;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;
import com.seldetra.license.License;
import com.seldetra.license.LicenseTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The set of Fusion accounts this user may connect to with a JWT.
 *
 * <p>The set is loaded once, from the account source or else from the disk
 * cache, and then looked up in memory. It is only loaded for a licence tier
 * that allows JWT auth.
 */
public final class AccountDirectory {
	private static final Logger LOG = FdbcLog.of(AccountDirectory.class);

	/** Null until the set is first loaded or after {@link #invalidate}. */
	private static final AtomicReference<List<FusionAccount>> ACCOUNTS = new AtomicReference<>();
	/**
	 * Volatile so a source set on one thread is seen by the thread that loads.
	 */
	private static volatile AccountSource source = null;

	private AccountDirectory() {}

	public static void setSource(final AccountSource s) {
		source = s;
	}

	/** Forgets the account set so the next lookup loads it again. */
	public static void invalidate() {
		// The next lookup fetches again and, on success, rewrites the disk cache.
		ACCOUNTS.set(null);
	}

	/**
	 * The account with this short name, or {@code null} when there is none.
	 */
	public static FusionAccount forCatalog(final License lic, final String catalog, final String token) {
		if (Strings.isEmpty(catalog)) return null;
		for (final FusionAccount a : all(lic, token)) {
			// Case-insensitive; the first account with that short name wins.
			if (catalog.equalsIgnoreCase(a.shortName())) return a;
		}
		return null;
	}

	/**
	 * The account for this pod host, or {@code null} when there is none.
	 */
	public static FusionAccount forHost(final License lic, final String host, final String token) {
		if (Strings.isEmpty(host)) return null;
		for (final FusionAccount a : all(lic, token)) {
			// Case-insensitive, so a host as fetched matches even though only cached hosts are
			// lower-cased.
			if (host.equalsIgnoreCase(a.host())) return a;
		}
		return null;
	}

	/**
	 * Every account this user may connect with.
	 *
	 * @param token the user's SeldeTra token
	 */
	public static List<FusionAccount> all(final License lic, final String token) {
		List<FusionAccount> cached = ACCOUNTS.get();
		// Once loaded, the set is returned whatever licence or token later calls pass, until
		// invalidate.
		if (cached != null) return cached;

		// Only one thread loads; the others wait here and take its result from the second check.
		synchronized (AccountDirectory.class) {
			cached = ACCOUNTS.get();
			if (cached != null) return cached;

			// A null licence counts as tier NONE.
			final LicenseTier tier = lic == null ? LicenseTier.NONE : lic.tier();
			if (!tier.allowsJwtAuth()) {
				LOG.log(Level.FINE, "tier {0} is not entitled to JWT auth", tier);
				// An empty set is cached too, so this tier is not asked again until invalidate.
				ACCOUNTS.set(Collections.emptyList());
				return Collections.emptyList();
			}

			// The disk copy is used when the source gives nothing back.
			final List<FusionAccount> hardCopy = AccountCache.read();
			final List<FusionAccount> fresh = fetch(lic, token);

			final List<FusionAccount> result;
			if (fresh != null) {
				// Any successful fetch, even an empty one, replaces the disk copy.
				AccountCache.write(fresh);
				result = fresh;
			} else if (!hardCopy.isEmpty()) {
				LOG.log(Level.FINE, "using {0} cached pod(s); the service was not reached", hardCopy.size());
				result = hardCopy;
			} else {
				// Neither source had accounts: the empty set is cached and not retried until
				// invalidate.
				result = hardCopy;
			}
			ACCOUNTS.set(Collections.unmodifiableList(result));
			return ACCOUNTS.get();
		}
	}

	/**
	 * One attempt to fetch from the source. Returns {@code null} when the
	 * account set must not be replaced: there is no source or token, the
	 * source returned nothing, or it failed.
	 */
	private static List<FusionAccount> fetch(final License lic, final String token) {
		final AccountSource src = source;
		// With no source or no token nothing is fetched and the disk copy decides.
		if (src == null || Strings.isEmpty(token)) return null;
		try {
			final List<FusionAccount> returned = src.fetch(token);
			if (returned == null) return null;
			// Entries without complete key material cannot be used for JWT auth.
			final List<FusionAccount> usable = new ArrayList<>(returned.size());
			for (final FusionAccount a : returned) {
				if (a.hasJwtCredentials()) {
					usable.add(a);
				} else {
					LOG.log(Level.FINE, "ignoring account with incomplete key material: {0}", a);
				}
			}
			LOG.log(Level.FINE, "{0} account(s) available for JWT auth", usable.size());
			return Collections.unmodifiableList(usable);
		} catch (final Exception e) {
			LOG.log(Level.FINE, "could not fetch the account directory; keeping the cache", e);
			return null;
		}
	}
}
