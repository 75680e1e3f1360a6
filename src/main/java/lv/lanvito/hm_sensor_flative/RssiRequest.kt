package lv.lanvito.hm_sensor_flative

/**
 * A BleOperation with no data besides the interactor, for RSSI requests.
 */
data class RssiRequest(
        override val bt: BleInteractor,
) : BleOperation() {
}
