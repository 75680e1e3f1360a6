/*
 * A BleOperation carrying the MTU value to request.
 */
package lv.lanvito.hm_sensor_flative

data class MtuRequest(
        override val bt: BleInteractor,
        val mtu: Int,
) : BleOperation() {
}
