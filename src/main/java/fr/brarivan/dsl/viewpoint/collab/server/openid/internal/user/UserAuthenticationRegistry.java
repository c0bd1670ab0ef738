/*
 * Keeps in-memory OpenID login state in two linked collections that preserve insertion order. One
 * maps each connected user ID to a user name. The other holds nonces of authentication sessions
 * that have started, and each nonce is removed when it is checked.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.user;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.net4j.util.ReflectUtil;

public final class UserAuthenticationRegistry {

	@ReflectUtil.ExcludeFromDump
	private Map<String, String> userIdToUserName = new LinkedHashMap<String, String>();

	@ReflectUtil.ExcludeFromDump
	private Set<String> startedAuthentications = new LinkedHashSet<String>();

	public UserAuthenticationRegistry() {
	}

	/**
	 * Returns true only if userId is registered and its stored name equals userName; an unknown ID
	 * gives false.
	 */
	public boolean isUserConnected(String userName, String userId) {
		String storedUserName = userIdToUserName.get(userId);
		if (storedUserName != null && storedUserName.equals(userName)) {
			return true;
		}
		return false;
	}

	public void registerUser(String userId, String userDisplayName) {
		// Registering an existing ID again replaces its stored name.
		userIdToUserName.put(userId, userDisplayName);
	}

	public void unregisterUser(String userId) {
		userIdToUserName.remove(userId);
	}

	public void registerAuthenticationSession(String nonce) {
		// Adding a nonce that is already present keeps a single entry.
		startedAuthentications.add(nonce);
	}

	// A nonce is accepted only once: it is consumed on lookup
	public boolean isKnownAuthentication(String nonce) {
		// Set.remove returns true only on the first check after registration, so a second check of
		// the same nonce gives false.
		return startedAuthentications.remove(nonce);
	}

}
