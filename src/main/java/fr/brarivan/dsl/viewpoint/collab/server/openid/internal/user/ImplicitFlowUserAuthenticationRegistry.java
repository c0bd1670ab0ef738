package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.user;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.net4j.util.ReflectUtil;

/**
 * Registry where are stored active authenticated user
 * using OpenID Connect (with Implicit Flow)
 *
 */
public final class ImplicitFlowUserAuthenticationRegistry  {

	@ReflectUtil.ExcludeFromDump
	private Map<String, String> userIdToUserName;

	@ReflectUtil.ExcludeFromDump
	private Set<String> startedAuthentications;


	/**
	 * Check if user is known and have been checked
	 * @param userName user name
	 * @param userId user id
	 * @return true if user is known. false otherwise
	 */
	public boolean isUserConnected(String userName, String userId) {
		// A user counts as connected only when the id is registered and maps to exactly the same
		// name; a null name never matches.
		String storedUserName = userIdToUserName.get(userId);
		if (storedUserName != null && storedUserName.equals(userName)) {
			return true;
		}
		return false;
	}

	/**
	 * Register the user into the registry
	 * @param userId user id 
	 * @param userDisplayName user name to display
	 */
	public void registerUser(String userId, String userDisplayName) {
		// Registering an id again replaces the previously stored name.
		this.userIdToUserName.put(userId, userDisplayName);
	}

	/**
	 * Unregister a user from the registry.
	 * @param userId user id 
	 */
	public void unregisterUser(String userId) {
		this.userIdToUserName.remove(userId);
	}

	/**
	 * Register a legal authentication session (i.e. the session have a know nonce)
	 * @param nonce OpenId Connect generated nonce for the session
	 */
	public void registerAuthenticationSession(String nonce) {
		this.startedAuthentications.add(nonce);
	}

	/**
	 * Check if the authentication session is known by the server, and forget it so that the nonce can
	 * only be used once
	 * @param nonce OpenId Connect generated nonce for the session
	 * @return true if the session is valid. false otherwise
	 */
	public boolean isKnownAuthentication(String nonce) {
		// Set.remove returns true only if the nonce was present, so one call both checks and
		// consumes it; a second call with the same nonce returns false.
		return this.startedAuthentications.remove(nonce);
	}

	/**
	 * Instantiates a new registry.
	 */
	public ImplicitFlowUserAuthenticationRegistry() {
		// The collections are not synchronized, so concurrent callers must coordinate access
		// themselves.
		this.userIdToUserName = new LinkedHashMap<>();
		this.startedAuthentications = new LinkedHashSet<>();
	}
}
