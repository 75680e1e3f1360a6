/*
 * Kotlin binding to the native hmlogger library. The init block loads it on first use of the
 * object, before initializePath can run.
 */
package lv.lanvito.hm_logger_flative

object HmLoggerJni {
    external fun initializePath(path: String)

    init {
        System.loadLibrary("hmlogger")
    }
}
