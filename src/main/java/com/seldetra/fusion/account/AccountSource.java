package com.seldetra.fusion.account;

import java.util.List;

/** Fetches the account directory. */
public interface AccountSource {
	/** One attempt; throws on failure so the caller decides. */
	List<FusionAccount> fetch(String token) throws Exception;
}
