/*
 * Runs the skin server connection on a single-thread Netty event loop. connect builds a channel
 * whose pipeline uses this client's packet and listener registries. Once connected, it sends the
 * login begin. The encrypt request and auth response handlers finish the login and switch the
 * endpoint to READING. Queries are kept in pendingQueries under a short id until handleQueryReply
 * completes them, or until a write failure, disconnect or inactive channel cancels them. channel
 * and loggedIn are written on the event loop and read from caller threads, hence volatile.
 */
package de.ixdelor.protocol.client;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.PacketRegistrar;
import de.ixdelor.protocol.client.handler.auth.ClientCustomAuthHandler;
import de.ixdelor.protocol.concurrent.QueryFuture;
import de.ixdelor.protocol.listener.ChannelInactiveListener;
import de.ixdelor.protocol.listener.PacketListener;
import de.ixdelor.protocol.listener.PacketListenerRegistry;
import de.ixdelor.protocol.listener.defaults.DefaultPacketListenerRegistry;
import de.ixdelor.protocol.logger.InternalLogger;
import de.ixdelor.protocol.netty.NettyUtils;
import de.ixdelor.protocol.netty.handler.PacketListenerEndpoint;
import de.ixdelor.protocol.netty.packet.PacketDecoder;
import de.ixdelor.protocol.packets.auth.client.PacketClientEncryptResponse;
import de.ixdelor.protocol.packets.auth.client.PacketClientLoginBegin;
import de.ixdelor.protocol.packets.auth.server.PacketServerAuthResponse;
import de.ixdelor.protocol.packets.auth.server.PacketServerEncryptRequest;
import de.ixdelor.protocol.packets.general.PacketDisconnect;
import de.ixdelor.protocol.registry.PacketRegistry;
import de.ixdelor.protocol.registry.defaults.DefaultPacketRegistry;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The connection to the skin server: logs in (RSA/AES), then sends packets and queries. Its
 * packet listener methods are public, as the listener registry only calls public methods.
 */
public class NetworkClient {

    /**
     * The packets of the login, and the disconnect packet, which every connection needs.
     */
    public static final PacketRegistrar LOGIN_PACKETS = registry -> registry.registerPacket(PacketClientLoginBegin.class)
            .registerPacket(PacketServerEncryptRequest.class)
            .registerPacket(PacketClientEncryptResponse.class)
            .registerPacket(PacketServerAuthResponse.class)
            .registerPacket(PacketDisconnect.class);

    private final String host;
    private final int port;
    private final InternalLogger logger;
    private final Supplier<String> userName;
    private final Predicate<String> joinServer;
    private final PacketRegistry packetRegistry = new DefaultPacketRegistry();
    private final PacketListenerRegistry packetListenerRegistry = new DefaultPacketListenerRegistry();
    private final EventLoopGroup eventLoopGroup = NettyUtils.newEventLoopGroup(1);
    /**
     * Each entry is removed exactly once, by a reply, a failed write or cancelQueries. The remover
     * is the only party that ends the future. A concurrent map, as the event loop and caller
     * threads touch it at the same time.
     */
    private final Map<Short, QueryFuture<PacketBase>> pendingQueries = new ConcurrentHashMap<>();
    /**
     * Last id handed out; starts at 0, so the first query gets 1.
     */
    private final AtomicInteger lastQueryId = new AtomicInteger();
    /**
     * Read on the event loop when a connection is made, so a handler set later applies from the
     * next connect.
     */
    private ClientCustomAuthHandler customAuthHandler;
    /**
     * The channel of the latest connect; inactive events from older channels are told apart by
     * comparing against it.
     */
    private volatile Channel channel;
    /**
     * True only between a successful auth response and the next connect or inactive event.
     */
    private volatile boolean loggedIn;

