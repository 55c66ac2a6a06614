// Stand-in for the IxdeLor skin server (not reachable from here), built on the project's own protocol classes.
// It cannot ask Mojang's session service whether a player joined with the server hash: a MOJANG login is accepted
// as soon as the client's answer decrypts with the right verify token.
package standin.server;

import de.ixdelor.fabric.ClientLogger;
import de.ixdelor.protocol.client.NetworkClient;
import de.ixdelor.protocol.listener.ChannelInactiveListener;
import de.ixdelor.protocol.listener.PacketListener;
import de.ixdelor.protocol.listener.PacketListenerRegistry;
import de.ixdelor.protocol.listener.defaults.DefaultPacketListenerRegistry;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.netty.NettyUtils;
import de.ixdelor.protocol.netty.handler.PacketListenerEndpoint;
import de.ixdelor.protocol.netty.packet.PacketDecoder;
import de.ixdelor.protocol.packets.IxdeLorPacketRegistrar;
import de.ixdelor.protocol.packets.auth.client.PacketClientEncryptResponse;
import de.ixdelor.protocol.packets.auth.client.PacketClientLoginBegin;
import de.ixdelor.protocol.packets.auth.server.PacketServerAuthResponse;
import de.ixdelor.protocol.packets.auth.server.PacketServerEncryptRequest;
import de.ixdelor.protocol.packets.core.texture.PacketServerTextureResponse;
import de.ixdelor.protocol.packets.core.texture.PacketServerUpdateTexture;
import de.ixdelor.protocol.packets.core.view.PacketClientViewEnter;
import de.ixdelor.protocol.packets.core.view.PacketClientViewLeave;
import de.ixdelor.protocol.packets.texture.Texture;
import de.ixdelor.protocol.packets.texture.TextureType;
import de.ixdelor.protocol.packets.texture.meta.SkinTextureMeta;
import de.ixdelor.protocol.registry.PacketRegistry;
import de.ixdelor.protocol.registry.defaults.DefaultPacketRegistry;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.util.AttributeKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SkinServer {

    private static final AttributeKey<PacketServerEncryptRequest> REQUEST = AttributeKey.valueOf("standin-encrypt-request");
    private static final AttributeKey<String> NAME = AttributeKey.valueOf("standin-name");

    private final String token;
    private final Consumer<String> output;
    private final KeyPair keyPair;
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, Texture> skins = new ConcurrentHashMap<>();
    private final Map<Channel, Set<UUID>> views = new ConcurrentHashMap<>();
    private final PacketRegistry packetRegistry = new DefaultPacketRegistry();
    private final PacketListenerRegistry listenerRegistry = new DefaultPacketListenerRegistry();

    /**
     * @param table lines of "uuid textureId [slim]"; '#' starts a comment
     */
    public SkinServer(String token, Path table, Consumer<String> output) throws IOException, GeneralSecurityException {
        this.token = token;
        this.output = output;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.keyPair = generator.generateKeyPair();
        for (String line : Files.readAllLines(table)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words.length >= 2) {
                this.setSkin(UUID.fromString(words[0]), Integer.parseInt(words[1]), words.length > 2 && words[2].equals("slim"));
            }
        }
        NetworkClient.LOGIN_PACKETS.register(this.packetRegistry);
        new IxdeLorPacketRegistrar().register(this.packetRegistry);
        this.listenerRegistry.registerListeners(this);
    }

    /**
     * Usage: SkinServer &lt;port&gt; &lt;token&gt; &lt;table&gt; &lt;httpPort&gt; &lt;textureDir&gt;; starts the
     * texture host too, then reads "set &lt;uuid&gt; &lt;textureId&gt; [slim]" lines.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.out.println("usage: SkinServer <port> <token> <table> <httpPort> <textureDir>");
            return;
        }
        SkinServer server = new SkinServer(args[1], Path.of(args[2]), System.out::println);
        System.out.println("skin server on port " + server.start(Integer.parseInt(args[0])));
        System.out.println("texture host on port " + TextureHost.start(Integer.parseInt(args[3]), new File(args[4])).getAddress().getPort());
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            server.command(line);
        }
    }

    /**
     * Listens on loopback; port 0 picks a free one.
     *
     * @return the port listened on
     */
    public int start(int port) {
        Channel channel = new ServerBootstrap()
                .group(NettyUtils.newEventLoopGroup(1))
                .channel(NettyUtils.serverSocketChannelClass())
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        NettyUtils.initChannel(channel, new ClientLogger(), SkinServer.this.packetRegistry, SkinServer.this.listenerRegistry);
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).syncUninterruptibly().channel();
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /**
     * "set &lt;uuid&gt; &lt;textureId&gt; [slim]": changes the table and pushes the texture to every connection
     * viewing that uuid; texture id 0 clears the skin.
     */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (!words[0].equals("set")) {
                throw new IllegalArgumentException();
            }
            UUID uuid = UUID.fromString(words[1]);
            int textureId = Integer.parseInt(words[2]);
            boolean slim = words.length > 3 && words[3].equals("slim");
            this.setSkin(uuid, textureId, slim);
            int pushed = 0;
            for (Map.Entry<Channel, Set<UUID>> view : this.views.entrySet()) {
                if (view.getValue().contains(uuid)) {
                    view.getKey().writeAndFlush(new PacketServerUpdateTexture(uuid, TextureType.SKIN, textureId == 0 ? null : new SkinTextureMeta(slim), textureId));
                    pushed++;
                }
            }
            this.output.accept("push " + uuid + " " + textureId + " to " + pushed + " connection(s)");
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            this.output.accept("expected: set <uuid> <textureId> [slim]");
        }
    }

    private void setSkin(UUID uuid, int textureId, boolean slim) {
        if (textureId == 0) {
            this.skins.remove(uuid);
        } else {
            this.skins.put(uuid, new Texture(TextureType.SKIN, textureId, new SkinTextureMeta(slim)));
        }
    }

    @PacketListener
    public void loginBegin(PacketClientLoginBegin packet, Channel channel) {
        byte[] verifyToken = new byte[4];
        this.random.nextBytes(verifyToken);
        byte[] publicKey = this.keyPair.getPublic().getEncoded();
        PacketServerEncryptRequest request;
        if (packet.getAccessToken() == null) {
            request = new PacketServerEncryptRequest(Long.toString(this.random.nextLong() & Long.MAX_VALUE, 16), publicKey, verifyToken);
        } else if (packet.getAccessToken().equals(this.token)) {
            request = new PacketServerEncryptRequest(publicKey, verifyToken);
        } else {
            this.output.accept("login refused " + packet.getName() + ": wrong token");
            channel.writeAndFlush(new PacketServerAuthResponse(false)).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        channel.attr(REQUEST).set(request);
        channel.attr(NAME).set(packet.getName());
        channel.writeAndFlush(request);
    }

    @PacketListener
    public void encryptResponse(PacketClientEncryptResponse packet, Channel channel) throws GeneralSecurityException {
        PacketServerEncryptRequest request = channel.attr(REQUEST).get();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, this.keyPair.getPrivate());
        if (request == null || !Arrays.equals(request.getVerifyToken(), cipher.doFinal(packet.getVerifyToken()))) {
            ByteBufUtil.closeWithReason(channel, "Wrong verify token");
            return;
        }
        cipher.init(Cipher.DECRYPT_MODE, this.keyPair.getPrivate());
        SecretKey key = new SecretKeySpec(cipher.doFinal(packet.getSharedSecret()), "AES");

        String login = "login " + channel.attr(NAME).get() + " " + request.getType();
        if (request.getType() == PacketServerEncryptRequest.AuthType.MOJANG) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(request.getServerId().getBytes(StandardCharsets.ISO_8859_1));
            digest.update(key.getEncoded());
            digest.update(request.getPublicKey());
            login += " " + new BigInteger(digest.digest()).toString(16);
        }
        this.output.accept(login);

        channel.attr(PacketDecoder.CLIENT_AUTH_KEY).set(key);
        channel.writeAndFlush(new PacketServerAuthResponse(true)).addListener(written -> {
            NettyUtils.addLengthSerializers(channel);
            PacketDecoder.enableCipher(channel);
            channel.pipeline().get(PacketListenerEndpoint.class).setState(channel, PacketListeningState.READING);
        });
    }

    @PacketListener
    public void viewEnter(PacketClientViewEnter packet, Channel channel) {
        this.views.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(packet.getUniqueId());
        Texture skin = this.skins.get(packet.getUniqueId());
        Map<TextureType, Texture> textures = new HashMap<>();
        if (skin != null) {
            textures.put(TextureType.SKIN, skin);
        }
        this.output.accept("view-enter " + packet.getUniqueId() + " -> " + (skin == null ? "none" : skin.getTextureId()));
        channel.writeAndFlush(new PacketServerTextureResponse(textures).setQueryId(packet.getQueryId()));
    }

    @PacketListener
    public void viewLeave(PacketClientViewLeave packet, Channel channel) {
        Set<UUID> viewed = this.views.get(channel);
        if (viewed != null) {
            viewed.remove(packet.getUniqueId());
        }
        this.output.accept("view-leave " + packet.getUniqueId());
    }

    @ChannelInactiveListener
    public void inactive(Channel channel) {
        this.views.remove(channel);
    }
}
