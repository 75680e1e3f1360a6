/*
 * Bit flags for discovery, one bit each; IN_PROGRESS occupies the Int sign bit.
 */
package lv.lanvito.hm_sensor_flative

enum class DiscoveryFlags(val value: Int) {
    LEGACY_WORKAROUNDS(1 shl 0),
    HM_ENCAPSULATED(1 shl 1),
    HM_MODERN(1 shl 2),
    SILABS_OTA(1 shl 3),
    IN_PROGRESS(1 shl 31)
}
