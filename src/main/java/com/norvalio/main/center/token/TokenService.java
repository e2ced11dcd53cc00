/*
 * Keeps tokens in memory per user and per server, in two separate static caches that follow the
 * same rules: getCacheToken and setCacheToken use one, the Guaca pair the other. A stored token is
 * returned only while it is at most fifteen minutes old. Older entries read as null but stay in
 * the map until a setter overwrites them.
 */
package com.norvalio.main.center.token;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenService {
	private Logger logger = LoggerFactory.getLogger(TokenService.class);
	public static final class TokenProfile {
		private String token;
		private long createTimeMilles;

		public void setToken(String token) {
			this.token = token;
		}

		public void setCreateTimeMilles(long createTimeMilles) {
			this.createTimeMilles = createTimeMilles;
		}

		public String getToken() {
			return token;
		}

		public long getCreateTimeMilles() {
			return createTimeMilles;
		}

		public TokenProfile(String token, long createTimeMilles) {
			this.token = token;
			this.createTimeMilles = createTimeMilles;
		}

	}

	/**
	 * The outer key is the user id and the inner key the server id; both levels are concurrent
	 * maps, and being static they are shared by every caller.
	 */
	private static ConcurrentHashMap<String, ConcurrentHashMap<String, TokenProfile>> TOKEN_CACHE = new ConcurrentHashMap<String, ConcurrentHashMap<String, TokenProfile>>();

	private static ConcurrentHashMap<String, ConcurrentHashMap<String, TokenProfile>> GUACATOKEN_CACHE = new ConcurrentHashMap<String, ConcurrentHashMap<String, TokenProfile>>();

	public static String getCacheToken(String userId, String wiseServerId) {
		ConcurrentHashMap<String, TokenProfile> cache = TOKEN_CACHE.getOrDefault(userId, null);

		if (cache != null) {
			TokenProfile tokenProfile = cache.getOrDefault(wiseServerId, null);
			if (tokenProfile != null) {
				// 4 * 60 * 60 * 1000 / 16 is 900000 ms, which is fifteen minutes; the comparison
				// is strict, so a token exactly that old is still returned.
				if (System.currentTimeMillis() - tokenProfile.getCreateTimeMilles() > (4 * 60 * 60 * 1000 / 16
				)) {
					return null;
				} else {
					return tokenProfile.getToken();
				}
			} else {
				return null;
			}
		}

		return null;
	}

	public static String getGuacaCacheToken(String userId, String wiseServerId) {
		ConcurrentHashMap<String, TokenProfile> cache = GUACATOKEN_CACHE.getOrDefault(userId, null);

		if (cache != null) {
			TokenProfile tokenProfile = cache.getOrDefault(wiseServerId, null);
			if (tokenProfile != null) {
				// Same fifteen-minute limit as the plain token cache.
				if (System.currentTimeMillis() - tokenProfile.getCreateTimeMilles() > 4 * 60 * 60 * 1000 / 16) {
					return null;
				} else {
					return tokenProfile.getToken();
				}
			} else {
				return null;
			}
		}

		return null;
	}

	public static void setCacheToken(String userId, String wiseServerId, String token) {
		// computeIfAbsent creates the user's inner map atomically, and put replaces any earlier
		// token for that server, restarting its age from now.
		TOKEN_CACHE.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, TokenProfile>())
				.put(wiseServerId, new TokenProfile(token, System.currentTimeMillis()));
	}

	public static void setGuacaCacheToken(String userId, String wiseServerId, String token) {
		GUACATOKEN_CACHE.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, TokenProfile>())
				.put(wiseServerId, new TokenProfile(token, System.currentTimeMillis()));
	}
}
