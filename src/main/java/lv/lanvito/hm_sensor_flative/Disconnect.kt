package lv.lanvito.hm_sensor_flative

/**
 * A [BleOperation] that disconnects the interactor's GATT; it carries only the interactor.
 */
data class Disconnect(override val bt: BleInteractor) : BleOperation()