    /**
     * Login packets and this object's listener methods are registered here, so the login works
     * even if registerPackets is never called.
     */
    private NetworkClient(String host, int port, InternalLogger logger, Supplier<String> userName, Predicate<String> joinServer) {
        this.host = host;
        this.port = port;
        this.logger = logger;
        this.userName = userName;
        this.joinServer = joinServer;
        LOGIN_PACKETS.register(this.packetRegistry);
        this.packetListenerRegistry.registerListeners(this);
    }

    /**
     * Builds a client that is not connected yet.
     *
     * @param userName   supplies the user name to log in with
     * @param joinServer joins the session for a server hash, returning whether that succeeded
     */
    @NotNull
    public static NetworkClient create(@NotNull String host, int port, @NotNull InternalLogger logger, @NotNull Supplier<String> userName, @NotNull Predicate<String> joinServer) {
        return new NetworkClient(host, port, logger, userName, joinServer);
    }

    /**
     * Packets added here go into the same registry that every new channel's pipeline is built
     * with.
     */
    public void registerPackets(@NotNull PacketRegistrar registrar) {
        registrar.register(this.packetRegistry);
    }

    @NotNull
    public PacketListenerRegistry getPacketListenerRegistry() {
        return this.packetListenerRegistry;
    }

    public void setCustomAuthHandler(@Nullable ClientCustomAuthHandler customAuthHandler) {
        this.customAuthHandler = customAuthHandler;
    }

