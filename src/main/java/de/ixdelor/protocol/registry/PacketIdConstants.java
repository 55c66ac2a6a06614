/*
 * Numeric packet ids held as int constants, grouped by protocol phase: authentication, read-side
 * packets and general control packets.
 */
package de.ixdelor.protocol.registry;

public interface PacketIdConstants {

    interface Auth {

        int LOGIN_BEGIN = 0x01;

        int ENCRYPT_REQUEST = 0x02;
        int ENCRYPT_RESPONSE = 0x03;
        int COMPRESSION = 0x04;

        int SUCCESS = 0x05;

        /**
         * Written in decimal, unlike its neighbours, and still inside the short range that
         * PacketId.id accepts.
         */
        int UDP_AUTH = 600;

    }

    interface Read {

        int CLIENT_READY = 0x6a;
        int DISPLAY_ACHIEVEMENT = 0x78;
        int QUERY_RESPONSE = 0x86;
        int OVERRIDE_MESSAGES = 0xa6;

        int PING = 0xa7;
        int PONG = 0xa8;

    }

    interface General {

        int DISCONNECT = 0xc9;
        int RECONNECT_DELAY = 0xca;

    }

}
