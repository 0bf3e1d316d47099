// Stand-in for the Simple Voice Chat API's VoicechatConnection: a player's voice client.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isConnected();

    Group getGroup();

    void setGroup(Group group);
}