    /**
     * Opens a new connection and starts the login once it is made; returns at once.
     *
     * @return the new channel, open while the attempt or the connection lasts
     */
    @NotNull
    public Channel connect() {
        // Reset first, so isConnected and sendQuery report down until this connection's own auth
        // response succeeds.
        this.loggedIn = false;
        // A new bootstrap per call, but all channels share the one event loop thread of
        // eventLoopGroup.
        ChannelFuture connectFuture = new Bootstrap()
                .group(this.eventLoopGroup)
                .channel(NettyUtils.socketChannelClass())
                .handler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(@NotNull Channel channel) {
                        NettyUtils.initChannel(channel, NetworkClient.this.logger, NetworkClient.this.packetRegistry, NetworkClient.this.packetListenerRegistry);
                    }
                })
                .connect(this.host, this.port);
        Channel channel = connectFuture.channel();
        // Stored before the connect completes, so disconnect can close an attempt still under way
        // and handleInactive treats this channel as current.
        this.channel = channel;
        // Runs once the connect completes; a failure is only logged here, and nothing is sent.
        connectFuture.addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                this.logger.warn("Could not connect to " + this.host + ":" + this.port + ": " + future.cause());
                return;
            }
            // The token is fetched anew at each connect; a null handler or a null token sends the
            // login begin without one.
            String token = this.customAuthHandler == null ? null : this.customAuthHandler.getAccessToken();
            future.channel().writeAndFlush(new PacketClientLoginBegin(this.userName.get(), token));
        });
        return channel;
    }

    /**
     * Safe to call before any connect; pending queries are cancelled at once instead of waiting
     * for the inactive event. The later inactive event then finds the map empty.
     */
    public void disconnect() {
        Channel channel = this.channel;
        if (channel != null) {
            channel.close();
        }
        this.cancelQueries();
    }

    public boolean isConnected() {
        Channel channel = this.channel;
        // All three must hold: a login finished, a channel exists, and that channel is still open.
        return this.loggedIn && channel != null && channel.isOpen();
    }

    public void sendPacket(@NotNull PacketBase packet) {
        this.channel.writeAndFlush(packet);
    }

    /**
     * Sends the packet with the next query id; the future ends with the reply carrying that id, or
     * is cancelled when the connection is down or closes first.
     */
    @NotNull
    public QueryFuture<PacketBase> sendQuery(@NotNull PacketBase packet) {
        // Always returns a future. When the client is not logged in, it is already cancelled, and
        // its listeners fire as soon as they are added.
        QueryFuture<PacketBase> future = new QueryFuture<>();
        if (!this.isConnected()) {
            future.cancel();
            return future;
        }

        // Ids run 1 to 32767 and then start over at 1 (32766 → 32767 → 1). The value never exceeds
        // Short.MAX_VALUE, so the cast to short keeps it intact.
        short queryId = (short) this.lastQueryId.updateAndGet(id -> id >= Short.MAX_VALUE ? 1 : id + 1);
        // Put before the write, so a reply arriving immediately on the event loop already finds
        // its future.
        this.pendingQueries.put(queryId, future);
        this.channel.writeAndFlush(packet.setQueryId(queryId)).addListener(written -> {
            // The two-argument remove only succeeds if this very future is still pending, so a
            // failed write cannot cancel a future that a reply or cancelQueries already ended.
            if (!written.isSuccess() && this.pendingQueries.remove(queryId, future)) {
                future.cancel();
            }
        });
        return future;
    }

    @PacketListener
    public void handleQueryReply(PacketBase packet) {
        // Packets without a query id pass through untouched. A reply whose id has no pending
        // future, for example after cancelQueries, is dropped.
        if (packet.getQueryId() != PacketBase.NO_QUERY_ID) {
            QueryFuture<PacketBase> future = this.pendingQueries.remove(packet.getQueryId());
            if (future != null) {
                future.complete(packet);
            }
        }
    }

    @PacketListener(listeningStates = PacketListeningState.AUTHENTICATING)
    public void handleEncryptRequest(PacketServerEncryptRequest packet, Channel channel) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(packet.getPublicKey()));

        // Only the MOJANG type joins a session. Other types go straight to the encrypted reply.
        if (packet.getType() == PacketServerEncryptRequest.AuthType.MOJANG) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The hash covers the server id as ISO-8859-1 bytes, then the AES key, then the
            // encoded public key. new BigInteger reads the digest as signed, so a digest whose
            // first byte is 0x80 or more yields a hex string starting with '-'.
            digest.update(packet.getServerId().getBytes(StandardCharsets.ISO_8859_1));
            digest.update(key.getEncoded());
            digest.update(publicKey.getEncoded());
            // If joinServer reports failure, the channel is closed without a reply; the inactive
            // event then ends the attempt.
            if (!this.joinServer.test(new BigInteger(digest.digest()).toString(16))) {
                this.logger.warn("Could not join the session, disconnecting");
                channel.close();
                return;
            }
        }

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] sharedSecret = cipher.doFinal(key.getEncoded());
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] verifyToken = cipher.doFinal(packet.getVerifyToken());

        // The key is stored before the reply is written, so it is already on the channel when the
        // success response makes the pipeline turn on the cipher.
        channel.attr(PacketDecoder.CLIENT_AUTH_KEY).set(key);
        channel.writeAndFlush(new PacketClientEncryptResponse(sharedSecret, verifyToken));
    }

    @PacketListener(listeningStates = PacketListeningState.AUTHENTICATING)
    public void handleAuthResponse(PacketServerAuthResponse packet, Channel channel) {
        if (!packet.isSuccess()) {
            this.logger.warn("The skin server refused the login");
            channel.close();
            return;
        }

        this.loggedIn = true;
        channel.pipeline().get(PacketListenerEndpoint.class).setState(channel, PacketListeningState.READING);
        this.logger.info("Logged in to the skin server as " + this.userName.get());
    }

    @PacketListener
    public void handleDisconnect(PacketDisconnect packet, Channel channel) {
        this.logger.warn("Disconnected by the skin server: " + packet.getReason());
        channel.close();
    }

    @ChannelInactiveListener
    public void handleInactive(Channel channel) {
        if (channel == this.channel) {
            this.loggedIn = false;
            this.cancelQueries();
        }
    }

    /**
     * Each key is removed individually, and only a non-null removal is cancelled. A reply racing
     * on the event loop therefore never ends the same future twice. ConcurrentHashMap's key set
     * tolerates removal during iteration.
     */
    private void cancelQueries() {
        for (Short queryId : this.pendingQueries.keySet()) {
            QueryFuture<PacketBase> future = this.pendingQueries.remove(queryId);
            if (future != null) {
                future.cancel();
            }
        }
    }
}
