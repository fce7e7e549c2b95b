/*
 * Builds an Android notification channel from the Channel object read through an Invoke and
 * registers it with the NotificationManager held in field b. Options left unset fall back to
 * Default importance, Private lockscreen visibility, and vibration and lights off. A sound name
 * becomes a raw resource URI inside the package of the Activity in field a. Below API 26 no
 * channel is built and "channel not available" is passed to invoke.b.
 */
package app.tauri.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import app.tauri.Logger;
import app.tauri.plugin.Invoke;

public final class ChannelManager {
    public Activity a;
    public NotificationManager b;

    public final void a(Invoke invoke) {
        if (Build.VERSION.SDK_INT >= 26) {
            Channel channelData = (Channel) invoke.d.j(Channel.class, invoke.c);
            if (Build.VERSION.SDK_INT >= 26) {
                String id = channelData.getId();
                String name = channelData.getName();
                Importance importance = channelData.getImportance();
                if (importance == null) {
                    importance = Importance.Default;
                }
                // importance.value becomes the channel's importance level, so a null importance uses
                // the value of Importance.Default.
                NotificationChannel channel = new NotificationChannel(id, name, importance.value);
                channel.setDescription(channelData.getDescription());
                Visibility visibility = channelData.getVisibility();
                if (visibility == null) {
                    visibility = Visibility.Private;
                }
                channel.setLockscreenVisibility(visibility.value);
                Boolean vibration = channelData.getVibration();
                // A null vibration or lights flag counts as false, so both stay off unless the
                // caller turns them on.
                channel.enableVibration(vibration != null ? vibration.booleanValue() : false);
                Boolean lights = channelData.getLights();
                channel.enableLights(lights != null ? lights.booleanValue() : false);
                String lightsColor = channelData.getLightsColor();
                if (lightsColor == null) {
                    lightsColor = "";
                }
                // Null and empty colors both skip the light color. A string that Color.parseColor
                // rejects, such as "blue-ish", is only logged, and the channel is still created
                // without a light color.
                if (lightsColor.length() > 0) {
                    try {
                        int colorInt = Color.parseColor(lightsColor);
                        channel.setLightColor(colorInt);
                    } catch (IllegalArgumentException _e) {
                        Logger.Companion.a("NotificationChannel");
                    }
                }
                String sound = channelData.getSound();
                if (sound == null) {
                    sound = "";
                }
                if (sound.length() > 0) {
                    // The raw resource is referenced without its file extension
                    String soundName = sound;
                    // Only the part before the dot found by lastIndexOf is kept, so "alert.wav"
                    // becomes "alert"; a name with no dot is used as given.
                    if (sound.contains(".")) {
                        soundName = sound.substring(0, sound.lastIndexOf('.'));
                    }
                    // In AudioAttributes, content type 4 is sonification and usage 5 is
                    // notification.
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(4).setUsage(5).build();
                    Uri soundUri = Uri.parse("android.resource://" + this.a.getPackageName() + "/raw/" + soundName);
                    channel.setSound(soundUri, audioAttributes);
                }
                NotificationManager notificationManager = this.b;
                // With b null the channel is built but never registered, and invoke.c() still runs
                // afterwards.
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            invoke.c();
        } else {
            invoke.b("channel not available");
        }
    }
}
