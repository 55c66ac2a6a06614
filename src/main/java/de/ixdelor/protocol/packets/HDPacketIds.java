/*
 * Holds integer packet ids in the 400–460 range, as implicitly public static final constants
 * grouped by feature.
 */
package de.ixdelor.protocol.packets;

public interface HDPacketIds {

    int REQUEST_DASHBOARD_URL = 400;
    int RESPONSE_DASHBOARD_URL = 401;

    int ROLE_INFORMATION = 420;
    int BAN_INFORMATION = 421;
    int SLOT_UPDATE = 422;

    int CLIENT_PLAYER_VIEW_ENTER = 451;
    int CLIENT_PLAYER_VIEW_LEAVE = 452;
    int SERVER_TEXTURE_UPDATE = 453;
    int SERVER_TEXTURE_RESPONSE = 455;
    int CLIENT_REPORT = 454;

    int SERVER_DISPLAY_CHAT = 460;

}
