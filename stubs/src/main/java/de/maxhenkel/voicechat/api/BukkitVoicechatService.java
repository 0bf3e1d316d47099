// Stand-in for the Simple Voice Chat API's BukkitVoicechatService: where voice chat add-ons register.
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
