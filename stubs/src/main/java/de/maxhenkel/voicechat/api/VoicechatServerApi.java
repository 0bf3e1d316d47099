// Stand-in for the Simple Voice Chat API's VoicechatServerApi: groups and player connections.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    Group getGroup(UUID groupId);

    boolean removeGroup(UUID groupId);

    Group.Builder groupBuilder();
}
