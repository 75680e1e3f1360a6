/*
 * A queued write of data to one characteristic, looked up by service and characteristic UUID,
 * using the given writeType.
 */
package lv.lanvito.hm_sensor_flative

import java.util.UUID

data class CharacteristicWrite(override val bt: BleInteractor,
                               val writeType: Int,
                               val serviceUuid: UUID,
                               val characteristicUuid: UUID,
                               val data: ByteArray) : BleOperation()
