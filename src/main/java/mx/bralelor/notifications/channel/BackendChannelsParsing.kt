/*
 * Maps a channel name sent by the backend to the id of a local notification channel, which carries
 * the version suffix, so "drill" becomes "drill_v2".
 */
package mx.bralelor.notifications.channel

fun parsePayloadChannelIdIntoLocal(remoteChannel: String): String {
    return when (remoteChannel) {
        /* local_intensity */
        "local_intensity_1" -> SkyChannels.weak.id
        "local_intensity_2" -> SkyChannels.light.id
        "local_intensity_3" -> SkyChannels.moderate.id
        "local_intensity_4" -> SkyChannels.strong.id
        "local_intensity_5" -> SkyChannels.violent.id
        "local_intensity_6" -> SkyChannels.severe.id
        /* secondary channel */
        "silent_quake" -> SkyChannels.silentQuake.id
        /* drill */
        "drill" -> SkyChannels.drill.id
        /* misc */
        "background" -> SkyChannels.background.id
        "dnd_permission" -> SkyChannels.DNDPermission.id
        else -> {
            // Any name not listed above, including "default_channel" itself, falls back to the
            // default channel's id.
            return SkyChannels.defaultChannel.id
        }
    }
}
