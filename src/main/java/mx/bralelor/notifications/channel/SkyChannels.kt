/*
 * Defines the app's notification channels as singleton objects of a sealed class. Each object
 * holds an id, a visible description, an optional sound name and whether the channel may bypass Do
 * Not Disturb. Every id is a base name plus the version suffix, and the bare base names are kept
 * separately in a list. The companion exposes the objects under shorter names, which the backend
 * parser reads.
 */
package mx.bralelor.notifications.channel

const val CHANNELS_VERSION = "v2"

/**
 * Each entry equals one channel id below with its version suffix removed, and together the entries
 * cover all eleven objects.
 */
val staleChannels = listOf(
    "local_intensity_1",
    "local_intensity_2",
    "local_intensity_3",
    "local_intensity_4",
    "local_intensity_5",
    "local_intensity_6",
    "silent_quake",
    "drill",
    "default_channel",
    "background",
    "dnd_permission"
)

sealed class SkyChannels(
    val id: String,
    val description: String,
    val sound: String?,
    val bypassDnd: Boolean
) {
    // Each intensity channel uses a sound named after its base id and may bypass Do Not Disturb.
    object Intensity1 : SkyChannels("local_intensity_1_$CHANNELS_VERSION", "Alertas BraleLor [Débil]", "local_intensity_1", bypassDnd = true)

    object Intensity2 : SkyChannels("local_intensity_2_$CHANNELS_VERSION", "Alertas BraleLor [Leve]", "local_intensity_2", bypassDnd = true)

    object Intensity3 : SkyChannels("local_intensity_3_$CHANNELS_VERSION", "Alertas BraleLor [Moderado]", "local_intensity_3", bypassDnd = true)

    object Intensity4 : SkyChannels("local_intensity_4_$CHANNELS_VERSION", "Alertas BraleLor [Fuerte]", "local_intensity_4", bypassDnd = true)

    object Intensity5 : SkyChannels("local_intensity_5_$CHANNELS_VERSION", "Alertas BraleLor [Violento]", "local_intensity_5", bypassDnd = true)

    object Intensity6 : SkyChannels("local_intensity_6_$CHANNELS_VERSION", "Alertas BraleLor [Severo]", "local_intensity_6", bypassDnd = true)

    // A null sound, here and on Background, means no custom sound name is set.
    object Secondary : SkyChannels("silent_quake_$CHANNELS_VERSION", "Alertas BraleLor [Secundario]", null, bypassDnd = false)

    object DefaultChannel : SkyChannels("default_channel_$CHANNELS_VERSION", "Alertas BraleLor [Miscellaneous]", "default_notification", bypassDnd = false)

    object Drill : SkyChannels("drill_$CHANNELS_VERSION", "Alertas BraleLor [Simulacro]", "drill", bypassDnd = true)

    object Background : SkyChannels("background_$CHANNELS_VERSION", "Alertas BraleLor [Secundario]", null, bypassDnd = false)

    object DNDPermission : SkyChannels("dnd_permission_$CHANNELS_VERSION", "Notificación fija - Permiso no molestar", "default_notification", bypassDnd = true)

    companion object {
        // Because these are @JvmField vars, Java sees them as plain mutable static fields, and
        // reassigning one changes what the backend parser returns.
        @JvmField
        var weak = Intensity1

        @JvmField
        var light = Intensity2

        @JvmField
        var moderate = Intensity3

        @JvmField
        var strong = Intensity4

        @JvmField
        var violent = Intensity5

        @JvmField
        var severe = Intensity6

        @JvmField
        var silentQuake = Secondary

        @JvmField
        var defaultChannel = DefaultChannel

        @JvmField
        var drill = Drill

        @JvmField
        var background = Background

        @JvmField
        var dndPermission = DNDPermission
    }
}
