/*
 * Wraps an exception as Result.Failure, and rethrows one found, reaching internal members through
 * suppressed visibility checks.
 */
package results

// 创建表示失败的结果对象
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
public fun failure(exception: Throwable): Any {
    return Result.Failure(exception)
}

// 若结果为失败对象则抛出其异常
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
public fun throwOnFailure(result: Any?) {
    if (result is Result.Failure) throw result.exception
}
