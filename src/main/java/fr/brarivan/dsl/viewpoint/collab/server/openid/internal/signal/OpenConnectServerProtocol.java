/*
 * Server side of the "openidconnect" net4j protocol. The nested Factory is registered under the
 * same type name and builds a new protocol on each create call. createSignalReactor maps signal
 * 202 to the authentication info indication.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal.signal;

import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.signal.SignalReactor;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.spi.net4j.ServerProtocolFactory;

public class OpenConnectServerProtocol extends SignalProtocol<Object> {

	public OpenConnectServerProtocol() {
		super("openidconnect");
	}

	@Override
	protected SignalReactor createSignalReactor(short signalID) {
		SignalReactor result = null;

		switch (signalID) {
			case 202:
				result = new GetOpenIDAuthenticationInfoIndication(this);
				break;
			default:
				// Any other ID is left to the superclass.
				result = super.createSignalReactor(signalID);
		}

		return result;
	}

	public static final class Factory extends ServerProtocolFactory {
		public Factory() {
			super("openidconnect");
		}

		public Object create(String description) throws ProductCreationException {
			return new OpenConnectServerProtocol();
		}
	}

}
