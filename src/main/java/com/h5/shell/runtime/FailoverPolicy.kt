package com.h5.shell.runtime

/**
 * 容灾触发矩阵：
 * - 5xx：failover；
 * - 451（Unavailable For Legal Reasons）：failover；
 * - 403：仅在 `failoverOn403` 为 true 时 failover；
 * - 其余状态：保留在当前 entry。
 */
object FailoverPolicy {
    /**
     * Feature flag——是否将 403 视为容灾触发。
     * 默认 *false*：403 留在当前 entry。
     */
    const val FAILOVER_ON_403: Boolean = false

    /**
     * 5xx and 451 always trigger failover. 403 does so only when the caller passes true, because
     * the default flag is false.
     */
    fun shouldFailoverOnHttpStatus(status: Int, failoverOn403: Boolean = FAILOVER_ON_403): Boolean =
        status in 500..599 ||
            status == 451 ||
            (status == 403 && failoverOn403)
}
