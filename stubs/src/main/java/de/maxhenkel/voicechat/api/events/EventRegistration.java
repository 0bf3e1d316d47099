// Stand-in for the Simple Voice Chat API's EventRegistration.
package de.maxhenkel.voicechat.api.events;

public interface EventRegistration {
}
