package cn.elteren.recorder

import java.util.concurrent.locks.ReentrantLock

/** 同一时间只允许一轮转写占用识别模型。 */
object InferenceLock {
    val lock = ReentrantLock()
}
