/*
 * Holds one notification channel's settings as private fields exposed only through getters;
 * nothing here sets them, so they are filled by reflection, such as the Invoke argument parser,
 * which reads fields by name.
 */
package app.tauri.notification;

/** A notification channel's options, as read from a plugin call's arguments. */
public final class Channel {
    private String id;
    private String name;
    private String description;
    /**
     * Read from the argument by enum constant name, so "High" becomes Importance.High with value
     * 4; an absent argument leaves null.
     */
    private Importance importance;
    private Visibility visibility;
    /**
     * Boxed so that a missing argument stays null instead of becoming false.
     */
    private Boolean vibration;
    private Boolean lights;
    private String lightsColor;
    private String sound;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public Importance getImportance() { return importance; }
    public Visibility getVisibility() { return visibility; }
    public Boolean getVibration() { return vibration; }
    public Boolean getLights() { return lights; }
    public String getLightsColor() { return lightsColor; }
    public String getSound() { return sound; }
}
