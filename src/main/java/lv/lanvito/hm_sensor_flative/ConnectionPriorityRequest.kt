/*
 * A queued priority change; BleQueue ends it by a 250 ms timeout or a matching signal.
 */
package lv.lanvito.hm_sensor_flative

data class ConnectionPriorityRequest(override val bt: BleInteractor, val priority: Int) : BleOperation()
