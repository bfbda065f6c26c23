/*
 * Supplies the socket factory that the base client asks for, and builds it in initSsl. initSsl
 * takes an SSL context and a payload stream from SSL options, which are created lazily on first
 * access. getSocketFactory returns null until initSsl gets as far as building the factory.
 */
package ca.ralravio.android;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

/**
 * Implements secure socket creation for TLS transport over Socket. Provides
 * the socket factory built from the SSL configuration.
 */
public class TlsSocketFactory extends SocketClientBase implements Startable {
	private SocketFactory socketFactory;
	
	private SslConfig sslOptions;
	
	@Override
	public void setSslOptions(SslConfig sslOptions) {
		this.sslOptions = sslOptions;
	}
	
	@Override
	public SslConfig getSslOptions() {
		// Creates default options on first access, so this getter never returns null.
		if(sslOptions == null){
			sslOptions = new SslConfig();
		}
		return sslOptions;
	}
	
	@Override
	protected boolean initSsl(){
		try{
			SSLContext context = getSslOptions().createSslContext(this);
			PayloadStream psc = getSslOptions().getPayloadStream();
			psc.setContext(getContext());
			this.socketFactory = new SslSocketFactory(psc, context.getSocketFactory());
			return super.initSsl();
		}
		catch(Exception e){
			// Any exception during setup is reported and becomes a false result. The base class
			// initSsl is then not called.
			reportError(e.getMessage(),e);
		}
		return false;
	}
	
	@Override
	protected SocketFactory getSocketFactory(){
		return this.socketFactory;
	}
	
	
}
