package lv.lanvito.hm_sensor_flative

/**
 * A BleOperation that carries one HmBluetoothStatus value with its interactor.
 */
data class NativeBluetoothSignal(
   override val bt: BleInteractor,
   val state: HmBluetoothStatus
) : BleOperation() {
}
