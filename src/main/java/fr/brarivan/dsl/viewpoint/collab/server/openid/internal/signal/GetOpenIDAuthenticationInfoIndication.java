/*
 * Answers a client's request for the OpenID Connect setup of one named repository. net4j calls
 * indicating first, which stores the repository name in a field, and then responding, which reads
 * that field. The reply is a boolean telling whether the repository has an OpenID authenticator,
 * followed by an https flag and a port. Those two values come from the authenticator's configured
 * web server URL when it is non-empty, and from the global admin server settings otherwise.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.signal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.AdminServerConfigurationHelper;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OpenIdConnectUtil;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.auth.OpenIDAuthenticator;

import java.net.URL;
import java.util.Optional;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.PluginRepositoryProvider;
import org.eclipse.net4j.signal.IndicationWithResponse;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

public class GetOpenIDAuthenticationInfoIndication extends IndicationWithResponse {

	private String repositoryName;

	public GetOpenIDAuthenticationInfoIndication(SignalProtocol<?> protocol) {
		// Signal ID 202 must match the case in OpenConnectServerProtocol.createSignalReactor, or
		// this indication is never created.
		super(protocol, (short) 202);
	}

	@Override
	protected void indicating(ExtendedDataInputStream in) throws Exception {
		repositoryName = in.readString();
	}

	@Override
	protected void responding(ExtendedDataOutputStream out) throws Exception {
		final IRepository repository = PluginRepositoryProvider.INSTANCE.getRepository(repositoryName);
		if (repository == null) {
			// An unknown repository name ends the signal with this exception instead of writing
			// any reply.
			throw new IllegalArgumentException("The repository " + repositoryName + " does not exist");
		}

		Optional<OpenIDAuthenticator> openIDAuthenticator = OpenIdConnectUtil.getOpenIdAuthenticator(repository);
		out.writeBoolean(openIDAuthenticator.isPresent());

		// Send the web server url, custom if defined for that repository, global otherwise
		String overriddenCommonUrl = (openIDAuthenticator.isPresent())
				? openIDAuthenticator.get().getConfig().getWebServerURL() : null;
		if (overriddenCommonUrl != null && !overriddenCommonUrl.isEmpty()) {
			URL url = new URL(overriddenCommonUrl);
			out.writeBoolean("https".equals(url.getProtocol())); //$NON-NLS-1$
			out.writeInt(url.getPort());
		} else {
			final AdminServerConfigurationHelper adminServerConfigurationHelper = AdminServerConfigurationHelper
					.getInstance();
			boolean httpsEnabled = adminServerConfigurationHelper.isHttpsEnabled();
			// The port follows the https flag: with https enabled the https port is sent,
			// otherwise the http port.
			int port = httpsEnabled ? adminServerConfigurationHelper.getHttpsPort() : adminServerConfigurationHelper.getHttpPort();
			out.writeBoolean(httpsEnabled);
			out.writeInt(port);
		}
	}

}
