package com.seldetra.fusion.account;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.core.util.Secret;
import com.seldetra.core.util.Strings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The driver's on-disk cache of account key material.
 *
 * <p>The payload is encrypted with {@link Secret} and the file is made
 * owner-only where the file system allows it.
 *
 * <p>A bad file on disk never blocks a connection. {@link #read}
 * answers "nothing" for anything it cannot read, and {@link #write} gives
 * up silently if it cannot.
 */
final class AccountCache {
	private static final Logger LOG = FdbcLog.of(AccountCache.class);

	/** A path for the cache file; the default is used only if this is unset. */
	static final String PROP_PATH = "fdbc.accounts.file";
	/** The default file name, also used as the decryption context. */
	private static final String FILE_NAME = "accounts";

	private AccountCache() {}

	/** The remembered accounts, or an empty list when there are none to trust. */
	static List<FusionAccount> read() {
		final List<FusionAccount> out = new ArrayList<>();
		final Path file = path();
		// A missing or unreadable file is "nothing", not an error.
		if (!Files.isReadable(file)) return out;
		try {
			final String envelope = Files.readString(file, StandardCharsets.UTF_8).trim();
			if (envelope.isEmpty()) return out;
			// The context is always "accounts", even when the path is overridden. Null means the
			// envelope could not be decrypted.
			final String json = Secret.decrypt(envelope, FILE_NAME);
			if (json == null) return out;

			for (final Map<?, ?> a : Json.objects(json, "accounts")) {
				// Hosts are lower-cased on the way in, as on the way out, so lookups match either
				// way.
				final FusionAccount acct = new FusionAccount((String) a.get("shortName"), lower((String) a.get("host")),
						(String) a.get("pubcert"), (String) a.get("privcert"), (String) a.get("fingerprint"),
						(String) a.get("certUUID"));
				// Entries without complete key material are dropped.
				if (acct.hasJwtCredentials()) out.add(acct);
			}
		} catch (final Exception e) {
			LOG.log(Level.FINE, "could not read the account cache", e);
			// A failure partway through discards what was already parsed, so no partial list is
			// returned.
			return new ArrayList<>();
		}
		return out;
	}

	/** Replaces the cache with what was just received. */
	static void write(final List<FusionAccount> accts) {
		try {
			// Room for about 256 chars per account: 3 accounts give 832.
			final StringBuilder sb = new StringBuilder(256 * accts.size() + 64);
			sb.append("{\"accounts\":[");
			for (int i = 0; i < accts.size(); i++) {
				final FusionAccount a = accts.get(i);
				final Map<String, String> obj = new LinkedHashMap<>();
				obj.put("shortName", a.shortName());
				obj.put("host", lower(a.host()));
				obj.put("pubcert", a.publicCert());
				obj.put("privcert", a.privateKey());
				obj.put("fingerprint", a.fingerprint());
				obj.put("certUUID", a.certUuid());
				if (i > 0) sb.append(',');
				sb.append(Json.object(obj));
			}
			sb.append("]}");

			final Path file = path();
			// A bare file name as the override has no parent; the exception that follows is caught
			// and nothing is written.
			Files.createDirectories(file.getParent());
			// Write to a sibling then move, so a crash mid-write cannot leave a
			// truncated file behind.
			final Path tmp = Files.createTempFile(file.getParent(), FILE_NAME, ".tmp");
			try {
				Files.writeString(tmp, Secret.encrypt(sb.toString()), StandardCharsets.UTF_8);
				// Permissions are narrowed before the move, so the real file never exists with
				// wider ones.
				restrict(tmp);
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// After a successful move the temp file is gone; this only removes it when the
				// write or move failed.
				Files.deleteIfExists(tmp);
			}
			LOG.log(Level.FINE, "cached key material for {0} host(s)", accts.size());
		} catch (final Exception e) {
			LOG.log(Level.FINE, "could not write the account cache", e);
		}
	}

	/** Forgets the cache. */
	static void clear() {
		try {
			// Only the file goes; the set AccountDirectory holds in memory is untouched.
			Files.deleteIfExists(path());
		} catch (final Exception e) {
			LOG.log(Level.FINE, "could not clear the account cache", e);
		}
	}

	static Path path() {
		final String override = System.getProperty(PROP_PATH);
		if (override != null && !override.isBlank()) return Path.of(override);
		// Default is ~/.seldetra/accounts.
		return Path.of(System.getProperty("user.home"), ".seldetra", FILE_NAME);
	}

	/** Hosts are stored trimmed and lower-cased. */
	private static String lower(final String s) {
		// Null and empty are returned as they are.
		return Strings.isEmpty(s) ? s : s.trim().toLowerCase(Locale.ROOT);
	}

	private static void restrict(final Path file) {
		try {
			Files.setPosixFilePermissions(file, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
		} catch (final Exception ignore) {
			// POSIX permissions do not exist on every file system; the file is
			// encrypted either way.
		}
	}
}
