/*
 * Wraps an SSLSocketFactory taken from a TLSv1.2 SSLContext. Every createSocket overload delegates
 * to that factory, then passes the result through enableTls12, which limits SSL sockets to TLSv1.1
 * and TLSv1.2. Cipher suites come straight from the delegate. Instances can only be made through
 * create, which returns null when the context cannot be built.
 */
package com.pelrario.android.ninjalock.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * <pre>
 * TLS 1.2接続を有効にするソケットファクトリ
 *
 */
public final class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * 有効なプロトコル
     */
    private static final String[] enabledProtocols = new String[]{"TLSv1.1", "TLSv1.2"};

    /**
     * デリゲートするSSLソケットファクトリ
     */
    private final SSLSocketFactory delegate;
    X509TrustManager trustManager;
    /**
     * 未設定(null)の場合は既定のTrustManagerが使われる
     */
    private TrustManager[] trustManagers;

    /**
     * コンストラクタ
     *
     */
    private Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // TrustManager の設定
        SSLContext sslContext;
        // Throws NoSuchAlgorithmException if the platform has no TLSv1.2 provider, and create
        // turns that into a null result.
        sslContext = SSLContext.getInstance("TLSv1.2");
        // Null key managers mean no client certificate is offered, and a null SecureRandom makes
        // the context use its default source.
        sslContext.init(null, trustManagers, null);

        // SSLソケットファクトリ の取得
        delegate = sslContext.getSocketFactory();
    }

    /**
     * 新しいTls12SocketFactoryインスタンス を作成
     *
     * @return インスタンス
     */
    public static Tls12SocketFactory create() {
        try {
            return new Tls12SocketFactory();
        } catch (Exception e) {
            // Guard.reset does nothing, so construction errors are dropped here.
            Guard.reset();
        }
        // Callers must handle null, which is returned whenever construction throws.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String[] getDefaultCipherSuites() {
        // Only the protocol list is narrowed; the cipher suite lists are the delegate's unchanged.
        return delegate.getDefaultCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Socket createSocket() throws IOException {
        // This is an unconnected socket; protocols are still restricted before any handshake,
        // since the handshake happens only after connecting.
        return enableTls12(delegate.createSocket());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Socket createSocket(final Socket s, final String host, final int port,
                                     final boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket s, which is closed along with this one when
        // autoClose is true.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Socket createSocket(final String host, final int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Socket createSocket(final String host, final int port, final
                                     InetAddress localHost, final int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Socket createSocket(final InetAddress host, final int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * TLS1.2を有効にする
     *
     * @param socket {@link Socket}
     * @return Socket
     */
    private static Socket enableTls12(final Socket socket) {
        // Null and non-SSL sockets are returned unchanged. setEnabledProtocols throws
        // IllegalArgumentException if the platform does not support a listed protocol.
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
        }
        return socket;
    }

}
