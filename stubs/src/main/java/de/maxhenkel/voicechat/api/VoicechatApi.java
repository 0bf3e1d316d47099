// Stand-in for the Simple Voice Chat API's VoicechatApi.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
